package com.draderen.theweekndofflinealbums;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A plain HTTP file server on 127.0.0.1 for the album tracks: any path ending in .mp3 is a track
 * of TRACK_BYTES that it makes itself; .html is a web page, anything else is not found. A path
 * with "slow" in it sends its first half, then waits for release().
 */
final class TrackServer implements AutoCloseable {
    static final int TRACK_BYTES = 150000;

    private final HttpServer server;
    private final CountDownLatch released = new CountDownLatch(1);

    TrackServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    void release() {
        released.countDown();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = new byte[path.endsWith(".html") ? 20 : TRACK_BYTES];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 31);
        }
        if (path.endsWith(".html")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        } else if (path.endsWith(".mp3")) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            int half = path.contains("slow") ? body.length / 2 : body.length;
            out.write(body, 0, half);
            out.flush();
            if (half < body.length && released.await(10, TimeUnit.SECONDS)) {
                out.write(body, half, body.length - half);
            }
        } catch (InterruptedException | IOException ex) {
            // the client went away
        }
    }

    @Override
    public void close() {
        release();
        server.stop(0);
    }
}
