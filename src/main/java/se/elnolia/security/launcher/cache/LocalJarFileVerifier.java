package se.elnolia.security.launcher.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.CodeSource;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import se.elnolia.security.launcher.util.SecurityLogTool;
import se.elnolia.security.utils.EmLogger;

/**
 * Verifies the signatures of local jar files. An instance remembers the last leaf certificate that
 * passed a full chain check. Later entries whose leaf matches it skip the chain check, but only
 * when SecurityLogTool.isContainLMName also holds for the jar name.
 */
public class LocalJarFileVerifier {
    private static final EmLogger LOG = EmLogger.LAUNCHER;
    private String jarFileWithPath;
    private String jarFileName;

    /**
     * Stores the last validated leaf certificate.
     */
    private X509Certificate lastValidatedLeafCert = null;

    /**
     * Checks only the validity dates of the certificates this class was loaded with. The argument
     * is used just to name the file in the security log. Failed dates are logged and recorded,
     * never thrown.
     */
    public void verifyLauncherCertificate(String jarFileWithPath) {
        LOG.fine("Validating local launcher.jar file");
        CodeSource thisCodeSource = getClass().getProtectionDomain().getCodeSource();
        Certificate[] certificates = thisCodeSource.getCertificates();
        if(null == certificates) {
            // Unsigned code source, nothing to validate.
        	return;
        }
        List<X509Certificate> expiredCerts = new ArrayList<X509Certificate>();              
        for(int i=0;i<certificates.length;i++) {
            if(certificates[i] instanceof X509Certificate) {
                X509Certificate x509Cert = (X509Certificate) certificates[i];
                try {
                    // Throws for both expired and not-yet-valid certificates, and either case
                    // lands in expiredCerts.
                    x509Cert.checkValidity();
                } catch (CertificateException ce) {
                    LOG.severe("The certificate of launcher.jar has expired, please update launcher.jar or reinstall EM.");
                    LOG.severe("Certificate with SubjectDN = " + x509Cert.getSubjectDN() + " is not valid, " + ce);
                    expiredCerts.add(x509Cert);
                }
            } else {
                LOG.severe("Trusted Certificate from launcher is not X509. Type= " + certificates[i].getType());
            }
        }

        File launcherFile = new File( jarFileWithPath );
        if( expiredCerts.size() > 0 ) {
        	SecurityLogTool.writeEMSecurityLog(jarFileWithPath, expiredCerts, "LOCAL", "clientLauncher", launcherFile.getName());
        }
        SecurityLogTool.putDataIntoList(launcherFile.getName(), "LOCAL", "clientLauncher");
        LOG.fine("Validate launcher.jar file end");
    }
    
    /**
     * Check that all entries in the jarfile are signed and that their
     * certificate chains contain a root certificate.
     * @param localFile The jarfile to be checked
     * @throws VerifyException if any entries are not correctly signed
     */
    void verifyJarFile(File localFile) throws VerifyException {
        LOG.info("Validating local file " + localFile);
        // Set before reading, because checkCodeCerts and validateChain use these fields for the
        // shortcut check and the security log.
        jarFileWithPath = localFile.getAbsolutePath();
        jarFileName = localFile.getName();
        FileInputStream fis = null;
        JarInputStream jarIs = null;
        int progress = 0;
        int read = 0;
        byte[] buffer = new byte[8192];
        try {
            fis = new FileInputStream(localFile);
            // With verification on, an entry's signers are known only after all its bytes are
            // read. That is why the inner loop drains each entry before verifyJarEntry asks for
            // them.
            jarIs = new JarInputStream(fis, true);
            JarEntry je = jarIs.getNextJarEntry();
            while (je != null) {
                while ((read = jarIs.read(buffer, 0, buffer.length)) != -1) {
                    // Counts uncompressed bytes over all entries and is only used in the warning
                    // when verification fails.
                    progress += read;
                }
                if (!je.isDirectory()) {
                    verifyJarEntry(je);
                }
                je = jarIs.getNextJarEntry();
                
            }
            buffer = null;
        } catch (VerifyException ve) {
            LOG.warning("Could not verify file, progress :" + progress);
            throw ve;
        } catch (IOException ie) {
            throw new VerifyException("Failed to verify ", ie);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioe) {
                    LOG.severe("Failed to close fileinputstream " + localFile + ioe.toString());
                } finally {
                    fis = null;
                }
            }
            if (jarIs != null) {
                try {
                    jarIs.close();
                } catch (IOException ioe) {
                    LOG.fine("Failed to close jarinputstream " + localFile + ioe.toString());
                } finally {
                    jarIs = null;
                }
            }
        }
    }

    /**
     * Verify that the signing certificates of each jar entry is valid and
     * chains up to a trusted root
     * @param je JarEntry
     * @throws VerifyException if the jarentry is not properly signed.
     */
    private void verifyJarEntry(JarEntry je) throws VerifyException {
        Certificate[] codeCerts = null;
        try {
            codeCerts = getCodeSigners(je);
            if (codeCerts == null || codeCerts.length == 0) {
                // The manifest and signature files under META-INF/ are not signed themselves, so
                // only there may an entry be unsigned. The prefix match is case-sensitive.
                if (!je.getName().startsWith("META-INF/")) {
                    throw new VerifyException("Unsigned jar entry :" + je.getName());
                }
            } else {
                checkCodeCerts(codeCerts);
            }
        } catch (VerifyException ve) {
            throw new VerifyException("Failed to verify entry " + je.getName(), ve);
        }
    }

    /**
     * Construct the certificate chain for the specified jarentry.
     * @param je jar entry
     * @return signing certificate chain
     * @throws VerifyException
     */
    private Certificate[] getCodeSigners(JarEntry je) throws VerifyException {
        // On this path an entry must have exactly one signer, and the array is that signer's path,
        // leaf first. The fallback returns the certificates of all signers one chain after
        // another, so checkCodeCerts may see several roots.
        if (isRunningJava5()) {
            try {
                Method getCodeSigners = je.getClass().getMethod("getCodeSigners");
                Object[] signers = (Object[])getCodeSigners.invoke(je);
                if (signers == null || signers.length == 0) {
                    return null;
                }
                if (signers.length != 1) {
                    throw new VerifyException("Ambigously signed entry: " + je.getName());
                }
                Method getSignerCertPath = signers[0].getClass().getMethod("getSignerCertPath");
                CertPath certPath = (CertPath) getSignerCertPath.invoke(signers[0]);
                List<? extends Certificate> certs = certPath.getCertificates();
                Certificate[] codeCerts = new Certificate[certs.size()];
                certs.toArray(codeCerts);
                return codeCerts;
            } catch (SecurityException e) {
                throw new VerifyException("Unable to perform verification", e);
            } catch (NoSuchMethodException e) {
                throw new VerifyException("Unable to perform verification", e);
            } catch (IllegalArgumentException e) {
                throw new VerifyException("Unable to perform verification", e);
            } catch (IllegalAccessException e) {
                throw new VerifyException("Unable to perform verification", e);
            } catch (InvocationTargetException e) {
                // The cause is passed on so the message shows what getCodeSigners or
                // getSignerCertPath itself threw.
                throw new VerifyException("Unable to perform verification, InvocationTargetException:", e.getCause());
            }
        } else {
            return je.getCertificates();
        }
    }

    /**
     * Determine if JDK version is older than 1.5. If this is the case, we cannot 
     * access the java.security.cert.getSignerCertPath() method, which must be used to
     * verify chains.
     * @return true if it seems we're running JDK 1.5 or newer
     */
    private boolean isRunningJava5() {
        try {
            // A SecurityException here also gives false, which selects the getCertificates
            // fallback.
            JarEntry.class.getMethod("getCodeSigners");
            return true;
        } catch (SecurityException e) {
            LOG.fine("Cannot determine if running Java 5.");
        } catch (NoSuchMethodException e) {
            // Ignore
        }
        return false;
    }

    /**
     * Verify the certificates by checking if the leaf certificate has already been
     * validated, or if the certificate chain is valid. 
     * If found a valid certificate chain, the leaf certificate will be stored so
     * that it's sufficient to only compare future certificates against the stored
     * leaf certificate to consider them valid
     */
    private void checkCodeCerts(Certificate[] codeCerts) throws VerifyException {
        // The remembered-leaf shortcut applies only while this is true for the current jar name. A
        // successful chain check below records the name with "nodeLauncher".
        boolean isContain = SecurityLogTool.isContainLMName(jarFileName);
        // TODO: User could poison the  last validated leaf cert.
        // TODO: Add location checking.
        if (this.lastValidatedLeafCert != null) {
            if (codeCerts[0].equals(this.lastValidatedLeafCert) && isContain) {
                // If we have validated this leaf cert before, consider it valid.
                return;
            }
        }
        
        // Chains are assumed to sit back to back, each ending at a self-issued certificate. Roots
        // at {2, 4} give the chains 0..2 and 3..4. Roots at {2, 3} make the second chain the
        // single certificate 3.
        int[] rootCertsIndex = getCodeCertsRoots(codeCerts);
        for (int i = 0; i < rootCertsIndex.length; i++) {
            int indexLeaf = 0;
            if (i == 0) {
                indexLeaf = 0;
            } else {
                if (rootCertsIndex[i] == rootCertsIndex[i - 1] + 1) {
                    // We only have one CA cert ==> accept as leaf
                    indexLeaf = rootCertsIndex[i];
                } else {
                    // Here we use the CA cert in the "middle" as leaf cert, this is ok if there
                    // is only one leaf cert which is directly below the root.
                    // If more than one cert is directly below the root you get problems...
                    indexLeaf = rootCertsIndex[i - 1] + 1;
                }
            }
            if (this.lastValidatedLeafCert != null) {
                if (codeCerts[indexLeaf].equals(this.lastValidatedLeafCert) && isContain) {
                    // If we validated the cert before, consider it ok
                    return;
                }
            }
            if (validateChain(codeCerts, indexLeaf, rootCertsIndex[i])) {
                // Only a fully validated chain replaces the remembered leaf.
                this.lastValidatedLeafCert = (X509Certificate) codeCerts[indexLeaf];
                LOG.fine("Last Validated Leaf Cert set to " + this.lastValidatedLeafCert.getSubjectDN());
                SecurityLogTool.putDataIntoList(jarFileName, "LOCAL", "nodeLauncher");
                return;
            }
            // If not valid, try next certificate chain.
        }
        // Reached only when every chain failed; getCodeCertsRoots never returns an empty array.
        throw new VerifyException("Could not verify code signing certs");
    }

    /**
     * Check that the root of the specified range of the certificate chain is
     * among the JVM's trusted certificates, that each certificate is signed by
     * the next, and the validities of all certificates in the range.
     * Certificates that are not valid are only logged.
     * @param codeCerts
     * @param leafindex
     * @param rootindex
     * @return false if the root is not trusted or a signature does not verify
     * @throws VerifyException if the trusted certificates cannot be read
     */
    private boolean validateChain(Certificate[] codeCerts, int leafindex, int rootindex) throws VerifyException {
        // Trust means equality with an accepted issuer of the default trust store. This is checked
        // before any signature, and the store is reloaded on every call.
        if (!getTrustedCerts().contains(codeCerts[rootindex])) {
            return false;
        }
        List<X509Certificate> expiredCerts = new ArrayList<X509Certificate>();
        for (int i = leafindex; i <= rootindex; i++) {

            X509Certificate cert = (X509Certificate) codeCerts[i];
            try {
                // Each certificate is verified by the next one's key, and the root by its own.
                // With leaf 0 and root 2: 0 is checked by 1, 1 by 2, and 2 by 2.
                cert.verify(codeCerts[Math.min(i + 1, rootindex)].getPublicKey());
            } catch (GeneralSecurityException e) {
                return false;
            }
            try {
                // A date failure does not reject the chain; it is only logged and recorded below.
                cert.checkValidity();
            } catch (CertificateExpiredException e) {
                LOG.warning("Certificate has expired " + cert + e.toString());
                expiredCerts.add( cert );
            } catch (CertificateException e) {
                LOG.severe("Certificate not valid " + cert + e.toString());
                expiredCerts.add( cert );
            }
        }
        if( expiredCerts.size() > 0 ) {
        	SecurityLogTool.writeEMSecurityLog(jarFileWithPath, expiredCerts, "LOCAL", "nodeLauncher", jarFileName);
        }
        return true;
    }

    /**
     * @return the certificates of the JVM's default trust store
     * @throws VerifyException if they cannot be read
     */
    private List<X509Certificate> getTrustedCerts() throws VerifyException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JVM's default trust store. The first trust
            // manager is cast to X509TrustManager.
            factory.init((KeyStore) null);
            return Arrays.asList(((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers());
        } catch (GeneralSecurityException e) {
            throw new VerifyException("Failed to read the trusted certificates", e);
        }
    }

    /**
     * Identify the root certificates in the entries certificate chain.
     * @param certs The codesigning certificate chain
     * @return an array containing the index of the root certificates in the certificate
     *         chain.
     * @throws VerifyException
     */
    private int[] getCodeCertsRoots(Certificate[] certs) throws VerifyException {
        LOG.fine("Certificate chain has length " + certs.length );
        Vector<Integer> result = new Vector<Integer>(1);
        for (int i = 0; i < certs.length; i++) {
            X509Certificate cert = (X509Certificate) certs[i];
            // Self-issued is judged by the names alone; the root's signature is checked later in
            // validateChain.
            if (cert.getSubjectDN().equals(cert.getIssuerDN())) {
                LOG.fine("Added Root Code Signing CA " + cert.getSubjectDN());
                result.addElement(new Integer(i));
            }
        }

        if (result.size() == 0) {
            StringBuffer sb = new StringBuffer();
            sb.append("No root certificates found among: \n");
            for(int i=0;i<certs.length;i++) {
                sb.append(((X509Certificate)certs[i]).getSubjectDN()).append("\n");
            }
            LOG.severe(sb.toString());
            throw new VerifyException("Incomplete certificate chain. No root certificate found");
        }
        int[] indexarray = new int[result.size()];
        for (int i = 0; i < indexarray.length; i++) {
            indexarray[i] = result.elementAt(i).intValue();
        }
        return indexarray;
    }
}
