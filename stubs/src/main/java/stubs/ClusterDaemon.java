// Stand-in for the cluster daemon, a server that commands other machines. It knows only the
// servers that its configuration names, and really pings them over JMX.
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.ow2.jonas.cluster.daemon.api.ClusterDaemonException;
import org.ow2.jonas.cluster.daemon.api.IClusterDaemon;

/**
 * Registered as the {@link IClusterDaemon} service when the stubs bundle starts.
 */
public class ClusterDaemon implements IClusterDaemon, BundleActivator {

    /**
     * The framework property that names the servers file. For each server name it holds
     * name.base, name.jmxUrl and name.domain.
     */
    public static final String SERVERS = "cluster.daemon.servers";

    private final Properties servers = new Properties();

    /**
     * Reads the servers file and registers the service.
     *
     * @param context the stubs bundle's context
     */
    public void start(final BundleContext context) throws IOException {
        try (InputStream in = new FileInputStream(context.getProperty(SERVERS))) {
            servers.load(in);
        }
        context.registerService(IClusterDaemon.class, this, null);
    }

    /**
     * @param context the stubs bundle's context
     */
    public void stop(final BundleContext context) {
    }

    private String get(final String name, final String key) throws ClusterDaemonException {
        final String value = servers.getProperty(name + "." + key);
        if (value == null) {
            throw new ClusterDaemonException("Unknown server '" + name + "'");
        }
        return value;
    }

    /**
     * {@inheritDoc}
     */
    public String getJonasBase4Server(final String name) throws ClusterDaemonException {
        return get(name, "base");
    }

    /**
     * {@inheritDoc}
     */
    public int pingJOnAS(final String name) throws ClusterDaemonException {
        try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(getJmxUrl4Server(name)))) {
            return 0;
        } catch (final IOException e) {
            return 1;
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getJmxUrl4Server(final String name) throws ClusterDaemonException {
        return get(name, "jmxUrl");
    }

    /**
     * {@inheritDoc}
     */
    public String getDomain4Server(final String name) throws ClusterDaemonException {
        return get(name, "domain");
    }
}
