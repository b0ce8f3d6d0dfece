package reflection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;

/**
 * Forwards every call on the proxy, with the class, map, both lazies and list it was built with,
 * to invokeProxy.
 */
class ProxyHandler implements InvocationHandler {
    private final Class klass;
    private final Map map;
    private final Lazy lazyFirst;
    private final Lazy lazySecond;
    private final List list;

    public ProxyHandler(Class cls, Map map, Lazy lazy, Lazy lazy2, List list) {
        this.klass = cls;
        this.map = map;
        this.lazyFirst = lazy;
        this.lazySecond = lazy2;
        this.list = list;
    }

    @Override
    public Object invoke(Object obj, Method method, Object[] objArr) {
        return ProxyFunctions.invokeProxy(this.klass, this.map, this.lazyFirst, this.lazySecond, this.list, obj, method, objArr);
    }
}
