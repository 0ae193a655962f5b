/*
 * Fetches a signed configuration over HTTP with OkHttp, keeps the response that parsed, and
 * reports through a Handler. On the first call only, it first runs any cached response through
 * ConfigurationFactory and hands the result on as loaded from cache; then it always makes the
 * request, so one call can reach onFetched twice. The URL is the URLInfo base plus path, with the
 * device query parts, plus the BUID for non-cache URLs. A non-2xx status goes to onFailure, an I/O
 * error or a response that does not build goes to onError, and only a response that builds is
 * saved and handed on.
 */
package io.rollout.configuration;

import io.rollout.logging.Logging;
import io.rollout.networking.Response;
import io.rollout.networking.ResponseBuilder;
import io.rollout.networking.URLInfo;
import io.rollout.reporting.DeviceProperties;
import io.rollout.reporting.ErrorReporter;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;
import java.util.Map;

/**
 * Fetches the configuration on the calling thread and hands the outcome to a handler.
 */
public class ConfigurationFetcher {

    public interface Handler {
        void onFetched(Configuration configuration, boolean loadedFromCache);

        void onError(Throwable throwable);

        /**
         * A status outside 2xx.
         */
        void onFailure(okhttp3.Response response);
    }

    private final DeviceProperties deviceProperties;
    private final BUID buid;
    private final ConfigurationFactory configurationFactory;
    private final CachedConfigurationLoader cachedConfigurationLoader;
    private final OkHttpClient httpClient;
    private final ErrorReporter errorReporter;
    /**
     * Cleared before the cache is read, so a cached response that fails to load is not tried again
     * on later calls.
     */
    private boolean isFirstFetch = true;

    public ConfigurationFetcher(DeviceProperties deviceProperties, BUID buid, ConfigurationFactory configurationFactory,
                                CachedConfigurationLoader cachedConfigurationLoader, OkHttpClient httpClient, ErrorReporter errorReporter) {
        this.deviceProperties = deviceProperties;
        this.buid = buid;
        this.configurationFactory = configurationFactory;
        this.cachedConfigurationLoader = cachedConfigurationLoader;
        this.httpClient = httpClient;
        this.errorReporter = errorReporter;
    }

    /**
     * The first fetch hands on the cached configuration, when there is one, before it requests.
     */
    public void fetch(URLInfo urlInfo, Handler handler) {
        if (isFirstFetch) {
            isFirstFetch = false;
            Response cached = cachedConfigurationLoader.load();
            if (cached != null) {
                try {
                    handler.onFetched(configurationFactory.create(cached), true);
                } catch (Exception e) {
                    Logging.getLogger().warn("Failed to load the cached configuration", e);
                }
            }
        }

        HttpUrl.Builder url = HttpUrl.get(urlInfo.getUrl().toString() + urlInfo.getPath()).newBuilder();
        // Cache URLs get their own query parts and no BUID; with ExampleDeviceProperties a cache
        // URL gets no query at all, and any other URL gets the app key and the BUID.
        Map<String, String> queryParts = urlInfo.isFromCache() ? deviceProperties.getQueryStringPartsForCacheURL() : deviceProperties.getQueryStringParts();
        for (Map.Entry<String, String> part : queryParts.entrySet()) {
            url.addQueryParameter(part.getKey(), part.getValue());
        }
        if (!urlInfo.isFromCache()) {
            url.addQueryParameter(DeviceProperties.PropertyType.BUID.toString(), buid.toString());
        }

        okhttp3.Response httpResponse;
        Response response;
        try {
            httpResponse = httpClient.newCall(new Request.Builder().url(url.build()).build()).execute();
            try {
                // The finally block closes the response after onFailure returns, so a handler must
                // read the status or body during the call.
                if (!httpResponse.isSuccessful()) {
                    handler.onFailure(httpResponse);
                    return;
                }
                response = new ResponseBuilder()
                        .withStatusCode(httpResponse.code())
                        .withHeaders(httpResponse.headers().toMultimap())
                        .withData(httpResponse.body().bytes())
                        .build();
            } finally {
                httpResponse.close();
            }
        } catch (IOException e) {
            handler.onError(e);
            return;
        }

        Configuration configuration;
        try {
            configuration = configurationFactory.create(response);
        } catch (Exception e) {
            // The cache is left untouched, so the last response that built stays as the one the
            // next first fetch would use.
            errorReporter.report("Failed to create configuration from fetched response", e);
            handler.onError(e);
            return;
        }
        // Saved before the handler runs, so the archive already holds this response if the handler
        // throws.
        cachedConfigurationLoader.save(response);
        handler.onFetched(configuration, false);
    }
}
