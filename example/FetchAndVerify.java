/*
 * Command-line example that checks the launcher's own code signature, downloads one jar from a URL
 * to a local file while printing every listener callback, and then verifies the downloaded jar.
 * The launcher check runs before the try, so an exception from it leaves main through its throws
 * clause rather than through the exit-code-1 path. Download and verification failures print their
 * message, plus the cause when there is one, and exit with status 1. Wrong usage exits with status
 * 2.
 */
package se.elnolia.security.launcher.cache;

import java.io.File;
import java.net.URL;

import se.elnolia.security.launcher.download.DownloadException;
import se.elnolia.security.launcher.download.DownloadFeedbackListener;
import se.elnolia.security.launcher.download.DownloadManager;

/**
 * Example: downloads a jar from a node and verifies it, as the launcher's cache does.
 * Usage: FetchAndVerify URL LOCAL_FILE
 */
public final class FetchAndVerify {

    private FetchAndVerify() {
    }

    /**
     * @param args the URL of the jar and the local file to download it to
     * @throws Exception if the download fails for another reason than a DownloadException
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: FetchAndVerify URL LOCAL_FILE");
            System.exit(2);
        }
        File localFile = new File(args[1]);
        LocalJarFileVerifier verifier = new LocalJarFileVerifier();
        // The code source location is converted to a URI before the File, so escaped characters
        // such as %20 in the URL become a plain path. It names the jar or directory that
        // LocalJarFileVerifier was loaded from.
        File library = new File(LocalJarFileVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        verifier.verifyLauncherCertificate(library.getPath());
        try {
            new DownloadManager().downloadToFile(new URL(args[0]), localFile, new DownloadFeedbackListener() {
                public void connecting(String host, String fileName) {
                    System.out.println("Connecting to " + host + " for " + fileName);
                }

                public void downloading(String file, int progress, int total) {
                    System.out.println("Downloading " + file + ": " + progress + " of " + total + " bytes");
                }

                public void downloadFailed(String fileName, String host) {
                    System.out.println("Download of " + fileName + " from " + host + " failed");
                }

                public void downloadFailed(String fileName) {
                    System.out.println("Download of " + fileName + " failed");
                }

                public void finished(String fileName, String host) {
                    System.out.println("Finished " + fileName + " from " + host);
                }

                public void finished(String fileName) {
                    System.out.println("Finished " + fileName);
                }
            });
            // This runs only after downloadToFile returns normally, so a failed download never
            // reaches verification.
            verifier.verifyJarFile(localFile);
            System.out.println(localFile + " is verified");
        } catch (DownloadException | VerifyException e) {
            System.out.println(e.getMessage() + (e.getCause() == null ? "" : ": " + e.getCause()));
            System.exit(1);
        }
    }
}
