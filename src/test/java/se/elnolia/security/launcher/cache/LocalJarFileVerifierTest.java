/*
 * Tests LocalJarFileVerifier against jars signed with throwaway keys that keytool makes once per
 * class: a CA and a leaf it issued, an expired self-signed key, and an untrusted self-signed key.
 * The CA and the expired certificate go into a PKCS12 file that becomes the JVM default trust
 * store for the class. Each test points the security log at its own temporary file, builds and
 * signs a jar with jdk.security.jarsigner, and runs the verifier. It then checks the outcome, the
 * jar names recorded by SecurityLogTool and the log text.
 */
package se.elnolia.security.launcher.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.elnolia.security.launcher.KeyTool;
import se.elnolia.security.launcher.util.SecurityLogTool;

public class LocalJarFileVerifierTest {
    private static final String SECURITY_LOG = "se.elnolia.security.launcher.securitylog";

    @ClassRule
    public static TemporaryFolder keys = new TemporaryFolder();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static File keyStore;
    private static Certificate leafWithoutRoot;
    private static Certificate ca;
    private File securityLog;

    @BeforeClass
    public static void makeKeys() throws Exception {
        keyStore = new File(keys.getRoot(), "signers.p12");
        File request = new File(keys.getRoot(), "leaf.csr");
        File leaf = new File(keys.getRoot(), "leaf.cer");
        KeyTool.genKeyPair(keyStore, "untrusted");
        // The validity starts two years back and lasts 30 days, so the certificate ended about 23
        // months before the run, yet it is still a trusted entry.
        KeyTool.genKeyPair(keyStore, "expired", "-startdate", "-2y", "-validity", "30");
        KeyTool.genKeyPair(keyStore, "ca");
        KeyTool.genKeyPair(keyStore, "leaf");
        // The CA-issued certificate is written only to leaf.cer and never imported back, so the
        // leaf key entry keeps its self-signed certificate. This is why tests pass the leaf chain
        // to signedJar explicitly.
        KeyTool.run(keyStore, "-certreq", "-alias", "leaf", "-file", request.getPath());
        KeyTool.run(keyStore, "-gencert", "-alias", "ca", "-infile", request.getPath(), "-outfile", leaf.getPath());
        try (InputStream in = new FileInputStream(leaf)) {
            leafWithoutRoot = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        KeyStore signers = KeyTool.load(keyStore);
        ca = signers.getCertificate("ca");
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", ca);
        trusted.setCertificateEntry("expired", signers.getCertificate("expired"));
        File trustStore = new File(keys.getRoot(), "trusted.p12");
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, KeyTool.PASSWORD.toCharArray());
        }
        // Makes the file the JVM default trust store. The tests expect chains ending at ca, and
        // the expired certificate, to count as trusted.
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", KeyTool.PASSWORD);
    }

    @AfterClass
    public static void clearTrustStore() {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @Before
    public void setSecurityLog() {
        securityLog = new File(folder.getRoot(), "security.log");
        // SecurityLogTool reads this setting with system override on each write, so the property
        // moves the log away from the default security.log under user.home.
        System.setProperty(SECURITY_LOG, securityLog.getPath());
    }

    @After
    public void clearSecurityLog() {
        System.clearProperty(SECURITY_LOG);
    }

    /**
     * Builds a jar named with the prefix unsigned-. With no class directory it holds three fixed
     * entries, each written with its own name as content. Otherwise it holds every regular file
     * under the directory, named relative to that directory, with the platform separator replaced
     * by the forward slash that jar entry names use.
     */
    private File unsignedJar(String name, Path classes) throws Exception {
        File jar = new File(folder.getRoot(), "unsigned-" + name);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            if (classes == null) {
                for (String entry : new String[] {"a/", "a/A.txt", "b.txt"}) {
                    out.putNextEntry(new JarEntry(entry));
                    out.write(entry.getBytes(StandardCharsets.UTF_8));
                }
            } else {
                try (Stream<Path> files = Files.walk(classes)) {
                    for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                        out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                        out.write(Files.readAllBytes(file));
                    }
                }
            }
        }
        return jar;
    }

    private File signedJar(String name, Path classes, String alias, Certificate... chain) throws Exception {
        KeyStore store = KeyTool.load(keyStore);
        PrivateKey key = (PrivateKey) store.getKey(alias, KeyTool.PASSWORD.toCharArray());
        // With no chain given, the alias's own chain in the key store is used. For a key made by
        // genKeyPair, that chain is its single self-signed certificate.
        List<Certificate> certificates = chain.length > 0 ? Arrays.asList(chain) : Arrays.asList(store.getCertificateChain(alias));
        JarSigner signer = new JarSigner.Builder(key, CertificateFactory.getInstance("X.509").generateCertPath(certificates)).build();
        File signed = new File(folder.getRoot(), name);
        try (ZipFile in = new ZipFile(unsignedJar(name, classes)); OutputStream out = new FileOutputStream(signed)) {
            signer.sign(in, out);
        }
        return signed;
    }

    private String securityLogText() throws Exception {
        return securityLog.exists() ? new String(Files.readAllBytes(securityLog.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void jarSignedByChainToTrustedRootPasses() throws Exception {
        // The leaf is passed with ca after it, so the chain ends at a trusted root. Success
        // records the jar as checked, and since no certificate is expired, no log file is created.
        File jar = signedJar("valid.jar", null, "leaf", leafWithoutRoot, ca);
        new LocalJarFileVerifier().verifyJarFile(jar);
        assertTrue(SecurityLogTool.isContainLMName("valid.jar"));
        assertFalse(securityLog.exists());
    }

    @Test
    public void unsignedEntryEndsInVerifyException() throws Exception {
        try {
            new LocalJarFileVerifier().verifyJarFile(unsignedJar("unsigned.jar", null));
            fail("An unsigned jar was verified");
        } catch (VerifyException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("a/A.txt"));
        }
    }

    @Test
    public void expiredCertificatePassesAndGoesToTheSecurityLog() throws Exception {
        File jar = signedJar("expired.jar", null, "expired");
        new LocalJarFileVerifier().verifyJarFile(jar);
        String log = securityLogText();
        // SecurityLogTool writes date, location, type, jar name and path in that order. This
        // checks location LOCAL and type nodeLauncher for a jar checked through verifyJarFile.
        assertTrue(log, log.contains("LOCAL nodeLauncher expired.jar " + jar.getAbsolutePath()));
        assertTrue(log, log.contains("subject=CN=expired"));
    }

    @Test
    public void chainWithoutTrustedRootEndsInVerifyException() throws Exception {
        File jar = signedJar("noroot.jar", null, "leaf", leafWithoutRoot);
        try {
            new LocalJarFileVerifier().verifyJarFile(jar);
            fail("A jar whose chain has no root was verified");
        } catch (VerifyException e) {
            // A chain of the leaf alone stops before its CA issuer. The untrusted jar below
            // carries a complete self-signed chain whose root is not in the trust store. The two
            // causes are told apart by their messages.
            assertTrue(String.valueOf(e.getCause()), e.getCause().getMessage().contains("No root certificate"));
            // The checked list in SecurityLogTool is static and lasts for the whole JVM, so this
            // check depends on no other test using the same jar name.
            assertFalse(SecurityLogTool.isContainLMName("noroot.jar"));
        }
        jar = signedJar("untrusted.jar", null, "untrusted");
        try {
            new LocalJarFileVerifier().verifyJarFile(jar);
            fail("A jar signed by an untrusted self-signed certificate was verified");
        } catch (VerifyException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause().getMessage().contains("Could not verify"));
            assertFalse(SecurityLogTool.isContainLMName("untrusted.jar"));
        }
    }

    @Test
    public void expiredLauncherCertificateGoesToTheSecurityLog() throws Exception {
        // The directory of compiled launcher classes is signed as launcher.jar with the expired
        // key. Files.walk in unsignedJar needs this location to be a directory.
        Path classes = Path.of(LocalJarFileVerifier.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File launcher = signedJar("launcher.jar", classes, "expired");
        // Using the platform loader as parent keeps the application class path out of the lookup,
        // so LocalJarFileVerifier and the launcher classes it uses come from the signed jar.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {launcher.toURI().toURL()},
            ClassLoader.getPlatformClassLoader())) {
            Class<?> verifierClass = loader.loadClass(LocalJarFileVerifier.class.getName());
            Object verifier = verifierClass.getConstructor().newInstance();
            // Reflection is needed because the class from this loader is a different type from the
            // one the test was compiled against.
            verifierClass.getMethod("verifyLauncherCertificate", String.class).invoke(verifier, launcher.getPath());
        }
        String log = securityLogText();
        assertTrue(log, log.contains("LOCAL clientLauncher launcher.jar " + launcher.getPath()));
        assertTrue(log, log.contains("subject=CN=expired"));
    }
}
