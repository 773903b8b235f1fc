package com.jalnorex.teleyou.downloads;

/**
 * One failure, one reason.
 *
 * The reason decides what the user sees and whether the engine retries at all.
 */
public class DownloadException extends Exception {

    /**
     * Machine-readable cause, such as "network", "expired" or "cancelled".
     */
    public final String reason;

    public DownloadException(String reason, String message) {
        super(message);
        this.reason = reason;
    }

    public DownloadException(String reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    /**
     * Backoff that doubles from 5 seconds and is capped at 60.
     *
     * @param attempt the failure being answered, 1-based
     * @return seconds to wait before the next try, or a negative number for "give
     * up" outside attempts 1 to 8.
     */
    static long retryDelaySeconds(int attempt) {
        // Attempts 1 to 5 give 5, 10, 20, 40 and 60 seconds. Attempts 5 to 8 all give 60, since 5
        // << 4 is 80.
        if (attempt < 1 || attempt > 8) return -1;
        return Math.min(60, 5L << (attempt - 1));
    }
}
