/*
 * Keeps remote variables by name in a concurrent map and announces each addition on the shared
 * pubsub. RemoteConfigurationSetter listens for that event to give a new variable its parser and
 * condition.
 */
package io.rollout.remoteconfiguration;

import io.rollout.events.Pubsub;

import java.util.concurrent.ConcurrentHashMap;

public class RemoteConfigurationRepository {
    private ConcurrentHashMap<String, RemoteConfigurationBase> map = new ConcurrentHashMap<>();
    public static String remoteVariableAddedEvent = "io.rollout.remoteconfiguration.remoteVariableAddedEvent";
    private Pubsub<RemoteConfigurationBase> pubsub;

    public RemoteConfigurationRepository(Pubsub<RemoteConfigurationBase> pubsub) {
        this.pubsub = pubsub;
    }

    /**
     * Names the variable, replaces any other of that name, then publishes the added event.
     */
    public void addRemoteVariable(RemoteConfigurationBase variable, String name) {
        // The name must be set before the publish, because listeners look the condition up by
        // getName().
        variable.setName(name);
        map.put(name, variable);
        // Publishing after the put means a listener already finds the variable in the map.
        pubsub.publish(remoteVariableAddedEvent, variable);
    }

    public RemoteConfigurationBase getRemoteVariableByName(String name) {
        return map.get(name);
    }

    /**
     * Returns the live map, not a copy.
     */
    public ConcurrentHashMap<String, RemoteConfigurationBase> getAllRemoteVariables() {
        return map;
    }
}
