/*
 * Checks how Transfer turns HTTP outcomes into DownloadException reasons, using a local JDK
 * HttpServer with three routes. Transfer.fetch throws with a reason on failure, while
 * Transfer.open hands back the connection so its status can be read.
 */
package com.jalnorex.teleyou.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TransferTest {
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /status/N answers N; /short promises more than it sends; /whole ignores Range.
        server.createContext("/status/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The status is the last path segment, so /status/503 answers 503 with no body.
            exchange.sendResponseHeaders(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)), -1);
            exchange.close();
        });
        server.createContext("/short", exchange -> {
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write(new byte[10]);
            exchange.close();
        });
        server.createContext("/whole", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[] {1, 2, 3});
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private URI uri(String path) {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private static String reason(URI uri, String range) {
        try {
            Transfer.fetch(uri, range);
        } catch (DownloadException e) {
            return e.reason;
        }
        fail("no failure from " + uri);
        return null;
    }

    @Test
    public void turnsAnswersIntoTheEnginesReasons() throws Exception {
        // 401, 403, 404 and 410 mean expired, while 429, 500 and 503 mean unavailable; another
        // error such as 400 is http.
        for (int status : new int[] {401, 403, 404, 410}) assertEquals("expired", reason(uri("/status/" + status), null));
        for (int status : new int[] {429, 500, 503}) assertEquals("unavailable", reason(uri("/status/" + status), null));
        assertEquals("http", reason(uri("/status/400"), null));
        // open does not throw on 416 and leaves the caller to read the status.
        assertEquals(416, Transfer.open(uri("/status/416"), "bytes=5-").getResponseCode());

        // A ranged request answered with a whole 200 counts as http.
        assertEquals("http", reason(uri("/whole"), "bytes=1-2"));
        assertArrayEquals(new byte[] {1, 2, 3}, Transfer.fetch(uri("/whole"), null));
        // The body ends after 10 of the promised 100 bytes, which counts as a network failure.
        assertEquals("network", reason(uri("/short"), null));

        int closed;
        // Nothing listens on the port once the socket closes, so the connection fails as network.
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        assertEquals("network", reason(URI.create("http://127.0.0.1:" + closed + "/"), null));
        // An ftp URI is unsupported.
        assertEquals("unsupported", reason(URI.create("ftp://127.0.0.1/file.ts"), null));
    }
}
