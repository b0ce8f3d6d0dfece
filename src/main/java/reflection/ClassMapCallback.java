package reflection;

import java.util.Map;

import kotlin.jvm.functions.Function0;

/**
 * Holds a class and map and passes both to annotationToString on every invoke.
 */
class ClassMapCallback implements Function0 {
    private final Class type;
    private final Map map;

    public ClassMapCallback(Class cls, Map map) {
        this.type = cls;
        this.map = map;
    }

    @Override
    public Object invoke() {
        return ProxyFunctions.annotationToString(this.type, this.map);
    }
}
