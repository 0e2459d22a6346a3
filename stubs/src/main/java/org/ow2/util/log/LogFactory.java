// Stand-in for the outside logging API: hands on to java.util.logging.
package org.ow2.util.log;

import java.util.logging.Logger;

/**
 * Gives the logger of a class.
 */
public final class LogFactory {

    private LogFactory() {
    }

    /**
     * @param clazz the class that logs
     * @return a log whose debug messages go to java.util.logging at level FINE
     */
    public static Log getLog(final Class<?> clazz) {
        final Logger logger = Logger.getLogger(clazz.getName());
        return logger::fine;
    }
}
