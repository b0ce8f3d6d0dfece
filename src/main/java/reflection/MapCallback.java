package reflection;

import java.util.Map;

import kotlin.jvm.functions.Function0;

/**
 * Defers building from the map until invoke; each invoke calls annotationHashCode again.
 */
class MapCallback implements Function0 {
    private final Map map;

    public MapCallback(Map map) {
        this.map = map;
    }

    @Override
    public Object invoke() {
        return ProxyFunctions.annotationHashCode(this.map);
    }
}
