/*
 * ConfigurationFetcher loads from it once, on its first fetch, and saves each response that built
 * a configuration.
 */
package io.rollout.configuration;

import io.rollout.networking.Response;

/**
 * Keeps the last fetched response that gave a configuration.
 */
public interface CachedConfigurationLoader {
    /**
     * Null when nothing is kept.
     */
    Response load();

    void save(Response response);
}
