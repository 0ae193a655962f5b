/*
 * Produces a hex id that changes whenever the registered flags, remote variables, custom
 * properties or identifying device properties change. ConfigurationFetcher sends it as a query
 * parameter on non-cache URLs. The constructor computes it once, then subscribes to the flag-added
 * and remote-variable-added events of the two Pubsubs and recomputes on each. Readers call
 * toString, which returns the last computed value without taking the lock.
 */
package io.rollout.configuration;

import io.rollout.client.Settings;
import io.rollout.events.Pubsub;
import io.rollout.flags.BaseVariant;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.FlagSerializer;
import io.rollout.hashing.MD5;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.CustomProperty;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.remoteconfiguration.RemoteConfigurationRepository;
import io.rollout.reporting.DeviceProperties;
import io.rollout.reporting.DeviceProperties.PropertyType;

import java.util.Map;
import java.util.TreeMap;

/**
 * The id of the app's build: the MD5 hex of the properties that name the app, the registered flags,
 * the remote variables and the custom properties. It is computed again whenever a flag or a remote
 * variable is added.
 */
public class BUID {
    private final DeviceProperties deviceProperties;
    private final FeatureFlagsRepository featureFlagsRepository;
    private final CustomPropertiesRepository customPropertiesRepository;
    private final RemoteConfigurationRepository remoteVariablesRepository;
    /**
     * Volatile, so a thread calling toString sees the string written by the latest generate, even
     * when a listener ran generate on another thread.
     */
    private volatile String buid;

    public BUID(DeviceProperties deviceProperties, FeatureFlagsRepository featureFlagsRepository, CustomPropertiesRepository customPropertiesRepository,
                RemoteConfigurationRepository remoteVariablesRepository, Settings settings, Pubsub<BaseVariant> variantPubsub,
                Pubsub<RemoteConfigurationBase> remoteConfigurationPubsub) {
        this.deviceProperties = deviceProperties;
        this.featureFlagsRepository = featureFlagsRepository;
        this.customPropertiesRepository = customPropertiesRepository;
        this.remoteVariablesRepository = remoteVariablesRepository;
        // Computed before the listeners are added, so toString returns a value as soon as the
        // constructor returns.
        generate();

        variantPubsub.addListener(FeatureFlagsRepository.flagAddedEvent, new Pubsub.Listener<BaseVariant>() {
            @Override
            public void onEventReceived(String type, BaseVariant item) {
                generate();
            }
        });
        remoteConfigurationPubsub.addListener(RemoteConfigurationRepository.remoteVariableAddedEvent, new Pubsub.Listener<RemoteConfigurationBase>() {
            @Override
            public void onEventReceived(String type, RemoteConfigurationBase item) {
                generate();
            }
        });
    }

    /**
     * Each part is taken in name order, so the same build always gives the same id.
     */
    private synchronized void generate() {
        StringBuilder source = new StringBuilder();
        Map<String, String> properties = deviceProperties.getAllProperties();
        // The four parts are always read in this fixed order, and a missing one appends the text
        // null. For example, ExampleDeviceProperties gives no API entry, so that part is "null|".
        for (PropertyType type : new PropertyType[]{PropertyType.APP_KEY, PropertyType.PLATFORM, PropertyType.LIB, PropertyType.API}) {
            source.append(properties.get(type.toString())).append('|');
        }
        FlagSerializer flagSerializer = new FlagSerializer();
        // Copying into a TreeMap orders the entries by key, which the repository's map does not
        // do, and the loop runs over that copy rather than the live map.
        for (BaseVariant flag : new TreeMap<>(featureFlagsRepository.getAllFlags()).values()) {
            source.append(flagSerializer.serialize(flag)).append('|');
        }
        for (RemoteConfigurationBase variable : new TreeMap<>(remoteVariablesRepository.getAllRemoteVariables()).values()) {
            // Each variable adds its name, type and default joined by colons, so changing only a
            // default value also changes the id.
            source.append(variable.getName()).append(':').append(variable.getType()).append(':').append(variable.getDefaultValue()).append('|');
        }
        // Only name and type are hashed, never a value, because values come from generators that
        // run on every evaluation; a property's changing value leaves the id as it is.
        for (CustomProperty property : new TreeMap<>(customPropertiesRepository.getAllCustomProperties()).values()) {
            source.append(property.getName()).append(':').append(property.getType()).append('|');
        }
        // The whole digest as 32 hex digits.
        buid = MD5.hashAsHex(source.toString());
    }

    @Override
    public String toString() {
        // Takes no lock, so during a regeneration it returns the previous id.
        return buid;
    }
}
