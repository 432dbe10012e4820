package com.inet.helpdesk.core;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * The Logging class for the HelpDesk.
 */
public class HDLogger {

    /**
     * Single logger shared by every method below, so all output lands under the name "HelpDesk"
     * and follows that logger's configured level.
     */
    public static final Logger LOG = LogManager.getLogger("HelpDesk");

    /**
     * @see Logger#isDebug()
     */
    public static boolean isDebug() {
        // The is* checks let callers skip building a costly message when this level would drop it
        // anyway.
        return LOG.isDebug();
    }

    /**
     * @see Logger#isInfo()
     */
    public static boolean isInfo() {
        return LOG.isInfo();
    }

    /**
     * @see Logger#isWarning()
     */
    public static boolean isWarning() {
        return LOG.isWarning();
    }

    /**
     * @see Logger#isError()
     */
    public static boolean isError() {
        return LOG.isError();
    }

    /**
     * @see Logger#error(Object)
     */
    public static void error(Object msg) {
        LOG.error(msg);
    }

    /**
     * @see Logger#error(String, Object)
     */
    public static void error(String prefix, Object msg) {
        LOG.error(prefix, msg);
    }

    /**
     * @see Logger#info(Object)
     */
    public static void info(Object msg) {
        LOG.info(msg);
    }

    /**
     * @see Logger#info(String, Object)
     */
    public static void info(String prefix, Object msg) {
        LOG.info(prefix, msg);
    }

    /**
     * @see Logger#warn(Object)
     */
    public static void warn(Object msg) {
        LOG.warn(msg);
    }

    /**
     * @see Logger#warn(String, Object)
     */
    public static void warn(String prefix, Object msg) {
        LOG.warn(prefix, msg);
    }

    /**
     * @see Logger#debug(Object)
     */
    public static void debug(Object msg) {
        LOG.debug(msg);
    }

    /**
     * @see Logger#debug(String, Object)
     */
    public static void debug(String prefix, Object msg) {
        LOG.debug(prefix, msg);
    }

    /**
     * @see Logger#fatal(Object)
     */
    public static void fatal(Object msg) {
        LOG.fatal(msg);
    }

    /**
     * @see Logger#status(Object)
     */
    public static void status(Object message) {
        // Status messages are passed straight through; this class adds no filtering of its own.
        LOG.status(message);
    }

    /**
     * @see Logger#status(String, Object)
     */
    public static void status(String prefix, Object message) {
        LOG.status(prefix, message);
    }

}
