/*
 * Reads flags and remote variables by name when no container declared them. Each getter looks up
 * the name in the shared repository, and if it is missing, creates an entity through
 * EntitiesProvider from the fallback and adds it. It returns the fallback when the stored entity
 * is of another kind, and otherwise asks DynamicFlags or DynamicRemoteConfigurations for the
 * current value.
 */
package io.rollout.client;

import io.rollout.flags.BaseFlag;
import io.rollout.flags.BaseVariant;
import io.rollout.flags.DynamicFlags;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.remoteconfiguration.DynamicRemoteConfigurations;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.remoteconfiguration.RemoteConfigurationRepository;

public class DynamicAPI {
    private final FeatureFlagsRepository featureFlagsRepository;
    private final RemoteConfigurationRepository remoteVariablesRepository;
    private EntitiesProvider entities;
    private final DynamicFlags dynamicFlags;
    private final DynamicRemoteConfigurations dynamicRemoteConfigurations;

    public DynamicAPI(FeatureFlagsRepository featureFlagsRepository, RemoteConfigurationRepository remoteVariablesRepository, EntitiesProvider entities) {
        this.featureFlagsRepository = featureFlagsRepository;
        this.remoteVariablesRepository = remoteVariablesRepository;
        this.entities = entities;
        dynamicFlags = new DynamicFlags();
        dynamicRemoteConfigurations = new DynamicRemoteConfigurations();
    }

    /**
     * A name seen for the first time is added to the flag repository, so later calls and
     * configuration updates find it instead of creating another.
     */
    public boolean isEnabled(String name, boolean fallbackValue) {
        BaseVariant feature = this.featureFlagsRepository.getFeatureFlagByName(name);
        if (feature == null){
            // Only the first call's fallback reaches createFlag; later calls reuse the stored
            // entity and pass their own fallback only to dynamicValue.
            feature = entities.createFlag(fallbackValue);
            this.featureFlagsRepository.addFeatureFlag(feature, name);
        }
        // A variant stored under this name that is not a BaseFlag cannot give a boolean, so the
        // fallback is returned without reading it.
        if (!(feature instanceof BaseFlag)) {
            return fallbackValue;
        }

        return  dynamicFlags.dynamicValue((BaseFlag)feature, fallbackValue);
    }

    public boolean getBool(String name, boolean fallbackValue) {
        RemoteConfigurationBase remoteConfig = this.remoteVariablesRepository.getRemoteVariableByName(name);
        if (remoteConfig == null) {
            remoteConfig = entities.createRemoteConfigurationBool(fallbackValue);
            this.remoteVariablesRepository.addRemoteVariable(remoteConfig, name);
        }
        // This type check guards the typed getters. For example, after getString with name timeout
        // stored a STRING entry, getBool with name timeout and fallback true returns true and
        // leaves that entry untouched.
        if (remoteConfig.getType() != RemoteConfigurationBase.Type.BOOL) {
            return fallbackValue;
        }
        return dynamicRemoteConfigurations.dynamicBoolean(remoteConfig, fallbackValue);
    }

    public String getString(String name, String fallbackValue) {
        RemoteConfigurationBase remoteConfig = this.remoteVariablesRepository.getRemoteVariableByName(name);
        if (remoteConfig == null) {
            remoteConfig = entities.createRemoteConfigurationString(fallbackValue);
            this.remoteVariablesRepository.addRemoteVariable(remoteConfig, name);
        }
        if (remoteConfig.getType() != RemoteConfigurationBase.Type.STRING) {
            return fallbackValue;
        }
        return dynamicRemoteConfigurations.dynamicString(remoteConfig, fallbackValue);
    }

    /**
     * Follows the same lookup, creation and type-check path as getBool with INT as the expected
     * type; getString and getDouble do the same with STRING and DOUBLE.
     */
    public int getInt(String name, int fallbackValue) {
        RemoteConfigurationBase remoteConfig = this.remoteVariablesRepository.getRemoteVariableByName(name);
        if (remoteConfig == null) {
            remoteConfig = entities.createRemoteConfigurationInt(fallbackValue);
            this.remoteVariablesRepository.addRemoteVariable(remoteConfig, name);
        }
        if (remoteConfig.getType() != RemoteConfigurationBase.Type.INT) {
            return fallbackValue;
        }
        return dynamicRemoteConfigurations.dynamicInt(remoteConfig, fallbackValue);
    }

    public double getDouble(String name, double fallbackValue) {
        RemoteConfigurationBase remoteConfig = this.remoteVariablesRepository.getRemoteVariableByName(name);
        if (remoteConfig == null) {
            remoteConfig = entities.createRemoteConfigurationDouble(fallbackValue);
            this.remoteVariablesRepository.addRemoteVariable(remoteConfig, name);
        }
        if (remoteConfig.getType() != RemoteConfigurationBase.Type.DOUBLE) {
            return fallbackValue;
        }
        return dynamicRemoteConfigurations.dynamicDouble(remoteConfig, fallbackValue);
    }
}
