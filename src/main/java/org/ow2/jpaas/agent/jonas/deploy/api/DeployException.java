package org.ow2.jpaas.agent.jonas.deploy.api;

/**
 * Thrown when an application cannot be deployed or undeployed.
 */
public class DeployException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    public DeployException(final String message) {
        super(message);
    }

    /**
     * @param message what went wrong
     * @param cause   the failure behind it
     */
    public DeployException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
