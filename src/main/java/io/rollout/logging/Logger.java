/*
 * Library messages reach the caller through the instance set with Logging.setLogger; Example drops
 * debug output and prints the rest.
 */
package io.rollout.logging;

/**
 * Implemented by the caller and set with Logging.setLogger.
 */
public interface Logger {
    void debug(String message);

    /**
     * The arguments may be an exception.
     */
    void debug(String format, Object... args);

    void warn(String message, Throwable throwable);

    void error(String message);

    void error(String message, Throwable throwable);
}
