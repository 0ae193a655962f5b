/*
 * Creates OkHttp clients with the same settings: a connection pool keeping at most one idle
 * connection for one minute, a 10 second read timeout and a 15 second connect timeout. For the
 * LOCAL and ANDROID_LOCAL environments, the configuration client also passes its builder to
 * UnsafeURLConnectionAdapter.makeUnsafe before building; the Bugsnag client does not. Each call
 * builds a new client with its own pool.
 */
package io.rollout.networking;

import io.rollout.client.Environment;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

public class HttpClientFactory {

    private Environment rolloutEnvironment;

    public HttpClientFactory(Environment environment) {
        this.rolloutEnvironment = environment;
    }

    public OkHttpClient configurationFetcherClient() throws GeneralSecurityException {
        ConnectionPool connectionPool = new ConnectionPool(1, 1, TimeUnit.MINUTES);
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectionPool(connectionPool)
                .readTimeout(10000, TimeUnit.MILLISECONDS) // 10 seconds
                .connectTimeout(15000, TimeUnit.MILLISECONDS); // 15 seconds


        //noinspection ConstantConditions
        if (shouldMakeConnectionUnsafe()) {
            UnsafeURLConnectionAdapter.makeUnsafe(clientBuilder);
        }

        return clientBuilder.build();
    }

    // Separate HTTP client used for Bugsnag reporting
    public OkHttpClient bugsnagClient() {
        ConnectionPool connectionPool = new ConnectionPool(1, 1, TimeUnit.MINUTES);
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectionPool(connectionPool)
                .readTimeout(10000, TimeUnit.MILLISECONDS) // 10 seconds
                .connectTimeout(15000, TimeUnit.MILLISECONDS); // 15 seconds

        return clientBuilder.build();
    }

    private boolean shouldMakeConnectionUnsafe() {
        // A null environment compares false to both constants, so it is treated as non-local.
        return rolloutEnvironment == Environment.ANDROID_LOCAL || rolloutEnvironment == Environment.LOCAL;
    }
}
