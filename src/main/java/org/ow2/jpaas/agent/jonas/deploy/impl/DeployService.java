package org.ow2.jpaas.agent.jonas.deploy.impl;

import java.io.IOException;
import java.net.URL;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.ow2.jonas.cluster.daemon.api.ClusterDaemonException;
import org.ow2.jonas.cluster.daemon.api.IClusterDaemon;
import org.ow2.jpaas.agent.jonas.deploy.api.DeployException;
import org.ow2.jpaas.agent.jonas.deploy.api.IDeployService;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

@Component(name = "DeployService", immediate = true)
@Instantiate
@Provides
public class DeployService implements IDeployService, Pojo {

    private InstanceManager __IM;

    @Requires
    private IClusterDaemon clusterDaemon;

    IClusterDaemon getClusterDaemon() {
        // When the field is registered with the instance manager, reads are delegated to it, and
        // the local field is bypassed.
        if (!_clusterDaemonField$org_ow2_jonas_cluster_daemon_api_IClusterDaemon__mustBind) {
            return this.clusterDaemon;
        } else {
            return (IClusterDaemon) __IM.onGet(this, "clusterDaemon");
        }
    }

    /**
     * Writes follow the same rule as reads. A registered field is stored through onSet, otherwise
     * in the local field.
     */
    void setClusterDaemon(IClusterDaemon clusterDaemon) {
        if (!_clusterDaemonField$org_ow2_jonas_cluster_daemon_api_IClusterDaemon__mustBind) {
            this.clusterDaemon = clusterDaemon;
        } else {
            __IM.onSet(this, "clusterDaemon", clusterDaemon);
        }
    }

    private Log logger;

    Log getLogger() {
        if (!_loggerField$org_ow2_util_log_Log__mustBind) {
            return this.logger;
        } else {
            return (Log) __IM.onGet(this, "logger");
        }
    }

    void setLogger(Log logger) {
        if (!_loggerField$org_ow2_util_log_Log__mustBind) {
            this.logger = logger;
        } else {
            __IM.onSet(this, "logger", logger);
        }
    }


    public DeployService() {
        // Passing null makes _setInstanceManager return early. Every flag then stays false, fields
        // are read and written directly, and no call is intercepted.
        this(null);
    }


    private boolean _clusterDaemonField$org_ow2_jonas_cluster_daemon_api_IClusterDaemon__mustBind;

    private boolean _loggerField$org_ow2_util_log_Log__mustBind;

    private DeployService(InstanceManager __IM) {
        // 1. Configure injected fields
        this._setInstanceManager(__IM);
        // 2. Initialize handler created fields
        {
            // This goes through setLogger rather than the field, so a registered "logger" field
            // receives the value through the instance manager.
            this.setLogger(LogFactory.getLog(this.getClass()));
        }
    }

    /**
     * Deploy the application binary on some server.
     *
     * @param app     the application binary
     * @param appname the application name
     * @param domain  the server name
     */
    public void deployApplication( final byte[] app,  final String appname,  final String domain) throws IOException, DeployException {
        // Interception is on only if the method was registered when the instance manager was set.
        // Otherwise this is a direct call.
        if (!_deployApplication_$byte__$java_lang_String$java_lang_String__intercepted) {
            doDeployApplication(app, appname, domain);
        } else {
            try {
                this.__IM.onEntry(this, "deployApplication$byte__$java_lang_String$java_lang_String", new Object[] {app, appname,domain });
                doDeployApplication(app, appname, domain);
                // The method returns void, so onExit receives null as its result.
                this.__IM.onExit(this, "deployApplication$byte__$java_lang_String$java_lang_String", null);
                return;
            } catch (Throwable e) {
                __IM.onError(this, "deployApplication$byte__$java_lang_String$java_lang_String", e);
                // onError is reported before the throwable is rethrown, and onExit is skipped on
                // this path. Because e is never reassigned, the rethrow keeps the original
                // IOException or DeployException type for callers.
                throw e;
            }
        }
    }

    /**
     * This initializer runs before the constructor body, so it cannot reset a true value that
     * _setInstanceManager sets later. The same holds for the other flags.
     */
    private boolean _deployApplication_$byte__$java_lang_String$java_lang_String__intercepted = false;

    /**
     * Deploy the application binary on some server.
     *
     * @param app     the application binary
     * @param appName the application name
     * @param domain  the server name
     */
    private void doDeployApplication(final byte[] app, final String appName, final String domain) throws IOException, DeployException {

        // ////////////////////////////////////////////////////////
        // Get the JOnAS Base directory
        // ////////////////////////////////////////////////////////
        String jonasBase = null;
        try {
            // The JOnAS base is fetched before the ping, so an unknown server fails here before
            // any JMX connection is opened.
            jonasBase = getClusterDaemon().getJonasBase4Server(domain);
        } catch (final ClusterDaemonException e) {
            throw new DeployException("Error getting JOnAS Base directory for deploy: " + e.getMessage(), e);
        }

        // ////////////////////////////////////////////////////////
        // Pings the JOnAS instance to know whether it is running or not
        // ////////////////////////////////////////////////////////
        int res;
        try {
            res = getClusterDaemon().pingJOnAS(domain);
        } catch (final ClusterDaemonException e) {
            throw new DeployException("Could not ping the JOnAS instance '" + domain + "': " + e.getMessage(), e);
        }
        // Only the value 1 stops the deployment. Any other ping result lets it continue.
        if (res == 1) { // 1 means the JOnAS instance is stopped
            throw new DeployException("Cannot deploy an application on a stopped server.");
        }

        // ////////////////////////////////////////////////////////
        // Retrieve the JMX Connection
        // ////////////////////////////////////////////////////////
        JMXConnector jmxc = null;
        String jmxUrl = null;
        try {
            jmxUrl = getClusterDaemon().getJmxUrl4Server(domain);
        } catch (final ClusterDaemonException e) {
            throw new DeployException(e.getMessage(), e);
        }
        final JMXServiceURL jmxServiceURL = new JMXServiceURL(jmxUrl);
        // Unlike the undeploy path, an IOException from parsing the URL or connecting is not
        // wrapped. It reaches the caller as IOException.
        jmxc = JMXConnectorFactory.connect(jmxServiceURL, null);
        final MBeanServerConnection mbsc = jmxc.getMBeanServerConnection();

        // ////////////////////////////////////////////////////////
        // Retrieve the J2EEServer mbean
        // ////////////////////////////////////////////////////////
        String jmxDomain = null;
        try {
            jmxDomain = getClusterDaemon().getDomain4Server(domain);
        } catch (final ClusterDaemonException e) {
            close(jmxc);
            throw new DeployException("Error getting the domain name for '" + domain + "': " + e.getMessage(), e);
        }
        // Get the J2EEServer mbean name
        ObjectName mbeanName;
        try {
            // The server name is used both as the cluster daemon key and as the J2EEServer name
            // key. Characters that are illegal in an ObjectName value give a DeployException.
            mbeanName = new ObjectName(jmxDomain + ":j2eeType=J2EEServer,name=" + domain);
        } catch (final MalformedObjectNameException e1) {
            close(jmxc);
            throw new DeployException("Error getting J2EEServer MBean: " + e1.getMessage(), e1);
        }

        // ////////////////////////////////////////////////////////
        // Sends the file, which content is in byte[] format,
        // through a JMX call to the JOnAS server. The JMX method to be call is:
        // String sendFile(byte[] app, String appName, boolean overwrite);
        // which returns a String which contains the path in the server filesystem
        // allowing to deploy from the server side the received file!
        // ////////////////////////////////////////////////////////
        getLogger().debug("Uploading ApplicationBean '" + appName + "'");
        // Invoke the sendFile method on the J2EEServer mbean
        Object[] opParams = {app, appName, true};
        // The signature must match the remote operation's parameter types. "[B" is the JMX type
        // name for byte[], and the boolean true asks sendFile to overwrite an existing file.
        String[] opSignature = {"[B", "java.lang.String", "boolean"};
        String path;
        try {
            path = (String) mbsc.invoke(mbeanName, "sendFile", opParams, opSignature);
        } catch (final Exception e) {
            close(jmxc);
            throw new DeployException(e.getMessage(), e);
        }

        // URL formating according to OS
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        // build an URL from the filename
        final URL url = new URL("file:" + path);

        getLogger().debug("Call to J2EEServer.sendFile successful, application saved as '" + url.toString() + "'");

        // ////////////////////////////////////////////////////////
        // Invoke the remote deploy operation to deploy the application
        // through a JMX call. The JMX method to be call is:
        // void deploy(String deployableURI);
        // ////////////////////////////////////////////////////////
        Object[] params = {jonasBase + "/deploy/" + appName};
        String[] signature = {"java.lang.String"};
        try {
            // Invoke the deploy method on the J2EEServer mbean
            mbsc.invoke(mbeanName, "deploy", params, signature);
        } catch (final Exception e) {
            throw new DeployException("Deploy call could not be invoked.", e);
        } finally {
            close(jmxc);
        }
    }

    /**
     * Undeploy the application on the platform.
     *
     * @param appname plainname of the application.
     * @param domain  the server name
     */
    public void undeployApplication( final String appname,  final String domain) throws DeployException {
        if (!_undeployApplication_$java_lang_String$java_lang_String__intercepted) {
            doUndeployApplication(appname, domain);
        } else {
            try {
                this.__IM.onEntry(this, "undeployApplication$java_lang_String$java_lang_String", new Object[] {appname, domain });
                doUndeployApplication(appname, domain);
                this.__IM.onExit(this, "undeployApplication$java_lang_String$java_lang_String", null);
                return;
            } catch (Throwable e) {
                __IM.onError(this, "undeployApplication$java_lang_String$java_lang_String", e);
                throw e;
            }
        }
    }

    private boolean _undeployApplication_$java_lang_String$java_lang_String__intercepted = false;

    /**
     * Undeploy the application on the platform.
     *
     * @param appname plainname of the application.
     * @param domain  the server name
     */
    private void doUndeployApplication(final String appname, final String domain) throws DeployException {
        // ////////////////////////////////////////////////////////
        // Get the JOnAS Base directory
        // ////////////////////////////////////////////////////////
        String jonasBase = null;
        String jmxUrl = null;
        try {
            jonasBase = getClusterDaemon().getJonasBase4Server(domain);
        } catch (final ClusterDaemonException e) {
            throw new DeployException("Error getting JOnAS Base directory for deploy.", e);
        }

        // ////////////////////////////////////////////////////////
        // Retrieve the JMX Connection
        // ////////////////////////////////////////////////////////
        try {
            jmxUrl = getClusterDaemon().getJmxUrl4Server(domain);
        } catch (final ClusterDaemonException e) {
            throw new DeployException(e.getMessage(), e);
        }
        // ////////////////////////////////////////////////////////
        // Retrieve the J2EEServer mbean
        // ////////////////////////////////////////////////////////
        String jmxDomain = null;
        try {
            jmxDomain = getClusterDaemon().getDomain4Server(domain);
        } catch (final ClusterDaemonException e) {
            throw new DeployException("Error getting the domain name '" + domain + "': " + e.getMessage(), e);
        }
        JMXConnector jmxc = null;
        MBeanServerConnection mbsc;
        ObjectName mbeanName;
        // Here the URL, connection and ObjectName failures are all wrapped into DeployException,
        // so undeployApplication throws no IOException. Undeploy also does not ping the server
        // first.
        try {
            // Builds the JOnAS JMXServiceURL from the JMX URL of the server
            final JMXServiceURL url = new JMXServiceURL(jmxUrl);
            // Creates the JMX connector
            jmxc = JMXConnectorFactory.connect(url, null);
            // Retrieves the MBean server connection
            mbsc = jmxc.getMBeanServerConnection();
            // Get the J2EEServer mbean name
            mbeanName = new ObjectName(jmxDomain + ":j2eeType=J2EEServer,name=" + domain);

        } catch (final Exception e) {
            close(jmxc);
            throw new DeployException("Error getting J2EEServer MBean: " + e.getMessage(), e);
        }

        // ////////////////////////////////////////////////////////
        // Invoke the remote undeploy operation through a JMX call.
        // The JMX method to be call is:
        // void undeploy(String deployableURI);
        // ////////////////////////////////////////////////////////
        Object[] params = {jonasBase + "/deploy/" + appname};
        String[] signature = {"java.lang.String"};
        try {
            // Invoke the undeploy method on the J2EEServer mbean
            mbsc.invoke(mbeanName, "undeploy", params, signature);
        } catch (final Exception e) {
            throw new DeployException("Undeploy call could not be invoked: " + e.getMessage(), e);
        } finally {
            close(jmxc);
        }
    }

    /**
     * Closes the JMX connector of a job. A failure to close does not change the job's outcome.
     *
     * @param jmxc the connector, or null if none was opened
     */
    private void close(final JMXConnector jmxc) {
        if (jmxc == null) {
            return;
        }
        try {
            jmxc.close();
        } catch (final IOException e) {
            // The job has already succeeded or failed.
        }
    }

    private void _setInstanceManager(InstanceManager __IM) {
        // A null manager leaves every binding and interception flag false.
        if (__IM == null) {
            return;
        }
        this.__IM = __IM;
        //Check injected fields
        Set __fields = __IM.getRegistredFields();
        if (__fields != null) {
            if (__fields.contains("logger"))  {
                _loggerField$org_ow2_util_log_Log__mustBind = true;
            }
            if (__fields.contains("clusterDaemon"))  {
                _clusterDaemonField$org_ow2_jonas_cluster_daemon_api_IClusterDaemon__mustBind = true;
            }
        }
        //Check intercepted methods
        Set __methods = __IM.getRegistredMethods();
        if (__methods != null) {
            // The registered method identifiers encode the parameter types. They must match the
            // strings passed to onEntry, onExit and onError.
            if (__methods.contains("deployApplication$byte__$java_lang_String$java_lang_String")) 
                _deployApplication_$byte__$java_lang_String$java_lang_String__intercepted = true;
            if (__methods.contains("undeployApplication$java_lang_String$java_lang_String")) 
                _undeployApplication_$java_lang_String$java_lang_String__intercepted = true;
        }
    }

    /**
     * This returns null when the object was built with the public no-argument constructor.
     */
    public ComponentInstance getComponentInstance() {
        return __IM;
    }
}
