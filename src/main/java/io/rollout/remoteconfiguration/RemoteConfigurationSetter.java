/*
 * Applies the latest configuration's remote-variable conditions to every variable in the
 * repository, and to variables registered later through a listener on the added event.
 * setVariableFields gives each variable the shared parser and the condition under its name, or
 * none.
 */
package io.rollout.remoteconfiguration;

import com.google.common.base.Optional;
import io.rollout.events.Pubsub;
import io.rollout.roxx.Parser;

import java.util.HashMap;
import java.util.Map;

public class RemoteConfigurationSetter {

    private RemoteConfigurationRepository repository;
    private Parser parser;
    /**
     * Volatile and replaced whole, never mutated, so the listener's thread sees either the old map
     * or the new one in full.
     */
    private volatile Map<String, String> conditions = new HashMap<>();

    public RemoteConfigurationSetter(RemoteConfigurationRepository repository, Parser parser, Pubsub<RemoteConfigurationBase> pubsub) {
        this.repository = repository;
        this.parser = parser;

        // Variables added later take their condition from the last configuration.
        pubsub.addListener(RemoteConfigurationRepository.remoteVariableAddedEvent, new Pubsub.Listener<RemoteConfigurationBase>() {
            @Override
            public void onEventReceived(String type, RemoteConfigurationBase variable) {
                setVariableFields(variable);
            }
        });
    }

    /**
     * Each variable named in the configuration gets its condition, and every other one none.
     */
    public void setForRemoteVariables(Map<String, String> remoteVariables) {
        // The copy keeps later changes to the caller's map from reaching variables. Assigning it
        // before the loop lets a variable added meanwhile already get the new conditions.
        conditions = new HashMap<>(remoteVariables);
        for (RemoteConfigurationBase variable : repository.getAllRemoteVariables().values()) {
            setVariableFields(variable);
        }
    }

    public void unfreeze() {
        for (RemoteConfigurationBase variable : repository.getAllRemoteVariables().values()) {
            variable.unfreeze();
        }
    }

    private void setVariableFields(RemoteConfigurationBase variable) {
        variable.setParser(parser);
        // A name absent from the configuration gives Optional.absent(), so that variable's value
        // returns its default.
        variable.setCondition(Optional.fromNullable(conditions.get(variable.getName())));
    }
}
