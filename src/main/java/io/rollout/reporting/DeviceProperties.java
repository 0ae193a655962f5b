/*
 * Declares the device and app facts that reporting code reads, plus two enums whose toString gives
 * the wire text of each constant. ErrorReporter reads the distinct id, library version, rollout
 * key and environment from it to fill an error payload.
 */
package io.rollout.reporting;

import io.rollout.client.Environment;

import java.util.Map;

public interface DeviceProperties {

    /**
     * Where the app was installed from. toString returns the report text instead of the constant
     * name, so STORE prints as app_environment_appstore.
     */
    enum AppEnvironment {
        OTHER("app_environment_other"),
        STORE("app_environment_appstore");

        private final String text;

        AppEnvironment(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Property keys whose toString yields the key to write. LANG gives "language" and
     * REMOTE_VARIABLES gives "remoteVariables", so use toString rather than name() when building
     * maps or query strings.
     */
    enum PropertyType {
        CACHE_MISS_URL("cache_miss_url"),
        DEBUGGER_ATTACHED("debugger_attached"),
        IS_EMULATOR("is_emulator"),
        LANG("language"),
        COUNTRY("country"),
        PACKAGE_NAME("package_name"),
        VERSION("version_name"),
        LIB("lib_version"),
        BUILD("rollout_build"),
        API("api_version"),
        BUID("buid"),
        buidGeneratorsList("buid_generators_list"),
        APP_VERSION("app_version"),
        APP_RELEASE("app_release"),
        MANUFACTURER("manufacturer"),
        OS("os"),
        OS_VER("os_version"),
        MODEL("model"),
        DEVICE_NAME("device_name"),
        SCREEN_HEIGHT("screen_height"),
        SCREEN_WIDTH("screen_width"),
        DISTINCT_ID("distinct_id"),
        APP_KEY("app_key"),
        rolloutDisabledInitialState("rollout_disabled_initial_state"),
        APP_ENVIRONMENT("app_environment"),
        FEATURE_FLAGS("feature_flags"),
        REMOTE_VARIABLES("remoteVariables"),
        CUSTOM_PROPERTIES("custom_properties"),
        TEST_DEVICE("test_device"),
        PLATFORM("platform"),
        SLICE_ID("sliceId");

        private final String text;

        PropertyType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

    }

    /**
     * All three map getters are typed String to String, so each value is text by the time it
     * leaves an implementation.
     */
    Map<String, String> getAllProperties();
    Map<String, String> getQueryStringParts();
    Map<String, String> getQueryStringPartsForCacheURL();
    boolean isDebuggerAttached();
    AppEnvironment currentAppEnvironment();
    int getVersionCode();
    String getVersionName();
    String getLibVersion();
    String getRolloutKey();
    Environment getRolloutEnvironment();
    String getDistinctId();

}
