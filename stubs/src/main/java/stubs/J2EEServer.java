// Stand-in for the application server: serves the J2EEServer MBean over a JMX RMI connector on
// loopback, and prints one line for each call.
package stubs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

/**
 * The J2EEServer MBean of one server, whose files lie under its base directory.
 */
public class J2EEServer implements J2EEServerMBean {

    /**
     * The JMX domain of the MBean.
     */
    public static final String DOMAIN = "jonas";

    private final String serverName;

    private final File deployDir;

    private final Set<File> deployed = new HashSet<>();

    private J2EEServer(final String name, final File base) {
        this.serverName = name;
        this.deployDir = new File(base, "deploy");
    }

    /**
     * {@inheritDoc}
     */
    public synchronized String sendFile(final byte[] content, final String name, final boolean overwrite) throws IOException {
        final File file = new File(deployDir, name);
        System.out.println(serverName + ": sendFile " + file + " overwrite=" + overwrite);
        if (file.exists() && !overwrite) {
            throw new IOException("File exists: " + file);
        }
        deployDir.mkdirs();
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void deploy(final String path) throws IOException {
        System.out.println(serverName + ": deploy " + path);
        final File file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException(path);
        }
        deployed.add(file);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void undeploy(final String path) {
        System.out.println(serverName + ": undeploy " + path);
        if (!deployed.remove(new File(path))) {
            throw new IllegalArgumentException("Not deployed: " + path);
        }
    }

    /**
     * Serves the MBean DOMAIN:j2eeType=J2EEServer,name=NAME on loopback, at
     * service:jmx:rmi:///jndi/rmi://127.0.0.1:PORT/jmxrmi.
     *
     * @param name the server name
     * @param port the JMX port
     * @param base the base directory
     * @return the started connector server
     */
    public static JMXConnectorServer start(final String name, final int port, final File base) throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        final RMIServerSocketFactory loopback = p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
        LocateRegistry.createRegistry(port, null, loopback);
        final MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        mbs.registerMBean(new J2EEServer(name, base), new ObjectName(DOMAIN + ":j2eeType=J2EEServer,name=" + name));
        final JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
        final JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(url,
                Collections.singletonMap(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback), mbs);
        server.start();
        System.out.println(name + ": serving " + url + ", base " + base);
        return server;
    }

    /**
     * Runs a server until the process is stopped.
     *
     * @param args server name, JMX port, base directory
     */
    public static void main(final String[] args) throws Exception {
        start(args[0], Integer.parseInt(args[1]), new File(args[2]));
    }
}
