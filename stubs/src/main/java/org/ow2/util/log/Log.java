// Stand-in for the outside logging API: only what DeployService calls.
package org.ow2.util.log;

/**
 * A logger.
 */
public interface Log {

    /**
     * Logs a debug message.
     *
     * @param message the message
     */
    void debug(final String message);
}
