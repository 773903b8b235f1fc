/*
 * Runs a loopback HTTP server that either serves a downloaded file through LocalFiles or fetches a
 * public http(s) URL and streams the upstream body back. Every response, errors included, carries
 * CORS headers for the single configured origin, and OPTIONS preflights get a 204 before any
 * routing. The client's Range header is passed on in both paths, and for relayed URLs
 * Content-Range and Accept-Ranges are copied back so players can seek.
 */
package com.jalnorex.teleyou;

import com.jalnorex.teleyou.downloads.LocalFiles;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/**
 * Localhost relay for players.
 *
 * Requests with a "url" parameter are fetched from the upstream and streamed
 * back (Range included) so players can seek. Requests to "/file" are served
 * from the downloads directory instead.
 */
public class StreamRelayServer extends NanoHTTPD {
	/**
	 * The public constructor always binds this port, so a second server started on it fails in
	 * start().
	 */
	public static final int PORT = 39555;
	/**
	 * Upstream limits: 15 s to connect and 30 s between reads.
	 */
	private static final int CONNECT_TIMEOUT_MS = 15_000;
	private static final int READ_TIMEOUT_MS = 30_000;

	private final File downloads;
	// The web app's origin, the only one allowed to read relay responses.
	private final String origin;

	public StreamRelayServer(File downloads, String origin) {
		this(downloads, origin, PORT);
	}

	StreamRelayServer(File downloads, String origin, int port) {
		super("127.0.0.1", port);
		this.downloads = downloads;
		this.origin = origin;
	}

	private void addCorsHeaders(Response response) {
		// The web app reads relay responses cross-origin; pages of other origins may not.
		response.addHeader("Access-Control-Allow-Origin", origin);
		response.addHeader(
			"Access-Control-Expose-Headers",
			"Content-Length, Content-Range, Accept-Ranges"
		);
	}

	@Override
	public Response serve(IHTTPSession session) {
		// Answers the preflight with 204 and allows the Range header, so ranged GETs from the web
		// app are let through.
		if (Method.OPTIONS == session.getMethod()) {
			Response response = newFixedLengthResponse(
				Response.Status.NO_CONTENT,
				"text/plain",
				""
			);
			addCorsHeaders(response);
			response.addHeader("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS");
			response.addHeader("Access-Control-Allow-Headers", "Range");
			return response;
		}

		if ("/file".equals(session.getUri())) {
			List<String> paths = session.getParameters().get("path");
			// Uses the first path value; a missing one is passed as an empty string, and
			// LocalFiles builds the response for it.
			String relative = paths == null || paths.isEmpty() ? "" : paths.get(0);
			Response response = LocalFiles.serve(
				downloads,
				relative,
				session.getHeaders().get("range")
			);
			addCorsHeaders(response);
			return response;
		}

		List<String> values = session.getParameters().get("url");
		// Only the first url value is used; an absent or empty one gives 400.
		String requested = values == null || values.isEmpty() ? null : values.get(0);
		if (requested == null || requested.isEmpty()) {
			Response response = newFixedLengthResponse(
				Response.Status.BAD_REQUEST,
				"text/plain",
				"Missing url parameter"
			);
			addCorsHeaders(response);
			return response;
		}

		try {
			// A malformed URL throws URISyntaxException and ends in the 503 branch. A URL with no
			// scheme gives null here and fails both checks, giving 400.
			URI target = new URI(requested);
			String scheme = target.getScheme();
			if (
				!"http".equalsIgnoreCase(scheme)
				&& !"https".equalsIgnoreCase(scheme)
			) {
				Response response = newFixedLengthResponse(
					Response.Status.BAD_REQUEST,
					"text/plain",
					"Only http and https URLs are relayed"
				);
				addCorsHeaders(response);
				return response;
			}
			// Hosts of a private network (site-local, link-local, fc00::/7) are not relayed, so the relay
			// opens no way into it.
			for (InetAddress address : InetAddress.getAllByName(target.getHost())) {
				if (
					address.isSiteLocalAddress()
					|| address.isLinkLocalAddress()
					|| (address.getAddress().length == 16 && (address.getAddress()[0] & 0xfe) == 0xfc)
				) {
					Response response = newFixedLengthResponse(
						Response.Status.FORBIDDEN,
						"text/plain",
						"Private network hosts are not relayed"
					);
					addCorsHeaders(response);
					return response;
				}
			}

			HttpURLConnection connection = (HttpURLConnection) target.toURL().openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			connection.setInstanceFollowRedirects(true);
			String range = session.getHeaders().get("range");
			if (range != null) {
				// Forwarded verbatim, so an upstream 206 and its Content-Range flow back to the
				// player.
				connection.setRequestProperty("Range", range);
			}
			connection.connect();

			int status = connection.getResponseCode();
			// Non-2xx statuses take their body from the error stream, so the upstream's error
			// content reaches the client.
			InputStream body = status >= 200 && status < 300
				? connection.getInputStream()
				: connection.getErrorStream();
			// Codes with no NanoHTTPD constant are mapped by range: an unlisted code of 400 or
			// more becomes 500, and a lower one becomes 200.
			Response.IStatus nanoStatus = Response.Status.lookup(status);
			if (nanoStatus == null) {
				nanoStatus = status >= 400
					? Response.Status.INTERNAL_ERROR
					: Response.Status.OK;
			}

			String contentType = connection.getContentType();
			if (contentType == null) {
				contentType = "application/octet-stream";
			}

			// -1 means the length is unknown and switches to a chunked response; a known length is
			// sent as a fixed Content-Length.
			long contentLength = connection.getContentLengthLong();
			Response response = contentLength >= 0
				? newFixedLengthResponse(nanoStatus, contentType, body, contentLength)
				: newChunkedResponse(nanoStatus, contentType, body);

			// Copied only when the upstream sent them, and together with Content-Range they let
			// players seek.
			String acceptRanges = connection.getHeaderField("Accept-Ranges");
			if (acceptRanges != null) {
				response.addHeader("Accept-Ranges", acceptRanges);
			}

			String contentRange = connection.getHeaderField("Content-Range");
			if (contentRange != null) {
				response.addHeader("Content-Range", contentRange);
			}

			addCorsHeaders(response);
			return response;
		} catch (IOException | URISyntaxException error) {
			// Covers malformed URLs, failed lookups, and connect or read failures before the
			// status arrives, all returned as 503 with the exception's message.
			Response response = newFixedLengthResponse(
				Response.Status.SERVICE_UNAVAILABLE,
				"text/plain",
				"Relay error: " + error.getMessage()
			);
			addCorsHeaders(response);
			return response;
		}
	}
}
