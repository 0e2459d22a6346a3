package org.ow2.jpaas.agent.jonas.deploy.api;

import java.io.IOException;

/**
 * Deploys application binaries onto the servers of the cluster, and undeploys them.
 */
public interface IDeployService {

    /**
     * Deploy the application binary on some server.
     *
     * @param app     the application binary
     * @param appname the application name
     * @param domain  the server name
     */
    void deployApplication(final byte[] app, final String appname, final String domain) throws IOException, DeployException;

    /**
     * Undeploy the application on the platform.
     *
     * @param appname plainname of the application.
     * @param domain  the server name
     */
    void undeployApplication(final String appname, final String domain) throws DeployException;
}
