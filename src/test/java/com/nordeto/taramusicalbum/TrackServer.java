package com.nordeto.taramusicalbum;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on this machine for the tests. It serves BODY under each path given, with its content type, and
 * answers 404 for any other path. The held path sends half of BODY, then waits for release before the rest.
 */
final class TrackServer implements AutoCloseable {
    /** The port of the albums' sample tracks in res/values/arrays.xml. */
    static final int ALBUM_PORT = 8471;
    static final byte[] BODY = new byte[200000];

    private final HttpServer server;
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final CountDownLatch released = new CountDownLatch(1);
    private volatile String held;

    TrackServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final String type = types.get(path);
            if (type == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY, 0, BODY.length / 2);
                out.flush();
                if (path.equals(held)) released.await(10, TimeUnit.SECONDS);
                out.write(BODY, BODY.length / 2, BODY.length - BODY.length / 2);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
    }

    TrackServer serve(String path, String type) {
        types.put(path, type);
        return this;
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    void hold(String path) {
        held = path;
    }

    void release() {
        released.countDown();
    }

    @Override
    public void close() {
        release();
        server.stop(0);
    }
}
