/*
 * Holds the condition string of an experiment's rule; it is built by
 * DeploymentConfigurationBuilder and read through getCondition.
 */
package io.rollout.flags.models;

/**
 * The rule of an experiment: the expression its flags take as their condition.
 */
public class DeploymentConfiguration {

    private String condition;

    public DeploymentConfiguration(String condition) {
        this.condition = condition;
    }

    public String getCondition() {
        return this.condition;
    }
}
