/*
 * Builds what the fetch tests need: caller-side flag and variable subclasses, fixed device
 * properties and settings, signed configuration bodies, and an HTTPS server. Servers makes a
 * self-signed certificate with keytool and points this JVM's trust store and https proxy at
 * itself, so it receives the library's https requests. Tests fill configurations and
 * cacheResponse, then read requests and bodies. signedBody, configuration and experiment compose
 * the JSON a configuration server answers with.
 */
package io.rollout;

import io.rollout.client.EntitiesProvider;
import io.rollout.client.Environment;
import io.rollout.client.Settings;
import io.rollout.flags.BaseFlag;
import io.rollout.logging.Logger;
import io.rollout.logging.Logging;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.reporting.DeviceProperties;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * What a caller hands the library, and servers on loopback in place of the configuration server,
 * its cache and Bugsnag.
 */
public class TestSupport {
    public static final String APP_KEY = "test-app";

    /** The caller's flag and remote variable classes. */
    public static class Flag extends BaseFlag {
        public Flag(boolean defaultValue) {
            super(defaultValue);
        }

        /**
         * Exposes BaseFlag's protected isFrozen so tests can set it and read it back.
         */
        public void freeze() {
            isFrozen = true;
        }

        public boolean isFrozen() {
            return isFrozen;
        }
    }

    public static class Variable extends RemoteConfigurationBase {
        public Variable(Object defaultValue, Type type) {
            super(defaultValue, type);
        }
    }

    /**
     * Each factory method boxes its default and tags it with the matching Type, which value later
     * uses to pick the typed accessor.
     */
    public static final EntitiesProvider ENTITIES = new EntitiesProvider() {
        public BaseFlag createFlag(boolean defaultValue) { return new Flag(defaultValue); }
        public RemoteConfigurationBase createRemoteConfigurationBool(boolean defaultValue) { return new Variable(defaultValue, Variable.Type.BOOL); }
        public RemoteConfigurationBase createRemoteConfigurationString(String defaultValue) { return new Variable(defaultValue, Variable.Type.STRING); }
        public RemoteConfigurationBase createRemoteConfigurationInt(int defaultValue) { return new Variable(defaultValue, Variable.Type.INT); }
        public RemoteConfigurationBase createRemoteConfigurationDouble(double defaultValue) { return new Variable(defaultValue, Variable.Type.DOUBLE); }
    };

    public static void quietLogger() {
        // Every level is discarded, so the failures the tests provoke on purpose leave no log
        // output.
        Logging.setLogger(new Logger() {
            public void debug(String message) { }
            public void debug(String format, Object... args) { }
            public void warn(String message, Throwable throwable) { }
            public void error(String message) { }
            public void error(String message, Throwable throwable) { }
        });
    }

    public static String tempDir() throws Exception {
        // Gives a new directory on each call, so each client it is used for starts with an empty
        // cache.
        return Files.createTempDirectory("rollout-test").toString();
    }

    /** The configuration server's answer for the given data, signed with the stand-in's key. */
    public static String signedBody(String data) throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get("stubs/signing-key.pem")), StandardCharsets.UTF_8);
        // Drops comment lines starting with #, the BEGIN and END armour lines and all whitespace,
        // leaving the base64 of the PKCS#8 key.
        String key = pem.replaceAll("(?m)^#.*$|-----[A-Z ]+-----|\\s", "");
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key))));
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        // The data goes in as a JSON string, so its quotes appear as backslash-quote in the body.
        // A test that edits the data must match that escaped form.
        return new JSONObject().put("data", data).put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString();
    }

    public static String configuration(String application, String experiments, String targetGroups, String remoteVariables) {
        // Plain concatenation: application is inserted unescaped, and the other three arguments
        // must already be JSON text.
        return "{\"application\": \"" + application + "\", \"experiments\": " + experiments
                + ", \"targetGroups\": " + targetGroups + ", \"remoteVariables\": " + remoteVariables + "}";
    }

    public static String experiment(String id, String condition, String... flags) {
        StringBuilder flagList = new StringBuilder();
        for (String flag : flags) {
            // The separator is added only once the builder holds an entry, so flags a and b give
            // {"name": "a"}, {"name": "b"}.
            flagList.append(flagList.length() == 0 ? "" : ", ").append("{\"name\": \"").append(flag).append("\"}");
        }
        // The id serves as _id, name and seed alike. Only the condition is escaped, with
        // JSONObject.quote.
        return "{\"_id\": \"" + id + "\", \"name\": \"" + id + "\", \"seed\": \"" + id + "\", \"archived\": false, "
                + "\"deploymentConfiguration\": {\"condition\": " + JSONObject.quote(condition) + "}, \"featureFlags\": [" + flagList + "]}";
    }

    public static DeviceProperties deviceProperties(final String appKey, final Environment environment) {
        // Every value is fixed apart from the app key and the environment, so clients built with
        // the same arguments describe the same device.
        return new DeviceProperties() {
            public Map<String, String> getAllProperties() {
                Map<String, String> properties = new HashMap<>();
                properties.put(PropertyType.APP_KEY.toString(), appKey);
                properties.put(PropertyType.PLATFORM.toString(), "Java");
                return properties;
            }
            // The app key is the only query string part, which is what Servers.dispatch matches a
            // configuration request by. The cache URL carries only the platform.
            public Map<String, String> getQueryStringParts() { return Collections.singletonMap(PropertyType.APP_KEY.toString(), appKey); }
            public Map<String, String> getQueryStringPartsForCacheURL() { return Collections.singletonMap("platform", "Java"); }
            public boolean isDebuggerAttached() { return false; }
            public AppEnvironment currentAppEnvironment() { return AppEnvironment.OTHER; }
            public int getVersionCode() { return 1; }
            public String getVersionName() { return "1.0"; }
            public String getLibVersion() { return "1.0.0"; }
            public String getRolloutKey() { return appKey; }
            public Environment getRolloutEnvironment() { return environment; }
            public String getDistinctId() { return "device-1"; }
        };
    }

    public static Settings settings(final Environment environment, final String cachePath, final boolean periodicFetch) {
        return new Settings() {
            public Environment getRolloutEnvironment() { return environment; }
            public String getWritableCachePath() { return cachePath; }
            // Caching stays on, so a configuration that is applied is stored under cachePath,
            // where the restart test reads it back.
            public boolean isCachingDisabled() { return false; }
            public boolean shouldPerformPeriodicFetch() { return periodicFetch; }
        };
    }

    /**
     * Stands at the https proxy address of this JVM and answers for the library's fixed https
     * hosts with a certificate this JVM trusts. Configurations are served by app key from any host but the
     * cache, which answers cacheResponse, and Bugsnag, which answers 200. Each request is recorded as "METHOD host path" and its body.
     */
    public static class Servers extends Dispatcher {
        public final Map<String, String> configurations = new HashMap<>();
        /**
         * Defaults to 403, which the tests expect the library to treat as a cache miss followed by
         * a server fetch. It is volatile because tests replace it while the server thread reads
         * it.
         */
        public volatile MockResponse cacheResponse = new MockResponse().setResponseCode(403);
        /**
         * requests and bodies are filled in step, so the same index gives a request's line and its
         * body.
         */
        public final List<String> requests = new CopyOnWriteArrayList<>();
        public final List<String> bodies = new CopyOnWriteArrayList<>();
        public final MockWebServer server = new MockWebServer();

        public Servers() throws Exception {
            File keyStore = new File(tempDir(), "keystore.p12");
            // Generates a self-signed RSA key pair valid for two days and named for the three
            // hosts the library calls. inheritIO sends keytool's output to the test log.
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                    "-alias", "servers", "-dname", "CN=servers", "-keystore", keyStore.getPath(), "-storetype", "PKCS12",
                    "-storepass", "changeit", "-keypass", "changeit", "-validity", "2",
                    "-ext", "SAN=dns:x-api.rollout.io,dns:s3.amazonaws.com,dns:notify.bugsnag.com").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new FileInputStream(keyStore), "changeit".toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(store, "changeit".toCharArray());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers.getKeyManagers(), null, null);

            server.setDispatcher(this);
            server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
            // true makes the server act as a proxy: it first takes a plain CONNECT, then switches
            // the socket to TLS for the tunnelled request.
            server.useHttps(sslContext.getSocketFactory(), true);
            server.start();
            // Clients in this JVM then trust the keystore holding the self-signed certificate. The
            // property takes effect only if it is set before the default SSL context is first
            // built, which is why ClientFetchTest creates Servers in @BeforeClass.
            System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            // Every https connection made through the default proxy selector now goes by CONNECT
            // to this server, whatever host it names.
            System.setProperty("https.proxyHost", "localhost");
            System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        }

        @Override
        public MockResponse peek() {
            // MockWebServer consults peek before each request on a tunnel. Answering
            // UPGRADE_TO_SSL_AT_END ends the plain phase after the CONNECT and starts TLS.
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            // CONNECT exchanges are not recorded, so requests lists only the calls made inside the
            // tunnels.
            if (request.getMethod().equals("CONNECT")) {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
            // The Host header tells which host the client meant, since every connection ends at
            // this one server. It includes the port when that port is not the default, for example
            // localhost.rollout.io:9000.
            String host = request.getHeader("Host");
            // Locked so that two concurrent requests can't interleave their entries and pair a
            // line with the wrong body.
            synchronized (this) {
                requests.add(request.getMethod() + " " + host + " " + request.getPath());
                bodies.add(request.getBody().readUtf8());
            }
            if (host.equals("s3.amazonaws.com")) {
                return cacheResponse;
            }
            if (host.equals("notify.bugsnag.com")) {
                return new MockResponse();
            }
            // A request without an app_key parameter, or with an unknown key, finds nothing and
            // gets a 404.
            String configuration = configurations.get(request.getRequestUrl().queryParameter("app_key"));
            return configuration == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(configuration);
        }
    }
}
