/*
 * Applies experiment conditions to registered flags. setForExperiments rebuilds a
 * flag-name-to-experiment map and sets each registered flag's parser, overrides and condition.
 * Every other registered flag gets no condition. A listener on flagAddedEvent applies the current
 * map to flags registered later, so the order of registration and experiment loading does not
 * matter. Unfreezing goes through RoxFlagInternal, because unfreeze is protected on the flags.
 */
package io.rollout.flags;

import com.google.common.base.Optional;
import io.rollout.events.Pubsub;
import io.rollout.flags.models.ExperimentModel;
import io.rollout.flags.models.FeatureFlagModel;
import io.rollout.roxx.Parser;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class FeatureFlagsSetter {

    private FeatureFlagsRepository flagsRepository;
    private FeatureFlagsValueOverrides overrides;
    private final Pubsub.Listener<BaseVariant> listener;
    private Parser parser;
    /**
     * This field is read by the listener and replaced whole by setForExperiments.
     */
    private ConcurrentHashMap<String, ExperimentModel> flagToExperimentMap = new ConcurrentHashMap<>();

    public FeatureFlagsSetter(FeatureFlagsRepository flagsRepository, FeatureFlagsValueOverrides overrides, Parser parser, Pubsub<BaseVariant> pubsub) {
        this.parser = parser;
        this.flagsRepository = flagsRepository;
        this.overrides = overrides;

        // The overrides object accepts a setter only once; a second FeatureFlagsSetter on the same
        // overrides throws.
        this.overrides.setFlagsSetter(this);

        this.listener = new Pubsub.Listener<BaseVariant>() {
            @Override
            public void onEventReceived(String type, BaseVariant variant) {
                Optional<String> condition = Optional.absent();

                // A flag with no experiment still gets the parser and overrides, with an absent
                // condition.
                if(FeatureFlagsSetter.this.flagToExperimentMap != null && FeatureFlagsSetter.this.flagToExperimentMap.get(variant.getName()) != null){
                    condition = Optional.of(FeatureFlagsSetter.this.flagToExperimentMap.get(variant.getName()).getDeploymentConfiguration().getCondition());
                }
                setVariantFields(variant, condition);
            }
        };

        pubsub.addListener(FeatureFlagsRepository.flagAddedEvent, listener);
    }

    public FeatureFlagsValueOverrides getOverrides() {
        return this.overrides;
    }

    // Map each feature flag to its experiment, if the flag is present in more than 1 experiment, the last occurrence is taken
    private ConcurrentHashMap<String, ExperimentModel> normalizeExperiments(List<ExperimentModel> experimentsList) {
        // The last experiment wins for a shared flag. For example, E1 with flags [a,b] and E2 with
        // [b] map a to E1 and b to E2.
        ConcurrentHashMap<String, ExperimentModel> flagToExperimentMap = new ConcurrentHashMap<>();
        for (ExperimentModel experiment: experimentsList) {
            for (FeatureFlagModel featureFlag : experiment.getFeatureFlags()) {
                flagToExperimentMap.put(featureFlag.getName(), experiment);
            }
        }

        return flagToExperimentMap;
    }

    // Load new experiments, set flag conditions from the experiments' deployment configurations
    public void setForExperiments(List<ExperimentModel> experimentsList) {
        List<String> variantsWithConditions = new ArrayList<>();
        // The map is swapped in before the loop, so the listener already sees the new experiments
        // for flags added from here on.
        flagToExperimentMap = normalizeExperiments(experimentsList);

        Enumeration<String> allFlagsFromExperiments = flagToExperimentMap.keys();

        while (allFlagsFromExperiments.hasMoreElements()) {
            String flagName = allFlagsFromExperiments.nextElement();
            BaseVariant flag = flagsRepository.getFeatureFlagByName(flagName);
            // Flags named in an experiment but not yet registered are skipped; the listener
            // applies their condition once they are added.
            if (flag == null) {
                continue;
            }
            setVariantFields(flag, Optional.of(flagToExperimentMap.get(flagName).getDeploymentConfiguration().getCondition()));
            variantsWithConditions.add(flagName);
        }

        // This runs after the conditioned flags are recorded, so those names are excluded from the
        // reset.
        setUninitializedFlags(variantsWithConditions);
    }

    //Flags that are not part of any experiment are reset to have no condition
    private void setUninitializedFlags(List<String> variantsWithConditions) {

        Enumeration<String> keys = flagsRepository.getAllFlags().keys();
        while (keys.hasMoreElements()){
            String variantName = keys.nextElement();
            BaseVariant variant = flagsRepository.getFeatureFlagByName(variantName);
            if(!variantsWithConditions.contains(variantName) && variant != null) {
                //set without condition
                setVariantFields(variant, Optional.absent());
            }
        }
    }

    public void unfreezeFlags() {
        for (BaseVariant flag : flagsRepository.getAllFlags().values()) {
            // Each call wraps the flag anew; the wrapper only forwards unfreeze to it.
            new RoxFlagInternal(flag).unfreeze();
        }
    }

    public void unfreezeFlagWithName(String flagName) {
        BaseVariant flag = flagsRepository.getFeatureFlagByName(flagName);
        if (flag == null) {
            return;
        }

        new RoxFlagInternal(flag).unfreeze();
    }

    private void setVariantFields(BaseVariant variant, Optional<String> condition) {
        // All three fields are set on every call, so an absent condition also clears any earlier
        // one.
        variant.setParser(parser);
        variant.setOverrides(overrides);
        variant.setCondition(condition);
    }
}
