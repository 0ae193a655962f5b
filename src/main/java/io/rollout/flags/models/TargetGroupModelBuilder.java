/*
 * Builds TargetGroupModel from a JSON string, a JSONObject or individually set fields, trying them
 * in that order in build(). Unlike the experiment builder, JSON parsing here requires no key at
 * all.
 */
package io.rollout.flags.models;

import org.json.JSONException;
import org.json.JSONObject;

public class TargetGroupModelBuilder {
    private String name;
    private String seed;
    private String condition;
    private String id;
    private JSONObject jsonObject;
    private String jsonString;

    public TargetGroupModelBuilder withJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
        return this;
    }

    public TargetGroupModelBuilder withJsonString(String jsonString) {
        this.jsonString = jsonString;
        return this;
    }

    public TargetGroupModelBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public TargetGroupModelBuilder withSeed(String seed) {
        this.seed = seed;
        return this;
    }

    public TargetGroupModelBuilder withCondition(String condition) {
        this.condition = condition;
        return this;
    }

    public TargetGroupModelBuilder withId(String id) {
        this.id = id;
        return this;
    }

    /**
     * Each missing key yields an empty string instead of an exception, so {"name":"a"} builds a
     * model named a with an empty seed, condition and id.
     */
    private TargetGroupModel fromJson(JSONObject jsonObject) throws JSONException {
        return new TargetGroupModel(
                jsonObject.has("name") ? jsonObject.getString("name") : "",
                jsonObject.has("seed") ? jsonObject.getString("seed") : "",
                jsonObject.has("condition") ? jsonObject.getString("condition") : "",
                jsonObject.has("_id") ? jsonObject.getString("_id") : ""
                );
    }

    public TargetGroupModel build() throws JSONException {

        TargetGroupModel targetGroupModel;

        // A null or empty string is skipped; a non-empty one that is not valid JSON makes the
        // JSONObject constructor throw JSONException.
        if (this.jsonString != null && !this.jsonString.isEmpty()) {

            targetGroupModel = fromJson(new JSONObject(this.jsonString));
        } else if (this.jsonObject != null) {
            targetGroupModel = fromJson(this.jsonObject);
        } else {
            // Fields never set stay null here, unlike the empty strings the JSON path supplies.
            targetGroupModel = new TargetGroupModel(this.name, this.seed, this.condition, this.id);
        }

        return targetGroupModel;
    }
}
