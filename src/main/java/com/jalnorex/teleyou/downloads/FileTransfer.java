package com.jalnorex.teleyou.downloads;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * Fetching one plain file, start to finish, resuming when it can.
 *
 * <p>When the file on disk is a partial one, we ask for only what is missing and append: servers
 * that cannot serve ranges answer 200 with the whole and we truncate and overwrite. A 416 (we
 * already have all of it) is treated as done, not an error.
 */
final class FileTransfer {
  /**
   * 512 KiB, that is 524,288 bytes between progress reports.
   */
  private static final long REPORT_EVERY_BYTES = 512 * 1024;

  private FileTransfer() {}

  /**
   * Asks for the first byte and reads the overall length from {@code Content-Range}.
   *
   * @return the length the server reported, or -1 when that is not knowable.
   */
  static long probeLength(URI uri) {
    HttpURLConnection connection = null;
    try {
      connection = Transfer.open(uri, "bytes=0-0");
      // Only a 206 carries Content-Range. A 200 means ranges are ignored, so the length counts as
      // unknown.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) return -1;
      String range = connection.getHeaderField("Content-Range");
      int slash = range == null ? -1 : range.lastIndexOf('/');
      // No Content-Range, or one without an overall size.
      if (slash < 0) return -1;
      // "bytes 0-0/12345" gives 12345. A size given as "*" fails to parse and gives -1.
      return Long.parseLong(range.substring(slash + 1).trim());
    } catch (IOException | DownloadException | NumberFormatException e) {
      return -1;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  static void run(URI uri, File out, Transfer.Progress progress) throws DownloadException {
    long have = out.exists() ? out.length() : 0;
    // "bytes=N-" asks for byte N to the end. No Range header is sent when nothing is on disk.
    HttpURLConnection connection = Transfer.open(uri, have > 0 ? "bytes=" + have + "-" : null);
    try {
      int status = connection.getResponseCode();
      // The partial already holds every byte, so progress is reported as complete at its length.
      if (status == 416) {
        progress.update(have, have);
        return;
      }
      boolean appending = status == HttpURLConnection.HTTP_PARTIAL;
      long base = appending ? have : 0;
      long length = connection.getContentLengthLong();
      // On a 206 the Content-Length counts only the remainder. With 1,000 bytes on disk and 500
      // more sent, the total is 1,500.
      long total = length >= 0 ? base + length : -1;
      // Any other answer restarts from byte zero, so the old bytes must go before writing without
      // append.
      if (!appending) truncate(out);
      copy(connection, out, appending, base, total, progress);
    } catch (IOException e) {
      throw new DownloadException("network", "The connection dropped", e);
    } finally {
      connection.disconnect();
    }
  }

  private static void copy(HttpURLConnection connection, File out, boolean append, long base,
      long total, Transfer.Progress progress) throws IOException, DownloadException {
    long done = base;
    long reported = done;
    progress.update(done, total);
    try (InputStream in = connection.getInputStream();
         OutputStream file = new FileOutputStream(out, append)) {
      byte[] buffer = new byte[64 * 1024];
      int read;
      while ((read = in.read(buffer)) != -1) {
        try {
          file.write(buffer, 0, read);
        } catch (IOException e) {
          throw new DownloadException("storage", "The device ran out of room", e);
        }
        done += read;
        if (done - reported >= REPORT_EVERY_BYTES) {
          reported = done;
          progress.update(done, total);
        }
        if (progress.cancelled()) {
          // What was read stays in the file, so a later run can resume from its length.
          file.flush();
          progress.update(done, total);
          throw new DownloadException("cancelled", "Stopped");
        }
      }
    }
    // A connection that ended before the promised length is a failed transfer.
    if (total >= 0 && done < total) {
      throw new DownloadException("network", "The connection closed before the end");
    }
    // The final update uses done as the total, so an unknown total still ends as complete.
    progress.update(done, done);
  }

  /** A fresh start writes from byte zero over whatever used to be there. */
  private static void truncate(File out) throws DownloadException {
    if (!out.exists()) return;
    try (RandomAccessFile file = new RandomAccessFile(out, "rw")) {
      file.setLength(0);
    } catch (IOException e) {
      throw new DownloadException("storage", "Could not write the file", e);
    }
  }
}
