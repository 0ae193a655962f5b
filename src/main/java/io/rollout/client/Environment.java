/*
 * Four deployment environments, each holding a server, an analytics and a cache-miss base URL, all
 * parsed once when the enum is initialised.
 */
package io.rollout.client;

import java.net.MalformedURLException;
import java.net.URL;

public enum Environment {

    ANDROID_LOCAL("https://10.0.2.2:9000", "https://localhost.rollout.io:8080", "https://s3.amazonaws.com/rox-conf.rollout.io/v1/development"),
    LOCAL("https://localhost.rollout.io:9000", "https://localhost.rollout.io:8080", "https://s3.amazonaws.com/rox-conf.rollout.io/v1/development"),
    QA("https://qax.rollout.io", "https://qaanalytic.rollout.io", "https://s3.amazonaws.com/qa-rox-conf.rollout.io/v1/qa"),
    PRODUCTION("https://x-api.rollout.io", "https://analytic.rollout.io", "https://s3.amazonaws.com/rox-conf.rollout.io/v1/production");

    private final URL serverBaseURL;
    private final URL analyticsBaseURL;
    private final URL cacheMissURL;

    /**
     * A malformed string turns into a RuntimeException thrown from the enum constructor, which
     * fails initialisation of the whole enum rather than just one constant.
     */
    Environment(String serverBaseURL, String analyticBaseURL, String cacheMissBaseURL) {
        URL serverURL;
        URL analyticsURL;
        URL cacheMissURL;
        try {
            serverURL = new URL(serverBaseURL);
            analyticsURL = new URL(analyticBaseURL);
            cacheMissURL = new URL(cacheMissBaseURL);
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
        this.serverBaseURL = serverURL;
        this.analyticsBaseURL = analyticsURL;
        this.cacheMissURL = cacheMissURL;
    }
    
    public URL getServerURL() {
        return serverBaseURL;
    }

    public URL getAnalyticsURL() {
        return analyticsBaseURL;
    }

    public URL getCacheMissURL() {
        return cacheMissURL;
    }

    /**
     * Gives the constant name followed by its server URL in parentheses, for example QA and then
     * the QA server URL.
     */
    @Override
    public String toString() {
        return String.format("%s (%s)", name(), this.getServerURL());
    }

}
