/*
 * Wraps a log4j Logger. Each level has a one-argument method that writes only to log4j and a
 * two-argument method that first writes to log4j and then sends the same text to an ILogListener
 * when one is given.
 */
package sbgc.utils;

import org.apache.log4j.Logger;

/**
 * Logger class. Logs messages to the log4j logger and to an optional {@link ILogListener}.
 */
public class Log {

    /**
     * Set once by the constructor; a null value here would make every logging call fail.
     */
    private Logger logger = null;

    public Log(Logger logger) {
        this.logger = logger;
    }

    /**
     * A null listener makes this the same as trace(text); debug, info, warn and error follow the
     * same order of log4j first, then the listener.
     */
    public void trace(String text, ILogListener logListener) {
        trace(text);
        if (logListener != null) {
            logListener.trace(text);
        }
    }

    public void trace(String text) {
        logger.trace(text);
    }

    public void debug(String text, ILogListener logListener) {
        debug(text);
        if (logListener != null) {
            logListener.debug(text);
        }
    }

    public void debug(String text) {
        logger.debug(text);
    }

    public void info(String text, ILogListener logListener) {
        info(text);
        if (logListener != null) {
            logListener.info(text);
        }
    }

    public void info(String text) {
        logger.info(text);
    }

    public void warn(String text, ILogListener logListener) {
        warn(text);
        if (logListener != null) {
            logListener.warn(text);
        }
    }

    public void warn(String text) {
        logger.warn(text);
    }

    public void error(String text, ILogListener logListener) {
        error(text);
        if (logListener != null) {
            logListener.error(text);
        }
    }

    public void error(String text) {
        logger.error(text);
    }
}
