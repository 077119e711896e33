/*
 * Builds an insertion-ordered map from an array of Pairs.
 */
package maps;

import java.util.LinkedHashMap;
import java.util.Map;

import tuples.Pair;

public final class MapUtils {

    private MapUtils() {}

    /**
     * A map of each pair's first to its second, in the pairs' order.
     */
    public static Map<Object, Object> of(Pair[] pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (Pair pair : pairs) {
            // A repeated key keeps its first position but takes the later pair's value, since
            // LinkedHashMap keeps order on re-insert.
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
