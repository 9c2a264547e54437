package com.zenranor.store;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The tests' licence server on zenranor.api (set by the pom): a reply per path, requests kept;
 * a test that synchronizes on it holds its answers. */
public final class TestServer implements AutoCloseable {
    private final Map<String, Object[]> replies = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    public TestServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1",
                URI.create(System.getProperty("zenranor.api")).getPort()), 0);
        http.createContext("/", ex -> {
            synchronized (this) { }   // a test holding the server delays every answer
            String path = ex.getRequestURI().getPath();
            requests.add(path + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Object[] r = replies.getOrDefault(path, new Object[]{404, new byte[0]});
            byte[] body = (byte[]) r[1];
            ex.sendResponseHeaders((int) r[0], body.length == 0 ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
        http.start();
    }

    public TestServer reply(String path, int code, String json) {
        return reply(path, code, json.getBytes(StandardCharsets.UTF_8));
    }

    public TestServer reply(String path, int code, byte[] body) {
        replies.put(path, new Object[]{code, body});
        return this;
    }

    @Override public void close() { http.stop(0); }

    /** Moves the main looper's clock on, so delayed polls and retries fire. */
    public static void later(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
    }

    /** Runs the paused main looper until cond holds, as the device would while threads answer. */
    public static void await(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
