/*
 * Wraps the evaluator's final value and converts it on request. Each accessor returns null when
 * the value's type is one it does not handle.
 */
package io.rollout.roxx;

import java.math.BigDecimal;

public class EvaluationResult {
    private final Object value;

    public EvaluationResult(Object value) {
        this.value = value;
    }

    /**
     * A null value, which is what undefined results and failed evaluations produce, reads as
     * false. A non-Boolean value such as a string gives null.
     */
    public Boolean boolValue() {
        if (value == null) {
            return false;
        } else if (value instanceof Boolean) {
            return (Boolean) value;
        } else {
            return null;
        }
    }

    /**
     * Only BigDecimal converts, and intValue truncates, so 2.7 gives 2.
     */
    public Integer integerValue() {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).intValue();
        }

        return null;
    }

    public Double doubleValue() {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).doubleValue();
        }

        return null;
    }

    /**
     * Numbers give null here; only strings and Booleans ("true"/"false") come back as text.
     */
    public String stringValue() {
        if (value instanceof String) {
            return (String) value;
        } else if (value instanceof Boolean) {
            return value.toString();
        }

        return null;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
