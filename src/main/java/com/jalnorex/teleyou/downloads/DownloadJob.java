package com.jalnorex.teleyou.downloads;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable and unsynchronised. The engine reads and writes its fields under its own lock.
 */
final class DownloadJob {

    /**
     * State strings are persisted and sent to the web side verbatim. A changed value no longer
     * matches saved jobs.
     */
    static final String QUEUED = "queued";
    static final String RUNNING = "running";
    static final String PAUSED = "paused";
    /**
     * Completed downloads persist until the user removes them.
     */
    static final String DONE = "done";
    static final String FAILED = "failed";
    /**
     * Parked until the right network appears, and still in `pending()`.
     */
    static final String WAITING_FOR_WIFI = "waitingForWifi";
    /**
     * Distinct from FAILED: the URL this app received is dead, and retrying it
     * cannot succeed.
     */
    static final String NEEDS_REFRESH = "needsRefresh";

    /**
     * The map key. Enqueueing an existing id replaces that job unless it is pending.
     */
    final String id;
    final String kind;
    /**
     * Replaceable: resume() may supply a fresh URL after an expiry.
     */
    String url;
    String fileName;

    String state = QUEUED;
    long bytesDone;
    /**
     * -1 until the transfer has decided.
     */
    long bytesTotal = -1;
    /**
     * Set once the title is actually on disk.
     */
    String path;
    /**
     * DownloadException.reason of the last failure.
     */
    String error;
    /**
     * Human text for `error`, when there is any to give.
     */
    String message;

    /**
     * Where the transfer resumes after a restart.
     */
    int nextSegment;
    /**
     * Bytes those segments account for.
     */
    long checkpointBytes;
    /**
     * Reported by FileDownload and passed back to it on every restart.
     */
    boolean chunked;

    /**
     * Reset on forward progress; a job only gives up if it makes none.
     */
    int attempts;

    DownloadJob(String id, String kind, String url, String fileName) {
        this.id = id;
        this.kind = kind;
        this.url = url;
        this.fileName = fileName;
    }

    /**
     * Queued, running or parked: the job still wants the network or the disk.
     */
    boolean pending() {
        // Paused, done, failed and needs-refresh jobs are not pending. They neither block a
        // re-enqueue nor keep the service alive.
        return QUEUED.equals(state) || RUNNING.equals(state) || WAITING_FOR_WIFI.equals(state);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("kind", kind);
        json.put("url", url);
        json.put("fileName", fileName);
        json.put("state", state);
        json.put("bytesDone", bytesDone);
        json.put("bytesTotal", bytesTotal);
        // Null fields are omitted, and fromJson reads their absence back as null.
        if (path != null) json.put("path", path);
        if (error != null) json.put("error", error);
        if (message != null) json.put("message", message);
        json.put("nextSegment", nextSegment);
        json.put("checkpointBytes", checkpointBytes);
        json.put("chunked", chunked);
        return json;
    }

    static DownloadJob fromJson(JSONObject json) throws JSONException {
        DownloadJob job = new DownloadJob(
                json.getString("id"),
                json.getString("kind"),
                json.getString("url"),
                json.getString("fileName")
        );
        // Defaults let partial entries load: no state queues the job, and no total reads as
        // unknown.
        job.state = json.optString("state", QUEUED);
        job.bytesDone = json.optLong("bytesDone", 0);
        job.bytesTotal = json.optLong("bytesTotal", -1);
        // has() plus getString() keeps an absent field null; optString would give an empty string.
        job.path = json.has("path") ? json.getString("path") : null;
        job.error = json.has("error") ? json.getString("error") : null;
        job.message = json.has("message") ? json.getString("message") : null;
        job.nextSegment = json.optInt("nextSegment", 0);
        job.checkpointBytes = json.optLong("checkpointBytes", 0);
        job.chunked = json.optBoolean("chunked", false);
        return job;
    }
}
