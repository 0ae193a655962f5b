/*
 * Finds the flags and remote variables declared as fields of a RoxContainer and adds them to the
 * two repositories, each named after its field.
 */
package io.rollout.configuration;

import io.rollout.flags.BaseVariant;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.logging.Logging;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.remoteconfiguration.RemoteConfigurationRepository;

import java.lang.reflect.Field;

public class Register {
    private final FeatureFlagsRepository featureFlagsRepository;
    private final RemoteConfigurationRepository remoteVariablesRepository;

    public Register(FeatureFlagsRepository featureFlagsRepository, RemoteConfigurationRepository remoteVariablesRepository) {
        this.featureFlagsRepository = featureFlagsRepository;
        this.remoteVariablesRepository = remoteVariablesRepository;
    }

    /**
     * Each public field holding a flag or a remote variable is added to its repository, named by
     * the field's name.
     */
    public void handleContainer(RoxContainer container) {
        // getFields lists only public fields, inherited and static ones included; other fields are
        // skipped without notice. For example, Container's public field newCheckout becomes the
        // flag newCheckout.
        for (Field field : container.getClass().getFields()) {
            try {
                Object value = field.get(container);
                // A null field fails both instanceof tests and is skipped. BaseVariant is tested
                // first, so an object that were both kinds would be added only as a flag.
                if (value instanceof BaseVariant) {
                    featureFlagsRepository.addFeatureFlag((BaseVariant) value, field.getName());
                } else if (value instanceof RemoteConfigurationBase) {
                    remoteVariablesRepository.addRemoteVariable((RemoteConfigurationBase) value, field.getName());
                }
            } catch (IllegalAccessException e) {
                // An unreadable field is logged and the loop moves on to the next one.
                Logging.getLogger().error("Failed to read container field " + field.getName(), e);
            }
        }
    }
}
