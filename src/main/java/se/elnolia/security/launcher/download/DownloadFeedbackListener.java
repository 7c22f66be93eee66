package se.elnolia.security.launcher.download;

/**
 * A download listener that is also told which host a download comes from.
 */
public interface DownloadFeedbackListener extends DownloadListener {
    /**
     * Called before connecting to the host.
     * @param host the host, with ":port" when the URL names a port
     * @param fileName the name of the remote file
     */
    void connecting(String host, String fileName);

    /**
     * Called when a download fails.
     * @param fileName the name of the remote file
     * @param host the host, with ":port" when the URL names a port
     */
    void downloadFailed(String fileName, String host);

    /**
     * Called when a download has finished.
     * @param fileName the name of the remote file
     * @param host the host, with ":port" when the URL names a port
     */
    void finished(String fileName, String host);
}
