package com.jalnorex.teleyou.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;

import org.junit.Test;

public class HlsPlaylistTest {
    private static final URI BASE = URI.create("https://cdn.test/show/master.m3u8");

    /**
     * Gives the DownloadException reason from parsing body; fail throws when parsing succeeds, so
     * the return after it is never reached.
     */
    private static String reason(String body) {
        try {
            HlsPlaylist.parseMedia(body, BASE);
        } catch (DownloadException e) {
            return e.reason;
        }
        fail("accepted: " + body);
        return null;
    }

    @Test
    public void choosesTheRichestVariantWithItsAudio() throws Exception {
        // video-only has the highest bandwidth but takes its audio from a separate rendition, so
        // high at 2400000 wins over low at 800000. The CRLF and the blank line before the URI must
        // be skipped.
        String master = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"apart\",NAME=\"en\",URI=\"audio.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1.4d401e,mp4a.40.2\"\r\nlow.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=9000000,AUDIO=\"apart\"\nvideo-only.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2400000\n\nhigh/index.m3u8\n";
        assertTrue(HlsPlaylist.isMaster(master));
        assertEquals(URI.create("https://cdn.test/show/high/index.m3u8"), HlsPlaylist.bestVariant(master, BASE));

        // When every variant needs separate audio, none is usable and the reason is unsupported.
        String allApart = "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",URI=\"a.m3u8\"\n#EXT-X-STREAM-INF:BANDWIDTH=1,AUDIO=\"a\"\nv.m3u8\n";
        try {
            HlsPlaylist.bestVariant(allApart, BASE);
            fail();
        } catch (DownloadException e) {
            assertEquals("unsupported", e.reason);
        }
    }

    @Test
    public void readsSegmentsKeysAndByteRanges() throws Exception {
        HlsPlaylist.Media media = HlsPlaylist.parseMedia("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:258\n"
            + "#EXT-X-MAP:URI=\"init.mp4\",BYTERANGE=\"700@100\"\n"
            + "#EXT-X-KEY:METHOD=AES-128,URI=\"k.bin\"\n#EXT-X-BYTERANGE:1000@200\nall.m4s\n"
            + "#EXT-X-KEY:METHOD=AES-128,URI=\"k2.bin\",IV=0x0102,KEYFORMAT=\"identity\"\n#EXT-X-BYTERANGE:500\nall.m4s\n"
            + "#EXT-X-KEY:METHOD=NONE\nplain.m4s\n#EXT-X-ENDLIST\n", BASE);

        assertTrue(media.ended && media.fragmentedMp4());
        assertEquals(4, media.targetDuration, 0);
        // 700@100 is 700 bytes from offset 100, so bytes=100-799; the 1000@200 segment ends at
        // 1199, and the next 500 with no offset runs 1200-1699.
        assertEquals("bytes=100-799", media.init.rangeHeader());
        HlsPlaylist.Segment first = media.segments.get(0);
        HlsPlaylist.Segment second = media.segments.get(1);
        assertEquals("bytes=200-1199", first.rangeHeader());
        assertEquals("bytes=1200-1699", second.rangeHeader());
        assertNull(media.segments.get(2).rangeHeader());
        assertNull(media.segments.get(2).key);

        // 258 is 0x0102, so the IV built from the first segment's sequence equals the explicit
        // IV=0x0102 on the second key, which ignores the number it is passed.
        byte[] implicit = new byte[16];
        implicit[14] = 1;
        implicit[15] = 2;
        assertEquals(URI.create("https://cdn.test/show/k.bin"), first.key.uri);
        assertArrayEquals(implicit, first.key.iv(first.sequence));
        assertArrayEquals(implicit, second.key.iv(0));
        // Media sequence 258 numbers the first segment, so the second is 259.
        assertEquals(259, second.sequence);
    }

    @Test
    public void refusesDrmLiveAndEmptyPlaylists() {
        // SAMPLE-AES and the listed KEYFORMAT count as drm, an AES-128 key without a URI is
        // unsupported, an EVENT playlist is live, and a playlist with no segments is unsupported.
        assertEquals("drm", reason("#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"k\"\na.ts\n#EXT-X-ENDLIST"));
        assertEquals("drm", reason("#EXT-X-KEY:METHOD=AES-128,URI=\"k\",KEYFORMAT=\"com.apple.streamingkeydelivery\"\na.ts"));
        assertEquals("unsupported", reason("#EXT-X-KEY:METHOD=AES-128\na.ts"));
        assertEquals("live", reason("#EXT-X-PLAYLIST-TYPE:EVENT\na.ts\n"));
        assertEquals("unsupported", reason("#EXTM3U\n#EXT-X-ENDLIST\n"));
    }
}
