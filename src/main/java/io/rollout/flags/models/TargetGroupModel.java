/*
 * Holds one target group's name, seed, condition and id, set once in the constructor and exposed
 * only through getters. TargetGroupModelBuilder fills it from JSON, where absent keys become empty
 * strings, or from set fields, which may stay null.
 */
package io.rollout.flags.models;

@SuppressWarnings("WeakerAccess")
public class TargetGroupModel {

    private String name;
    private String seed;
    private String condition;
    private String id;

    public String getName() {
        return this.name;
    }

    public String getSeed() {
        return this.seed;
    }

    public String getCondition() {
        return this.condition;
    }

    public String getId() {
        return this.id;
    }

    public TargetGroupModel(String name, String seed, String condition, String id) {
        this.name = name;
        this.seed = seed;
        this.condition = condition;
        this.id = id;
    }
}
