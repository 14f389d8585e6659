/*
 * Runs an HTTPS server for the app to talk to during tests, as a JUnit rule started before and
 * stopped after each test. Its key comes from the same PKCS12 file the JVM uses as its trust
 * store, so the app's HTTPS client accepts it. Each request is recorded into a queue, then
 * answered from the reply set for its path, or with an empty 404. take and until run Robolectric's
 * main looper while they wait, so main-thread work that leads to a request keeps moving.
 */
package com.solmeno.chat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.rules.ExternalResource;

/**
 * The servers' part in tests: HTTPS on 127.0.0.1:443, where the hosts file (surefire's argLine)
 * points the app's hosts. Records each request; answers a path as told, else 404.
 */
public class TestServer extends ExternalResource {
    /** One request as the server saw it. */
    public static final class Request {
        /**
         * A header that was not sent is null.
         */
        public String method, host, path, cookie, contentType; // path without query
        public byte[] body;
        public String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    /**
     * Filled by the server's pool threads and drained by the test thread, hence a concurrent
     * queue.
     */
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    /**
     * Each value holds an Integer status, a String Location or null, and a byte[] body; a later
     * reply for the same path replaces the earlier one.
     */
    private final Map<String, Object[]> replies = new ConcurrentHashMap<>();
    private HttpsServer server;

    /** Answers requests to path (without query) with status, Location header (or null) and body. */
    public void reply(String path, int status, String location, byte[] body) {
        replies.put(path, new Object[] {status, location, body});
    }

    public void reply(String path, String body) {
        reply(path, 200, null, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The next request to path (without query), waiting up to 10 s while the main looper runs. */
    public Request take(String path) throws InterruptedException {
        // A one-element array lets the lambda hand back the request it found.
        Request[] found = new Request[1];
        // Takes the earliest matching request and only counts it once remove succeeds. So each
        // request is returned at most once, and requests to one path come back in arrival order.
        until(() -> requests.stream().filter(r -> r.path.equals(path)).findFirst()
                .filter(requests::remove).map(r -> found[0] = r).isPresent());
        return found[0];
    }

    /**
     * Looks only at requests not yet taken, without waiting or running the looper.
     */
    public boolean none(String path) {
        return requests.stream().noneMatch(r -> r.path.equals(path));
    }

    /** Runs the main looper until the condition holds, at most 10 s. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before the deadline, so a condition that already holds returns
        // at once without idling.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            // Runs the tasks queued on the main looper, so callbacks that the app posts there can
            // go on.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Override
    protected void before() throws Exception {
        // The key store password must match the one the trust store file was written with.
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No trust managers are given, so the server asks for no client certificate.
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // A cached pool lets requests that arrive together be handled at the same time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.host = ex.getRequestHeaders().getFirst("Host");
        // The query is dropped, so /chat?c=4 is recorded and answered as /chat.
        r.path = ex.getRequestURI().getPath();
        r.cookie = ex.getRequestHeaders().getFirst("Cookie");
        r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        r.body = ex.getRequestBody().readAllBytes();
        // The request is recorded before the reply is sent, so take can find it even if the reply
        // fails.
        requests.add(r);
        Object[] reply = replies.getOrDefault(ex.getRequestURI().getPath(), new Object[] {404, null, new byte[0]});
        byte[] body = (byte[]) reply[2];
        if (reply[1] != null) ex.getResponseHeaders().set("Location", (String) reply[1]);
        // A length of -1 tells HttpExchange that no body follows; otherwise the exact length is
        // declared.
        ex.sendResponseHeaders((Integer) reply[0], body.length == 0 ? -1 : body.length);
        // Closing the stream ends the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
