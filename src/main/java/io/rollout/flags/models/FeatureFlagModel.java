/*
 * Pairs a flag name with a boolean value; only the name can be read back.
 */
package io.rollout.flags.models;

/**
 * A flag named by an experiment.
 */
public class FeatureFlagModel {

    private String name;
    private boolean value;

    public FeatureFlagModel(String name, boolean value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }
}
