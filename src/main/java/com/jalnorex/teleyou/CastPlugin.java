package com.jalnorex.teleyou;

import android.app.Activity;
import android.net.Uri;

import androidx.mediarouter.app.MediaRouteChooserDialog;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.images.WebImage;

/**
 * Chromecast sender.
 *
 * start() resolves { started: true } once the media is loaded on the TV and
 * { started: false } when no TV was chosen or casting is impossible.
 *
 * TVs never cast, and devices without Google Play services cannot cast at
 * all, so on those the plugin reports itself unavailable.
 */
@CapacitorPlugin(name = "Cast")
public class CastPlugin extends Plugin {

  /**
   * How often the TV reports the playback position while media plays.
   */
  private static final long PROGRESS_INTERVAL_MS = 1_000;

  // The chooser is dismissed both when a TV is picked and when it is
  // cancelled. The pending start is failed only after this delay, so that a
  // session started by the pick can claim it first; a TV still connecting then
  // resolves it itself (sendPending or failPending).
  private static final long DISMISS_GRACE_MS = 1_500;

  // A start() that is waiting for a TV to be chosen, and the media it loads.
  private PluginCall pendingStart;
  private JSObject pendingMedia;
  private SessionManager sessions;
  // The last position reported by the cast session, in seconds.
  private double lastPositionSeconds = 0;
  // True while a picked TV connects, until its session starts or fails.
  private boolean connecting;
  // The connected TV's name, for the progress listener.
  private String deviceName;

  private boolean playServicesAvailable() {
    int status =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
    return status == ConnectionResult.SUCCESS;
  }

  // Null when this device cannot cast (a TV, or no Play services) or the Cast
  // framework fails to start. A null is not kept, so later calls try again.
  private SessionManager sessions() {
    if (sessions != null) {
      return sessions;
    }
    boolean tv = DeviceTypePlugin.isTelevision(getContext());
    if (!CastRules.canCast(tv, playServicesAvailable())) {
      return null;
    }
    try {
      sessions = CastContext.getSharedInstance(getContext()).getSessionManager();
      sessions.addSessionManagerListener(listener, CastSession.class);
    } catch (RuntimeException unavailable) {
      sessions = null;
    }
    return sessions;
  }

  @PluginMethod
  public void isAvailable(PluginCall call) {
    JSObject result = new JSObject();
    // Also tries to set up the Cast framework, so a device that failed earlier may report
    // available later.
    result.put("available", sessions() != null);
    call.resolve(result);
  }

  @PluginMethod
  public void start(PluginCall call) {
    // The Cast framework and the chooser dialog are used on the main thread.
    getActivity()
        .runOnUiThread(
            () -> {
              SessionManager manager = sessions();
              if (manager == null) {
                // Casting is impossible on this device, so the chooser is
                // never offered; this is reported like a cancelled chooser.
                resolveStarted(call, false);
                return;
              }

              // A chooser already waiting is superseded.
              failPending();

              // An already connected TV loads the media at once, with no chooser and nothing
              // pending.
              CastSession connected = manager.getCurrentCastSession();
              if (connected != null && connected.isConnected()) {
                load(connected, call.getData(), call);
                return;
              }

              // Kept until a session starts (sendPending) or the chooser is dismissed without one
              // (failPending); each path resolves it exactly once.
              this.pendingStart = call;
              this.pendingMedia = call.getData();
              chooseTv(manager);
            });
  }

  @PluginMethod
  public void stop(PluginCall call) {
    getActivity()
        .runOnUiThread(
            () -> {
              SessionManager manager = sessions();
              if (manager != null) {
                // true: also stop the media playing on the TV.
                manager.endCurrentSession(true);
              }
              // Resolves even where casting is impossible, so stop() never fails.
              call.resolve();
            });
  }

  private void chooseTv(SessionManager manager) {
    Activity activity = getActivity();
    MediaRouteChooserDialog dialog = new MediaRouteChooserDialog(activity);
    dialog.setRouteSelector(CastContext.getSharedInstance(activity).getMergedSelector());
    // Only the start that this chooser was shown for is failed, never a later one.
    PluginCall shownFor = pendingStart;
    dialog.setOnDismissListener(
        ignored -> activity.getWindow().getDecorView().postDelayed(() -> {
          if (pendingStart == shownFor && !connecting) failPending();
        }, DISMISS_GRACE_MS));
    dialog.show();
  }

  private void connected(CastSession session) {
    String device = null;
    if (session.getCastDevice() != null) {
      device = session.getCastDevice().getFriendlyName();
    }
    RemoteMediaClient remote = session.getRemoteMediaClient();
    if (remote != null) {
      deviceName = device;
      // The same listener each time, so a resumed session's client does not get a second one.
      remote.addProgressListener(progressListener, PROGRESS_INTERVAL_MS);
    }
    // Reports the connection at once, without waiting for the first progress tick.
    notifyState(true, device, lastPositionSeconds);
  }

  private void sendPending(CastSession session) {
    PluginCall call = pendingStart;
    JSObject media = pendingMedia;
    // Cleared before loading, so a later failPending() cannot resolve the same call a second time.
    pendingStart = null;
    pendingMedia = null;
    if (call != null && media != null) {
      load(session, media, call);
    }
  }

  private void load(CastSession session, JSObject media, PluginCall call) {
    RemoteMediaClient remote = session.getRemoteMediaClient();
    if (remote == null) {
      resolveStarted(call, false);
      return;
    }

    boolean live = media.optBoolean("live", false);
    MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
    String title = media.getString("title");
    String poster = media.getString("poster");
    if (title != null) {
      metadata.putString(MediaMetadata.KEY_TITLE, title);
    }
    if (poster != null) {
      metadata.addImage(new WebImage(Uri.parse(poster)));
    }

    // A missing url becomes an empty string and a missing contentType becomes "video/mp4".
    MediaInfo info =
        new MediaInfo.Builder(media.getString("url", ""))
            .setContentType(media.getString("contentType", "video/mp4"))
            .setStreamType(
                CastRules.stream(live) == CastRules.Stream.LIVE
                    ? MediaInfo.STREAM_TYPE_LIVE
                    : MediaInfo.STREAM_TYPE_BUFFERED)
            .setMetadata(metadata)
            .build();

    // An absent position is passed on as null.
    Double position = media.has("position") ? media.optDouble("position", 0) : null;
    // Reset so that an ended session does not report the previous media's position.
    lastPositionSeconds = 0;

    MediaLoadRequestData request =
        new MediaLoadRequestData.Builder()
            .setMediaInfo(info)
            .setAutoplay(true)
            .setCurrentTime(CastRules.startMillis(position, live))
            .build();

    // start() resolves only when the TV answers the load, with started set from that result.
    remote
        .load(request)
        .setResultCallback(
            result ->
                resolveStarted(call, result.getStatus().isSuccess()));
  }

  private void failPending() {
    PluginCall call = pendingStart;
    pendingStart = null;
    pendingMedia = null;
    if (call != null) {
      resolveStarted(call, false);
    }
  }

  private void resolveStarted(PluginCall call, boolean started) {
    JSObject result = new JSObject();
    result.put("started", started);
    call.resolve(result);
  }

  // Tells the web app whether a TV is connected, its name and the position.
  private void notifyState(boolean connected, String device, double position) {
    JSObject data = new JSObject();
    data.put("connected", connected);
    data.put("device", device);
    data.put("position", position);
    notifyListeners("castState", data);
  }

  @Override
  protected void handleOnDestroy() {
    if (sessions != null) {
      // Stops session events from reaching a destroyed plugin.
      sessions.removeSessionManagerListener(listener, CastSession.class);
    }
    super.handleOnDestroy();
  }

  private final RemoteMediaClient.ProgressListener progressListener =
      (position, duration) -> {
        this.lastPositionSeconds = CastRules.seconds(position);
        notifyState(true, deviceName, this.lastPositionSeconds);
      };

  private final SessionManagerListener<CastSession> listener =
      new SessionManagerListener<>() {
        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
          connecting = false;
          connected(session);
          // Only a fresh start loads pending media; a resumed session just reports its state.
          sendPending(session);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
          connected(session);
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {}

        @Override
        public void onSessionEnded(CastSession session, int error) {
          // Keeps the last known position, so the web app can continue locally from there.
          notifyState(false, null, lastPositionSeconds);
          // Also releases a start() still waiting for a TV.
          failPending();
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
          connecting = false;
          failPending();
        }

        @Override
        public void onSessionStarting(CastSession session) {
          connecting = true;
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {}

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {}

        @Override
        public void onSessionEnding(CastSession session) {}
      };
}
