/*
 * A single no-argument callback, so a lambda can implement it.
 */
package io.rollout.client;

/**
 * Called after a freshly fetched configuration has been applied.
 */
public interface SyncCompletionHandler {
   void onSyncCompletion();
}
