/*
 * InvocationHandler that keeps a class, a map, two Lazy values and a method list, and forwards
 * every proxied call with all of them to ProxyFunctions.invokeProxy.
 */
package reflection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;

class ProxyHandler implements InvocationHandler {
    private final Class klass;
    private final Map map;
    private final Lazy toString;
    private final Lazy hashCode;
    private final List methods;

    public ProxyHandler(Class cls, Map map, Lazy toString, Lazy hashCode, List methods) {
        this.klass = cls;
        this.map = map;
        this.toString = toString;
        this.hashCode = hashCode;
        this.methods = methods;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // The same stored values are passed on every call, and the Lazy values are handed over
        // unevaluated.
        return ProxyFunctions.invokeProxy(this.klass, this.map, this.toString, this.hashCode, this.methods, proxy, method, args);
    }
}
