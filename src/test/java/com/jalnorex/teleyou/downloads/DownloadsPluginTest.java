/*
 * Drives the Downloads plugin end to end against a local JDK HttpServer whose answers each test
 * shapes. files maps request paths to bodies, failures queues statuses a path answers before it
 * serves, and requests counts hits. ranges turns range support on or off, and gated names a path
 * whose request blocks on a latch. A status listener added in @Before records every job event, and
 * states and await read those events while device.run advances the app. Static tunables that tests
 * lower are restored in @After.
 */
package com.jalnorex.teleyou.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalnorex.teleyou.AppTest;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DownloadsPluginTest extends AppTest {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Statuses that a path answers, one a request, before it serves its file. */
    private final Map<String, Deque<Integer>> failures = new ConcurrentHashMap<>();
    /**
     * Counts every request per path, including ones that fail or wait at the gate.
     */
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    /** When false, only the one-byte probe gets a 206. */
    private volatile boolean ranges = true;
    /**
     * A request for this path blocks until gate is counted down; the latch opens only once, so
     * after release it stays open for the rest of the test.
     */
    private volatile String gated;
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private String status;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counts before gating, so a test can see that a request has arrived while it is still
            // held.
            requests.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet();
            if (path.equals(gated)) {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // A path with no queued failures gets a fresh empty deque, whose poll gives null.
            Integer failure = failures.getOrDefault(path, new ArrayDeque<>()).poll();
            byte[] body = files.get(path);
            if (failure != null && failure == 0) {
                // 0: the connection drops before the promised byte.
                exchange.sendResponseHeaders(200, 1);
                exchange.close();
                return;
            }
            // Any other queued status is sent with no body, and a path with no file gets 404.
            if (failure != null || body == null) {
                exchange.sendResponseHeaders(failure != null ? failure : 404, -1);
                exchange.close();
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Reads only the start-end and start- forms. With ranges off, every Range but the
            // one-byte probe is ignored and the whole body comes back with 200.
            if (range != null && (ranges || range.equals("bytes=0-0"))) {
                // The -1 limit keeps the empty text after a trailing dash, so bounds always has
                // two entries.
                String[] bounds = range.substring("bytes=".length()).split("-", -1);
                int start = Integer.parseInt(bounds[0]);
                // For example, bytes=2400- on 2500 bytes gives end 2499 and a 100-byte body, and
                // an end past the body is clipped to its last byte.
                int end = bounds[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(bounds[1]), body.length - 1);
                exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
                body = Arrays.copyOfRange(body, start, end + 1);
                exchange.sendResponseHeaders(206, body.length);
            } else {
                exchange.sendResponseHeaders(200, body.length);
            }
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A thread per request keeps one gated request from holding up the rest, since the JDK
        // default runs every handler on the dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Listens before any job is queued so the first queued event is not missed.
        status = device.call("Downloads", "addListener", new JSONObject().put("eventName", "status"));
    }

    @After
    public void stop() {
        // Releases any handler still waiting at the gate so stop does not wait on it.
        gate.countDown();
        server.stop(0);
        // These fields are static, so values a test lowered would carry into later tests without
        // this reset.
        FileDownload.minChunkedBytes = 16_000_000L;
        HlsTransfer.chunkBytes = 4_000_000;
        HlsTransfer.retryUnitMs = 1_000;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        // Seeded with the length, so the same length always gives the same bytes.
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    private JSONObject answer(String method, JSONObject options) throws Exception {
        return device.answer(device.call("Downloads", method, options));
    }

    private void enqueue(String id, String kind, String path, String fileName) throws Exception {
        JSONObject job = new JSONObject().put("id", id).put("kind", kind).put("url", url(path)).put("fileName", fileName);
        assertTrue(answer("enqueue", new JSONObject().put("job", job)).getBoolean("success"));
    }

    /** The job's states in its status events, in order. */
    private List<String> states(String id) throws Exception {
        return device.answers(status).stream().map(event -> event.optJSONObject("data"))
            .filter(data -> id.equals(data.optString("id"))).map(data -> data.optString("state"))
            .collect(java.util.stream.Collectors.toList());
    }

    /** Runs the app until the job's status event says that state, and gives that event. */
    private JSONObject await(String id, String state) throws Exception {
        // Looks only at the job's newest event, so an earlier event in the wanted state does not
        // count once the job has moved on; it gives up after 1000 rounds of 20.
        for (int waited = 0; waited < 20_000; waited += 20) {
            List<JSONObject> events = device.answers(status);
            for (int i = events.size() - 1; i >= 0; i--) {
                JSONObject data = events.get(i).getJSONObject("data");
                if (!id.equals(data.getString("id"))) continue;
                if (state.equals(data.getString("state"))) return data;
                break;
            }
            device.run(20);
        }
        throw new AssertionError(id + " never " + state + ": " + states(id));
    }

    private static byte[] read(JSONObject done) throws Exception {
        return Files.readAllBytes(new File(done.getString("path")).toPath());
    }

    @Test
    public void plainFileEndsDoneAndTheServiceStops() throws Exception {
        byte[] movie = random(300_000);
        files.put("/movie.bin", movie);
        // Holding the request keeps the job running long enough for the notification to be seen.
        gated = "/movie.bin";
        enqueue("m1", "file", "/movie.bin", "Movie: 1.bin");
        for (int waited = 0; notification() == null && waited < 10_000; waited += 20) device.run(20);
        assertTrue(notification(), notification().startsWith("notification: Downloading | "));
        gate.countDown();
        JSONObject done = await("m1", "done");
        assertArrayEquals(movie, read(done));
        // The colon and the space each become an underscore, so Movie: 1.bin is stored as
        // Movie__1.bin.
        assertTrue(done.getString("path").endsWith("/Movie__1.bin"));
        assertEquals(Arrays.asList("queued", "running"), states("m1").subList(0, 2));
        assertEquals(movie.length, done.getLong("bytesTotal"));

        JSONObject list = answer("list", null).getJSONObject("data");
        JSONArray downloads = list.getJSONArray("downloads");
        assertEquals(1, downloads.length());
        assertEquals(done.getString("path"), downloads.getJSONObject(0).getString("path"));
        assertEquals(new File(done.getString("path")).getParent(), list.getString("directory"));

        // After the job is done the service stops, and the notification's last change reads
        // (none).
        for (int waited = 0; !"notification: (none)".equals(notification()) && waited < 10_000; waited += 20) device.run(20);
        assertEquals("notification: (none)", notification());
    }

    /** The latest change of the downloads notification. */
    private String notification() {
        return device.shown.stream().filter(line -> line.startsWith("notification: ")).reduce((first, second) -> second).orElse(null);
    }

    @Test
    public void hlsStreamsEndDoneDecryptedOrAsMp4() throws Exception {
        // Shortens the retry wait so the 503 on s1 is retried at once.
        HlsTransfer.retryUnitMs = 1;
        byte[] key = random(16);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            byte[] segment = random(1000 + i);
            plain.write(segment);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[16];
            // Each segment's IV is its sequence number, 5 plus its index, because high.m3u8 starts
            // at media sequence 5 and its key gives no IV.
            iv[15] = (byte) (5 + i);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            files.put("/hls/s" + i + ".ts", cipher.doFinal(segment));
        }
        files.put("/hls/key.bin", key);
        files.put("/hls/low.m3u8", "#EXTM3U\n#EXTINF:6,\ns0.ts\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8));
        files.put("/hls/high.m3u8", ("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:5\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n"
            + "#EXTINF:6,\ns0.ts\n#EXTINF:6,\ns1.ts\n#EXTINF:6,\ns2.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        // low lists only s0 and high lists all three segments, so getting the full plaintext
        // proves that the 3000000 variant was chosen.
        files.put("/hls/master.m3u8", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=500000\nlow.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=3000000\nhigh.m3u8\n").getBytes(StandardCharsets.UTF_8));
        failures.put("/hls/s1.ts", new ArrayDeque<>(List.of(503)));
        enqueue("h1", "hls", "/hls/master.m3u8", "Show.ts");
        JSONObject done = await("h1", "done");
        assertArrayEquals(plain.toByteArray(), read(done));
        // One 503 and then a success make two requests for s1.
        assertEquals(2, requests.get("/hls/s1.ts").get());

        byte[] media = random(3000);
        files.put("/fmp4/media.mp4", media);
        // The init map 100@0 is bytes 0-99, 900@100 is 100-999, and 2000 with no offset continues
        // at 1000, so the three ranges rebuild all 3000 bytes.
        files.put("/fmp4/index.m3u8", ("#EXTM3U\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MAP:URI=\"media.mp4\",BYTERANGE=\"100@0\"\n"
            + "#EXT-X-BYTERANGE:900@100\nmedia.mp4\n#EXT-X-BYTERANGE:2000\nmedia.mp4\n").getBytes(StandardCharsets.UTF_8));
        enqueue("f1", "hls", "/fmp4/index.m3u8", "Film.ts");
        done = await("f1", "done");
        // A fragmented MP4 stream is saved with .mp4 in place of the asked-for .ts.
        assertTrue(done.getString("path").endsWith("/Film.mp4"));
        assertArrayEquals(media, read(done));
    }

    @Test
    public void expiredUrlNeedsRefreshAndResumesWithAFreshOne() throws Exception {
        files.put("/fresh.bin", random(5000));
        // /expired.bin has no file, so the server answers 404, which the engine reports as
        // expired.
        enqueue("e1", "file", "/expired.bin", "e1.bin");
        assertEquals("expired", await("e1", "needsRefresh").getString("error"));
        device.call("Downloads", "resume", new JSONObject().put("id", "e1").put("url", url("/fresh.bin")));
        assertArrayEquals(files.get("/fresh.bin"), read(await("e1", "done")));
    }

    @Test
    public void unavailableServerIsRetriedLater() throws Exception {
        files.put("/busy.bin", random(5000));
        // The length probe takes the first 503; the transfer meets the second and waits for its retry.
        failures.put("/busy.bin", new ArrayDeque<>(List.of(503, 503)));
        enqueue("b1", "file", "/busy.bin", "b1.bin");
        for (int waited = 0; states("b1").size() < 3 && waited < 10_000; waited += 20) device.run(20);
        assertEquals(Arrays.asList("queued", "running", "queued"), states("b1").subList(0, 3));
        // Moves the main looper clock 30 seconds on so the delayed retry fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertArrayEquals(files.get("/busy.bin"), read(await("b1", "done")));
    }

    @Test
    public void largeFilesComeInRangedChunksOrWholeWhereRangesAreRefused() throws Exception {
        // With a 1000-byte threshold and 400-byte chunks, the 2500-byte file takes one length
        // probe plus ceil(2500/400) = 7 ranged requests.
        FileDownload.minChunkedBytes = 1000;
        HlsTransfer.chunkBytes = 400;
        byte[] big = random(2500);
        files.put("/big.bin", big);
        enqueue("c1", "file", "/big.bin", "c1.bin");
        assertArrayEquals(big, read(await("c1", "done")));
        assertEquals(1 + 7, requests.get("/big.bin").get());

        // Now only the probe gets a 206, and the job must still end with the whole file from 200
        // answers.
        ranges = false;
        files.put("/norange.bin", big);
        enqueue("c2", "file", "/norange.bin", "c2.bin");
        assertArrayEquals(big, read(await("c2", "done")));
    }

    @Test
    public void liveStreamsFail() throws Exception {
        files.put("/live.m3u8", "#EXTM3U\n#EXT-X-PLAYLIST-TYPE:EVENT\n#EXTINF:6,\na.ts\n".getBytes(StandardCharsets.UTF_8));
        enqueue("l1", "hls", "/live.m3u8", "l1.ts");
        assertEquals("live", await("l1", "failed").getString("error"));
    }

    @Test
    public void saveFileStoresASideFile() throws Exception {
        files.put("/subs.vtt", "WEBVTT\n".getBytes(StandardCharsets.UTF_8));
        JSONObject saved = answer("saveFile", new JSONObject().put("name", "Ep 1.vtt").put("url", url("/subs.vtt")));
        assertArrayEquals(files.get("/subs.vtt"), read(saved.getJSONObject("data")));
        // An unparseable URL, a 404 and a missing url each answer success false.
        assertFalse(answer("saveFile", new JSONObject().put("name", "x.vtt").put("url", "not a url")).getBoolean("success"));
        assertFalse(answer("saveFile", new JSONObject().put("name", "y.vtt").put("url", url("/missing.vtt"))).getBoolean("success"));
        assertFalse(answer("saveFile", new JSONObject().put("name", "z.vtt")).getBoolean("success"));
    }

    @Test
    public void pauseStopsTheTransferAndResumeGoesOnFromItsCheckpoint() throws Exception {
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        StringBuilder playlist = new StringBuilder("#EXTM3U\n");
        for (int i = 0; i < 8; i++) {
            byte[] segment = random(2000 + i);
            whole.write(segment);
            files.put("/p/" + i + ".ts", segment);
            playlist.append("#EXTINF:6,\n").append(i).append(".ts\n");
        }
        files.put("/p/index.m3u8", playlist.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8));
        gated = "/p/2.ts";
        enqueue("p1", "hls", "/p/index.m3u8", "p1.ts");
        File partial = new File(answer("list", null).getJSONObject("data").getString("directory"), "p1.ts");
        // Waits until segments 0 and 1, 2000 + 2001 bytes, are in the partial file.
        for (int waited = 0; partial.length() < 2000 + 2001 && waited < 10_000; waited += 20) device.run(20);
        // The transfer now waits for the third segment, which the server holds back.
        device.run(200);

        device.call("Downloads", "pause", new JSONObject().put("id", "p1"));
        await("p1", "paused");
        gate.countDown();
        device.run(500);
        assertEquals("paused", states("p1").get(states("p1").size() - 1));
        // The segment already in flight at the pause still lands, giving 6003 bytes, and the job
        // stays paused.
        assertEquals(2000 + 2001 + 2002, partial.length());

        device.call("Downloads", "resume", new JSONObject().put("id", "p1"));
        assertArrayEquals(whole.toByteArray(), read(await("p1", "done")));
        // A single request for segment 0 shows that resume went on from the checkpoint instead of
        // starting over.
        assertEquals(1, requests.get("/p/0.ts").get());
    }

    @Test
    public void aJobPausedWhileItsConnectionDropsStaysPaused() throws Exception {
        files.put("/d/0.ts", random(2000));
        files.put("/d/index.m3u8", "#EXTM3U\n#EXTINF:6,\n0.ts\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8));
        gated = "/d/0.ts";
        // 0 makes the server promise one byte and then close, so the held request fails once it is
        // released.
        failures.put("/d/0.ts", new ArrayDeque<>(List.of(0)));
        enqueue("d1", "hls", "/d/index.m3u8", "d1.ts");
        // The segment's request waits at the gate.
        for (int waited = 0; !requests.containsKey("/d/0.ts") && waited < 10_000; waited += 20) device.run(20);
        device.call("Downloads", "pause", new JSONObject().put("id", "d1"));
        await("d1", "paused");
        gate.countDown();
        device.run(500);
        // Runs past any retry delay; the paused job must not wake up and request again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("paused", states("d1").get(states("d1").size() - 1));
        assertEquals(1, requests.get("/d/0.ts").get());
    }

    @Test
    public void removeDeletesTheJobAndItsFile() throws Exception {
        files.put("/gone.bin", random(1000));
        enqueue("r1", "file", "/gone.bin", "r1.bin");
        File file = new File(await("r1", "done").getString("path"));
        answer("remove", new JSONObject().put("id", "r1"));
        assertFalse(file.exists());
        assertEquals(0, answer("list", null).getJSONObject("data").getJSONArray("downloads").length());
    }

    @Test
    public void onAMeteredNetworkJobsWaitForWifi() throws Exception {
        files.put("/w.bin", random(1000));
        // On cellular a Wi-Fi-only job waits, and switching to wifi lets it finish.
        device.network("cellular");
        enqueue("w1", "file", "/w.bin", "w1.bin");
        await("w1", "waitingForWifi");
        device.network("wifi");
        await("w1", "done");

        device.network("cellular");
        enqueue("w2", "file", "/w.bin", "w2.bin");
        await("w2", "waitingForWifi");
        // Turning Wi-Fi-only off lets the waiting job run on cellular.
        answer("setWifiOnly", new JSONObject().put("wifiOnly", false));
        await("w2", "done");
    }
}
