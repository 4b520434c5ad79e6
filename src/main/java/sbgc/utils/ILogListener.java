package sbgc.utils;

/**
 * Receives log messages, one call per message, in addition to log4j.
 */
public interface ILogListener {

    void trace(String message);

    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);
}
