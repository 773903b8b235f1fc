package com.jalnorex.teleyou.downloads;

import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The M3U8, as far as what a download actually needs of it.
 *
 * <p>Master playlists are reduced to one variant, media playlists to their segments, keys and
 * init segment. Encryption other than AES-128 with an identity key is rejected as DRM.
 */
public final class HlsPlaylist {
  /**
   * A name is uppercase letters, digits and hyphens. A value is either a quoted string, which may
   * hold commas, or everything up to the next comma.
   */
  private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

  private HlsPlaylist() {}

  public static boolean isMaster(String body) {
    // The tag anywhere in the body marks a master playlist.
    return body.contains("#EXT-X-STREAM-INF");
  }

  /**
   * Chooses the variant with the highest bandwidth, skipping variants whose audio is carried in a
   * separate rendition.
   */
  public static URI bestVariant(String body, URI base) throws DownloadException {
    // Audio groups with their own URI are gathered first; variants refer to them by group id.
    Set<String> separateAudio = new HashSet<>();
    List<String> lines = lines(body);
    for (String line : lines) {
      if (!line.startsWith("#EXT-X-MEDIA:")) continue;
      Map<String, String> attributes = attributes(line);
      if ("AUDIO".equals(attributes.get("TYPE")) && attributes.containsKey("URI")) {
        separateAudio.add(attributes.get("GROUP-ID"));
      }
    }
    URI best = null;
    long bestBandwidth = -1;
    for (int i = 0; i < lines.size(); i++) {
      String line = lines.get(i);
      if (!line.startsWith("#EXT-X-STREAM-INF:")) continue;
      Map<String, String> attributes = attributes(line);
      // The URI is the next line that is not a tag. Lines are trimmed and blanks are dropped, so
      // blank lines in between do not matter.
      String uri = nextUri(lines, i);
      if (uri == null) continue;
      String audio = attributes.get("AUDIO");
      if (audio != null && separateAudio.contains(audio)) continue;
      // A missing or unreadable BANDWIDTH counts as 0, which still beats -1, so such a variant can
      // be chosen. On equal bandwidth the first variant is kept.
      long bandwidth = parseLong(attributes.get("BANDWIDTH"), 0);
      if (bandwidth > bestBandwidth) {
        bestBandwidth = bandwidth;
        best = base.resolve(uri);
      }
    }
    if (best == null) {
      // no variant with a URI and its audio muxed in
      throw new DownloadException("unsupported",
          "Every variant of this stream has its audio apart");
    }
    return best;
  }

  public static Media parseMedia(String body, URI base) throws DownloadException {
    List<String> lines = lines(body);
    List<Segment> segments = new ArrayList<>();
    Key key = null;
    InitSegment init = null;
    // Numbering starts at 0 without MEDIA-SEQUENCE. Each segment takes the next number, and that
    // number feeds the implicit IV.
    long sequence = 0;
    boolean ended = false;
    String type = "";
    // 6 seconds is used when TARGETDURATION is missing or unreadable.
    double targetDuration = 6;
    String pendingRange = null;
    // When BYTERANGE omits the offset it means "continue after the previous range" for the same file.
    Map<URI, Long> rangeEnds = new HashMap<>();

    for (String line : lines) {
      if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
        sequence = parseLong(line.substring("#EXT-X-MEDIA-SEQUENCE:".length()), 0);
      } else if (line.startsWith("#EXT-X-PLAYLIST-TYPE:")) {
        type = line.substring("#EXT-X-PLAYLIST-TYPE:".length()).trim();
      } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
        targetDuration = parseDouble(line.substring("#EXT-X-TARGETDURATION:".length()), targetDuration);
      } else if (line.startsWith("#EXT-X-ENDLIST")) {
        ended = true;
      } else if (line.startsWith("#EXT-X-KEY:")) {
        // A key applies to every later segment until the next key line. METHOD=NONE sets it back
        // to null.
        key = key(attributes(line), base);
      } else if (line.startsWith("#EXT-X-MAP:")) {
        Map<String, String> attributes = attributes(line);
        // When there are several MAP lines, the last one wins.
        init = new InitSegment(base.resolve(attributes.get("URI")), attributes.get("BYTERANGE"));
      } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
        pendingRange = line.substring("#EXT-X-BYTERANGE:".length()).trim();
      } else if (!line.startsWith("#")) {
        URI uri = base.resolve(line);
        long[] range = null;
        if (pendingRange != null) {
          // With "1000" and then "500" on the same file, the ranges are offset 0 length 1000, then
          // offset 1000 length 500. A URI's first range without an offset starts at 0.
          range = byteRange(pendingRange, rangeEnds.getOrDefault(uri, 0L));
          rangeEnds.put(uri, range[0] + range[1]);
          pendingRange = null;
        }
        // A pending BYTERANGE is used only by the next URI line.
        segments.add(new Segment(uri, sequence++, key, range));
      }
    }
    // VOD is the playlist's promise that it is complete: it may omit ENDLIST.
    if (!ended && "EVENT".equals(type)) {
      throw new DownloadException("live", "This stream is still being written: there is no whole title to save yet");
    }
    if (segments.isEmpty()) throw new DownloadException("unsupported", "The playlist lists no segments");
    return new Media(segments, init, ended || "VOD".equals(type), targetDuration);
  }

  /** Two reads of a stream are the same read when their segments are. */
  public static boolean sameSegments(Media a, Media b) {
    if (a.segments.size() != b.segments.size()) return false;
    for (int i = 0; i < a.segments.size(); i++) {
      Segment x = a.segments.get(i);
      Segment y = b.segments.get(i);
      // Sequence numbers are compared too, so the same URIs under shifted numbering count as
      // changed.
      if (!x.uri.equals(y.uri) || x.sequence != y.sequence
          || !Objects.equals(x.rangeHeader(), y.rangeHeader())) return false;
    }
    return true;
  }

  private static Key key(Map<String, String> attributes, URI base) throws DownloadException {
    // A missing METHOD means no encryption.
    String method = attributes.getOrDefault("METHOD", "NONE");
    if ("NONE".equals(method)) return null;
    String format = attributes.get("KEYFORMAT");
    // A missing KEYFORMAT counts as identity.
    if (!"AES-128".equals(method) || (format != null && !"identity".equals(format))) {
      // Anything but plain AES-128 with an identity key is treated as DRM.
      throw new DownloadException("drm", "This stream is DRM-protected");
    }
    String uri = attributes.get("URI");
    if (uri == null) throw new DownloadException("unsupported", "An encryption key has no URI");
    return new Key(base.resolve(uri), parseIv(attributes.get("IV")));
  }

  private static byte[] parseIv(String raw) {
    if (raw == null) return null;
    String hex = raw.startsWith("0x") || raw.startsWith("0X") ? raw.substring(2) : raw;
    // "0x1" gives one byte and lands in iv[15]. More than 32 hex digits keeps only the last 16
    // bytes.
    byte[] value = new BigInteger(hex, 16).toByteArray();
    byte[] iv = new byte[16];
    int copy = Math.min(16, value.length);
    // BigInteger may add a sign byte or drop leading zeros: right-align into 16 bytes.
    System.arraycopy(value, value.length - copy, iv, 16 - copy, copy);
    return iv;
  }

  /** Returns {offset, length}. */
  private static long[] byteRange(String raw, long continuesAt) {
    // "1000@200" gives offset 200 and length 1000. An unreadable length becomes 0.
    String[] parts = raw.split("@");
    long length = parseLong(parts[0], 0);
    long offset = parts.length > 1 ? parseLong(parts[1], 0) : continuesAt;
    return new long[] {offset, length};
  }

  private static String nextUri(List<String> lines, int from) {
    for (int i = from + 1; i < lines.size(); i++) {
      String line = lines.get(i);
      if (!line.startsWith("#")) return line;
    }
    return null;
  }

  private static List<String> lines(String body) {
    List<String> lines = new ArrayList<>();
    // Accepts both CRLF and LF line endings.
    for (String raw : body.split("\r?\n")) {
      String line = raw.trim();
      if (!line.isEmpty()) lines.add(line);
    }
    return lines;
  }

  /** "KEY=VALUE" where values can be quoted and may contain commas. */
  private static Map<String, String> attributes(String line) {
    Map<String, String> attributes = new HashMap<>();
    // The attributes start after the first colon, which ends the tag name.
    String text = line.substring(line.indexOf(':') + 1);
    Matcher matcher = ATTRIBUTE.matcher(text);
    while (matcher.find()) {
      String value = matcher.group(2);
      // A lone quote matched by the unquoted branch is kept as it is.
      if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
        value = value.substring(1, value.length() - 1);
      }
      attributes.put(matcher.group(1).toUpperCase(Locale.ROOT), value);
    }
    return attributes;
  }

  private static double parseDouble(String raw, double fallback) {
    try {
      return Double.parseDouble(raw.trim());
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  private static long parseLong(String raw, long fallback) {
    if (raw == null) return fallback;
    try {
      return Long.parseLong(raw.trim());
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  public static final class Media {
    public final List<Segment> segments;
    /** Present for fragmented MP4: written before the first segment. */
    public final InitSegment init;
    public final boolean ended;
    public final double targetDuration;

    Media(List<Segment> segments, InitSegment init, boolean ended, double targetDuration) {
      this.segments = segments;
      this.init = init;
      this.ended = ended;
      this.targetDuration = targetDuration;
    }

    /** A playlist with an init segment carries fragmented MP4. */
    public boolean fragmentedMp4() {
      return init != null;
    }
  }

  /** The init segment ({@code #EXT-X-MAP}), optionally a byte range of its file. */
  public static final class InitSegment {
    public final URI uri;
    private final String byteRange;

    InitSegment(URI uri, String byteRange) {
      this.uri = uri;
      this.byteRange = byteRange;
    }

    public String rangeHeader() {
      if (byteRange == null) return null;
      long[] range = byteRange(byteRange, 0);
      // The end is inclusive: offset 200 and length 1000 give "bytes=200-1199". An offset that is
      // left out is taken as 0 here.
      return "bytes=" + range[0] + "-" + (range[0] + range[1] - 1);
    }
  }

  public static final class Segment {
    public final URI uri;
    public final long sequence;
    /** The key in force there, or null where nothing is ciphered. */
    public final Key key;
    private final long[] range;

    Segment(URI uri, long sequence, Key key, long[] range) {
      this.uri = uri;
      this.sequence = sequence;
      this.key = key;
      this.range = range;
    }

    public String rangeHeader() {
      return range == null ? null : "bytes=" + range[0] + "-" + (range[0] + range[1] - 1);
    }
  }

  public static final class Key {
    public final URI uri;
    private final byte[] iv;

    Key(URI uri, byte[] iv) {
      this.uri = uri;
      this.iv = iv;
    }

    /**
     * The IV for a segment: the one written in the playlist, or else the segment's sequence number
     * as a big-endian value in the last eight of the sixteen bytes.
     */
    public byte[] iv(long sequence) {
      // A copy is returned, so callers cannot change the stored IV.
      if (iv != null) return iv.clone();
      byte[] implicit = new byte[16];
      // Sequence 258 gives 0x01 in byte 14 and 0x02 in byte 15, with bytes 0 to 7 zero.
      for (int i = 0; i < 8; i++) implicit[15 - i] = (byte) (sequence >>> (8 * i));
      return implicit;
    }
  }
}
