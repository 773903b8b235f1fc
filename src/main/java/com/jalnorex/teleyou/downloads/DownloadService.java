package com.jalnorex.teleyou.downloads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.jalnorex.teleyou.MainActivity;

/**
 * Holds the process alive while the screen sleeps and announces how far along
 * the queue is. Nothing here is a download: the engine (a background thread)
 * does the fetching, and this service only pins the process it runs in.
 *
 * `dataSync`: this fetches media the server is sending to the user, and says so.
 */
public class DownloadService extends Service {

    private static final String CHANNEL_ID = "downloads";
    /**
     * startForeground and every update share this id, so progress replaces the foreground
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 4101;

    private DownloadEngine engine;

    private final DownloadEngine.Listener listener = job -> notifyProgress();

    @Override
    public void onCreate() {
        super.onCreate();
        engine = DownloadEngine.get(this);
        createChannel();
        engine.addListener(listener);
        // Lets pump() stop this service once nothing is pending. onDestroy clears it, so a later
        // pump does not reach a destroyed service.
        engine.setIdleCallback(this::stopSelfWhenIdle);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start command, since startForegroundService requires startForeground
        // promptly. The dataSync type applies from Q.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0);
        // Picks up queued jobs, including after a sticky restart. The intent, which may then be
        // null, is never read.
        engine.pump();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        engine.removeListener(listener);
        engine.setIdleCallback(null);
        super.onDestroy();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        // The engine is not told, so a running transfer continues without foreground protection.
        stopSelf();
    }

    /**
     * pump() already saw the queue empty and called this: tear down synchronously
     * rather than re-read the queue and trust a second reading that can disagree.
     */
    private void stopSelfWhenIdle() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void notifyProgress() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(NOTIFICATION_ID, notification());
    }

    private Notification notification() {
        // Works inside a listener call, because Java monitors are re-entrant.
        DownloadJob running = engine.running();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Downloading")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setContentIntent(openApp());

        if (running == null) {
            // Nothing is running: jobs are waiting for a network or for a delayed retry.
            builder.setContentText("Waiting to download").setProgress(0, 0, true);
        } else if (running.bytesTotal > 0) {
            // 31,457,280 of 125,829,120 bytes gives 25. Multiplying before dividing keeps whole
            // percents.
            int pct = (int) (running.bytesDone * 100 / running.bytesTotal);
            builder.setContentText(pct + "%").setProgress(100, pct, false);
        } else {
            /*
             * No known total yet: show motion and an honest figure instead of
             * a percentage we invented.
             */
            builder.setContentText((running.bytesDone / (1024 * 1024)) + " MB")
                    .setProgress(0, 0, true);
        }

        return builder.build();
    }

    private PendingIntent openApp() {
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and the same intent, so every notification reuses one PendingIntent.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private void createChannel() {
        // Channels exist only from O. Earlier versions ignore the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Downloads",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Movies and episodes being saved for offline viewing");
        nm.createNotificationChannel(channel);
    }
}
