package com.jalnorex.teleyou.downloads;

import java.io.File;
import java.net.URI;

/**
 * One plain file, however long it is.
 *
 * <p>The length is probed first with a one-byte range request. A file whose length is known and
 * large enough is fetched in ranged chunks; anything else is fetched in a single request. If a
 * file is already under way from a single request, the length is not asked for again and the
 * single request resumes.
 */
final class FileDownload {
  /** Files at least this long are fetched in ranged chunks; shorter ones are fetched whole. */
  static long minChunkedBytes = 16_000_000L;

  private FileDownload() {}

  static boolean run(URI uri, File out, boolean wasChunked, HlsTransfer.Checkpoint from,
      Transfer.Progress progress) throws DownloadException {
    return run(uri, out, wasChunked, from, progress, () -> {});
  }

  /**
   * Runs chunkingStarted just before the chunked transfer begins.
   *
   * @return true when the file was fetched in chunks, false when it was fetched in one request.
   */
  static boolean run(URI uri, File out, boolean wasChunked, HlsTransfer.Checkpoint from,
      Transfer.Progress progress, Runnable chunkingStarted) throws DownloadException {
    // Only a partial file left by an earlier single request skips the probe; a partial file from a
    // chunked run is probed again.
    boolean streamUnderWay = !wasChunked && out.exists() && out.length() > 0;
    // An unknown length (-1) falls through to the single request as long as minChunkedBytes stays
    // positive.
    long total = streamUnderWay ? -1 : FileTransfer.probeLength(uri);
    if (total >= minChunkedBytes) {
      chunkingStarted.run();
      try {
        HlsTransfer.runChunks(uri, total, out,
            wasChunked ? from : HlsTransfer.Checkpoint.START, progress);
        return true;
      } catch (DownloadException e) {
        // The fallback to one request happens only on an "http" failure when the checkpoint holds
        // no bytes; any other failure propagates.
        boolean refused = "http".equals(e.reason) && from.bytes == 0;
        if (!refused) throw e;
        // The server refused the ranged requests with nothing resumed: fetch the file whole.
      }
    }
    FileTransfer.run(uri, out, progress);
    return false;
  }
}
