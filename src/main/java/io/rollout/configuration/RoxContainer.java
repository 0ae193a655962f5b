package io.rollout.configuration;

/**
 * Marks the caller's classes that hold flags and remote variables in public fields.
 */
public interface RoxContainer {
}
