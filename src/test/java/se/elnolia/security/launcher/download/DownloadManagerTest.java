/*
 * Tests DownloadManager against a com.sun.net.httpserver server on a free loopback port, started
 * fresh for each test. The server has four handlers: a seeded random 100000-byte file with a
 * Last-Modified header, a multi-byte UTF-8 text, a 500 error with no body, and a handler that
 * sleeps past the client timeout. A listener records each callback as a string in events, so tests
 * check the order and content of callbacks as well as the bytes. The HTTPS test swaps in an
 * HttpsServer with the same handlers and then points the node certificate setting at its
 * certificate.
 */
package se.elnolia.security.launcher.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import se.elnolia.security.launcher.KeyTool;

public class DownloadManagerTest {
    private static final String TIMEOUT = "se.elnolia.security.launcher.connecttimeout";
    private static final String NE_CERTIFICATES = "se.elnolia.security.launcher.necertificates";
    private static final String LAST_MODIFIED = "Wed, 01 Jul 2026 12:00:00 GMT";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] binary = new byte[100000];
    /**
     * Each copy's four non-space characters encode to 1, 2, 3 and 4 UTF-8 bytes, plus 1 for the
     * space, giving 11 bytes. So 1000 copies give 11000 bytes, full of multi-byte sequences that a
     * decoder working one read at a time would break wherever a read boundary splits one.
     */
    private final String text = String.join("", Collections.nCopies(1000, "a\u00e9\u20ac\ud83d\ude00 "));
    private final AtomicInteger slowRequests = new AtomicInteger();
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final DownloadFeedbackListener listener = new DownloadFeedbackListener() {
        public void downloading(String file, int progress, int total) {
            events.add("downloading " + progress + "/" + total);
        }

        public void downloadFailed(String fileName) {
            events.add("failed " + fileName);
        }

        public void finished(String fileName) {
            events.add("finished " + fileName);
        }

        public void connecting(String host, String fileName) {
            events.add("connecting " + fileName + " " + host);
        }

        public void downloadFailed(String fileName, String host) {
            events.add("failed " + fileName + " " + host);
        }

        public void finished(String fileName, String host) {
            events.add("finished " + fileName + " " + host);
        }
    };
    private ExecutorService executor;
    private HttpServer server;
    private String host;

    @Before
    public void startServer() throws Exception {
        // Seed 1 makes the payload identical on every run.
        new Random(1).nextBytes(binary);
        executor = Executors.newCachedThreadPool();
        // Port 0 lets the system pick a free port. The host string then carries that port,
        // matching the host-with-port form the listener receives.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(server);
        server.start();
        host = "127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // shutdownNow interrupts handler threads still sleeping in slow.bin. The two settings are
        // cleared so they do not carry into later tests.
        executor.shutdownNow();
        System.clearProperty(TIMEOUT);
        System.clearProperty(NE_CERTIFICATES);
    }

    private void serve(HttpServer httpServer) {
        httpServer.setExecutor(executor);
        httpServer.createContext("/files/big.bin", exchange -> {
            // The client is expected to copy this header onto the target file's modification time,
            // as the first test checks.
            exchange.getResponseHeaders().set("Last-Modified", LAST_MODIFIED);
            exchange.sendResponseHeaders(200, binary.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(binary);
            }
        });
        httpServer.createContext("/files/text.txt", exchange -> {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        httpServer.createContext("/files/error.bin", exchange -> {
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        httpServer.createContext("/files/slow.bin", exchange -> {
            slowRequests.incrementAndGet();
            try {
                // Sleeps far past the 300 ms timeout that the slow test sets, then closes without
                // a response, so each attempt times out.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that shutdownNow set, so the handler thread can see
                // it.
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
    }

    private URL url(String scheme, String file) throws Exception {
        return new URL(scheme + "://" + host + "/files/" + file);
    }

    @Test
    public void downloadToFileWritesTheServedBytesAndLastModified() throws Exception {
        File target = new File(folder.getRoot(), "big.bin");
        new DownloadManager().downloadToFile(url("http", "big.bin"), target, listener);

        assertArrayEquals(binary, Files.readAllBytes(target.toPath()));
        assertEquals(ZonedDateTime.parse(LAST_MODIFIED, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli(),
            target.lastModified());
        // The connecting event comes first, a progress event reports 100000 of 100000 bytes, and
        // the host-qualified finished event comes last.
        assertEquals("connecting big.bin " + host, events.get(0));
        assertTrue(events.toString(), events.contains("downloading " + binary.length + "/" + binary.length));
        assertEquals("finished big.bin " + host, events.get(events.size() - 1));
    }

    @Test
    public void downloadToStringDecodesMultiByteCharactersAcrossReads() throws Exception {
        assertEquals(text, new DownloadManager().downloadToString(url("http", "text.txt"), listener));
        assertEquals("finished text.txt " + host, events.get(events.size() - 1));
    }

    @Test
    public void downloadToInputStreamReadsTheServedBytes() throws Exception {
        try (InputStream in = new DownloadManager().downloadToInputStream(url("http", "big.bin"))) {
            // Unlike the other download methods, this one takes no listener, and the test closes
            // the stream itself.
            assertArrayEquals(binary, in.readAllBytes());
        }
    }

    @Test
    public void missingOrFailedFileEndsInDownloadExceptionAndLeavesNoFile() throws Exception {
        File target = new File(folder.getRoot(), "missing.bin");
        try {
            // No context matches this path, so the server answers 404. The target must not exist
            // afterwards, and the host-qualified failure event must be recorded.
            new DownloadManager().downloadToFile(url("http", "missing.bin"), target, listener);
            fail("A missing file was downloaded");
        } catch (DownloadException e) {
            assertFalse(target.exists());
            assertTrue(events.contains("failed missing.bin " + host));
        }
        try {
            new DownloadManager().downloadToFile(url("http", "error.bin"), target, listener);
            fail("A file that the server failed to send was downloaded");
        } catch (DownloadException e) {
            assertEquals("failed error.bin " + host, events.get(events.size() - 1));
        }
    }

    @Test
    public void slowServerIsTriedAgainThenEndsInDownloadException() throws Exception {
        // A 300 ms timeout against a 3000 ms handler. The test expects four attempts, each
        // reaching the server once and each producing one host-qualified failure event, and no
        // partial file left behind.
        System.setProperty(TIMEOUT, "300");
        File target = new File(folder.getRoot(), "slow.bin");
        try {
            new DownloadManager().downloadToFile(url("http", "slow.bin"), target, listener);
            fail("A download from a slow server succeeded");
        } catch (DownloadException e) {
            assertFalse(target.exists());
            assertEquals(4, Collections.frequency(events, "failed slow.bin " + host));
            assertEquals(4, slowRequests.get());
        }
    }

    @Test
    public void httpsValidatesTheNodeCertificateAgainstTheConfiguredFile() throws Exception {
        File keyStore = new File(folder.getRoot(), "node.p12");
        File certificate = new File(folder.getRoot(), "node.pem");
        KeyTool.genKeyPair(keyStore, "node", "-ext", "san=ip:127.0.0.1");
        // -rfc writes the certificate as PEM text, which an X.509 CertificateFactory reads.
        KeyTool.run(keyStore, "-exportcert", "-rfc", "-alias", "node", "-file", certificate.getPath());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(KeyTool.load(keyStore), KeyTool.PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        // The plain server is stopped, and server is reassigned so that stopServer shuts down the
        // HTTPS one. host is reset to the new port.
        server.stop(0);
        HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
        serve(httpsServer);
        httpsServer.start();
        server = httpsServer;
        host = "127.0.0.1:" + httpsServer.getAddress().getPort();

        try {
            // Without the setting, the self-signed node certificate fails default validation, and
            // the handshake exception is expected to propagate unwrapped.
            new DownloadManager().downloadToString(url("https", "text.txt"), listener);
            fail("An untrusted node certificate was accepted");
        } catch (SSLHandshakeException e) {
            // The JVM's default validation refuses the test's own certificate.
        }
        // With the setting naming the exported certificate, the same download is expected to
        // succeed and return the full text.
        System.setProperty(NE_CERTIFICATES, certificate.getPath());
        assertEquals(text, new DownloadManager().downloadToString(url("https", "text.txt"), listener));
    }
}
