/*
 * Hosts the Capacitor web app, starts a loopback relay server over the downloads directory, and
 * routes Menu key presses and picture-in-picture callbacks to the web layer and the PiP plugin.
 * Plugins are registered before super.onCreate, which builds the bridge. The relay is created
 * after it because it needs the bridge's app URL for its CORS origin, and it is stopped again in
 * onDestroy.
 */
package com.jalnorex.teleyou;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;
import com.jalnorex.teleyou.downloads.DownloadEngine;
import com.jalnorex.teleyou.downloads.DownloadsPlugin;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;

public class MainActivity extends BridgeActivity {

    /** Dispatches a ContextMenu keydown/keyup pair at the focused web element. */
    private static final String MENU_KEY_JS = "(function(){var target=document.activeElement||document.body;if(!target)return;var init={key:'ContextMenu',code:'ContextMenu',keyCode:93,which:93,bubbles:true,cancelable:true,composed:true};target.dispatchEvent(new KeyboardEvent('keydown',init));target.dispatchEvent(new KeyboardEvent('keyup',init));})();";

    /** Localhost relay for remote streams and downloaded files. */
    private StreamRelayServer relayServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(DeviceTypePlugin.class);
        registerPlugin(ImmersivePlugin.class);
        registerPlugin(PictureInPicturePlugin.class);
        registerPlugin(CastPlugin.class);
        registerPlugin(DownloadsPlugin.class);
        super.onCreate(savedInstanceState);

        // The web app's origin, taken from its url as Capacitor does.
        String origin = Uri.parse(bridge.getAppUrl()).buildUpon().path(null).fragment(null).clearQuery().build().toString();
        // The relay reads files from the directory DownloadEngine reports, and only this origin is
        // named in its CORS headers.
        relayServer = new StreamRelayServer(DownloadEngine.get(this).directory(), origin);
        // If start throws, for example because the fixed port is already bound, the exception is
        // swallowed; relayServer stays non-null, so onDestroy still calls stop on it.
        try {
            // 5000 ms socket read timeout, daemon threads.
            relayServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException ignored) {
            // The app stays usable without the relay.
        }
    }

    /*
     * The Menu key is forwarded to the web content as a ContextMenu key event
     * and consumed, so the default Android menu handling never runs.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && bridge != null) {
            WebView webView = bridge.getWebView();
            if (webView != null) {
                // Only the first ACTION_DOWN of a press runs the script, so holding the key fires
                // a single ContextMenu pair. ACTION_UP and repeats are still consumed by the
                // return below.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    webView.evaluateJavascript(MENU_KEY_JS, null);
                }
                return true;
            }
        }
        // Any other key, or Menu while the bridge or WebView is missing, takes the normal Activity
        // path.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Looks the plugin up by its registered JS name and returns null when there is no bridge or no
     * handle, which callers treat as nothing to notify.
     */
    private PictureInPicturePlugin pictureInPicture() {
        if (bridge == null) return null;
        PluginHandle handle = bridge.getPlugin("PictureInPicture");
        return handle == null ? null : (PictureInPicturePlugin) handle.getInstance();
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        PictureInPicturePlugin plugin = pictureInPicture();
        if (plugin != null) plugin.onUserLeaveHint();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        PictureInPicturePlugin plugin = pictureInPicture();
        if (plugin != null) plugin.onPictureInPictureChanged(isInPictureInPictureMode);
    }

    @Override
    public void onDestroy() {
        // Stops the relay before the activity tears down; relayServer is null only if onCreate
        // never reached its construction.
        if (relayServer != null) relayServer.stop();
        super.onDestroy();
    }
}
