package reflection;

import java.util.Map;

import functions.Callback;

/**
 * Defers building from the map until invoke; each invoke calls fromMap again.
 */
class MapCallback implements Callback {
    private final Map map;

    public MapCallback(Map map) {
        this.map = map;
    }

    @Override
    public Object invoke() {
        return ProxyFunctions.fromMap(this.map);
    }
}
