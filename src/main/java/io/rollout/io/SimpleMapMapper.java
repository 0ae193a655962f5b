/*
 * Mapper that lets ObjectsArchive store a string-to-string map as the archive's own map and read
 * it back entry by entry.
 */
package io.rollout.io;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Archives a map of strings as it is. Read back, it is a ConcurrentHashMap, so it stays writable
 * and thread-safe.
 */
public class SimpleMapMapper implements ObjectsArchive.ObjectMapper<Map<String, String>> {

    @Override
    public Map<String, Object> toMap(Map<String, String> object) {
        // Copies into a HashMap with Object values to match the type the archive expects.
        return new HashMap<String, Object>(object);
    }

    @Override
    public Map<String, String> fromMap(Map<String, Object> map) {
        Map<String, String> values = new ConcurrentHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // A value that is not a String throws ClassCastException, and ConcurrentHashMap
            // rejects a null key or value with a NullPointerException.
            values.put(entry.getKey(), (String) entry.getValue());
        }
        return values;
    }
}
