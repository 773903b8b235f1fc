package com.jalnorex.teleyou.downloads;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One stream, segment by segment, glued together.
 *
 * <p>Everything goes to a single file and nothing is demuxed: the segments are written in order,
 * decrypted where they carry a key. The same machinery fetches a plain file in ranged chunks.
 *
 * <p>The progress is counted in parts and the bar in bytes; when the total is unknown it is
 * estimated linearly from the parts done so far.
 */
final class HlsTransfer {
  /** How many parts are fetched ahead in parallel. */
  static final int PARALLEL_SEGMENTS = 6;
  
  /** The size of one ranged chunk of a plain file. */
  static long chunkBytes = 4_000_000;

  /** Milliseconds per unit of the retry delay. */
  static long retryUnitMs = 1_000;

  /** Fetches one part, retrying with growing delays while the server reports it unavailable. */
  private static byte[] fetchPart(URI uri, String range, Transfer.Progress progress)
      throws DownloadException {
    // Attempts count from 1. Only "unavailable" is retried, and a negative delay ends the retries.
    for (int attempt = 1;; attempt++) {
      try {
        return Transfer.fetch(uri, range);
      } catch (DownloadException e) {
        long delay = DownloadException.retryDelaySeconds(attempt);
        if (!"unavailable".equals(e.reason) || delay < 0) throw e;
        try {
          // A delay of 2 sleeps 2,000 ms with the default unit.
          Thread.sleep(retryUnitMs * delay);
        } catch (InterruptedException interrupted) {
          Thread.currentThread().interrupt();
          throw new DownloadException("cancelled", "Stopped");
        }
        // Cancellation is checked after each wait, so a stop does not sit through every retry.
        if (progress.cancelled()) throw new DownloadException("cancelled", "Stopped");
      }
    }
  }

  /**
   * A playlist that is not known to be complete is read again after one target duration (between
   * one and ten seconds); if its segments changed in the meantime, the stream is live.
   */
  private static HlsPlaylist.Media settled(HlsPlaylist.Media media, URI uri)
      throws DownloadException {
    if (media.ended) return media;
    try {
      // The wait is clamped: a target of 0.5 waits 1 s, 30 waits 10 s, and 6 waits 6 s.
      Thread.sleep((long) (Math.min(Math.max(media.targetDuration, 1), 10) * 1000));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new DownloadException("cancelled", "Stopped");
    }
    HlsPlaylist.Media again = HlsPlaylist.parseMedia(Transfer.fetchText(uri), uri);
    if (!HlsPlaylist.sameSegments(media, again)) {
      throw new DownloadException("live", "This stream is live: there is no whole title to save");
    }
    return again;
  }

  static Result run(URI uri, File out, Checkpoint from, Transfer.Progress progress)
      throws DownloadException {
    String body = Transfer.fetchText(uri);
    URI mediaUri = uri;
    if (HlsPlaylist.isMaster(body)) {
      mediaUri = HlsPlaylist.bestVariant(body, uri);
      body = Transfer.fetchText(mediaUri);
    }
    // A live stream is rejected here, before the file on disk is touched.
    HlsPlaylist.Media media = settled(HlsPlaylist.parseMedia(body, mediaUri), mediaUri);
    List<HlsPlaylist.Segment> segments = media.segments;

    // Anything written past the checkpoint is dropped so the file resumes exactly there.
    truncate(out, from.bytes);
    long done = from.bytes;

    Map<URI, byte[]> keys = new HashMap<>();
    // Append mode, so writing continues from the truncated length.
    try (OutputStream file = new FileOutputStream(out, true)) {
      // The init segment is written only on a fresh start. Past that, its bytes are already part
      // of from.bytes.
      if (from.nextSegment == 0 && media.init != null) {
        done += write(file, fetchPart(media.init.uri, media.init.rangeHeader(), progress));
      }
      List<Part> parts = new ArrayList<>();
      for (HlsPlaylist.Segment segment : segments) {
        parts.add(new Part(segment.uri, segment.rangeHeader(), segment));
      }
      copyParts(file, parts, from.nextSegment, done, keys, progress, -1);
    } catch (IOException e) {
      throw new DownloadException("storage", "Could not write the file", e);
    }
    return new Result(media.fragmentedMp4());
  }

  private static void copyParts(OutputStream file, List<Part> parts, int first, long written,
      Map<URI, byte[]> keys, Transfer.Progress progress, long total)
      throws DownloadException {
    long done = written;
    // The window opens at the first part that was not written yet.
    ExecutorService pool = Executors.newFixedThreadPool(PARALLEL_SEGMENTS);
    try {
      Deque<Future<byte[]>> ahead = new ArrayDeque<>();
      int submitted = first;
      for (int index = first; index < parts.size(); index++) {
        if (progress.cancelled()) {
          throw new DownloadException("cancelled", "Stopped");
        }
        // At most PARALLEL_SEGMENTS fetches are in flight. Futures are taken from the head, so
        // parts are written in list order.
        while (ahead.size() < PARALLEL_SEGMENTS && submitted < parts.size()) {
          Part next = parts.get(submitted++);
          ahead.add(pool.submit(() -> fetchPart(next.uri, next.range, progress)));
        }
        Part part = parts.get(index);
        byte[] data = await(ahead.removeFirst());
        if (part.segment != null && part.segment.key != null) {
          // Decryption runs here on the writing thread. Each key is fetched once per run and then
          // kept by URI.
          data = decrypt(data, part.segment, keys);
        }
        done += write(file, data);
        try {
          // The flush comes before the checkpoint so the recorded count matches what was handed to
          // the file.
          file.flush();
        } catch (IOException e) {
          throw new DownloadException("storage", "Could not write the file", e);
        }
        // The checkpoint is recorded only after its part is written, so resuming from it never
        // skips a part.
        progress.checkpoint(index + 1, done);
        // Without a known total, it is estimated from the average size of the parts so far.
        long estimate = parts.size() * done / (index + 1);
        progress.update(done, total >= 0 ? total
            : (index + 1 == parts.size() ? done : estimate));
      }
    } finally {
      pool.shutdownNow();
    }
  }

  /** Fetches a plain file of known length in ranged chunks of {@link #chunkBytes}. */
  static void runChunks(URI uri, long total, File out, Checkpoint from,
      Transfer.Progress progress) throws DownloadException {
    // A checkpoint is reused only when it falls exactly on a chunk boundary.
    boolean usable = from.nextSegment >= 0
        && from.bytes == from.nextSegment * chunkBytes;
    Checkpoint start = usable ? from : Checkpoint.START;
    List<Part> parts = new ArrayList<>();
    // A total of 10,000,000 gives ranges 0-3999999, 4000000-7999999 and 8000000-9999999. A total
    // of 0 gives no parts.
    for (long offset = 0; offset < total; offset += chunkBytes) {
      long end = Math.min(offset + chunkBytes, total) - 1;
      parts.add(new Part(uri, "bytes=" + offset + "-" + end, null));
    }
    // Bytes past the chunk boundary are dropped, so the next chunk lands exactly at its offset.
    truncate(out, start.bytes);
    progress.update(start.bytes, total);
    try (OutputStream file = new FileOutputStream(out, true)) {
      copyParts(file, parts, start.nextSegment, start.bytes, new HashMap<>(), progress, total);
    } catch (IOException e) {
      throw new DownloadException("storage", "Could not write the file", e);
    }
  }

  private static byte[] await(Future<byte[]> part) throws DownloadException {
    try {
      return part.get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new DownloadException("cancelled", "Stopped");
    } catch (ExecutionException e) {
      // A DownloadException from a fetch is rethrown unchanged, keeping its reason. Anything else
      // becomes "network".
      if (e.getCause() instanceof DownloadException) throw (DownloadException) e.getCause();
      throw new DownloadException("network", "The connection dropped", e.getCause());
    }
  }

  private static long write(OutputStream file, byte[] data) throws DownloadException {
    try {
      file.write(data);
    } catch (IOException e) {
      throw new DownloadException("storage", "The device ran out of room", e);
    }
    return data.length;
  }

  private static byte[] decrypt(byte[] data, HlsPlaylist.Segment segment,
      Map<URI, byte[]> keys) throws DownloadException {
    byte[] key = keys.get(segment.key.uri);
    if (key == null) {
      key = Transfer.fetch(segment.key.uri, null);
      keys.put(segment.key.uri, key);
    }
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
          new IvParameterSpec(segment.key.iv(segment.sequence)));
      // Padding is stripped, so the output is shorter than the input. The byte count comes from
      // what is written, not what was fetched.
      return cipher.doFinal(data);
    } catch (GeneralSecurityException e) {
      throw new DownloadException("unsupported", "A segment could not be decrypted", e);
    }
  }

  private static void truncate(File out, long length) throws DownloadException {
    if (!out.exists()) return;
    try (RandomAccessFile file = new RandomAccessFile(out, "rw")) {
      file.setLength(length);
    } catch (IOException e) {
      throw new DownloadException("storage", "Could not write the file", e);
    }
  }

  /** Where a transfer stands: the index of the next part to write and the bytes written before it. */
  static final class Checkpoint {
    static final Checkpoint START = new Checkpoint(0, 0);
    final int nextSegment;
    final long bytes;

    Checkpoint(int nextSegment, long bytes) {
      this.nextSegment = nextSegment;
      this.bytes = bytes;
    }
  }

  /** One thing to read: a whole file or a byte range of it. */
  private static final class Part {
    final URI uri;
    final String range;
    /** The playlist segment it comes from, for its key; null for a chunk of a plain file. */
    final HlsPlaylist.Segment segment;
    Part(URI uri, String range, HlsPlaylist.Segment segment) {
      this.uri = uri;
      this.range = range;
      this.segment = segment;
    }
  }

  static final class Result {
    final boolean fragmentedMp4;
    Result(boolean fragmentedMp4) {
      this.fragmentedMp4 = fragmentedMp4;
    }
  }
}
