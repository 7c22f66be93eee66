package se.elnolia.security.launcher.download;

/**
 * Thrown when a download fails.
 */
public class DownloadException extends Exception {
    /**
     * A fixed serial version keeps the serialized form unchanged when the class is rebuilt.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     */
    public DownloadException(String message) {
        super(message);
    }

    /**
     * @param message the detail message
     * @param cause the cause
     */
    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
