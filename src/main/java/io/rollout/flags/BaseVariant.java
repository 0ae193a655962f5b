package io.rollout.flags;

import io.rollout.client.Core;
import com.google.common.base.Optional;
import io.rollout.context.Context;
import io.rollout.context.MergedContext;
import io.rollout.roxx.Parser;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds a flag's default, its allowed options and its evaluation wiring; FeatureFlagsSetter
 * supplies the parser, overrides and condition.
 */
public class BaseVariant {

    private Parser parser;
    private FeatureFlagsValueOverrides overrides;

    /**
     * Absent means no experiment condition, so the flag yields its default unless overridden.
     */
    private Optional<String> condition = Optional.absent();

    Optional<String> getCondition() {
        return condition;
    }

    void setCondition(Optional<String> condition) {
        this.condition = condition;
    }

    void setParser(Parser parser) {
        this.parser = parser;
    }

    void setOverrides(FeatureFlagsValueOverrides overrides) {
        this.overrides = overrides;
    }

    /// <value>
    /// Gets a value indicating whether this <see cref="BaseVariant"/> is experimenting.
    /// </value>
    protected boolean isExperimenting = false;

    /// <value>
    /// Gets a value indicating whether this <see cref="BaseVariant"/> is frozen.
    /// </value>
    protected boolean isFrozen = false;

    /// <value>
    /// Gets a value indicating the flag's default value.
    /// </value>
    protected final String defaultValue;

    /// <summary>
    /// The flag options array.
    /// </summary>
    protected final String[] options;

    /// <summary>
    /// The flag freeze value.
    /// </summary>
    protected String freezeValue;

    /// <summary>
    /// The flag name.
    /// </summary>
    protected String name;

    /// <summary>
    /// Initializes a new instance of the <see cref="BaseVariant"/> class.
    /// </summary>
    /// <param name="defaultValue">The default value.</param>
    /// <param name="options">The options.</param>
    protected BaseVariant (String defaultValue, String[] options) {
        // A default missing from options is appended after the given ones: ("x", {"a","b"}) gives
        // {"a","b","x"}. So options always hold the default.
        this.defaultValue = defaultValue;
        ArrayList<String> optionsList = new ArrayList<>();
        optionsList.addAll(Arrays.asList(options));
        if (!optionsList.contains(defaultValue)) {
            optionsList.add(defaultValue);
        }
        this.options = new String[optionsList.size()];
        optionsList.toArray(this.options);
    }

    /// <summary>
    /// Peeks the variant value.
    /// </summary>
    /// <returns>The <see cref="System.String"/></returns>
    protected String peek () {
        // With a null context, only Core.getContext() is consulted.
        return peek(null, true);
    }

    /// <summary>
    /// Peeks the variant value.
    /// </summary>
    /// <param name="context">The evaluation context.</param>
    /// <param name="shouldConsiderOverride">if set to <c>true</c> [should consider override].</param>
    /// <returns>The <see cref="System.String"/></returns>
    protected String peek(Context context, boolean shouldConsiderOverride) {
        // Not synchronized, yet it runs getValue and so writes isExperimenting just as value()
        // does.
        return getValue(context, shouldConsiderOverride);
    }

    /// <summary>
    /// Get the variant value.
    /// </summary>
    /// <param name="context">The evaluation context.</param>
    /// <param name="shouldConsiderOverride">if set to <c>true</c> [should consider override].</param>
    /// <returns>The <see cref="System.String"/></returns>
    protected synchronized String value(Context context, boolean shouldConsiderOverride) {
        return getValue(context, shouldConsiderOverride);
    }

    /**
     * isExperimenting is reset first and set true only by an override or by a condition result
     * that matches an option.
     */
    protected String getValue(Context context, boolean shouldConsiderOverride) {
        isExperimenting = false;
        // Per key, the caller's non-null value beats the global one.
        MergedContext mergedContext = new MergedContext(Core.getContext(), context);

        // Overrides win over conditions, but only when shouldConsiderOverride is true.
        if(overrides != null && overrides.flagHasOverride(name) && shouldConsiderOverride) {
            isExperimenting = true;
            return overrides.getOverrideValueForName(name);
        }
        return getOriginalValue(mergedContext);
    }

    protected String getOriginalValue(MergedContext mergedContext) {
        if (parser != null && condition.isPresent()){
            // The condition's output must equal an option exactly; any other result, including
            // null, falls back to the default.
            String retVal = parser.evaluateExpression(condition.get(), mergedContext).stringValue();
            for (String option : this.options) {
                if (option.equals(retVal)) {
                    isExperimenting = true;
                    return retVal;
                }
            }
            return defaultValue;
        } else {
            return defaultValue;
        }
    }

    /// <summary>
    /// Unfreezes the variant flag.
    /// </summary>
    protected void unfreeze () {
        // Only clears isFrozen; freezeValue is left unchanged.
        isFrozen = false;
    }

    /// <summary>
    /// Gets a value indicating whether this <see cref="BaseVariant"/> is experimenting.
    /// </summary>
    protected boolean isExperimenting () {
        return isExperimenting;
    }
    protected void setName (String name) {
        this.name = name;
    }

    /// <value>
    /// Gets a value indicating the flag's default value.
    /// </value>
    protected String getDefaultValue () {
        return defaultValue;
    }

    /// <summary>
    /// Get variant flag value.
    /// </summary>
    /// <param name="context">The evaluation context.</param>
    protected String value (Context context) {
        return value(context, true);
    }

    /// <summary>
    /// Get variant flag value.
    /// </summary>
    public String value () {
        return value(null, true);
    }

    /// <summary>
    /// The flag name.
    /// </summary>
    public String getName () {
        return name;
    }

    /// <value>
    /// Gets the flag options.
    /// </value>
    public String[] getOptions () {
        // Returns the internal array itself, so writes to it change this flag's options.
        return options;
    }

    @Override
    public String toString () {
        return String.format("%s - %s (%s)", super.toString(), name, peek());
    }
}
