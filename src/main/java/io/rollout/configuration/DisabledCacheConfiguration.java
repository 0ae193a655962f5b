/*
 * Satisfies CachedConfigurationLoader with no storage: load always returns null, so
 * ConfigurationFetcher's first fetch skips straight to the request, and save discards its
 * argument.
 */
package io.rollout.configuration;

import io.rollout.networking.Response;

/**
 * Used when the settings turn caching off: keeps nothing.
 */
public class DisabledCacheConfiguration implements CachedConfigurationLoader {

    @Override
    public Response load() {
        return null;
    }

    @Override
    public void save(Response response) {
    }
}
