/*
 * Supplies the environment, the archive directory and two switches; isCachingDisabled returning
 * true selects DisabledCacheConfiguration.
 */
package io.rollout.client;

/**
 * Handed in by the caller through Core.setup.
 */
public interface Settings {
   Environment getRolloutEnvironment();

   /**
    * Overrides, target-group links and the cached configuration are archived under this path.
    */
   String getWritableCachePath();

   boolean isCachingDisabled();

   boolean shouldPerformPeriodicFetch();
}
