package se.elnolia.security.launcher;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the JDK's keytool on a PKCS12 key store of a test's own.
 */
public final class KeyTool {
    /**
     * The password of the key stores and their keys.
     */
    public static final String PASSWORD = "password";

    private KeyTool() {
    }

    /**
     * Runs keytool with the given arguments on the key store, failing the test when it fails.
     * @param keyStore the key store file
     * @param args the keytool command and its options
     * @throws Exception if keytool cannot be run
     */
    public static void run(File keyStore, String... args) throws Exception {
        // Uses keytool from the running JDK, not whatever is on PATH. The fixed store type and
        // password keep every store that tests make readable by load.
        List<String> command = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/keytool", "-keystore", keyStore.getPath(),
            "-storetype", "PKCS12", "-storepass", PASSWORD));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reads all the output before waitFor, so a full pipe cannot stall keytool. Error output
        // is merged into it.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is the assertion message, so keytool's own error text shows when it fails.
        assertEquals(output, 0, process.waitFor());
    }

    /**
     * Makes a key pair with a self-signed certificate whose subject is CN=alias.
     * @param keyStore the key store file
     * @param alias the alias of the new key
     * @param options more keytool options, such as -startdate or -ext
     * @throws Exception if keytool cannot be run
     */
    public static void genKeyPair(File keyStore, String alias, String... options) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList(
            "-genkeypair", "-alias", alias, "-dname", "CN=" + alias, "-keyalg", "EC"));
        args.addAll(Arrays.asList(options));
        run(keyStore, args.toArray(new String[0]));
    }

    /**
     * @param keyStore the key store file
     * @return the loaded key store
     * @throws Exception if it cannot be read
     */
    public static KeyStore load(File keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }
}
