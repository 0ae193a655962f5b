/*
 * Builds ExperimentModel instances either by parsing an experiment JSON object or from values
 * supplied through the fluent with* setters. build() picks its source in a fixed order: a
 * non-empty JSON string first, then a JSONObject, and only then the individually set fields, so
 * once JSON is supplied the other setters have no effect. Builder state persists between build()
 * calls, so a reused instance keeps earlier values.
 */
package io.rollout.flags.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentModelBuilder {
    private String name;
    private DeploymentConfiguration deploymentConfiguration;
    private List<FeatureFlagModel> featureFlags;
    private String id;
    private String seed;
    private boolean isArchived;
    private boolean isSticky;
    private JSONObject jsonObject;
    private String jsonString;

    public ExperimentModelBuilder withJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
        return this;
    }

    public ExperimentModelBuilder withJsonString(String jsonString) {
        this.jsonString = jsonString;
        return this;
    }

    public ExperimentModelBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public ExperimentModelBuilder withDeploymentConfiguration(DeploymentConfiguration deploymentConfiguration) {
        this.deploymentConfiguration = deploymentConfiguration;
        return this;
    }

    public ExperimentModelBuilder withFeatureFlags(List<FeatureFlagModel> featureFlags) {
        this.featureFlags = featureFlags;
        return this;
    }

    public ExperimentModelBuilder withId(String id) {
        this.id = id;
        return this;
    }

    public ExperimentModelBuilder withSeed(String seed) {
        this.seed = seed;
        return this;
    }

    public ExperimentModelBuilder withArchived(boolean isArchived) {
        this.isArchived = isArchived;
        return this;
    }

    public ExperimentModelBuilder withSticky(boolean isSticky) {
        this.isSticky = isSticky;
        return this;
    }

    /**
     * Keys featureFlags, archived, name, seed and _id are required, and a missing one makes
     * org.json throw JSONException; deploymentConfiguration and sticky are optional.
     */
    private ExperimentModel fromJson(JSONObject jsonObject) throws JSONException {
        DeploymentConfiguration configuration = null;
        // Without a deploymentConfiguration key the model gets a null configuration; when the key
        // is present, its condition string is required.
        if (jsonObject.has("deploymentConfiguration")) {
            configuration = new DeploymentConfigurationBuilder()
                    .withCondition(jsonObject.getJSONObject("deploymentConfiguration").getString("condition"))
                    .build();
        }

        // One flag builder is reused for every array element; each build() call creates a new
        // FeatureFlagModel, and its value stays at the default false because only the name is set.
        FeatureFlagModelBuilder featureFlagModelBuilder = new FeatureFlagModelBuilder();
        JSONArray jsonFeatureFlagsArray = jsonObject.getJSONArray("featureFlags");
        List<FeatureFlagModel> flags = new ArrayList<>();
        for (int i = 0; i < jsonFeatureFlagsArray.length(); i++) {
            // The cast assumes each element is an object; a string or number element throws
            // ClassCastException, which is not a JSONException.
            JSONObject currFlagJsonObject = (JSONObject) jsonFeatureFlagsArray.get(i);
            String flagName = currFlagJsonObject.getString("name");
            FeatureFlagModel featureFlagModel = featureFlagModelBuilder.withName(flagName).build();
            flags.add(featureFlagModel);
        }

        boolean isArchived = jsonObject.getBoolean("archived");
        // If obj doesn't include the sticky field we'll assume it is not sticky
        boolean isSticky = jsonObject.has("sticky") && jsonObject.getBoolean("sticky");

        return new ExperimentModel(
                jsonObject.getString("name"),
                configuration,
                flags,
                jsonObject.getString("seed"),
                jsonObject.getString("_id"),
                isArchived,
                isSticky
        );
    }


    public ExperimentModel build() throws JSONException {
        ExperimentModel experimentModel;

        // An empty string counts as absent, so withJsonString("") falls through to the JSONObject
        // or field-based branch.
        if (this.jsonString != null && !this.jsonString.isEmpty()) {

            experimentModel = fromJson(new JSONObject(this.jsonString));

        } else if (this.jsonObject != null) {
            experimentModel = fromJson(this.jsonObject);
        } else {
            experimentModel = new ExperimentModel(this.name, this.deploymentConfiguration,
                    this.featureFlags, this.seed, this.id, this.isArchived, this.isSticky);
        }

        return experimentModel;
    }

}
