/*
 * Key lookup that custom property generators and the property operator receive during an
 * evaluation.
 */
package io.rollout.context;

public interface Context {
    Object get(String key);
}
