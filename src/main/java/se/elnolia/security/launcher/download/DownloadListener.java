package se.elnolia.security.launcher.download;

/**
 * Receives the progress of a download. The caller of the library implements it.
 */
public interface DownloadListener {
    /**
     * Called after each read of a download.
     * @param file the remote file
     * @param progress the number of bytes read so far
     * @param total the length of the file, or -1 if unknown
     */
    void downloading(String file, int progress, int total);

    /**
     * Called when a download fails.
     * @param fileName the name of the remote file
     */
    void downloadFailed(String fileName);

    /**
     * Called when a download has finished.
     * @param fileName the name of the remote file
     */
    void finished(String fileName);
}
