/*
 * Stores registered flags by name in a concurrent map. Each addition sets the flag's name and
 * publishes flagAddedEvent. FeatureFlagsSetter listens for that event and wires the parser,
 * overrides and condition into the flag.
 */
package io.rollout.flags;

import io.rollout.events.Pubsub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FeatureFlagsRepository {
    // Local flags registry
    private ConcurrentHashMap<String, BaseVariant> map;
    /**
     * This is the event type that FeatureFlagsSetter subscribes to, so renaming it affects that
     * listener too.
     */
    public static String flagAddedEvent = "io.rollout.flags.flagAddedEvent";
    private Pubsub<BaseVariant> pubsub;

    public FeatureFlagsRepository (Pubsub<BaseVariant> pubsub) {
        this.pubsub = pubsub;
        map = new ConcurrentHashMap<>();
    }

    //name the flag, add it to the repository and publish the flag added event
    public void addFeatureFlag(BaseVariant flag, String flagName) {
        flag.setName(flagName);
        // A flag added under an existing name replaces the earlier entry, but the event is still
        // published for the new flag.
        map.put(flag.getName(), flag);
        pubsub.publish(flagAddedEvent, flag);
    }

    public void addFeatureFlagsFromMap(Map<String, BaseVariant> flagsMap) {
        for (Map.Entry<String, BaseVariant> e : flagsMap.entrySet()) {
            addFeatureFlag(e.getValue(), e.getKey());
        }
    }

    public BaseVariant getFeatureFlagByName (String name) {
        return map.get(name);
    }

    public ConcurrentHashMap<String, BaseVariant> getAllFlags() {
        // The live map is returned, not a copy, so callers see later additions.
        return map;
    }
}
