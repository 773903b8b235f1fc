// Stand-in for the Cast SDK's RemoteMediaClient: the TV's player. It loads an http or https
// content url (an empty or other one fails), plays from the request's start time, and reports
// its position to the progress listeners on the main thread every interval until it stops.
package com.google.android.gms.cast.framework.media;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaClient {
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean playing;
    private boolean stopped;
    private long startPosition;
    private long startedAt;

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    public interface MediaChannelResult extends Result {}

    public PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
        String scheme = Uri.parse(request.getMediaInfo().getContentId()).getScheme();
        // Only the url scheme decides success; autoplay is ignored and loaded media always plays.
        boolean loaded = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        if (loaded) {
            playing = true;
            startPosition = request.getCurrentTime();
            startedAt = SystemClock.uptimeMillis();
        }
        Status status = loaded ? Status.SUCCESS : new Status(2100);
        return new PendingResult<>(() -> status);
    }

    public boolean addProgressListener(ProgressListener listener, long updateIntervalMs) {
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (stopped) return;
                // Duration is always 0 here, unlike the real client, which reports the media's
                // length.
                if (playing) listener.onProgressUpdated(startPosition + SystemClock.uptimeMillis() - startedAt, 0);
                main.postDelayed(this, updateIntervalMs);
            }
        }, updateIntervalMs);
        return true;
    }

    /** The session ended: the TV stops playing and reporting. */
    public void stop() {
        stopped = true;
    }
}
