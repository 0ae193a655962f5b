/*
 * Builds and holds the single SDK instance and the process-wide state it shares. The pubsubs, the
 * flag, remote-variable and custom-property repositories, the container store and Register are
 * static and exist from class load, so containers and custom properties can be registered before
 * or after setup. setup constructs the instance once. The constructor picks a cache loader, builds
 * HTTP clients, an error reporter and a ConfigurationFetcher, creates the Client over the shared
 * repositories, runs its first fetch and can schedule later ones. Static accessors then hand out
 * the client, containers, the global context and DynamicAPI views over the same repositories.
 */
package io.rollout.client;

import io.rollout.configuration.BUID;
import io.rollout.configuration.CacheConfiguration;
import io.rollout.configuration.CachedConfigurationLoader;
import io.rollout.configuration.ConfigurationFactory;
import io.rollout.configuration.ConfigurationFetcher;
import io.rollout.configuration.DisabledCacheConfiguration;
import io.rollout.configuration.Register;
import io.rollout.configuration.RoxContainer;
import io.rollout.context.Context;
import io.rollout.events.Pubsub;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.flags.BaseVariant;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.io.ObjectsArchive;
import io.rollout.logging.Logging;
import io.rollout.networking.HttpClientFactory;
import okhttp3.OkHttpClient;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.CustomProperty;
import io.rollout.properties.CustomPropertyGenerator;
import io.rollout.properties.CustomPropertyGeneratorWithContext;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.remoteconfiguration.RemoteConfigurationRepository;
import io.rollout.reporting.DeviceProperties;
import io.rollout.reporting.ErrorReporter;
import io.rollout.security.SignatureVerifier;

import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Core {
   /**
    * Stays null until a Core constructor completes inside setup; getInstance returns it as is.
    */
   private static Core instance;
   private BUID buid;
   private OptionsBase sdkOptions;

   public static Core getInstance() {
      return instance;
   }

   /**
    * These pubsubs are passed to the repositories below, to BUID and to Client, so every component
    * publishes and listens on the same channels.
    */
   private static Pubsub<BaseVariant> variantPubsub = new Pubsub<>();
   private static Pubsub<RemoteConfigurationBase> remoteConfigurationPubsub = new Pubsub<>();

   private static Context globalContext;
   private static FeatureFlagsRepository featureFlagsRepository = new FeatureFlagsRepository(variantPubsub);

   private static RemoteConfigurationRepository remoteVariablesRepository = new RemoteConfigurationRepository(remoteConfigurationPubsub);
   private static CustomPropertiesRepository customPropertiesRepository = new CustomPropertiesRepository();
   /**
    * Keyed by canonical class name, so one container is kept per class, and a later register call
    * for the same class replaces the stored one.
    */
   private static Map<String, RoxContainer> roxConfigurationStore = new ConcurrentHashMap<>();
   /**
    * Register gets the same repositories that Client and DynamicAPI use, so fetched configurations
    * update the entries of registered containers.
    */
   private static Register roxConfigurationRegister = new Register(featureFlagsRepository, remoteVariablesRepository);

   /**
    * Static and assigned in the constructor, so getClient and the static unfreeze both reach the
    * client of the constructed Core.
    */
   protected static Client client;
   private DeviceProperties deviceProperties;
   private Settings sdkSettings;



   /**
    * One thread runs the periodic fetches, and scheduleAtFixedRate never runs two executions of
    * the task at once.
    */
   private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);


   /**
    * Returns at once when an instance already exists. Any Throwable from construction is logged
    * and instance stays null, so a later call tries again.
    */
   public static void setup(Settings sdkSettings, OptionsBase options, DeviceProperties deviceProperties, TargetGroupLinkArchiver targetGroupLinkArchiver) {
      if (instance != null) return;
      try {
         instance = new Core(sdkSettings, options, deviceProperties, targetGroupLinkArchiver);

      }
      catch (Throwable t) {
         Logging.getLogger().error("Failed to initialize Rollout SDK", t);
      }
   }

   public BUID getBuid() {
      return buid;
   }

   public Client getClient() {
      return client;
   }

   private Core(Settings sdkSettings, OptionsBase sdkOptions, DeviceProperties deviceProperties, TargetGroupLinkArchiver targetGroupLinkArchiver) throws GeneralSecurityException {
      this.sdkOptions = sdkOptions;
      this.sdkSettings = sdkSettings;
      this.deviceProperties = deviceProperties;
      this.buid = new BUID(this.deviceProperties, featureFlagsRepository, customPropertiesRepository, remoteVariablesRepository, sdkSettings, variantPubsub, remoteConfigurationPubsub);

      SignatureVerifier signatureVerifier = new SignatureVerifier();
      CachedConfigurationLoader cacheConfiguration;
      // With caching disabled, DisabledCacheConfiguration is used. Otherwise configurations are
      // cached in an ObjectsArchive named io.rollout.configuration under the writable cache path,
      // next to Client's overrides archive.
      if (this.sdkSettings.isCachingDisabled()) {
         cacheConfiguration = new DisabledCacheConfiguration();
      } else {
         cacheConfiguration = new CacheConfiguration(new ObjectsArchive("io.rollout.configuration", this.sdkSettings.getWritableCachePath()));
      }

      ConfigurationFactory configurationFactory = new ConfigurationFactory(deviceProperties, signatureVerifier);

      // Both HTTP clients come from one factory tied to the settings' environment; the second one
      // only feeds the ErrorReporter that the fetcher receives.
      HttpClientFactory httpClientFactory = new HttpClientFactory(sdkSettings.getRolloutEnvironment());
      OkHttpClient configurationFetcherHttpClient = httpClientFactory.configurationFetcherClient();
      OkHttpClient bugsnagHttpClient = httpClientFactory.bugsnagClient();

      ErrorReporter errorReporter = new ErrorReporter(bugsnagHttpClient, this.deviceProperties, this.buid);
      ConfigurationFetcher configurationFetcher = new ConfigurationFetcher(this.deviceProperties, this.buid, configurationFactory, cacheConfiguration, configurationFetcherHttpClient, errorReporter);

      // sdkOptions may be null, and then Client gets no sync completion handler.
      client = new Client(this.deviceProperties, buid, this.sdkSettings, configurationFetcher, featureFlagsRepository, customPropertiesRepository, remoteVariablesRepository,
              this.sdkOptions != null ? this.sdkOptions.getSyncCompletionHandler() : null, targetGroupLinkArchiver, variantPubsub, remoteConfigurationPubsub);

      // The first fetch starts inside the constructor, so it begins before setup assigns instance.
      client.setup();
      if (this.sdkSettings.shouldPerformPeriodicFetch()) {
         // Without options the period is FETCH_INTERVAL_DEFAULT_SEC, which is 60 seconds; with
         // options it is their fetchIntervalInSeconds.
         long interval = OptionsBase.FETCH_INTERVAL_DEFAULT_SEC;
         if (this.sdkOptions != null) {
            interval =  this.sdkOptions.getFetchIntervalInSeconds();
         }
         // The initial delay equals the period because the constructor has already fetched once.
         // With 60, refreshes start 60 seconds after construction and repeat every 60. A period of
         // zero or less makes scheduleAtFixedRate throw IllegalArgumentException, which setup
         // logs.
         scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
               Core.fetch();
            }
         }, interval, interval, TimeUnit.SECONDS);
      }
   }

   /**
    * Runs Client.setup again, which unfreezes values and requests the configuration anew. The
    * scheduler calls this, and it can also be called directly once setup has produced an instance.
    */
   public static void fetch() {
      Core.getInstance().getClient().setup();
   }

   /**
    * The container goes to Register first and is then stored for getContainer.
    */
   public static void register(RoxContainer container) {
      roxConfigurationRegister.handleContainer(container);
      roxConfigurationStore.put(container.getClass().getCanonicalName(), container);
   }

   /**
    * Looks up by the canonical name of the given class, so it finds a container registered with an
    * instance of exactly that class.
    */
   public static RoxContainer getContainer(Class containerClass) {
      return roxConfigurationStore.get(containerClass.getCanonicalName());
   }

   /**
    * A constant value is wrapped in a generator that returns the captured value and is then stored
    * like any computed property. Every type below follows the same pattern.
    */
   public static void setCustomStringProperty(String name, final String value) {
      setCustomComputedStringProperty(name, new CustomPropertyGenerator<String>() {
         @Override
         public String generateProperty() {
            return value;
         }
      });
   }
   public static void setCustomComputedStringProperty(String name, CustomPropertyGenerator<String> generator) {
      CustomProperty<String> stringCustomProperty = new CustomProperty<>(name, CustomProperty.Type.STRING, generator);
      customPropertiesRepository.addCustomProperty(stringCustomProperty);
   }

   public static void setCustomComputedStringProperty(String name, CustomPropertyGeneratorWithContext<String> generator) {
      CustomProperty<String> stringCustomProperty = new CustomProperty<>(name, CustomProperty.Type.STRING, generator);
      customPropertiesRepository.addCustomProperty(stringCustomProperty);
   }

   /**
    * Semver properties take a string but are stored with type SEMVER instead of STRING.
    */
   public static void setCustomSemverProperty(String name, final String value) {
      setCustomComputedSemverProperty(name, new CustomPropertyGenerator<String>() {
         @Override
         public String generateProperty() {
            return value;
         }
      });
   }

   public static void setCustomComputedSemverProperty(String name, CustomPropertyGenerator<String> generator) {
      CustomProperty<String> stringCustomProperty = new CustomProperty<>(name, CustomProperty.Type.SEMVER, generator);
      customPropertiesRepository.addCustomProperty(stringCustomProperty);
   }

   public static void setCustomComputedSemverProperty(String name, CustomPropertyGeneratorWithContext<String> generator) {
      CustomProperty<String> stringCustomProperty = new CustomProperty<>(name, CustomProperty.Type.SEMVER, generator);
      customPropertiesRepository.addCustomProperty(stringCustomProperty);
   }

   public static void setCustomBooleanProperty(String name, final boolean value) {
      setCustomComputedBooleanProperty(name, new CustomPropertyGenerator<Boolean>() {
         @Override
         public Boolean generateProperty() {
            return value;
         }
      });
   }
   public static void setCustomComputedBooleanProperty(String name, CustomPropertyGenerator<Boolean> generator) {
      CustomProperty<Boolean> booleanCustomProperty = new CustomProperty<>(name, CustomProperty.Type.BOOL, generator);
      customPropertiesRepository.addCustomProperty(booleanCustomProperty);
   }

   public static void setCustomComputedBooleanProperty(String name, CustomPropertyGeneratorWithContext<Boolean> generator) {
      CustomProperty<Boolean> booleanCustomProperty = new CustomProperty<>(name, CustomProperty.Type.BOOL, generator);
      customPropertiesRepository.addCustomProperty(booleanCustomProperty);
   }

   public static void setCustomIntegerProperty(String name, final int value) {
      setCustomComputedIntegerProperty(name, new CustomPropertyGenerator<Integer>() {
         @Override
         public Integer generateProperty() {
            return value;
         }
      });
   }
   public static void setCustomComputedIntegerProperty(String name, CustomPropertyGenerator<Integer> generator) {
      CustomProperty<Integer> intCustomProperty = new CustomProperty<>(name, CustomProperty.Type.INT, generator);
      customPropertiesRepository.addCustomProperty(intCustomProperty);
   }

   public static void setCustomComputedIntegerProperty(String name, CustomPropertyGeneratorWithContext<Integer> generator) {
      CustomProperty<Integer> intCustomProperty = new CustomProperty<>(name, CustomProperty.Type.INT, generator);
      customPropertiesRepository.addCustomProperty(intCustomProperty);
   }

   public static void setCustomDoubleProperty(String name, final double value) {
      setCustomComputedDoubleProperty(name, new CustomPropertyGenerator<Double>() {
         @Override
         public Double generateProperty() {
            return value;
         }
      });
   }

   public static void setCustomComputedDoubleProperty(String name, CustomPropertyGenerator<Double> generator) {
      CustomProperty<Double> doubleCustomProperty = new CustomProperty<>(name, CustomProperty.Type.DOUBLE, generator);
      customPropertiesRepository.addCustomProperty(doubleCustomProperty);
   }

   public static void setCustomComputedDoubleProperty(String name, CustomPropertyGeneratorWithContext<Double> generator) {
      CustomProperty<Double> doubleCustomProperty = new CustomProperty<>(name, CustomProperty.Type.DOUBLE, generator);
      customPropertiesRepository.addCustomProperty(doubleCustomProperty);
   }

   /**
    * Delegates to the static client, so this only works after a Core constructor has run.
    */
   public static void unfreeze() {
      client.unfreeze();
   }


   /**
    * Each call returns a new DynamicAPI bound to the shared static repositories, so names it adds
    * are visible to every other DynamicAPI and to Client.
    */
   public static DynamicAPI dynamicAPI(EntitiesProvider entities) {
       return new DynamicAPI(featureFlagsRepository, remoteVariablesRepository, entities);
   }

   /**
    * The process has one global context. It is null until set, and each call replaces the previous
    * one.
    */
   public static void setContext(Context context) {
      globalContext = context;
   }

   public static Context getContext() {
      return globalContext;
   }

}
