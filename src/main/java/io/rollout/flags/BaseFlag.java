package io.rollout.flags;

import io.rollout.context.Context;

/**
 * The base class for Rollout flags.
 */
public class BaseFlag extends BaseVariant {

    /// <summary>
    /// True flag value
    /// </summary>
    protected static final String flagValueTrue = "true";
    /// <summary>
    /// False flag value
    /// </summary>
    protected static final String flagValueFalse  = "false" ;

    /**
     * The default value is "false", and the options are always "false" then "true".
     */
    protected BaseFlag () {
        super(flagValueFalse, new String[]{flagValueFalse, flagValueTrue});
    }

    /// <summary>
    /// Initializes a new instance of the <see cref="BaseFlag"/> class.
    /// </summary>
    /// <param name="defaultValue">The default value for the flag.</param>
    protected BaseFlag (boolean defaultValue) {
        super(defaultValue ? flagValueTrue : flagValueFalse, new String[]{flagValueFalse, flagValueTrue});
    }

    /**
     * Always takes overrides into account.
     */
    protected String value(Context context) {
        return super.value(context, true);
    }

    /**
     * Goes through the synchronized value(), which also updates isExperimenting.
     */
    public boolean isEnabled() {
        return isEnabledFromString(value());
    }

    /// <summary>
    /// The flag name.
    /// </summary>
    public String getName () {
        return name;
    }

    @Override
    public String toString ( ) {
        // peek() runs the same evaluation as value() without the lock, so it also rewrites
        // isExperimenting.
        return String.format("%s - %s (%s)", super.toString(), name, isEnabledFromString(peek()) ? "enabled" : "disabled");
    }

    /**
     * Only the exact, case-sensitive string "true" counts as enabled.
     */
    protected boolean isEnabledFromString (String value) {
        return value.equals(flagValueTrue);
    }

    protected void unfreeze() {
        super.unfreeze();
    }
}
