/*
 * Stand-in for the Widevine license and provisioning server (not the real one): a small HTTP
 * server on 127.0.0.1 that serves the app's own test content from its own table. A license request
 * for content in the table gets its key id and key, as the device stand-in reads them; one for
 * other content gets HTTP 403. A provisioning request gets the device certificate that the device
 * stand-in accepts.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class LicenseServer implements AutoCloseable {
    public static final String TEST_CONTENT_ID = "FDPT-test-contnt";
    public static final String TEST_KEY_ID = "FDPT-test-key-id";
    public static final String TEST_KEY = "0123456789abcdef";

    // Content id -> {key id, key}.
    private final Map<String, String[]> mContent = new HashMap<>();
    private final HttpServer mServer;

    /** Serves the app's test content with its test key. */
    public LicenseServer() throws IOException {
        this(TEST_CONTENT_ID, TEST_KEY_ID, TEST_KEY);
    }

    /** Serves one content id with the given key id and key. */
    public LicenseServer(String contentId, String keyId, String key) throws IOException {
        mContent.put(contentId, new String[] {keyId, key});
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/proxy", this::license);
        mServer.createContext("/provisioning", this::provisioning);
        mServer.start();
    }

    public String licenseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/proxy";
    }

    public String provisioningUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/provisioning?device=fdpt";
    }

    // The request's "session" and "content_id" lines, as the device stand-in writes them.
    private void license(HttpExchange exchange) throws IOException {
        Map<String, String> request = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String line : body.split("\n")) {
            String[] field = line.split("=", 2);
            if (field.length == 2) {
                request.put(field[0], field[1]);
            }
        }
        String contentId = request.containsKey("content_id")
                ? WidevineDevice.text(WidevineDevice.unhex(request.get("content_id"))) : null;
        String[] key = mContent.get(contentId);
        if (key == null || !request.containsKey("session")) {
            reply(exchange, 403, "content not licensed");
            return;
        }
        reply(exchange, 200, "session=" + request.get("session") + "\nkey="
                + WidevineDevice.hex(key[0].getBytes(StandardCharsets.UTF_8)) + ":"
                + WidevineDevice.hex(key[1].getBytes(StandardCharsets.UTF_8)) + "\n");
    }

    private void provisioning(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            if (parameter.startsWith("signedRequest=")) {
                reply(exchange, 200, "certificate=" + URLDecoder.decode(
                        parameter.substring("signedRequest=".length()), StandardCharsets.UTF_8));
                return;
            }
        }
        reply(exchange, 400, "no signedRequest");
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
