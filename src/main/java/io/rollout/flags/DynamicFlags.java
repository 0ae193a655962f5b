package io.rollout.flags;

/**
 * Helper class to help developers create Rollout dynamic flags.
 */
public class DynamicFlags {

    /**
     * Returns defaultValue unless the value just computed came from an override or a matching
     * condition.
     */
    public boolean dynamicValue(BaseFlag flag, boolean defaultValue) {
        String flagValue = flag.value();

        if(flag.isExperimenting())
            return flag.isEnabledFromString(flagValue);
        else
            return defaultValue;
    }

}
