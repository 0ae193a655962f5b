package io.rollout.client;

import io.rollout.TestSupport;
import io.rollout.TestSupport.Flag;
import io.rollout.TestSupport.Variable;
import io.rollout.configuration.RoxContainer;
import io.rollout.context.Context;
import io.rollout.context.ContextImp;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.flags.FeatureFlagsValueOverrides;
import io.rollout.io.ObjectsArchive;
import io.rollout.properties.CustomPropertyGeneratorWithContext;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import static io.rollout.TestSupport.APP_KEY;
import static io.rollout.TestSupport.configuration;
import static io.rollout.TestSupport.experiment;
import static io.rollout.TestSupport.signedBody;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The library as a caller joins it: containers, properties and context, then Core.setup against
 * the servers on loopback, with periodic fetch every second.
 */
public class CoreTest {
    public static class Container implements RoxContainer {
        public final Flag goldCheckout = new Flag(false);
        public final Flag frenchBanner = new Flag(false);
        public final Flag newVersionOnly = new Flag(false);
        public final Flag betaMenu = new Flag(false);
        public final Flag pairedMenu = new Flag(false);
        public final Flag untouched = new Flag(true);
        public final Variable title = new Variable("Basic", Variable.Type.STRING);
        public final Variable limit = new Variable(5, Variable.Type.INT);
    }

    private static final Container container = new Container();
    private static final AtomicInteger syncs = new AtomicInteger();
    private static TestSupport.Servers servers;
    private static String cachePath;
    private static String goodConfiguration;

    @BeforeClass
    public static void setUp() throws Exception {
        TestSupport.quietLogger();
        Core.register(container);
        Core.setCustomStringProperty("plan", "gold");
        Core.setCustomIntegerProperty("age", 30);
        Core.setCustomSemverProperty("appVersion", "2.10.1");
        Core.setCustomComputedStringProperty("country", new CustomPropertyGeneratorWithContext<String>() {
            public String generateProperty(Context context) {
                return (String) context.get("country");
            }
        });
        Core.setContext(new ContextImp(Collections.<String, Object>singletonMap("country", "FR")) { });

        servers = new TestSupport.Servers();
        goodConfiguration = signedBody(configuration(APP_KEY, "["
                + experiment("e1", "and(eq(property(\"plan\"), \"gold\"), gte(property(\"age\"), 18))", "goldCheckout") + ", "
                + experiment("e2", "eq(property(\"country\"), \"FR\")", "frenchBanner") + ", "
                + experiment("e3", "semverGte(property(\"appVersion\"), \"2.9\")", "newVersionOnly") + ", "
                + experiment("e4", "isInTargetGroup(\"tg1\")", "betaMenu") + ", "
                + experiment("e5", "isTargetGroupPaired(\"link1\")", "pairedMenu") + ", "
                + experiment("e6", "true", "dynamicFlag") + "]",
                "[{\"_id\": \"tg1\", \"name\": \"beta\", \"condition\": \"eq(property(\\\"plan\\\"), \\\"gold\\\")\"}]",
                "{\"title\": \"ifThen(eq(property(\\\"plan\\\"), \\\"gold\\\"), \\\"Gold\\\", \\\"Basic\\\")\","
                        + " \"limit\": \"ifThen(gt(property(\\\"age\\\"), 21), 10, 5)\", \"dynamicOn\": \"true\","
                        + " \"dynamicTitle\": \"\\\"dynamic\\\"\", \"dynamicCount\": \"7\", \"dynamicRatio\": \"0.5\"}"));
        servers.configurations.put(APP_KEY, goodConfiguration);

        cachePath = TestSupport.tempDir();
        OptionsBase options = new OptionsBase(new SyncCompletionHandler() {
            public void onSyncCompletion() {
                syncs.incrementAndGet();
            }
        }) {
            {
                fetchIntervalInSeconds = 1;
            }
        };
        Core.setup(TestSupport.settings(Environment.PRODUCTION, cachePath, true), options, TestSupport.deviceProperties(APP_KEY, Environment.PRODUCTION),
                new TargetGroupLinkArchiver(new ObjectsArchive(TargetGroupLinkArchiver.filePath, cachePath)));
    }

    @Test
    public void setupFetchesFromTheCacheThenTheServerAndAppliesTheConfiguration() {
        String buid = Core.getInstance().getBuid().toString();
        assertEquals("GET s3.amazonaws.com /rox-conf.rollout.io/v1/production/" + buid + "?platform=Java", servers.requests.get(0));
        assertEquals("GET x-api.rollout.io /device/request_configuration?app_key=" + APP_KEY + "&buid=" + buid, servers.requests.get(1));
        assertTrue(syncs.get() >= 1);
        assertTrue(container.goldCheckout.isEnabled());
    }

    @Test
    public void periodicFetchRequestsAgain() throws Exception {
        int seen = servers.requests.size();
        for (int i = 0; i < 50 && servers.requests.size() < seen + 2; i++) {
            Thread.sleep(100);
        }
        assertTrue(servers.requests.size() >= seen + 2);
    }

    @Test
    public void registeredContainerIsKeptByClass() {
        assertSame(container, Core.getContainer(Container.class));
        assertEquals("goldCheckout", container.goldCheckout.getName());
    }

    @Test
    public void flagsFollowTheirConditionsOnPropertiesAndContext() {
        assertTrue(container.frenchBanner.isEnabled());
        assertTrue(container.newVersionOnly.isEnabled());
        assertEquals("true", container.untouched.value());
    }

    @Test
    public void remoteVariablesFollowTheirConditions() {
        assertEquals("Gold", container.title.value(null));
        assertEquals(10, container.limit.value(null));
        assertTrue(container.limit.isExperimenting());
    }

    @Test
    public void dynamicApiRegistersOnFirstUseAndTakesTheConfiguration() {
        DynamicAPI dynamicAPI = Core.dynamicAPI(TestSupport.ENTITIES);
        assertTrue(dynamicAPI.isEnabled("dynamicFlag", false));
        assertTrue(dynamicAPI.getBool("dynamicOn", false));
        assertEquals("dynamic", dynamicAPI.getString("dynamicTitle", "fallback"));
        assertEquals(7, dynamicAPI.getInt("dynamicCount", 1));
        assertEquals(0.5, dynamicAPI.getDouble("dynamicRatio", 1.5), 0);
        assertEquals("fallback", dynamicAPI.getString("notConfigured", "fallback"));
        assertEquals(3, dynamicAPI.getInt("dynamicTitle", 3));
    }

    @Test
    public void overridesWinAndAreKeptOnDisk() {
        FeatureFlagsValueOverrides overrides = Core.getInstance().getClient().getFeatureFlagsValueOverrides();
        overrides.setFlagValueForName("untouched", "false");
        overrides.setFlagValueForName("goldCheckout", "false");
        assertFalse(container.untouched.isEnabled());
        assertEquals("false", reloadedOverrides().getOverrideValueForName("untouched"));

        overrides.clearOverrideForName("untouched");
        assertTrue(container.untouched.isEnabled());
        assertFalse(reloadedOverrides().flagHasOverride("untouched"));
        assertFalse(container.goldCheckout.isEnabled());

        overrides.clearOverrides();
        assertTrue(container.goldCheckout.isEnabled());
        assertFalse(reloadedOverrides().flagHasOverride("goldCheckout"));
    }

    private static FeatureFlagsValueOverrides reloadedOverrides() {
        return new FeatureFlagsValueOverrides(new ObjectsArchive("io.rollout.overrides", cachePath));
    }

    @Test
    public void targetGroupsAndTheirLinks() {
        Client client = Core.getInstance().getClient();
        assertTrue(client.isInTargetGroup("beta"));
        assertFalse(client.isInTargetGroup("unknown"));
        assertTrue(container.betaMenu.isEnabled());

        assertFalse(container.pairedMenu.isEnabled());
        client.getTargetGroupLinkArchiver().addTargetGroupLink("link1");
        assertTrue(container.pairedMenu.isEnabled());
        assertTrue(new TargetGroupLinkArchiver(new ObjectsArchive(TargetGroupLinkArchiver.filePath, cachePath)).isTargetGroupLinkPairedWith("link1"));
    }

    @Test
    public void aConfigurationOfAnotherAppIsReportedAndNotApplied() throws Exception {
        servers.configurations.put(APP_KEY, signedBody(configuration("other-app", "[]", "[]", "{}")));
        try {
            Core.fetch();
        } finally {
            servers.configurations.put(APP_KEY, goodConfiguration);
        }
        int report = servers.requests.indexOf("POST notify.bugsnag.com /");
        assertTrue(report >= 0);
        assertTrue(servers.bodies.get(report).contains("\"errorClass\":\"java.lang.IllegalArgumentException\""));
        assertTrue(container.goldCheckout.isEnabled());
    }

    @Test
    public void unfreezeClearsFrozenFlags() {
        container.untouched.freeze();
        Core.unfreeze();
        assertFalse(container.untouched.isFrozen());
    }
}
