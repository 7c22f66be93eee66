package se.elnolia.security.launcher.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.elnolia.security.utils.EmLogger;

/**
 * Writes the security log, and keeps the list of the jar files that have been
 * checked while the program runs.
 */
public final class SecurityLogTool {
    private static final EmLogger LOG = EmLogger.LAUNCHER;

    /**
     * The setting that names the security log file.
     */
    private static final String SECURITY_LOG = "se.elnolia.security.launcher.securitylog";

    /**
     * The checked jar files: name, where from and what kind.
     */
    private static final List<String[]> CHECKED_JARS = new ArrayList<String[]>();

    private SecurityLogTool() {
    }

    /**
     * Appends one line a certificate to the security log: date, location, type,
     * jar name and path, the certificate's subject and end of validity.
     * @param jarFileWithPath the path of the jar file
     * @param certs the certificates to log
     * @param location where the jar file comes from
     * @param type what kind of jar file it is
     * @param jarFileName the name of the jar file
     */
    public static synchronized void writeEMSecurityLog(String jarFileWithPath, List<X509Certificate> certs,
        String location, String type, String jarFileName) {
        // Read on every call, so a system property can move the log at run time. The default is
        // security.log in the user's home directory.
        String logFile = PropertyManager.getInstance(SecurityLogTool.class.getClassLoader())
            .getString(SECURITY_LOG, true, new File(System.getProperty("user.home"), "security.log").getPath());
        // All lines written by one call share a single time stamp, in the local time zone.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // Opening in append mode keeps the earlier entries and creates the file when it is
        // missing.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8)) {
            // Writes one line per certificate. An empty list writes no line, but the file is still
            // opened and created.
            for (X509Certificate cert : certs) {
                out.write(date + " " + location + " " + type + " " + jarFileName + " " + jarFileWithPath
                    + " subject=" + cert.getSubjectX500Principal() + " notAfter=" + cert.getNotAfter()
                    + System.lineSeparator());
            }
        } catch (IOException e) {
            // A failure to write is only logged, so the caller's check goes on.
            LOG.warning("Failed to write the security log " + logFile, e);
        }
    }

    /**
     * Records a jar file as checked.
     * @param jarFileName the name of the jar file
     * @param location where the jar file comes from
     * @param type what kind of jar file it is
     */
    public static synchronized void putDataIntoList(String jarFileName, String location, String type) {
        CHECKED_JARS.add(new String[] {jarFileName, location, type});
    }

    /**
     * @param jarFileName the name of a jar file
     * @return true if the jar file has been recorded as checked
     */
    public static synchronized boolean isContainLMName(String jarFileName) {
        for (String[] checkedJar : CHECKED_JARS) {
            // Matches on the name only, so a jar of the same name from another location also
            // counts as checked.
            if (checkedJar[0].equals(jarFileName)) {
                return true;
            }
        }
        return false;
    }
}
