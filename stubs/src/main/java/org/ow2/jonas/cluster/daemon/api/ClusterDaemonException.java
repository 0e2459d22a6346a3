// Stand-in for the outside cluster daemon API.
package org.ow2.jonas.cluster.daemon.api;

/**
 * Thrown by the cluster daemon.
 */
public class ClusterDaemonException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    public ClusterDaemonException(final String message) {
        super(message);
    }
}
