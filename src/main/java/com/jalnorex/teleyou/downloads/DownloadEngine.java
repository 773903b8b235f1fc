package com.jalnorex.teleyou.downloads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Runs downloads one at a time, keeps the queue in shared preferences and
 * starts the foreground service while there is work to do.
 *
 * Progress is checkpointed, so a restarted job resumes from its last
 * checkpoint instead of from the start.
 */
public final class DownloadEngine {

    /**
     * The queue and the wifi setting are stored under these names; a different name reads back as
     * an empty queue and wifi-only on.
     */
    private static final String PREFS = "downloads";
    private static final String JOBS_KEY = "jobs";
    private static final String WIFI_ONLY_KEY = "wifiOnly";

    /** How often progress reaches listeners, and how often it is saved. */
    private static final long EMIT_EVERY_MS = 500;
    /**
     * A kill loses at most about five seconds of byte counts. Checkpoints are saved at once in
     * checkpoint() and are not throttled.
     */
    private static final long PERSIST_EVERY_MS = 5000;

    /** Network errors are retried by this process after a delay. */
    private static final int MAX_NETWORK_ATTEMPTS = 5;
    /**
     * A job that makes no progress fails on its fifth network error, after up to four 30-second
     * waits.
     */
    private static final long RETRY_DELAY_MS = 30_000;

    private static DownloadEngine instance;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Insertion order is queue order, and pump() starts the first eligible entry. Guarded by the
     * engine's monitor.
     */
    private final Map<String, DownloadJob> jobs = new LinkedHashMap<>();
    /**
     * Copy-on-write, so a listener can add or remove itself while emit() is iterating.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Real transfers. A single thread keeps them one at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Side files, on their own thread so they never wait behind a transfer.
     */
    private final ExecutorService sideFiles = Executors.newSingleThreadExecutor();

    private final Handler main = new Handler(Looper.getMainLooper());

    private boolean wifiOnly;

    /**
     * null when nothing is running.
     */
    private DownloadJob running;

    /**
     * Lets the service stop itself.
     */
    private Runnable idleCallback;

    private DownloadEngine(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Unset means wifi-only, so a fresh install does not download on a metered network.
        this.wifiOnly = prefs.getBoolean(WIFI_ONLY_KEY, true);
        // The queue is restored before the network callback is registered, so the first pump() it
        // triggers sees the saved jobs.
        load();
        watchNetwork();
    }

    public static synchronized DownloadEngine get(Context context) {
        // Only the application context is kept, so the singleton never holds an activity or
        // service alive.
        if (instance == null) instance = new DownloadEngine(context.getApplicationContext());
        return instance;
    }

    interface Listener {

        void onStatus(DownloadJob job);
    }

    void addListener(Listener listener) { listeners.add(listener); }

    void removeListener(Listener listener) { listeners.remove(listener); }

    synchronized void setIdleCallback(Runnable callback) {
        idleCallback = callback;
    }

    public File directory() {
        // External app storage can be unavailable. Internal storage is the fallback, so the
        // returned path can differ between calls.
        File dir = context.getExternalFilesDir("downloads");
        if (dir == null) dir = new File(context.getFilesDir(), "downloads");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    synchronized List<DownloadJob> list() {
        // The list is a copy, but the jobs in it are shared and keep changing.
        return new ArrayList<>(jobs.values());
    }

    synchronized DownloadJob running() { return running; }

    synchronized void enqueue(DownloadJob job) {
        DownloadJob existing = jobs.get(job.id);

        /*
         * Adding the same title twice is a tap on a dead button.
         * A finished or failed job is replaceable; one in flight is not.
         */
        if (existing != null && existing.pending()) return;

        // An existing id keeps its place in the queue, because LinkedHashMap.put does not reorder
        // an existing key.
        jobs.put(job.id, job);
        persist();
        emit(job);
        pump();
    }

    synchronized void pause(String id) {
        DownloadJob job = jobs.get(id);
        // A running job stops at its next cancelled() check, which sees a state other than
        // running.
        if (job == null || !job.pending()) return;
        job.state = DownloadJob.PAUSED;
        persist();
        emit(job);
    }

    synchronized void resume(String id, @Nullable String freshUrl) {
        DownloadJob job = jobs.get(id);
        // Paused, failed, needs-refresh, queued and waiting jobs all go back to the queue.
        if (job == null || DownloadJob.DONE.equals(job.state) ||
                DownloadJob.RUNNING.equals(job.state)) return;

        /*
         * A refresh may supply a new URL.
         */
        if (freshUrl != null) job.url = freshUrl;

        job.state = DownloadJob.QUEUED;
        job.error = null;
        job.message = null;
        // A manual resume gets the full five network attempts again.
        job.attempts = 0;
        persist();
        emit(job);
        pump();
    }

    synchronized void remove(String id) {
        DownloadJob job = jobs.remove(id);
        persist();

        if (job == null) return;

        /*
         * If this is the running job, the transfer stops at its next
         * cancelled() check, since the job is no longer in the map.
         */
        job.state = DownloadJob.FAILED;
        // If the job is still transferring, finish() deletes whatever it writes after this.
        deleteFiles(job);
        // This starts nothing while the removed job is still the running one. finish() clears it
        // and pumps again.
        pump();
    }

    synchronized void setWifiOnly(boolean value) {
        // pump() re-sorts queued and waiting jobs under the new rule. A running transfer notices
        // at its next cancelled() check.
        wifiOnly = value;
        prefs.edit().putBoolean(WIFI_ONLY_KEY, value).apply();
        pump();
    }

    long freeSpace() { return directory().getUsableSpace(); }

    /**
     * Small, non-resumable, reported back one at a time.
     */
    void saveFile(String name, String url, SideFileCallback callback) {
        // The callback runs on the side-file thread, not the main thread.
        sideFiles.execute(() -> {
            File out = new File(directory(), safeName(name));
            try (FileOutputStream stream = new FileOutputStream(out)) {
                stream.write(Transfer.fetch(URI.create(url), null));
                callback.done(out.getAbsolutePath(), null);
            } catch (DownloadException | IOException | IllegalArgumentException error) {
                out.delete();
                callback.done(null, error.getMessage());
            }
        });
    }

    interface SideFileCallback {

        void done(@Nullable String path, @Nullable String error);
    }

    /**
     * Start the next job if the network allows it. Safe to call from anywhere,
     * as often as it likes.
     */
    synchronized void pump() {
        // While a job runs, pump() only returns. finish() clears running and pumps again.
        if (running != null) return;

        boolean connected = connected();

        /*
         * Jobs start only when connected and, with wifiOnly, on an unmetered
         * network. Connected but metered parks them as waiting for wifi.
         */
        boolean allowed = connected && !(wifiOnly && metered());

        DownloadJob next = null;

        for (DownloadJob job : jobs.values()) {
            if (!DownloadJob.QUEUED.equals(job.state) &&
                    !DownloadJob.WAITING_FOR_WIFI.equals(job.state)) continue;

            // Not connected: the job stays queued. Connected and allowed: queued. Connected,
            // metered and wifi-only: waiting for wifi.
            String waiting = !connected || allowed
                    ? DownloadJob.QUEUED : DownloadJob.WAITING_FOR_WIFI;

            if (!waiting.equals(job.state)) {
                job.state = waiting;
                emit(job);
            }

            // Only the first eligible job in map order starts; later ones just get their
            // recomputed state.
            if (allowed && next == null) next = job;
        }

        // Saved even when nothing changed, so states relabelled above survive a restart.
        persist();

        if (next == null) {
            // Jobs waiting for wifi count as pending, so the service stays up for them. Posting
            // runs the callback outside this lock.
            if (!hasPending() && idleCallback != null) main.post(idleCallback);
            return;
        }

        // The service's onStartCommand calls pump(). It waits for this lock, then sees running
        // set, so no job starts twice.
        startService();

        running = next;
        next.state = DownloadJob.RUNNING;
        emit(next);

        DownloadJob job = next;
        worker.execute(() -> run(job));
    }

    private boolean hasPending() {
        for (DownloadJob job : jobs.values()) {
            if (job.pending()) return true;
        }
        return false;
    }

    /**
     * Runs on the worker thread without the lock. State changes go through Progress and finish(),
     * which synchronise.
     */
    private void run(DownloadJob job) {
        // Sanitised the same way as in finish() and deleteFiles(), so all three name the same
        // file.
        File out = new File(directory(), safeName(job.fileName));
        Progress progress = new Progress(job);
        try {
            if ("hls".equals(job.kind)) {
                HlsTransfer.Result result = HlsTransfer.run(URI.create(job.url), out,
                        new HlsTransfer.Checkpoint(job.nextSegment, job.checkpointBytes), progress);
                // If the rename fails, the old name is kept and that path is reported.
                if (result.fragmentedMp4) out = renamed(out, ".mp4");
            } else {
                // The callback sets chunked as soon as it is known, so a save made during the
                // transfer already records it.
                job.chunked = FileDownload.run(URI.create(job.url), out, job.chunked,
                        new HlsTransfer.Checkpoint(job.nextSegment, job.checkpointBytes), progress,
                        () -> job.chunked = true);
            }
            finish(job, DownloadJob.DONE, null, out.getAbsolutePath());
        } catch (DownloadException error) {
            switch (error.reason) {
                /* paused/removed: the user already knows */
                case "cancelled":
                    // A null state keeps the state that pause or cancelled() set. This only clears
                    // running and pumps.
                    finish(job, null, null, null);
                    break;

                /*
                 * The URL this app received is dead; no amount of retrying will
                 * change that, and burning the attempts would bury the reason
                 * behind "failed".
                 */
                case "expired":
                    finish(job, DownloadJob.NEEDS_REFRESH, error, null);
                    break;
                case "network":
                case "unavailable":
                    // "unavailable" counts against the same attempts as "network".
                    retryLater(job, error);
                    break;
                default:
                    finish(job, DownloadJob.FAILED, error, null);
            }
        } catch (RuntimeException error) {
            /* Parser bugs must not strand the queue. */
            finish(job, DownloadJob.FAILED,
                    new DownloadException("unsupported", String.valueOf(error)), null);
        }
    }

    /**
     * Attempts are counted under the lock. Reaching MAX_NETWORK_ATTEMPTS marks the job failed
     * instead of queueing it. A job paused meanwhile stays paused, as on "cancelled".
     */
    private void retryLater(DownloadJob job, DownloadException error) {
        synchronized (this) {
            if (DownloadJob.PAUSED.equals(job.state)) {
                finish(job, null, null, null);
                return;
            }
            job.attempts++;
            if (job.attempts >= MAX_NETWORK_ATTEMPTS) {
                finish(job, DownloadJob.FAILED, error, null);
                return;
            }
        }
        // No pump here. It would restart this same queued job at once and skip the delay.
        finish(job, DownloadJob.QUEUED, null, null, false);

        /*
         * The job is queued again but not started; the next pump comes after
         * the delay, unless something else pumps sooner.
         */
        main.postDelayed(this::pump, RETRY_DELAY_MS);
    }

    private void finish(DownloadJob job, @Nullable String state, @Nullable DownloadException error,
                        @Nullable String path) {
        finish(job, state, error, path, true);
    }

    /**
     * running is always cleared first, even for a removed job, so the queue can move on.
     */
    private synchronized void finish(DownloadJob job, @Nullable String state,
                                     @Nullable DownloadException error, @Nullable String path,
                                     boolean pump) {
        if (running == job) running = null;

        /*
         * Removed mid-flight: the file we may just have written is no longer
         * anyone's business.
         */
        if (jobs.get(job.id) != job) {
            new File(directory(), safeName(job.fileName)).delete();
            // path differs from the sanitised name when the file was renamed to .mp4.
            if (path != null) new File(path).delete();
            if (pump) pump();
            return;
        }

        if (state != null) job.state = state;

        if (DownloadJob.DONE.equals(state)) {
            job.path = path;
            // The total is pinned to the bytes actually written, so a transfer that never knew its
            // total still shows as complete.
            job.bytesTotal = job.bytesDone;
        }

        // With no new error, the previous error and message stay. resume() is what clears them.
        if (error != null) {
            job.error = error.reason;
            job.message = error.getMessage();
        }

        persist();
        emit(job);

        if (pump) pump();
    }

    /**
     * Swaps the extension, keeping the old file if the rename fails.
     */
    private File renamed(File out, String extension) {
        // "ep1.ts" and "ep1" both become "ep1.mp4". ".ts" has its dot at 0, so it becomes
        // ".ts.mp4".
        String name = out.getName();
        int dot = name.lastIndexOf('.');
        File target = new File(out.getParentFile(),
                (dot > 0 ? name.substring(0, dot) : name) + extension);
        return out.renameTo(target) ? target : out;
    }

    private void deleteFiles(DownloadJob job) {
        String name = safeName(job.fileName);
        int dot = name.lastIndexOf('.');
        // For "Show.ts" this deletes "Show.ts", "Show.mp4" and any other "Show." file.
        String stem = dot > 0 ? name.substring(0, dot) : name;
        File[] files = directory().listFiles();
        if (files == null) return;
        for (File file : files) {
            /*
             * The exact name, plus any file sharing its stem, such as a
             * renamed .mp4.
             */
            if (file.getName().equals(name) || file.getName().startsWith(stem + ".")) {
                file.delete();
            }
        }
    }

    private static String safeName(String name) {
        // "Ep 1: Pilot.ts" becomes "Ep_1__Pilot.ts".
        return name.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    private void startService() {
        Intent intent = new Intent(context, DownloadService.class);
        try {
            /*
             * Starting a foreground service can be refused, for example from
             * the background. A download that cannot be protected is not worth
             * a crash.
             */
            ContextCompat.startForegroundService(context, intent);
        } catch (RuntimeException ignored) {
            /* The transfer still runs if the process is alive; it simply is not
             * protected from being killed in the background. */
        }
    }

    private void watchNetwork() {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        if (connectivity == null) return;
        // Registered once for the life of the process. While a job runs, pump() returns early, so
        // wifi loss during a transfer is caught in cancelled().
        connectivity.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) { pump(); }

            @Override
            public void onLost(Network network) { pump(); }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) { pump(); }
        });
    }

    private boolean connected() {
        NetworkCapabilities caps = capabilities();
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private boolean metered() {
        NetworkCapabilities caps = capabilities();
        // Unknown capabilities count as metered, so with wifi-only on, a missing network never
        // allows a download.
        return caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    private NetworkCapabilities capabilities() {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        if (connectivity == null) return null;
        Network network = connectivity.getActiveNetwork();
        return network == null ? null : connectivity.getNetworkCapabilities(network);
    }

    /**
     * Always called with the engine lock held. Listeners run inside it, so a slow listener holds
     * up every engine call.
     */
    private void emit(DownloadJob job) {
        /*
         * A removed job must not keep reporting progress: the UI would show a
         * title the user has dismissed.
         */
        if (jobs.get(job.id) != job) return;
        for (Listener listener : listeners) listener.onStatus(job);
    }

    private void load() {
        try {
            // A missing key reads as an empty queue.
            JSONArray array = new JSONArray(prefs.getString(JOBS_KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                // An entry missing id, kind, url or fileName throws, and the catch then discards
                // the whole queue.
                DownloadJob job = DownloadJob.fromJson(array.getJSONObject(i));
                /*
                 * A process that was running a moment ago is not running now.
                 */
                if (DownloadJob.RUNNING.equals(job.state)) job.state = DownloadJob.QUEUED;
                jobs.put(job.id, job);
            }
        } catch (JSONException corrupt) {
            /*
             * A queue we cannot parse is lost; one we keep crashing on is a
             * soft-brick the user cannot fix.
             */
            jobs.clear();
        }
    }

    private void persist() {
        JSONArray array = new JSONArray();
        try {
            for (DownloadJob job : jobs.values()) array.put(job.toJson());
        } catch (JSONException unreachable) {
            /* Only strings, numbers and booleans are stored, so this does not
             * happen in practice. */
            return;
        }
        // apply() writes asynchronously. The in-memory map is what the engine reads while the
        // process lives.
        prefs.edit().putString(JOBS_KEY, array.toString()).apply();
    }

    private final class Progress implements Transfer.Progress {

        private final DownloadJob job;
        /**
         * Both start at 0, so the first update both saves and emits.
         */
        private long emittedAt;
        private long persistedAt;

        Progress(DownloadJob job) { this.job = job; }

        @Override
        public void update(long bytesDone, long bytesTotal) {
            synchronized (DownloadEngine.this) {
                job.bytesDone = bytesDone;
                job.bytesTotal = bytesTotal;

                long now = System.currentTimeMillis();
                if (now - persistedAt > PERSIST_EVERY_MS) {
                    persistedAt = now;
                    persist();
                }

                /*
                 * Forward progress, however slow, means the link came back: a job
                 * that survived four blips should get its fifth.
                 */
                job.attempts = 0;

                // The update where done equals total is always emitted, so the end is never
                // dropped by throttling. An unknown total of -1 never matches.
                if (now - emittedAt >= EMIT_EVERY_MS || bytesDone == bytesTotal) {
                    emittedAt = now;
                    emit(job);
                }
            }
        }

        @Override
        public void checkpoint(int nextSegment, long bytesDone) {
            synchronized (DownloadEngine.this) {
                // Saved immediately, because these fields decide where a restart resumes.
                job.nextSegment = nextSegment;
                job.checkpointBytes = bytesDone;
                persist();
            }
        }

        @Override
        public boolean cancelled() {
            synchronized (DownloadEngine.this) {
                /*
                 * Losing wifi mid-title does not fail the title: it parks it,
                 * and pump() picks it up again when the network returns.
                 */
                if (wifiOnly && metered() && DownloadJob.RUNNING.equals(job.state)) {
                    job.state = DownloadJob.WAITING_FOR_WIFI;
                    emit(job);
                }

                /*
                 * Any state but running, such as paused or waiting for wifi,
                 * stops the transfer; so does removal.
                 */
                return !DownloadJob.RUNNING.equals(job.state) ||
                        !jobs.containsKey(job.id);
            }
        }
    }

}
