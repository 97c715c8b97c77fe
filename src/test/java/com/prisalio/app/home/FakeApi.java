/*
 * Serves fixed JSON replies on a loopback port and points the app's API address at it while a test
 * needs replies the stub backend does not give; tests fill replies after construction, call down()
 * to simulate a lost network, and use try-with-resources so close() points the app back at the
 * stub backend.
 */
package com.prisalio.app.home;

import com.prisalio.app.TestBackend;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A loopback backend for replies the stand-in never gives: each path in replies answers its JSON,
 * any other path 404. The app is pointed at it until close(), which points it back at the stand-in.
 */
final class FakeApi implements AutoCloseable {
    /**
     * Concurrent because the server answers on its own threads while the test thread adds replies.
     */
    final Map<String, String> replies = new ConcurrentHashMap<>();
    private final HttpServer http;
    /**
     * Remembers whether the server still runs, so down() and close() can both be called without
     * stopping it twice.
     */
    private boolean up = true;

    FakeApi() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String body = replies.get(ex.getRequestURI().getPath());
            // Unknown paths still get a body, "{}", but with status 404, so the app sees a failed
            // request rather than an empty success.
            byte[] out = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(body == null ? 404 : 200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        http.start();
        // From here on the app sends its API calls to this server.
        System.setProperty("prisalio.api.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/");
    }

    /** Stops answering: calls fail as on a lost network. */
    void down() {
        // stop(0) closes the server at once without waiting for open exchanges.
        if (up) http.stop(0);
        up = false;
    }

    @Override
    public void close() throws Exception {
        down();
        // Starts the stub backend again and points the app back at its address.
        System.setProperty("prisalio.api.url", TestBackend.start().url());
    }
}
