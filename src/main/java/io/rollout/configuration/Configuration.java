/*
 * Holds the three parts that ConfigurationFactory.create parses, with experiments and target
 * groups in the order of their JSON arrays; ConfigurationFetcher passes it to its handler.
 */
package io.rollout.configuration;

import io.rollout.flags.models.ExperimentModel;
import io.rollout.flags.models.TargetGroupModel;

import java.util.List;
import java.util.Map;

/**
 * One fetched configuration: its experiments, target groups, and each remote variable's condition
 * by the variable's name.
 */
public class Configuration {
    private final List<ExperimentModel> experiments;
    private final List<TargetGroupModel> targetGroups;
    /**
     * Keys are the names under the JSON object remoteVariables and values are their condition
     * strings; the factory builds a HashMap, so there is no order.
     */
    private final Map<String, String> remoteVariables;

    public Configuration(List<ExperimentModel> experiments, List<TargetGroupModel> targetGroups, Map<String, String> remoteVariables) {
        this.experiments = experiments;
        this.targetGroups = targetGroups;
        this.remoteVariables = remoteVariables;
    }

    /**
     * The getters return the stored collections themselves, so a change made through one holder
     * shows to every other.
     */
    public List<ExperimentModel> getExperiments() {
        return experiments;
    }

    public List<TargetGroupModel> getTargetGroups() {
        return targetGroups;
    }

    public Map<String, String> getRemoteVariables() {
        return remoteVariables;
    }
}
