package se.elnolia.security.launcher.cache;

/**
 * Thrown when a jar file cannot be verified.
 */
public class VerifyException extends Exception {
    /**
     * A fixed serial version keeps the serialized form unchanged when the class is rebuilt.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     */
    public VerifyException(String message) {
        super(message);
    }

    /**
     * @param message the detail message
     * @param cause the cause
     */
    public VerifyException(String message, Throwable cause) {
        super(message, cause);
    }
}
