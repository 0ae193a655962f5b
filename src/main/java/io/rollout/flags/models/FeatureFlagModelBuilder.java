/*
 * Fluent builder for FeatureFlagModel; value stays false until withValue is called, and state
 * carries over between build() calls.
 */
package io.rollout.flags.models;

public class FeatureFlagModelBuilder {

    private String name;
    private boolean value;

    public FeatureFlagModelBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public FeatureFlagModelBuilder withValue(boolean value) {
        this.value = value;
        return this;
    }

    public FeatureFlagModel build() {
        return new FeatureFlagModel(this.name, this.value);
    }
}
