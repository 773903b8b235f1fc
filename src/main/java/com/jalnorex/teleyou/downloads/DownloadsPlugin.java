/*
 * Bridges JavaScript calls to the shared DownloadEngine singleton and streams every job change
 * back as a "status" event. Each plugin method checks its arguments, calls the matching engine
 * method and resolves at once, except saveFile, which answers only when the side-file fetch
 * reports back. The plugin registers its listener in load() and removes it on destroy, and both
 * events and list() entries are shaped by the same status() helper.
 */
package com.jalnorex.teleyou.downloads;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Downloads")
public class DownloadsPlugin extends Plugin {

    private static final int NOTIFY_REQUEST = 4102;

    private DownloadEngine engine;

    /**
     * Engine emits happen under its lock, from the calling thread, the worker thread or a network
     * callback, so this may fire off the main thread.
     */
    private final DownloadEngine.Listener listener = job -> notifyListeners("status", status(job));

    @Override
    public void load() {
        engine = DownloadEngine.get(getContext());
        engine.addListener(listener);
        // Jobs restored from preferences wait as queued, since the engine turns a saved running
        // state back into queued, so this pump starts them without waiting for a network change.
        engine.pump();
    }

    @Override
    protected void handleOnDestroy() {
        engine.removeListener(listener);
    }

    @PluginMethod
    public void enqueue(PluginCall call) {
        JSObject raw = call.getObject("job");
        String id = raw == null ? null : raw.getString("id");
        String kind = raw == null ? null : raw.getString("kind");
        String url = raw == null ? null : raw.getString("url");
        String fileName = raw == null ? null : raw.getString("fileName");

        // A missing field rejects before the engine sees anything; an id that is already pending
        // passes this check, is ignored by the engine, and the call still resolves.
        if (id == null || kind == null || url == null || fileName == null) {
            call.reject("A job needs an id, a kind, a url and a fileName");
            return;
        }

        // The permission prompt comes before the job is queued, so it is raised even when the
        // engine then ignores a duplicate.
        askToNotify();
        engine.enqueue(new DownloadJob(id, kind, url, fileName));
        call.resolve();
    }

    @PluginMethod
    public void pause(PluginCall call) {
        // A missing or unknown id finds no job in the engine, which then does nothing, and the
        // call still resolves.
        engine.pause(call.getString("id"));
        call.resolve();
    }

    @PluginMethod
    public void resume(PluginCall call) {
        // Without a url the job keeps its old one; with one, a needsRefresh job retries on the new
        // address with its attempts reset.
        engine.resume(call.getString("id"), call.getString("url"));
        call.resolve();
    }

    @PluginMethod
    public void remove(PluginCall call) {
        engine.remove(call.getString("id"));
        call.resolve();
    }

    @PluginMethod
    public void list(PluginCall call) {
        JSArray downloads = new JSArray();
        for (DownloadJob job : engine.list()) downloads.put(status(job));

        JSObject result = new JSObject();
        result.put("downloads", downloads);
        result.put("directory", engine.directory().getAbsolutePath());
        call.resolve(result);
    }

    @PluginMethod
    public void setWifiOnly(PluginCall call) {
        // A missing flag falls back to true, so only an explicit false allows metered networks.
        engine.setWifiOnly(Boolean.TRUE.equals(call.getBoolean("wifiOnly", true)));
        call.resolve();
    }

    @PluginMethod
    public void freeSpace(PluginCall call) {
        JSObject result = new JSObject();
        result.put("bytes", engine.freeSpace());
        call.resolve(result);
    }

    @PluginMethod
    public void saveFile(PluginCall call) {
        String name = call.getString("name");
        String url = call.getString("url");

        if (name == null || url == null) {
            call.reject("saveFile needs a name and a url");
            return;
        }

        // The callback runs later on the engine's side-file thread, after the call has returned,
        // and rejects whenever no path came back.
        engine.saveFile(name, url, (path, error) -> {
            if (path == null) {
                call.reject(error != null ? error : "Could not save the file");
            } else {
                JSObject result = new JSObject();
                result.put("path", path);
                call.resolve(result);
            }
        });
    }

    /**
     * Downloads work without it; only the progress notification needs it. So
     * ask at the moment there is a download to report on.
     */
    private void askToNotify() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (getActivity() == null) return;
        String permission = Manifest.permission.POST_NOTIFICATIONS;
        if (ContextCompat.checkSelfPermission(getContext(), permission) ==
                PackageManager.PERMISSION_GRANTED) return;
        ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, NOTIFY_REQUEST);
    }

    private static JSObject status(DownloadJob job) {
        JSObject status = new JSObject();
        status.put("id", job.id);
        status.put("state", job.state);
        status.put("bytesDone", job.bytesDone);
        /*
         * Absent means the total is not known yet.
         */
        if (job.bytesTotal >= 0) status.put("bytesTotal", job.bytesTotal);
        if (job.path != null) status.put("path", job.path);
        if (job.error != null) status.put("error", job.error);
        if (job.message != null) status.put("message", job.message);
        return status;
    }
}
