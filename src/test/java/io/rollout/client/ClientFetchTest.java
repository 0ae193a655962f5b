/*
 * Runs the library's startup fetch against TestSupport.Servers and judges each outcome by the
 * hosts contacted, the flag's state, the sync handler count and the cache. All tests share one
 * server and its configuration for APP_KEY: a signed experiment e1 whose condition is true and
 * which names the flag "flag". setUp resets the records and gives each test a fresh cache
 * directory. newClient wires the repositories, BUID, fetcher and Client, registers the flag first
 * and calls setup. The assertions read the results right after setup returns.
 */
package io.rollout.client;

import io.rollout.TestSupport;
import io.rollout.TestSupport.Flag;
import io.rollout.configuration.BUID;
import io.rollout.configuration.CacheConfiguration;
import io.rollout.configuration.ConfigurationFactory;
import io.rollout.configuration.ConfigurationFetcher;
import io.rollout.events.Pubsub;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.flags.BaseVariant;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.io.ObjectsArchive;
import io.rollout.networking.HttpClientFactory;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.remoteconfiguration.RemoteConfigurationRepository;
import io.rollout.reporting.DeviceProperties;
import io.rollout.reporting.ErrorReporter;
import io.rollout.security.SignatureVerifier;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static io.rollout.TestSupport.APP_KEY;
import static io.rollout.TestSupport.configuration;
import static io.rollout.TestSupport.experiment;
import static io.rollout.TestSupport.signedBody;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The branches of the fetch path, each on a Client joined as Core joins it.
 */
public class ClientFetchTest {
    private static TestSupport.Servers servers;
    private final Flag flag = new Flag(false);
    private final AtomicInteger syncs = new AtomicInteger();
    private String cachePath;

    @BeforeClass
    public static void startServers() throws Exception {
        TestSupport.quietLogger();
        servers = new TestSupport.Servers();
        // Because e1's condition is true, applying this configuration turns the flag on, so
        // flag.isEnabled() is the tests' sign that it was applied.
        servers.configurations.put(APP_KEY, signedBody(configuration(APP_KEY, "[" + experiment("e1", "true", "flag") + "]", "[]", "{}")));
    }

    @Before
    public void setUp() throws Exception {
        servers.requests.clear();
        servers.bodies.clear();
        // Resets the cache answer to a 403 miss, so a test that changes it cannot affect the next
        // one.
        servers.cacheResponse = new MockResponse().setResponseCode(403);
        // A fresh cache directory keeps a configuration stored by one test from loading in
        // another.
        cachePath = TestSupport.tempDir();
    }

    private Client newClient(Environment environment, Flag flag, final AtomicInteger syncs) throws Exception {
        Pubsub<BaseVariant> variantPubsub = new Pubsub<>();
        Pubsub<RemoteConfigurationBase> remoteConfigurationPubsub = new Pubsub<>();
        FeatureFlagsRepository flags = new FeatureFlagsRepository(variantPubsub);
        // The flag is added before the client is built and under the name e1 lists, so setup
        // applies the experiment to it.
        flags.addFeatureFlag(flag, "flag");
        CustomPropertiesRepository properties = new CustomPropertiesRepository();
        RemoteConfigurationRepository remoteVariables = new RemoteConfigurationRepository(remoteConfigurationPubsub);
        Settings settings = TestSupport.settings(environment, cachePath, false);
        DeviceProperties deviceProperties = TestSupport.deviceProperties(APP_KEY, environment);
        BUID buid = new BUID(deviceProperties, flags, properties, remoteVariables, settings, variantPubsub, remoteConfigurationPubsub);
        HttpClientFactory httpClientFactory = new HttpClientFactory(environment);
        // The fetcher's cache writes under cachePath, the same ObjectsArchive location a test
        // later loads from to check what was stored.
        ConfigurationFetcher fetcher = new ConfigurationFetcher(deviceProperties, buid, new ConfigurationFactory(deviceProperties, new SignatureVerifier()),
                new CacheConfiguration(new ObjectsArchive("io.rollout.configuration", cachePath)), httpClientFactory.configurationFetcherClient(),
                new ErrorReporter(httpClientFactory.bugsnagClient(), deviceProperties, buid));
        Client client = new Client(deviceProperties, buid, settings, fetcher, flags, properties, remoteVariables, new SyncCompletionHandler() {
            public void onSyncCompletion() {
                syncs.incrementAndGet();
            }
        }, new TargetGroupLinkArchiver(new ObjectsArchive(TargetGroupLinkArchiver.filePath, cachePath)), variantPubsub, remoteConfigurationPubsub);
        client.setup();
        return client;
    }

    private Client newClient() throws Exception {
        return newClient(Environment.PRODUCTION, flag, syncs);
    }

    private String hosts() {
        StringBuilder hosts = new StringBuilder();
        for (String request : servers.requests) {
            // Takes the second field of each "METHOD host path" line. For example, a cache miss
            // followed by a server fetch gives "s3.amazonaws.com x-api.rollout.io".
            hosts.append(request.split(" ")[1]).append(' ');
        }
        return hosts.toString().trim();
    }

    @Test
    public void aCacheMissFallsBackToTheServer() throws Exception {
        // Both 403 and 404 count as a cache miss, so each run goes on to the configuration server
        // and syncs once.
        for (int status : new int[]{403, 404}) {
            servers.requests.clear();
            servers.cacheResponse = new MockResponse().setResponseCode(status);
            // Uses a fresh flag and counter for each run. The request records are cleared by hand,
            // because setUp runs only once for the whole loop.
            Flag flag = new Flag(false);
            AtomicInteger syncs = new AtomicInteger();
            newClient(Environment.PRODUCTION, flag, syncs);
            assertEquals("s3.amazonaws.com x-api.rollout.io", hosts());
            assertTrue(flag.isEnabled());
            assertEquals(1, syncs.get());
        }
    }

    @Test
    public void anotherFailureStatusIsNotRetried() throws Exception {
        // Any other cache status ends the fetch: no server request, no configuration and no sync.
        servers.cacheResponse = new MockResponse().setResponseCode(500);
        Client client = newClient();
        assertEquals("s3.amazonaws.com", hosts());
        assertFalse(client.configuration().isPresent());
        assertEquals(0, syncs.get());
    }

    @Test
    public void anIoErrorIsNotRetried() throws Exception {
        // The connection drops after the request is read, so the cache call fails with an I/O
        // error.
        servers.cacheResponse = new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        Client client = newClient();
        assertFalse(hosts().contains("x-api.rollout.io"));
        assertFalse(client.configuration().isPresent());
    }

    @Test
    public void aConfigurationFailingItsSignatureIsReportedAndNotApplied() throws Exception {
        String good = servers.configurations.get(APP_KEY);
        // The data string is edited inside the body, where its quotes are escaped. Every "e1"
        // becomes "e2" while the signature stays that of the unedited data.
        servers.configurations.put(APP_KEY, good.replace("\\\"e1\\\"", "\\\"e2\\\""));
        try {
            Client client = newClient();
            assertFalse(client.configuration().isPresent());
        } finally {
            // Restored in finally because the server and its configurations are shared by every
            // test in the class.
            servers.configurations.put(APP_KEY, good);
        }
        assertEquals("s3.amazonaws.com x-api.rollout.io notify.bugsnag.com", hosts());
        // The third request is the Bugsnag report, and its body names SignatureException as the
        // error class.
        assertTrue(servers.bodies.get(2).contains("\"errorClass\":\"java.security.SignatureException\""));
        assertFalse(flag.isEnabled());
        // Nothing was written to the cache, so a later start can't pick up the rejected
        // configuration.
        assertNull(new CacheConfiguration(new ObjectsArchive("io.rollout.configuration", cachePath)).load());
    }

    @Test
    public void theLastGoodConfigurationLoadsAtTheNextStartWithoutTheSyncHandler() throws Exception {
        // The first start fetches from the server and stores the configuration under cachePath.
        newClient();
        // With the cache host failing with 500, no fetch succeeds, so the second start can only
        // use what the first one stored.
        servers.cacheResponse = new MockResponse().setResponseCode(500);
        Flag restarted = new Flag(false);
        AtomicInteger restartedSyncs = new AtomicInteger();
        newClient(Environment.PRODUCTION, restarted, restartedSyncs);
        assertTrue(restarted.isEnabled());
        // Loading the stored configuration applies it without counting as a sync.
        assertEquals(0, restartedSyncs.get());
    }

    @Test
    public void localEnvironmentsTrustAnyHostAndReportNothing() throws Exception {
        newClient(Environment.LOCAL, flag, syncs);
        // LOCAL fetches from localhost.rollout.io:9000, which the certificate's names do not
        // include. This fetch succeeding means host names are not checked in that environment.
        assertEquals("s3.amazonaws.com localhost.rollout.io:9000", hosts());
        assertTrue(flag.isEnabled());

        servers.requests.clear();
        // A new cache directory, so the first LOCAL client's stored configuration is not loaded.
        cachePath = TestSupport.tempDir();
        String good = servers.configurations.get(APP_KEY);
        // A validly signed configuration for another application is rejected. Unlike the signature
        // failure under PRODUCTION, no notify.bugsnag.com request follows.
        servers.configurations.put(APP_KEY, signedBody(configuration("other-app", "[]", "[]", "{}")));
        try {
            assertFalse(newClient(Environment.LOCAL, new Flag(false), syncs).configuration().isPresent());
        } finally {
            servers.configurations.put(APP_KEY, good);
        }
        assertEquals("s3.amazonaws.com localhost.rollout.io:9000", hosts());
    }

    @Test
    public void buidChangesWhenAFlagOrRemoteVariableIsAdded() {
        Pubsub<BaseVariant> variantPubsub = new Pubsub<>();
        Pubsub<RemoteConfigurationBase> remoteConfigurationPubsub = new Pubsub<>();
        FeatureFlagsRepository flags = new FeatureFlagsRepository(variantPubsub);
        RemoteConfigurationRepository remoteVariables = new RemoteConfigurationRepository(remoteConfigurationPubsub);
        DeviceProperties deviceProperties = TestSupport.deviceProperties(APP_KEY, Environment.PRODUCTION);
        BUID buid = new BUID(deviceProperties, flags, new CustomPropertiesRepository(), remoteVariables, null, variantPubsub, remoteConfigurationPubsub);
        String empty = buid.toString();
        flags.addFeatureFlag(new Flag(false), "a");
        String withFlag = buid.toString();
        remoteVariables.addRemoteVariable(new TestSupport.Variable(1, RemoteConfigurationBase.Type.INT), "b");
        assertEquals(32, empty.length());
        assertNotEquals(empty, withFlag);
        assertNotEquals(withFlag, buid.toString());
        // A BUID built afterwards with pubsubs that never fired gives the same value, so the value
        // comes from the repositories' contents, not from the events.
        assertEquals(buid.toString(), new BUID(deviceProperties, flags, new CustomPropertiesRepository(), remoteVariables, null,
                new Pubsub<BaseVariant>(), new Pubsub<RemoteConfigurationBase>()).toString());
    }
}
