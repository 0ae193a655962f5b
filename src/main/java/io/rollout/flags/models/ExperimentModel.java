/*
 * Holds one experiment's name, deployment configuration, feature flags, seed, id and archived and
 * sticky flags. Values are set once in the constructor, without checks, so nulls pass through, and
 * are only read back through getters. ExperimentModelBuilder creates it either from parsed JSON or
 * from values set one by one.
 */
package io.rollout.flags.models;

import java.util.List;

/**
 * Represents the entity of an experiment through it's various fields.
 */
@SuppressWarnings("WeakerAccess")
public class ExperimentModel {

    private String name;
    private DeploymentConfiguration deploymentConfiguration;
    /**
     * The list reference passed to the constructor is kept and returned by getFeatureFlags as is,
     * so later changes the caller makes to that list show through this model.
     */
    private List<FeatureFlagModel> featureFlags;
    private String seed;
    private String id;
    private boolean isArchived;
    private boolean isSticky;

    public ExperimentModel(String name, DeploymentConfiguration deploymentConfiguration,
                           List<FeatureFlagModel> featureFlags, String seed, String id, boolean isArchived, boolean isSticky) {
        this.name = name;
        this.deploymentConfiguration = deploymentConfiguration;
        this.featureFlags = featureFlags;
        this.seed = seed;
        this.id = id;
        this.isArchived = isArchived;
        this.isSticky = isSticky;
    }

    public String getName() {
        return this.name;
    }

    public DeploymentConfiguration getDeploymentConfiguration() {
        return this.deploymentConfiguration;
    }

    public List<FeatureFlagModel> getFeatureFlags() {
        return this.featureFlags;
    }

    public String getSeed() {
        return this.seed;
    }

    public String getId() {
        return this.id;
    }

    public boolean isArchived() {
        return this.isArchived;
    }

    public boolean isSticky() {
        return this.isSticky;
    }
}
