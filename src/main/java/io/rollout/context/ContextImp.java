/*
 * Wraps a copy of the caller's map for read-only key lookups. A null key or an absent key reads as
 * null.
 */
package io.rollout.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContextImp implements Context {

    private final ConcurrentHashMap<String, Object> map;

    protected ContextImp(Map<String,Object> map){
        this.map = new ConcurrentHashMap<>();
        // ConcurrentHashMap cannot hold null keys or values, so an input map with any null entry
        // is not copied at all and this context starts empty.
        if(map!=null && !(map.containsKey(null) || map.containsValue(null))) {
            this.map.putAll(map);
        }
    }

    public Object get(String key) {
        if (key == null) {
            return null;
        }
        return map.get(key);
    }
}
