/*
 * Produces URLInfo targets from the environment's server and cache-miss URLs. Configuration
 * requests and pairing go directly to the server, while the caching target is the buid's string
 * form under the cache-miss URL; for pairing id abc the path is /device/abc/pair.
 */
package io.rollout.networking;

import io.rollout.client.Environment;
import io.rollout.configuration.BUID;

public class URLBuilder {
    private Environment environment;
    private BUID buid;

    public URLBuilder(BUID buid, Environment environment) {
        this.environment = environment;
        this.buid = buid;
    }

    public URLInfo buildForRequest() {
        return URLInfo.direct(environment.getServerURL(), "/device/request_configuration");
    }

    public URLInfo buildForCaching() {
        return URLInfo.fromCache(environment.getCacheMissURL(), "/" + buid.toString());
    }

    public URLInfo buildForPairing(String pairingId) {
        return URLInfo.direct(environment.getServerURL(), "/device/" + pairingId + "/pair");
    }
}
