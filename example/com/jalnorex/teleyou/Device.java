/*
 * A Robolectric host that launches MainActivity and drives it the way the web content, the user
 * and the system would. Bridge calls go in through the WebView's "androidBridge" interface. Every
 * script the app evaluates is recorded in shown by the WebContent shadow, which reaches the live
 * Device through the static current field, so the constructor has to run before anything is
 * recorded. Answers are read back by parsing those recorded lines. run() advances time in 10 ms
 * steps, and on each step it also starts services, records activity starts and records
 * notification changes.
 */
package com.jalnorex.teleyou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ListView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part, under Robolectric: a phone on wifi with picture-in-picture, a WebView and the
 * system's screen for allowing installs from an app, on which MainActivity is launched. It acts
 * out the web app's calls and the user's and the system's doings, and shows, one a line, what the
 * app sends to the web content, each activity it starts and each change of its notification.
 */
public class Device {
    /**
     * Prefix of the recorded lines that carry a message to the web side. messages() removes it and
     * the trailing ")" to get the JSON, so "web< window.Capacitor.fromNative({...})" yields
     * "{...}".
     */
    private static final String FROM_NATIVE = "web< window.Capacitor.fromNative(";
    /**
     * All simulated time moves in steps of this size. run(25) performs steps at elapsed 0, 10 and
     * 20, which is 30 ms in all.
     */
    private static final long STEP_MS = 10;

    /** Tells the device of every script that the app sends to the web content. */
    @Implements(WebView.class)
    public static class WebContent extends ShadowWebView {
        /**
         * Calls super first so the shadow's own behaviour is kept, then records the script only
         * while a Device is current. Scripts run after finish() are not recorded.
         */
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            if (current != null) current.show("web< " + script);
        }
    }

    /**
     * Robolectric creates the shadow itself, so the shadow reaches the device through this field.
     * The constructor sets it and finish() clears it.
     */
    private static Device current;

    /** What the app showed, in order, as it was printed. */
    public final List<String> shown = new CopyOnWriteArrayList<>();
    /**
     * Built and set up in the constructor. finish() takes it through pause, stop and destroy.
     */
    public final ActivityController<MainActivity> app;
    public final Application application = RuntimeEnvironment.getApplication();
    /**
     * Registered in the constructor with a filter for ACTION_MANAGE_UNKNOWN_APP_SOURCES and
     * "package" data, so that action resolves. Removing it makes resolution fail.
     */
    public final ComponentName installSettings =
            new ComponentName("com.android.settings", "com.android.settings.ManageExternalSources");
    /**
     * One controller per service class name, so repeated starts reach the same instance until that
     * instance stops itself.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The network made active most recently; network("none") passes it to onLost.
     */
    private Network network;
    /**
     * Source of callbackIds; the first call gets "1".
     */
    private int callbacks;
    /**
     * The startId for startCommand, increasing across all services.
     */
    private int starts;
    /**
     * The last notification line shown. It stays null until a notification first appears, so
     * "(none)" is not printed at startup.
     */
    private String notification;

    /**
     * The order matters: current is set first, and the WebView package, the picture-in-picture
     * feature, the install settings and wifi are all in place before setup() creates the activity.
     * The closing 10 ms step lets posted work run.
     */
    public Device() {
        current = this;
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        IntentFilter filter = new IntentFilter(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(installSettings);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(installSettings, filter);
        network("wifi");
        app = Robolectric.buildActivity(MainActivity.class).setup();
        run(STEP_MS);
    }

    /** One line of a calls file. */
    public void act(JSONObject line) throws JSONException {
        // The first key that is present decides the action; a line with none of the keys does
        // nothing.
        if (line.has("pluginId")) {
            JSONObject options = line.optJSONObject("options");
            // As the web app passes on what an answer gave: "$path" is the path of the latest answer that had one.
            for (Iterator<String> keys = options == null ? null : options.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                String value = options.optString(key);
                // For example, "path": "$path" becomes data.path from the last message that had
                // one. If no message had it, latest returns null, and org.json's put with null
                // removes the key.
                if (value.startsWith("$")) options.put(key, latest(value.substring(1)));
            }
            call(line.getString("pluginId"), line.getString("methodName"), options);
        } else if (line.has("wait")) {
            run(line.getLong("wait"));
        } else if (line.has("network")) {
            network(line.getString("network"));
        } else if (line.has("allowInstalls")) {
            shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(line.getBoolean("allowInstalls"));
        } else if (line.has("key")) {
            // Dispatches down and then up, so the activity sees a full key press.
            app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, line.getInt("key")));
            app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, line.getInt("key")));
        } else if (line.has("leave")) {
            // Delivers the user-leave hint through the activity lifecycle.
            app.userLeaving();
        } else if (line.has("pip")) {
            // Delivered directly with the current configuration; the window itself is not resized.
            app.get().onPictureInPictureModeChanged(line.getBoolean("pip"), app.get().getResources().getConfiguration());
        } else if (line.has("pick")) {
            ListView tvs = chooser().findViewById(android.R.id.list);
            // The view is null, and both position and id are the picked number.
            tvs.performItemClick(null, line.getInt("pick"), line.getInt("pick"));
        } else if (line.has("cancel")) {
            // Cancels the most recent dialog, as pressing back would.
            chooser().cancel();
        }
    }

    /** The web app's call through the bridge; returns its callbackId. */
    public String call(String pluginId, String methodName, JSONObject options) throws JSONException {
        String callbackId = String.valueOf(++callbacks);
        // The same shape the web side posts; null options are sent as {}.
        JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options == null ? new JSONObject() : options);
        WebView webView = app.get().getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** The first answer to a call, waiting up to ten seconds for it; null when none came. */
    public JSONObject answer(String callbackId) throws JSONException {
        // Polls in 10 ms steps for up to 10 000 ms; each step also drives the app. It stops as
        // soon as a first answer is recorded.
        for (long waited = 0; answers(callbackId).isEmpty() && waited < 10_000; waited += STEP_MS) run(STEP_MS);
        List<JSONObject> answers = answers(callbackId);
        return answers.isEmpty() ? null : answers.get(0);
    }

    /** Every answer and listener event that reached the web content for a call, in order. */
    public List<JSONObject> answers(String callbackId) throws JSONException {
        List<JSONObject> answers = new ArrayList<>();
        for (JSONObject message : messages()) {
            // Listener events reuse the callbackId of their addListener call, so they are
            // collected here as well.
            if (callbackId.equals(message.optString("callbackId"))) answers.add(message);
        }
        return answers;
    }

    private List<JSONObject> messages() throws JSONException {
        List<JSONObject> messages = new ArrayList<>();
        for (String line : shown) {
            // A line that matches the prefix but is not valid JSON makes this throw JSONException.
            if (line.startsWith(FROM_NATIVE)) messages.add(new JSONObject(line.substring(FROM_NATIVE.length(), line.length() - 1)));
        }
        return messages;
    }

    /**
     * Later messages overwrite earlier ones, so the result is the value from the last message
     * whose data has the name, or null if none does.
     */
    private Object latest(String name) throws JSONException {
        Object value = null;
        for (JSONObject message : messages()) {
            JSONObject data = message.optJSONObject("data");
            if (data != null && data.has(name)) value = data.get(name);
        }
        return value;
    }

    /** The app runs for that long: the main looper idled over it while background threads work. */
    public void run(long ms) {
        for (long elapsed = 0; elapsed < ms; elapsed += STEP_MS) {
            try {
                // Real time passes so background threads can make progress, and then the main
                // looper idles through the same 10 ms of virtual time.
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the run early.
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            startServices();
            Intent started;
            // Drains every activity start and records its action, data and type, printing null for
            // each one that is absent.
            while ((started = shadowOf(application).getNextStartedActivity()) != null) {
                show("started: " + started.getAction() + " " + started.getData() + " " + started.getType());
            }
            showNotification();
        }
    }

    /** The device's network changes, and the app hears it through its network callback. */
    public void network(String kind) {
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(connectivity);
        if ("none".equals(kind)) {
            // Clears the active network and tells callbacks it was lost. The field keeps the old
            // network.
            shadow.setActiveNetworkInfo(null);
            for (ConnectivityManager.NetworkCallback callback : shadow.getNetworkCallbacks()) callback.onLost(network);
            return;
        }
        boolean wifi = "wifi".equals(kind);
        // Builds a connected NetworkInfo of type wifi for "wifi"; any other kind is treated as
        // mobile.
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Read after setActiveNetworkInfo, so that capabilities and callbacks use this network.
        network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Only wifi is marked not metered, so cellular looks metered to the app.
        if (wifi) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadow.setNetworkCapabilities(network, capabilities);
        // Each registered callback receives only onCapabilitiesChanged for the new network.
        for (ConnectivityManager.NetworkCallback callback : shadow.getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, capabilities);
        }
    }

    /** The user leaves the app for good. */
    public void finish() {
        app.get().finish();
        // Clearing current afterwards stops scripts from being recorded once the activity is gone.
        app.pause().stop().destroy();
        current = null;
    }

    private Dialog chooser() {
        // The latest dialog in the process; pick and cancel act on it.
        return ShadowDialog.getLatestDialog();
    }

    /** As the system would: each service that the app starts is created and started, and a service that stopped itself is destroyed. */
    private void startServices() {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    // Created once, with the first intent. A missing class becomes an
                    // IllegalStateException.
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            // Each start delivers its own intent and a fresh startId.
            service.withIntent(intent).startCommand(0, ++starts);
        }
        // Once the queue is drained, services that called stopSelf are destroyed and dropped, so
        // the next start of that class creates a new instance.
        services.values().removeIf(service -> {
            if (!shadowOf(service.get()).isStoppedBySelf()) return false;
            service.destroy();
            return true;
        });
    }

    private void showNotification() {
        List<Notification> all = shadowOf(application.getSystemService(NotificationManager.class)).getAllNotifications();
        // Only the first notification is read, shown as "title | text".
        String now = all.isEmpty() ? "(none)" : all.get(0).extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT);
        // A line is printed only on a change. An empty list before any notification prints
        // nothing; after one has been seen, it prints "(none)".
        if (now.equals(notification) || (notification == null && all.isEmpty())) return;
        notification = now;
        show("notification: " + now);
    }

    private void show(String line) {
        shown.add(line);
        // Also printed to stdout, so the calls file's run can be read as a transcript.
        System.out.println(line);
    }
}
