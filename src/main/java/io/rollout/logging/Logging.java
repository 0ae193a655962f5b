package io.rollout.logging;

/**
 * Manages logging within the Rollout SDK
 * Set the instance of the logger object with setLogger
 */
public class Logging {

    private static Logger instance;

    /**
     * Sets the logger used throughout the SDK
     * @param logger the logger to use
     */
    public static void setLogger(Logger logger) {
        Logging.instance = logger;
    }

    /**
     * Gets the logger used throughout the SDK
     * @return the logger to use with the SDK, use the set method to provide with your own implementation.
     */
    public static Logger getLogger() {
        // Returns null until setLogger has been called. Callers in this SDK call methods on the
        // result directly.
        return Logging.instance;
    }
}
