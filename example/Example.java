// The caller's side of the library, run against the stand-in servers of stubs/ by example/run.sh.

import io.rollout.client.Core;
import io.rollout.client.DynamicAPI;
import io.rollout.client.EntitiesProvider;
import io.rollout.client.Environment;
import io.rollout.client.OptionsBase;
import io.rollout.client.Settings;
import io.rollout.configuration.RoxContainer;
import io.rollout.context.ContextImp;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.flags.BaseFlag;
import io.rollout.io.ObjectsArchive;
import io.rollout.logging.Logger;
import io.rollout.logging.Logging;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.reporting.DeviceProperties;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Example {
    /**
     * Used as the app key in the device properties and as the rollout key; ConfigurationFactory
     * rejects a configuration whose application is not exactly this string.
     */
    static final String APP_KEY = "example-app";
    /**
     * Given both to the settings and to the target-group archive, so the cached configuration, the
     * overrides and the target-group links all sit under one directory.
     */
    static final String CACHE_PATH = "target/example-cache";

    static class Flag extends BaseFlag {
        Flag(boolean defaultValue) {
            super(defaultValue);
        }
    }

    static class Variable extends RemoteConfigurationBase {
        Variable(Object defaultValue, Type type) {
            super(defaultValue, type);
        }
    }

    /**
     * The fields are public because Register.handleContainer finds them through
     * getClass().getFields(), which lists only public fields. Each field's name becomes the
     * entity's name, which is why the override below can address newCheckout by name.
     */
    public static class Container implements RoxContainer {
        public final Flag newCheckout = new Flag(false);
        public final Flag frenchBanner = new Flag(false);
        public final Variable welcomeMessage = new Variable("Hello", Variable.Type.STRING);
    }

    public static void main(String[] args) {
        // Set first so that messages from the calls below reach it; debug output is dropped, while
        // warnings and errors go to standard output.
        Logging.setLogger(new Logger() {
            public void debug(String message) { }
            public void debug(String format, Object... args) { }
            public void warn(String message, Throwable throwable) { System.out.println("warn: " + message + " " + throwable); }
            public void error(String message) { System.out.println("error: " + message); }
            public void error(String message, Throwable throwable) { System.out.println("error: " + message + " " + throwable); }
        });

        Container container = new Container();
        Core.register(container);
        // Taken from the first program argument, so running without one evaluates rules with the
        // plan gold.
        Core.setCustomStringProperty("plan", args.length > 0 ? args[0] : "gold");
        Core.setCustomIntegerProperty("seats", 12);
        Core.setCustomSemverProperty("appVersion", "2.10.1");
        // The lambda reads the evaluation context each time it runs. With the context set below it
        // yields FR; a context without a country key yields null, which the property operator
        // turns into undefined.
        Core.setCustomComputedStringProperty("country", context -> (String) context.get("country"));
        Core.setContext(new ContextImp(Collections.<String, Object>singletonMap("country", "FR")) { });

        // With caching on, an archive is used rather than DisabledCacheConfiguration, so a
        // response fetched in one run is handed on first in the next.
        Settings settings = new Settings() {
            public Environment getRolloutEnvironment() { return Environment.PRODUCTION; }
            public String getWritableCachePath() { return CACHE_PATH; }
            public boolean isCachingDisabled() { return false; }
            public boolean shouldPerformPeriodicFetch() { return false; }
        };
        OptionsBase options = new OptionsBase(() -> System.out.println("configuration synced")) { };
        Core.setup(settings, options, new ExampleDeviceProperties(),
                new TargetGroupLinkArchiver(new ObjectsArchive(TargetGroupLinkArchiver.filePath, CACHE_PATH)));

        System.out.println("newCheckout: " + container.newCheckout.isEnabled());
        System.out.println("frenchBanner: " + container.frenchBanner.isEnabled());
        System.out.println("welcomeMessage: " + container.welcomeMessage.value(null));

        // ExampleEntities lets DynamicAPI create this example's own Flag and Variable classes for
        // names that no container declared.
        DynamicAPI dynamicAPI = Core.dynamicAPI(new ExampleEntities());
        System.out.println("dynamic dynamicWidget: " + dynamicAPI.isEnabled("dynamicWidget", false));
        System.out.println("dynamic maxItems: " + dynamicAPI.getInt("maxItems", 1));
        System.out.println("dynamic discount (not configured): " + dynamicAPI.getDouble("discount", 0.1));
        System.out.println("in target group \"gold customers\": " + Core.getInstance().getClient().isInTargetGroup("gold customers"));

        // The override is given by the field name and as the string false; the next line reads it
        // back through the same container field.
        Core.getInstance().getClient().getFeatureFlagsValueOverrides().setFlagValueForName("newCheckout", "false");
        System.out.println("newCheckout overridden to false: " + container.newCheckout.isEnabled());
        // Overrides are archived under the writable cache path, so clearing them here keeps this
        // one out of the next run.
        Core.getInstance().getClient().getFeatureFlagsValueOverrides().clearOverrides();
        System.exit(0);
    }

    /**
     * Each method wraps the default in this example's Flag, or in a Variable of the matching Type,
     * so int and double defaults are boxed into the Object that the Variable constructor takes.
     */
    static class ExampleEntities implements EntitiesProvider {
        public BaseFlag createFlag(boolean defaultValue) { return new Flag(defaultValue); }
        public RemoteConfigurationBase createRemoteConfigurationBool(boolean defaultValue) { return new Variable(defaultValue, Variable.Type.BOOL); }
        public RemoteConfigurationBase createRemoteConfigurationString(String defaultValue) { return new Variable(defaultValue, Variable.Type.STRING); }
        public RemoteConfigurationBase createRemoteConfigurationInt(int defaultValue) { return new Variable(defaultValue, Variable.Type.INT); }
        public RemoteConfigurationBase createRemoteConfigurationDouble(double defaultValue) { return new Variable(defaultValue, Variable.Type.DOUBLE); }
    }

    /**
     * getAllProperties fills APP_KEY, PLATFORM and LIB but not API, so BUID.generate, which reads
     * all four, appends the text null for API.
     */
    static class ExampleDeviceProperties implements DeviceProperties {
        public Map<String, String> getAllProperties() {
            Map<String, String> properties = new HashMap<>();
            properties.put(PropertyType.APP_KEY.toString(), APP_KEY);
            properties.put(PropertyType.PLATFORM.toString(), "Java");
            properties.put(PropertyType.LIB.toString(), getLibVersion());
            return properties;
        }
        /**
         * With these parts, a request to a non-cache URL carries the app key plus the BUID that
         * ConfigurationFetcher adds, while a request to a cache URL carries no parameters.
         */
        public Map<String, String> getQueryStringParts() { return Collections.singletonMap(PropertyType.APP_KEY.toString(), APP_KEY); }
        public Map<String, String> getQueryStringPartsForCacheURL() { return Collections.emptyMap(); }
        public boolean isDebuggerAttached() { return false; }
        public AppEnvironment currentAppEnvironment() { return AppEnvironment.OTHER; }
        public int getVersionCode() { return 1; }
        public String getVersionName() { return "1.0"; }
        public String getLibVersion() { return "1.0.0"; }
        public String getRolloutKey() { return APP_KEY; }
        public Environment getRolloutEnvironment() { return Environment.PRODUCTION; }
        public String getDistinctId() { return "example-device"; }
    }
}
