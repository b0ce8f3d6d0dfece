/*
 * Stateless Function1 that casts each argument to Map.Entry and formats it with
 * ProxyFunctions.entryToString; INSTANCE is shared.
 */
package reflection;

import java.util.Map;

import kotlin.jvm.functions.Function1;

class MapEntryFunction implements Function1 {
    public static final MapEntryFunction INSTANCE;

    static {
        INSTANCE = new MapEntryFunction();
    }

    public MapEntryFunction() {
    }

    @Override
    public Object invoke(Object obj) {
        return ProxyFunctions.entryToString((Map.Entry) obj);
    }
}
