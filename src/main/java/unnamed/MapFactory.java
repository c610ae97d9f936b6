package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapFactory {

    private MapFactory() {
    }

    /**
     * A map of the pairs in the order given, which the Flutter codec sends as it is. A later pair
     * with the same key replaces the value of the earlier one.
     */
    public static Map<String, Object> mapOf(KeyValuePair... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (KeyValuePair pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
