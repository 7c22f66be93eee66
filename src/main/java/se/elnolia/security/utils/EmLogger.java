package se.elnolia.security.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging support of the launcher, written through java.util.logging.
 */
public final class EmLogger {
    /**
     * The logger of the launcher.
     */
    public static final EmLogger LAUNCHER = new EmLogger("se.elnolia.security.launcher");

    private final Logger logger;

    private EmLogger(String name) {
        // Logger.getLogger returns the same logger for the same name. Its level and handlers
        // therefore come from the java.util.logging setup, and under the default INFO level FINE
        // messages are dropped.
        logger = Logger.getLogger(name);
    }

    /**
     * Logs a message at level FINE.
     * @param message the message
     */
    public void fine(String message) {
        logger.fine(message);
    }

    /**
     * Logs a message at level INFO.
     * @param message the message
     */
    public void info(String message) {
        logger.info(message);
    }

    /**
     * Logs a message at level WARNING.
     * @param message the message
     */
    public void warning(String message) {
        logger.warning(message);
    }

    /**
     * Logs a message and a throwable at level WARNING.
     * @param message the message
     * @param thrown the throwable
     */
    public void warning(String message, Throwable thrown) {
        // Passing the throwable keeps its stack trace in the log record.
        logger.log(Level.WARNING, message, thrown);
    }

    /**
     * Logs a message at level SEVERE.
     * @param message the message
     */
    public void severe(String message) {
        logger.severe(message);
    }

    /**
     * Logs a message and a throwable at level SEVERE.
     * @param message the message
     * @param thrown the throwable
     */
    public void severe(String message, Throwable thrown) {
        logger.log(Level.SEVERE, message, thrown);
    }
}
