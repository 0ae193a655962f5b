/*
 * One factory method per value type; the caller returns its own BaseFlag or
 * RemoteConfigurationBase subclass holding the given default, as ExampleEntities does with its
 * Flag and Variable.
 */
package io.rollout.client;

import io.rollout.flags.BaseFlag;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;

/**
 * Creates the caller's own flag and remote variable classes for DynamicAPI.
 */
public interface EntitiesProvider {
   BaseFlag createFlag(boolean defaultValue);

   RemoteConfigurationBase createRemoteConfigurationBool(boolean defaultValue);

   RemoteConfigurationBase createRemoteConfigurationString(String defaultValue);

   RemoteConfigurationBase createRemoteConfigurationInt(int defaultValue);

   RemoteConfigurationBase createRemoteConfigurationDouble(double defaultValue);
}
