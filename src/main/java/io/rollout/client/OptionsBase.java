/*
 * Base for SDK options, holding a sync completion handler fixed at construction and a fetch
 * interval in seconds that Core uses as its refresh period. The interval defaults to 60.
 */
package io.rollout.client;

import io.rollout.logging.Logger;

public abstract class OptionsBase {

   public static final long FETCH_INTERVAL_DEFAULT_SEC = 60;

   public static abstract class Builder {
      protected SyncCompletionHandler syncCompletionHandler;
      protected Logger logger;
   }

   /**
    * Protected so that subclasses can replace the 60-second default.
    */
   protected long fetchIntervalInSeconds = FETCH_INTERVAL_DEFAULT_SEC;
   private final SyncCompletionHandler syncCompletionHandler;

   protected OptionsBase(SyncCompletionHandler syncCompletionHandler) {
      this.syncCompletionHandler = syncCompletionHandler;
   }
   
    public SyncCompletionHandler getSyncCompletionHandler() {
        return syncCompletionHandler;
    }

   public long getFetchIntervalInSeconds() {
      return fetchIntervalInSeconds;
   }

}
