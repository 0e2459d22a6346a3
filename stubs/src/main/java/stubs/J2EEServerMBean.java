// Stand-in for the application server's J2EEServer MBean: the operations DeployService invokes.
package stubs;

import java.io.IOException;

/**
 * The management interface of {@link J2EEServer}.
 */
public interface J2EEServerMBean {

    /**
     * Writes a file into the server's deploy directory.
     *
     * @param content   the file's bytes
     * @param name      the file name
     * @param overwrite whether an existing file is replaced
     * @return the path of the file
     */
    String sendFile(final byte[] content, final String name, final boolean overwrite) throws IOException;

    /**
     * @param path the path of a file to deploy
     */
    void deploy(final String path) throws IOException;

    /**
     * @param path the path of a deployed file
     */
    void undeploy(final String path);
}
