/*
 * Holds one remote variable: its default and type, fixed at construction, and its name, parser and
 * condition, set later by the repository and RemoteConfigurationSetter through the package-private
 * setters. value evaluates the condition on every call and records in isExperimenting whether the
 * result came from the condition. Until both setters have run, value can only give the default.
 */
package io.rollout.remoteconfiguration;

import com.google.common.base.Optional;
import io.rollout.client.Core;
import io.rollout.context.Context;
import io.rollout.context.MergedContext;
import io.rollout.roxx.EvaluationResult;
import io.rollout.roxx.Parser;

/**
 * The base class of remote variables. The caller subclasses it for each type, as it does BaseFlag;
 * RemoteConfigurationSetter supplies the parser and condition.
 */
public class RemoteConfigurationBase {

    public enum Type { BOOL, STRING, INT, DOUBLE }

    private final Object defaultValue;
    private final Type type;
    private String name;
    private Parser parser;
    private Optional<String> condition = Optional.absent();

    /**
     * True only when the last value came from the condition.
     */
    protected boolean isExperimenting = false;

    protected boolean isFrozen = false;

    protected RemoteConfigurationBase(Object defaultValue, Type type) {
        this.defaultValue = defaultValue;
        this.type = type;
    }

    void setName(String name) {
        this.name = name;
    }

    void setParser(Parser parser) {
        this.parser = parser;
    }

    void setCondition(Optional<String> condition) {
        this.condition = condition;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * The condition's result read as this variable's type, on the global context merged with the
     * given one. No condition, or a result of another type, gives the default.
     */
    public synchronized Object value(Context context) {
        // Reset first, so that every early return to the default also reports that the variable is
        // not experimenting.
        isExperimenting = false;
        if (parser == null || !condition.isPresent()) {
            return defaultValue;
        }
        // The condition is evaluated afresh on each call and nothing is cached, so a new condition
        // from the setter applies at the very next call.
        EvaluationResult result = parser.evaluateExpression(condition.get(), new MergedContext(Core.getContext(), context));
        Object value;
        switch (type) {
            case BOOL:
                value = result.boolValue();
                break;
            case STRING:
                value = result.stringValue();
                break;
            case INT:
                value = result.integerValue();
                break;
            // DOUBLE falls to this default branch, so every Type value has a branch.
            default:
                value = result.doubleValue();
        }
        // A null from the typed accessor means the result is not of this variable's type, for
        // example a string result for an INT variable. The default is then returned and
        // isExperimenting stays false.
        if (value == null) {
            return defaultValue;
        }
        isExperimenting = true;
        return value;
    }

    public boolean isExperimenting() {
        return isExperimenting;
    }

    /**
     * Only clears isFrozen, as BaseVariant does.
     */
    public void unfreeze() {
        isFrozen = false;
    }
}
