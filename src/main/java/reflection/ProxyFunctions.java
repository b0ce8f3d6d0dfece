package reflection;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;

/**
 * An annotation instance made from its type and its member values, answering as a real one does.
 */
public final class ProxyFunctions {
    private ProxyFunctions() {
    }

    /**
     * A proxy of the annotation type whose members return the given values, by member name.
     */
    public static <T> T createAnnotationInstance(Class<T> type, Map<String, ?> values) {
        Lazy toString = LazyKt.lazy(new ClassMapCallback(type, values));
        Lazy hashCode = LazyKt.lazy(new MapCallback(values));
        List methods = Arrays.asList(type.getDeclaredMethods());
        ProxyHandler handler = new ProxyHandler(type, values, toString, hashCode, methods);
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler));
    }

    static Object invokeProxy(Class type, Map values, Lazy toString, Lazy hashCode, List methods, Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if (name.equals("equals") && args != null && args.length == 1) {
            return equalsProxy(type, values, methods, args[0]);
        }
        if (name.equals("toString")) return toString.getValue();
        if (name.equals("hashCode")) return hashCode.getValue();
        if (name.equals("annotationType")) return type;
        if (values.containsKey(name)) return values.get(name);
        throw new IllegalStateException("Method is not supported: " + method);
    }

    // Equal when the other is of the same annotation type and each member's value is equal,
    // arrays by content.
    private static boolean equalsProxy(Class type, Map values, List methods, Object other) {
        if (!type.isInstance(other)) return false;
        for (Object m : methods) {
            Method method = (Method) m;
            try {
                if (!Objects.deepEquals(values.get(method.getName()), method.invoke(other))) return false;
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }
        return true;
    }

    static String annotationToString(Class type, Map values) {
        return "@" + type.getName() + CollectionsKt.joinToString(values.entrySet(), ", ", "(", ")", -1, "...", MapEntryFunction.INSTANCE);
    }

    static String entryToString(Map.Entry entry) {
        // deepToString renders an array, primitive or not, by content.
        String value = Arrays.deepToString(new Object[]{entry.getValue()});
        return entry.getKey() + "=" + value.substring(1, value.length() - 1);
    }

    /**
     * The sum over members of (127 * name.hashCode()) ^ the value's hash, arrays by content, as
     * java.lang.annotation.Annotation defines it.
     */
    static int annotationHashCode(Map values) {
        int result = 0;
        for (Object e : values.entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            // deepHashCode of a one-element array is 31 plus the element's hash, by content.
            int valueHash = Arrays.deepHashCode(new Object[]{entry.getValue()}) - 31;
            result += (127 * entry.getKey().hashCode()) ^ valueHash;
        }
        return result;
    }
}
