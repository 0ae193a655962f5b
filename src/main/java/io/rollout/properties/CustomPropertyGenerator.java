/*
 * Produces a property value without looking at the evaluation context.
 */
package io.rollout.properties;

public interface CustomPropertyGenerator<T> {
    T generateProperty();
}
