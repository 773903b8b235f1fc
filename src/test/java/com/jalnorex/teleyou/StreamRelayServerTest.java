/*
 * Runs StreamRelayServer over a temporary downloads folder and a local JDK HttpServer upstream,
 * and checks it over real HTTP. The /file route serves files from the folder whole or by Range and
 * refuses anything outside it. The root route relays the url query parameter: it passes the
 * client's Range upstream and brings back the upstream's status and Content-Range, with
 * Access-Control-Allow-Origin set to the origin the relay was given. Each test gets a fresh relay
 * and upstream, stopped in @After so the ports are released.
 */
package com.jalnorex.teleyou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamRelayServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] movie = new byte[1000];
    private StreamRelayServer relay;
    private HttpServer upstream;
    private String upstreamRange;
    private String base;

    @Before
    public void start() throws Exception {
        // Byte i holds i modulo 256, so any range that starts or ends one byte off yields
        // different content.
        for (int i = 0; i < movie.length; i++) movie[i] = (byte) i;
        File downloads = folder.newFolder("downloads");
        Files.write(new File(downloads, "movie.mp4").toPath(), movie);
        // Sits beside downloads, not in it, so ../secret.txt names a real file that the relay must
        // still refuse.
        folder.newFile("secret.txt");

        int port;
        // Binding port 0 gets a free port from the system; the socket closes before the relay
        // binds that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        relay = new StreamRelayServer(downloads, "https://localhost", port);
        relay.start(5000, true);
        base = "http://127.0.0.1:" + port;

        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Always answers 206 with the first ten bytes and a fixed Content-Range, and records the
        // Range it got so the relay's forwarding can be checked.
        upstream.createContext("/live.ts", exchange -> {
            upstreamRange = exchange.getRequestHeaders().getFirst("Range");
            exchange.getResponseHeaders().add("Content-Range", "bytes 0-9/1000");
            exchange.getResponseHeaders().add("Content-Type", "video/mp2t");
            exchange.sendResponseHeaders(206, 10);
            exchange.getResponseBody().write(Arrays.copyOf(movie, 10));
            exchange.close();
        });
        upstream.start();
    }

    @After
    public void stop() {
        relay.stop();
        upstream.stop(0);
    }

    /**
     * Sets up the request without connecting, since the connection opens on the first response
     * call; the method can still be changed after this.
     */
    private HttpURLConnection get(String path, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        if (range != null) connection.setRequestProperty("Range", range);
        return connection;
    }

    private static byte[] body(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void servesDownloadedFilesWholeAndByRange() throws Exception {
        HttpURLConnection whole = get("/file?path=movie.mp4", null);
        assertEquals(200, whole.getResponseCode());
        assertEquals("video/mp4", whole.getContentType());
        assertEquals("bytes", whole.getHeaderField("Accept-Ranges"));
        assertArrayEquals(movie, body(whole));

        HttpURLConnection range = get("/file?path=movie.mp4", "bytes=10-19");
        assertEquals(206, range.getResponseCode());
        assertEquals("bytes 10-19/1000", range.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(movie, 10, 20), body(range));

        // Open end: 990- on 1000 bytes runs to the last byte, 990-999. Suffix: -5 means the last
        // five bytes, 995-999.
        HttpURLConnection open = get("/file?path=movie.mp4", "bytes=990-");
        assertEquals("bytes 990-999/1000", open.getHeaderField("Content-Range"));
        HttpURLConnection suffix = get("/file?path=movie.mp4", "bytes=-5");
        assertEquals("bytes 995-999/1000", suffix.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(movie, 995, 1000), body(suffix));

        HttpURLConnection past = get("/file?path=movie.mp4", "bytes=1000-");
        assertEquals(416, past.getResponseCode());
        assertEquals("bytes */1000", past.getHeaderField("Content-Range"));
    }

    @Test
    public void servesNothingOutsideTheDownloadsFolder() throws Exception {
        assertEquals(404, get("/file?path=../secret.txt", null).getResponseCode());
        assertEquals(404, get("/file?path=missing.mp4", null).getResponseCode());
        // An empty path and . both name the folder itself, which is not served as a file.
        assertEquals(404, get("/file?path=", null).getResponseCode());
        assertEquals(404, get("/file?path=.", null).getResponseCode());
    }

    @Test
    public void relaysTheUpstreamWithItsRange() throws Exception {
        // The upstream URL is encoded as one query value so its own colon and slashes survive.
        String url = URLEncoder.encode("http://127.0.0.1:" + upstream.getAddress().getPort() + "/live.ts", StandardCharsets.UTF_8);
        HttpURLConnection relayed = get("/?url=" + url, "bytes=0-9");
        assertEquals(206, relayed.getResponseCode());
        assertEquals("bytes 0-9/1000", relayed.getHeaderField("Content-Range"));
        assertEquals("https://localhost", relayed.getHeaderField("Access-Control-Allow-Origin"));
        assertArrayEquals(Arrays.copyOf(movie, 10), body(relayed));
        // The upstream must have received the client's Range unchanged.
        assertEquals("bytes=0-9", upstreamRange);
    }

    @Test
    public void answersThePreflightAndRefusesBadUrls() throws Exception {
        HttpURLConnection preflight = get("/?url=x", null);
        // Must be set before getResponseCode, which sends the request.
        preflight.setRequestMethod("OPTIONS");
        assertEquals(204, preflight.getResponseCode());
        assertEquals("https://localhost", preflight.getHeaderField("Access-Control-Allow-Origin"));
        assertEquals("GET, HEAD, OPTIONS", preflight.getHeaderField("Access-Control-Allow-Methods"));
        assertEquals("Range", preflight.getHeaderField("Access-Control-Allow-Headers"));

        assertEquals(400, get("/", null).getResponseCode());
        // An ftp URL gets 400, just like a request with no url parameter.
        assertEquals(400, get("/?url=ftp%3A%2F%2F127.0.0.1%2Fmovie.mp4", null).getResponseCode());
    }
}
