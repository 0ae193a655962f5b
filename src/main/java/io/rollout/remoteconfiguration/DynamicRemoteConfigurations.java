/*
 * Gives a remote variable's value to a caller only when that value came from the variable's
 * condition, and the caller's fallback otherwise. Each typed method boxes its fallback, calls
 * dynamicValue, and unboxes the result.
 */
package io.rollout.remoteconfiguration;

/**
 * Like DynamicFlags: the computed value when it came from the variable's condition, else the
 * caller's fallback.
 */
public class DynamicRemoteConfigurations {

    private Object dynamicValue(RemoteConfigurationBase variable, Object fallbackValue) {
        // value and isExperimenting are read under the lock that value takes.
        synchronized (variable) {
            // Holding the variable's monitor across both calls stops another thread's value call
            // from resetting isExperimenting between them, so the flag read belongs to this value.
            Object value = variable.value(null);
            return variable.isExperimenting() ? value : fallbackValue;
        }
    }

    public boolean dynamicBoolean(RemoteConfigurationBase variable, boolean fallbackValue) {
        return (Boolean) dynamicValue(variable, fallbackValue);
    }

    public String dynamicString(RemoteConfigurationBase variable, String fallbackValue) {
        return (String) dynamicValue(variable, fallbackValue);
    }

    public int dynamicInt(RemoteConfigurationBase variable, int fallbackValue) {
        return (Integer) dynamicValue(variable, fallbackValue);
    }

    public double dynamicDouble(RemoteConfigurationBase variable, double fallbackValue) {
        return (Double) dynamicValue(variable, fallbackValue);
    }
}
