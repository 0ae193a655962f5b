/*
 * Name-keyed store of custom properties: adding writes to it, while the property operator and BUID
 * read from it.
 */
package io.rollout.properties;

import java.util.concurrent.ConcurrentHashMap;

public class CustomPropertiesRepository {
    private final ConcurrentHashMap<String, CustomProperty> map = new ConcurrentHashMap<>();

    /**
     * A property with the name of an earlier one replaces it.
     */
    public void addCustomProperty(CustomProperty property) {
        map.put(property.getName(), property);
    }

    public CustomProperty getCustomProperty(String name) {
        // An unknown name gives null, which PropertiesExtensions pushes as undefined.
        return map.get(name);
    }

    /**
     * Returns the live map, not a copy.
     */
    public ConcurrentHashMap<String, CustomProperty> getAllCustomProperties() {
        // BUID copies this map into a TreeMap before iterating, so concurrent additions do not
        // disturb its pass.
        return map;
    }
}
