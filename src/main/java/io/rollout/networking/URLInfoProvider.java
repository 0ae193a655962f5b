/*
 * Picks the cache URL only when caching is enabled and no debugger is attached; otherwise,
 * including whenever a debugger is attached, it uses the direct configuration request URL.
 */
package io.rollout.networking;

import io.rollout.reporting.DeviceProperties;

public class URLInfoProvider {
    DeviceProperties deviceProperties;

    public URLInfoProvider(DeviceProperties deviceProperties) {
        this.deviceProperties = deviceProperties;
    }

    public URLInfo forProduction(URLBuilder urlBuilder, boolean cacheEnabled) {
        if (!deviceProperties.isDebuggerAttached() && cacheEnabled) {
            return urlBuilder.buildForCaching();
        }
        return urlBuilder.buildForRequest();
    }
}
