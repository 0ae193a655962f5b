/*
 * Fetches a remote configuration and applies it to feature flags, remote variables and target
 * groups. The constructor wires one Parser into the property and experiment extensions and into
 * both setters, so all expression evaluation shares the same registered functions and
 * repositories. setup unfreezes values and then requests the configuration through the
 * cache-enabled production URL, and onFailure falls back to the non-cache URL on a 403 or 404. A
 * successful fetch stores the configuration, replaces the target groups, applies experiments and
 * remote variables, and calls the sync completion handler only for results not loaded from cache.
 */
package io.rollout.client;

import com.google.common.base.Optional;
import io.rollout.configuration.BUID;
import io.rollout.configuration.Configuration;
import io.rollout.configuration.ConfigurationFetcher;
import io.rollout.events.Pubsub;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.experiments.TargetGroupsRepository;
import io.rollout.experiments.roxx.ExperimentsExtensions;
import io.rollout.flags.BaseVariant;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.FeatureFlagsSetter;
import io.rollout.flags.FeatureFlagsValueOverrides;
import io.rollout.flags.models.TargetGroupModel;
import io.rollout.io.ObjectsArchive;
import io.rollout.logging.Logging;
import io.rollout.networking.URLBuilder;
import io.rollout.networking.URLInfo;
import io.rollout.networking.URLInfoProvider;
import okhttp3.Response;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.roxx.PropertiesExtensions;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.remoteconfiguration.RemoteConfigurationRepository;
import io.rollout.remoteconfiguration.RemoteConfigurationSetter;
import io.rollout.reporting.DeviceProperties;
import io.rollout.roxx.Parser;

public class Client {

   private final TargetGroupLinkArchiver targetGroupLinkArchiver;

   public TargetGroupLinkArchiver getTargetGroupLinkArchiver() {
      return targetGroupLinkArchiver;
   }

   public FeatureFlagsValueOverrides getFeatureFlagsValueOverrides() {
      return featureFlagsSetter.getOverrides();
   }

   DeviceProperties deviceProperties;
   Settings roxSettings;
   private ConfigurationFetcher configurationFetcher;
   protected FeatureFlagsRepository featureFlagsRepository;
   protected FeatureFlagsSetter featureFlagsSetter;
   private CustomPropertiesRepository customPropertiesRepository;
   private RemoteConfigurationRepository remoteVariablesRepository;
   private RemoteConfigurationSetter remoteVariablesSetter;
   private SyncCompletionHandler syncCompletionHandler;
   private TargetGroupsRepository targetGroupsRepository;
   private Parser roxxParser;
   private PropertiesExtensions roxxPropertiesExtensions;
   private ExperimentsExtensions roxxExperimentsExtensions;
   private BUID buid;
   /**
    * Absent until the first onFetched callback; after that it holds the latest configuration,
    * which setExperiments, setRemoteVariables and configuration() read.
    */
   private Optional<Configuration> configurationOpt = Optional.absent();

   /**
    * The parser, the target group repository and both setters are built here, while the
    * repositories, fetcher and pubsubs come from the caller and stay shared with it.
    */
   public Client(DeviceProperties deviceProperties,
                 BUID buid,
                 Settings roxSettings,
                 ConfigurationFetcher configurationFetcher,
                 FeatureFlagsRepository featureFlagsRepository,
                 CustomPropertiesRepository customPropertiesRepository,
                 RemoteConfigurationRepository remoteVariablesRepository,
                 SyncCompletionHandler syncCompletionHandler,
                 TargetGroupLinkArchiver targetGroupLinkArchiver,
                 Pubsub<BaseVariant> variantPubsub,
                 Pubsub<RemoteConfigurationBase> remoteConfigurationPubsub) {
      this.buid = buid;
      this.deviceProperties = deviceProperties;
      this.roxSettings = roxSettings;
      this.configurationFetcher = configurationFetcher;
      this.customPropertiesRepository = customPropertiesRepository;
      this.syncCompletionHandler = syncCompletionHandler;
      this.targetGroupsRepository = new TargetGroupsRepository();
      this.roxxParser = new Parser();
      this.targetGroupLinkArchiver = targetGroupLinkArchiver;
      this.roxxPropertiesExtensions = new PropertiesExtensions(roxxParser, this.customPropertiesRepository);
      // Both extend() calls run on the shared parser before it is handed to FeatureFlagsSetter and
      // RemoteConfigurationSetter, so the setters only get a parser that has already been
      // extended.
      this.roxxPropertiesExtensions.extend();
      this.roxxExperimentsExtensions = new ExperimentsExtensions(roxxParser, targetGroupsRepository, this.targetGroupLinkArchiver);
      this.roxxExperimentsExtensions.extend();
      this.featureFlagsRepository = featureFlagsRepository;
      // Value overrides are kept in an ObjectsArchive named io.rollout.overrides under the
      // settings' writable cache path.
      this.featureFlagsSetter = new FeatureFlagsSetter(this.featureFlagsRepository,
              new FeatureFlagsValueOverrides(new ObjectsArchive("io.rollout.overrides", this.roxSettings.getWritableCachePath())),
              this.roxxParser,
              variantPubsub
      );
      this.remoteVariablesRepository = remoteVariablesRepository;
      this.remoteVariablesSetter = new RemoteConfigurationSetter(this.remoteVariablesRepository, roxxParser, remoteConfigurationPubsub);

   }

   /**
    * Core.fetch also calls this for every periodic refresh. Any exception from unfreeze or from
    * starting the fetch is logged and swallowed, so a failed attempt leaves the previous
    * configuration in place.
    */
   public void setup() {
      try {
         unfreeze();
         getConfiguration();
      } catch (Exception e) {
         Logging.getLogger().error("Error on sdk setup. " + e.toString());
      }
   }

   void getConfiguration() {
      // The first attempt always asks for the cache-enabled URL; the non-cache URL is only tried
      // from onFailure.
      fetchConfiguration(getProductionUrlInfo(true));
   }

   void fetchConfiguration(final URLInfo urlInfo) {
      configurationFetcher.fetch(urlInfo,
              new ConfigurationFetcher.Handler() {
                 @Override
                 public void onFetched(Configuration configuration, boolean loadedFromCache) {
                    Client.this.configurationOpt = Optional.of(configuration);
                    if (Client.this.configurationOpt.isPresent()) {
                        // Target groups are replaced before experiments are applied, so
                        // expressions the shared parser evaluates during setExperiments see this
                        // configuration's groups.
                        targetGroupsRepository.setTargetGroups(Client.this.configurationOpt.get().getTargetGroups());
                    }
                    // A cache hit passes false here, so cached values are still applied but the
                    // handler fires only for results fetched fresh from the network.
                    setExperimentAndRemoteVariablesWithSyncHandlerInvocation(!loadedFromCache);
                 }

                 @Override
                 public void onError(Throwable throwable) {
                    Logging.getLogger().error("Failed to get configuration from: " + urlInfo.getUrl().toString(), throwable);
                 }

                 @Override
                 public void onFailure(Response response) {
                    // A 403 or 404 from a cache URL triggers a new request built with cacheEnabled
                    // false. Any other code, or a failure on a URL not from cache, is only logged
                    // at debug level.
                    if (urlInfo.isFromCache() && (response.code() == 403 || response.code() == 404)) {
                          Logging.getLogger().debug("Configuration does not exist in S3 %s", response.toString());
                          fetchConfiguration(getProductionUrlInfo(false));
                       } else {
                          Logging.getLogger().debug("Failed to get configuration from S3 %s", response.toString());
                       }
                 }
              }
      );
   }

   /**
    * Each call makes a fresh URLBuilder and URLInfoProvider from the BUID, the settings'
    * environment and the device properties.
    */
   URLInfo getProductionUrlInfo(boolean cacheEnabled) {
      URLBuilder urlBuilder = new URLBuilder(buid, roxSettings.getRolloutEnvironment());
      URLInfoProvider urlInfoProvider = new URLInfoProvider(deviceProperties);
      return urlInfoProvider.forProduction(urlBuilder, cacheEnabled);
   }

   /**
    * Returns false for a name the repository does not know. Otherwise it evaluates the group's
    * condition with the shared parser on every call instead of caching a result.
    */
   public boolean isInTargetGroup(String targetGroupName) {
      TargetGroupModel targetGroupModel = targetGroupsRepository.getTargetGroupByName(targetGroupName);
      if (targetGroupModel == null) {
         return false;
      } else {
         return roxxParser.evaluateExpression(targetGroupModel.getCondition()).boolValue();
      }
   }

   private void setExperimentAndRemoteVariablesWithSyncHandlerInvocation(boolean shouldInvokeSyncHandler) {
      setExperiments();
      setRemoteVariables();

      // syncCompletionHandler is null when Core had no options, and this check lets that case pass
      // silently.
      if (shouldInvokeSyncHandler && syncCompletionHandler != null) {
            syncCompletionHandler.onSyncCompletion();
         }
   }

   private void setExperiments() {
      if (configurationOpt.isPresent()) {
         featureFlagsSetter.setForExperiments(configurationOpt.get().getExperiments());
      }
   }
   private void setRemoteVariables() {
      if (configurationOpt.isPresent()) {
         remoteVariablesSetter.setForRemoteVariables(configurationOpt.get().getRemoteVariables());
      }
   }

   /**
    * Unfreezes both flag values and remote variables; setup runs this before every fetch.
    */
   public void unfreeze() {
      featureFlagsSetter.unfreezeFlags();
      remoteVariablesSetter.unfreeze();
   }

   /**
    * Returns the Optional that the fetch callback replaces; it is absent until a configuration has
    * arrived.
    */
   public Optional<Configuration> configuration() {
      return configurationOpt;
   }

}
