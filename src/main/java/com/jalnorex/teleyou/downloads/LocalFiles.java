/*
 * Serves one file from the downloads folder as a NanoHTTPD response. The path is first resolved
 * canonically and confined to that folder. An optional Range header is then parsed into an
 * inclusive start and end, and the file stream is returned with the matching status and headers.
 * Any lookup or open failure becomes a 404.
 */
package com.jalnorex.teleyou.downloads;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Downloaded files for the relay's /file, whole or by byte range. Nothing outside the downloads
 * folder is ever served.
 */
public final class LocalFiles {

    private LocalFiles() {}

    /**
     * A null range, or one without the "bytes=" unit, serves the whole file with 200.
     */
    public static Response serve(File downloads, String relative, String range) {
        File file;
        try {
            // Canonical paths resolve ".." and links before the check. The root ends in a
            // separator so that a sibling folder such as "downloads2" does not pass the prefix
            // test.
            file = new File(downloads, relative).getCanonicalFile();
            String root = downloads.getCanonicalPath() + File.separator;
            // Directories and missing files get 404, the same as paths outside the folder.
            if (!file.getPath().startsWith(root) || !file.isFile()) {
                return notFound();
            }
        } catch (IOException e) {
            return notFound();
        }

        long length = file.length();
        long start = 0;
        // end is inclusive; for an empty file it is -1.
        long end = length - 1;
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            // "bytes=a-b", "bytes=a-" or "bytes=-n"; only the first range of a list is served.
            String[] bounds = range.substring("bytes=".length()).split(",")[0].trim().split("-", -1);
            try {
                if (bounds[0].isEmpty()) {
                    // A suffix range: with length 1000, "-300" gives start 700, and a suffix
                    // longer than the file starts at 0.
                    start = Math.max(0, length - Long.parseLong(bounds[1].trim()));
                } else {
                    start = Long.parseLong(bounds[0].trim());
                    // An end past the file is clamped to its last byte.
                    if (!bounds[1].trim().isEmpty()) end = Math.min(end, Long.parseLong(bounds[1].trim()));
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                // Malformed ranges such as "bytes=5" (no second part) or "bytes=abc" fall back to
                // the whole file with 200.
                partial = false;
                start = 0;
            }
        }
        if (partial && start >= length) {
            Response response = NanoHTTPD.newFixedLengthResponse(
                    Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
            response.addHeader("Content-Range", "bytes */" + length);
            response.addHeader("Accept-Ranges", "bytes");
            return response;
        }

        try {
            InputStream in = new FileInputStream(file);
            in.skip(start);
            // Inclusive bounds: 100-199 is 100 bytes. The max keeps the count from going negative.
            long count = Math.max(0, end - start + 1);
            Response response = NanoHTTPD.newFixedLengthResponse(
                    partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                    contentType(file.getName()), in, count);
            // For example, "bytes 700-999/1000".
            if (partial) response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
            response.addHeader("Accept-Ranges", "bytes");
            return response;
        } catch (IOException e) {
            return notFound();
        }
    }

    private static Response notFound() {
        return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
    }

    private static String contentType(String name) {
        // Chooses the type by extension, ignoring case; any other extension gets
        // application/octet-stream.
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".ts")) return "video/mp2t";
        if (lower.endsWith(".vtt")) return "text/vtt";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }
}
