/*
 * A single enum constant wraps one java.util.logging Logger, with info at INFO and error at SEVERE
 * together with the throwable.
 */
package kz.obmerex.market.osgi;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The module's log.
 */
public enum BundleLog {
    LOG;

    private final Logger logger = Logger.getLogger("kz.obmerex.market");

    public void info(String message) {
        logger.info(message);
    }

    public void error(String message, Throwable e) {
        logger.log(Level.SEVERE, message, e);
    }
}
