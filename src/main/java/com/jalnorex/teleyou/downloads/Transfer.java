/*
 * Wraps HttpURLConnection for the downloader. open() checks the scheme, connects with fixed
 * timeouts and an optional Range, and hands back the connection for statuses below 400 and for
 * 416. Every other outcome becomes a DownloadException whose first argument sorts the failure as
 * "unsupported", "expired", "unavailable", "http" or "network". fetch() builds on open() to read a
 * whole body into memory, and fetchText() decodes that body as UTF-8.
 */
package com.jalnorex.teleyou.downloads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * The one way every download talks HTTP: a connection whose failures are already turned into the
 * reasons the engine acts on.
 */
final class Transfer {
  /**
   * Limits the connection setup; the read timeout below limits each wait for data.
   */
  private static final int CONNECT_TIMEOUT_MS = 15_000;
  private static final int READ_TIMEOUT_MS = 30_000;

  /** What a transfer reports to the engine, and how it learns that it should stop. */
  interface Progress {
    void update(long bytesDone, long bytesTotal);

    /** The parts before nextSegment are written and account for bytesDone. */
    void checkpoint(int nextSegment, long bytesDone);

    boolean cancelled();
  }

  private Transfer() {}

  /**
   * Connects, sending Range when range is not null. A 416 is handed back to the caller; other
   * failures become a DownloadException.
   */
  static HttpURLConnection open(URI uri, String range) throws DownloadException {
    String scheme = uri.getScheme();
    // Checked before any connection is made. A null scheme also fails here, as do ftp and file
    // URIs.
    if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
      throw new DownloadException("unsupported", "Only http and https downloads are possible");
    }
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) uri.toURL().openConnection();
      connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
      connection.setReadTimeout(READ_TIMEOUT_MS);
      connection.setInstanceFollowRedirects(true);
      if (range != null) connection.setRequestProperty("Range", range);
      // Sends the request and waits for the status.
      int status = connection.getResponseCode();
      // Redirects and success come back open, as does 416, so the caller can handle an
      // unsatisfiable range itself; the caller is then responsible for disconnecting.
      if (status < 400 || status == 416) return connection;
      connection.disconnect();
      switch (status) {
        case 401:
        case 403:
        case 404:
        case 410:
          // An auth, not-found or gone status is reported as an expired link.
          throw new DownloadException("expired", "The link has expired (" + status + ")");
        case 429:
          throw new DownloadException("unavailable", "The server is busy (429)");
        default:
          // 5xx, like 429, counts as unavailable; any other 4xx becomes "http".
          if (status >= 500) {
            throw new DownloadException("unavailable", "The server is unavailable (" + status + ")");
          }
          throw new DownloadException("http", "The server answered " + status);
      }
    } catch (IOException | IllegalArgumentException e) {
      if (connection != null) connection.disconnect();
      throw new DownloadException("network", "The connection failed", e);
    }
  }

  /** The whole body; with a range, only a 206 is accepted. */
  static byte[] fetch(URI uri, String range) throws DownloadException {
    HttpURLConnection connection = open(uri, range);
    try {
      int status = connection.getResponseCode();
      // With a range, a 200 means the server ignored Range, and a 416 is refused here as well.
      if (range != null && status != HttpURLConnection.HTTP_PARTIAL) {
        throw new DownloadException("http", "The server answered " + status + " to a range");
      }
      long length = connection.getContentLengthLong();
      // Sized from Content-Length, or 64 KiB when the length is unknown (-1) or 0.
      ByteArrayOutputStream body = new ByteArrayOutputStream(length > 0 ? (int) length : 64 * 1024);
      try (InputStream in = connection.getInputStream()) {
        in.transferTo(body);
      }
      // A body shorter than the declared length counts as a dropped connection; with no declared
      // length the check is skipped.
      if (length >= 0 && body.size() < length) {
        throw new DownloadException("network", "The connection closed before the end");
      }
      return body.toByteArray();
    } catch (IOException e) {
      throw new DownloadException("network", "The connection dropped", e);
    } finally {
      // Runs after success, a thrown DownloadException or an IOException alike.
      connection.disconnect();
    }
  }

  /** The body as UTF-8 text, as playlists are. */
  static String fetchText(URI uri) throws DownloadException {
    return new String(fetch(uri, null), StandardCharsets.UTF_8);
  }
}
