/*
 * Runs the deploy service end to end inside an OSGi framework found through ServiceLoader. start()
 * serves a stub J2EEServer for node1, writes a servers file naming node1 and node2 for the stub
 * ClusterDaemon, installs and starts the bundles, then waits for the published service. Each test
 * drives that service by reflection through call(), and failure() checks that a call throws
 * DeployException. All tests share one server and one node1 deploy directory, so each test uses
 * its own application names.
 */
package org.ow2.jpaas.agent.jonas.deploy.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import javax.management.remote.JMXConnectorServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.util.tracker.ServiceTracker;

import stubs.ClusterDaemon;
import stubs.J2EEServer;

/**
 * Both jobs through the IDeployService that iPOJO publishes in an embedded Felix, with the stubs
 * bundle and the bundles of target/felix, against a stand-in server node1 on a free loopback
 * port. node2 is configured and not running.
 */
public class DeployServiceIT {

    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    private static JMXConnectorServer server;

    private static Framework framework;

    private static Object deployService;

    private static File node1Deploy;

    private static File node2Deploy;

    @BeforeClass
    public static void start() throws Exception {
        final File node1 = TMP.newFolder("node1");
        final File node2 = TMP.newFolder("node2");
        node1Deploy = new File(node1, "deploy");
        node2Deploy = new File(node2, "deploy");
        // freePort() closes its socket before returning, so J2EEServer.start can bind the same
        // port for its RMI registry.
        final int port = freePort();
        server = J2EEServer.start("node1", port, node1);
        final Properties servers = new Properties();
        configure(servers, "node1", node1, port);
        // Nothing is served on node2's port, so the daemon's JMX connect fails with an IOException
        // and pingJOnAS reports 1, a stopped server.
        configure(servers, "node2", node2, freePort());
        final File serversFile = TMP.newFile("servers.properties");
        try (OutputStream out = new FileOutputStream(serversFile)) {
            // Keys such as node1.base, node1.jmxUrl and node1.domain are what ClusterDaemon.get
            // looks up as name + "." + key.
            servers.store(out, null);
        }

        final Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, TMP.newFolder("felix-cache").getPath());
        // The stubs bundle reads this framework property through context.getProperty in
        // ClusterDaemon.start.
        config.put(ClusterDaemon.SERVERS, serversFile.getPath());
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        // init() gives a BundleContext for installing bundles before start(); installing does not
        // start them, hence the loop at 142.
        framework.init();
        final BundleContext context = framework.getBundleContext();
        final List<Bundle> bundles = new ArrayList<>();
        for (final File jar : new File("target/felix/bundle").listFiles()) {
            // The shell would read standard input.
            if (!jar.getName().contains("gogo")) {
                bundles.add(context.installBundle(jar.toURI().toString()));
            }
        }
        framework.start();
        for (final Bundle bundle : bundles) {
            bundle.start();
        }
        final ServiceTracker<Object, Object> tracker = new ServiceTracker<>(context,
                "org.ow2.jpaas.agent.jonas.deploy.api.IDeployService", null);
        // All services: this class loader has its own copy of the API types.
        tracker.open(true);
        // Returns null if nothing is published within 30 seconds.
        deployService = tracker.waitForService(30000);
    }

    @AfterClass
    public static void stop() throws Exception {
        framework.stop();
        framework.waitForStop(30000);
        server.stop();
    }

    @Test
    public void deployWritesBothApplicationsUnderTheServersDeployDirectory() throws Throwable {
        call("deployApplication", "one".getBytes(), "one.war", "node1");
        call("deployApplication", "two".getBytes(), "two.war", "node1");

        assertArrayEquals("one".getBytes(), Files.readAllBytes(new File(node1Deploy, "one.war").toPath()));
        assertArrayEquals("two".getBytes(), Files.readAllBytes(new File(node1Deploy, "two.war").toPath()));
        // Each job closes its JMX connection.
        assertEquals(0, server.getConnectionIds().length);
    }

    @Test
    public void undeployRemovesOnlyThatApplication() throws Throwable {
        call("deployApplication", "a".getBytes(), "a.war", "node1");
        call("deployApplication", "b".getBytes(), "b.war", "node1");

        // The stub's undeploy removes a.war from its deployed set, so the second undeploy of a.war
        // below throws "Not deployed", while b.war is still found.
        call("undeployApplication", "a.war", "node1");

        // a.war is no longer deployed, b.war still is.
        failure("undeployApplication", "a.war", "node1");
        call("undeployApplication", "b.war", "node1");
        assertEquals(0, server.getConnectionIds().length);
    }

    @Test
    public void anUnknownServerFailsWithTheDaemonsMessage() throws Throwable {
        final String daemonMessage = "Unknown server 'node9'";
        // The cause is the ClusterDaemonException thrown by ClusterDaemon.get when the
        // node9.jmxUrl key or another node9 key is missing from the servers file.
        assertEquals(daemonMessage, failure("deployApplication", "x".getBytes(), "x.war", "node9").getCause().getMessage());
        assertEquals(daemonMessage, failure("undeployApplication", "x.war", "node9").getCause().getMessage());
    }

    @Test
    public void deployOntoAStoppedServerFailsAndWritesNothing() throws Throwable {
        assertEquals("Cannot deploy an application on a stopped server.",
                failure("deployApplication", "x".getBytes(), "x.war", "node2").getMessage());
        // Only sendFile creates the deploy directory, through mkdirs, so its absence shows that
        // nothing was sent.
        assertFalse(node2Deploy.exists());
    }

    /**
     * @return the DeployException that the call throws
     */
    private static Throwable failure(final String method, final Object... args) throws Throwable {
        try {
            call(method, args);
        } catch (final Exception e) {
            // Compared by name because the bundle's DeployException class is not the one this
            // class loader sees.
            assertEquals("org.ow2.jpaas.agent.jonas.deploy.api.DeployException", e.getClass().getName());
            return e;
        }
        throw new AssertionError(method + " did not fail");
    }

    /**
     * Calls the service by reflection: its types are the project bundle's, not this class loader's.
     */
    private static void call(final String method, final Object... args) throws Throwable {
        // Picks the first public method with that name; argument count and types are not checked.
        for (final Method m : deployService.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                try {
                    m.invoke(deployService, args);
                    return;
                } catch (final InvocationTargetException e) {
                    // Unwrapping lets callers see the service's own exception, such as
                    // DeployException, rather than the reflection wrapper.
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static void configure(final Properties servers, final String name, final File base, final int port) {
        servers.setProperty(name + ".base", base.getPath());
        // The same URL form that J2EEServer.start serves, so the daemon reaches node1's connector.
        servers.setProperty(name + ".jmxUrl", "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
        servers.setProperty(name + ".domain", J2EEServer.DOMAIN);
    }

    private static int freePort() throws Exception {
        // Port 0 asks the system for any free port; a backlog of 0 means the default.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
