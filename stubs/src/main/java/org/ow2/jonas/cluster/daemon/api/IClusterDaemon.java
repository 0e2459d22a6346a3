// Stand-in for the outside cluster daemon API: only what DeployService calls.
package org.ow2.jonas.cluster.daemon.api;

/**
 * The cluster daemon: knows the application servers of the cluster.
 */
public interface IClusterDaemon {

    /**
     * @param name the server name
     * @return the server's base directory
     * @throws ClusterDaemonException when the server is unknown
     */
    String getJonasBase4Server(final String name) throws ClusterDaemonException;

    /**
     * @param name the server name
     * @return 0 when the server answers, 1 when it is stopped
     * @throws ClusterDaemonException when the server is unknown
     */
    int pingJOnAS(final String name) throws ClusterDaemonException;

    /**
     * @param name the server name
     * @return the server's JMX service URL
     * @throws ClusterDaemonException when the server is unknown
     */
    String getJmxUrl4Server(final String name) throws ClusterDaemonException;

    /**
     * @param name the server name
     * @return the server's JMX domain
     * @throws ClusterDaemonException when the server is unknown
     */
    String getDomain4Server(final String name) throws ClusterDaemonException;
}
