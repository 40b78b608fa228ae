package com.cydero.functional;

import java.util.HashMap;
import java.util.Map;

public final class FP {
    private FP() {}

    /**
     * Maps each value of the map through the function, keeping its key.
     */
    public static <K, T, R> Map<K, R> applyCosliceMorphism(Function<T, R> function, Map<K, T> map) {
        Map<K, R> result = new HashMap<>();
        for (Map.Entry<K, T> entry : map.entrySet()) {
            result.put(entry.getKey(), function.evaluate(entry.getValue()));
        }
        return result;
    }
}
