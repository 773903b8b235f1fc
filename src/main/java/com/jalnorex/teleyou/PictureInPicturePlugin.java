/*
 * Lets the web player enter picture-in-picture on demand or automatically when the user leaves the
 * app. The shared state is autoEnabled, set from JS, and inPictureInPicture, updated through
 * MainActivity's mode-change callback. PictureInPictureRules decides by SDK level whether auto
 * entry goes through params (API 31+) or through shrink() on the leave hint (API 26–30). Entry
 * calls run on the UI thread, and failures resolve as false or are ignored rather than rejecting
 * the call.
 */
package com.jalnorex.teleyou;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.util.Rational;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Drives Android Picture-in-Picture for the player. Exposed to JS as
 * "PictureInPicture" and reports mode changes through "pipChanged".
 */
@CapacitorPlugin(name = "PictureInPicture")
public class PictureInPicturePlugin extends Plugin {
    /**
     * Stays false until setAutoEnter is called, and is read by both params() and onUserLeaveHint.
     */
    private boolean autoEnabled = false;
    /**
     * Mirrors the mode last reported through onPictureInPictureChanged, and blocks a second entry
     * while already shrunk.
     */
    private boolean inPictureInPicture = false;

    private boolean canEnter() {
        return PictureInPictureRules.canEnter(
            android.os.Build.VERSION.SDK_INT,
            getActivity().getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE)
        );
    }

    @PluginMethod
    public void isSupported(PluginCall call) {
        JSObject result = new JSObject();
        result.put("supported", canEnter());
        call.resolve(result);
    }

    @PluginMethod
    public void enter(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            JSObject result = new JSObject();
            // Resolves entered=false when PiP is unsupported, already active, or refused by the
            // system.
            result.put("entered", shrink());
            call.resolve(result);
        });
    }

    @PluginMethod
    public void setAutoEnter(PluginCall call) {
        // A missing or null "enabled" value counts as false.
        autoEnabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        getActivity().runOnUiThread(() -> {
            if (canEnter()) {
                try {
                    // Pushes the new flag to the system at once; on API 26–30 params() leaves
                    // auto-enter unset, so there the flag only matters in onUserLeaveHint.
                    getActivity().setPictureInPictureParams(params());
                } catch (IllegalStateException ignored) {
                    // Picture-in-picture is best-effort.
                }
            }
            call.resolve();
        });
    }

    /**
     * Called from MainActivity. It shrinks only when auto is on, PiP is not already active, the
     * feature exists and the SDK uses the leave-hint path, so on API 31+ this never fires.
     */
    void onUserLeaveHint() {
        if (PictureInPictureRules.shrinkOnLeave(
            android.os.Build.VERSION.SDK_INT,
            autoEnabled,
            inPictureInPicture,
            getActivity().getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE)
        )) shrink();
    }

    /**
     * Sent to JS on every change, exits included, as {active: boolean}.
     */
    void onPictureInPictureChanged(boolean active) {
        inPictureInPicture = active;
        JSObject data = new JSObject();
        data.put("active", active);
        notifyListeners("pipChanged", data);
    }

    private boolean shrink() {
        if (!canEnter() || inPictureInPicture) return false;

        Activity activity = getActivity();
        try {
            return activity.enterPictureInPictureMode(params());
        } catch (IllegalStateException error) {
            return false;
        }
    }

    /**
     * Always 16:9; auto-enter is written into params only on API 31+, where setAutoEnterEnabled
     * exists.
     */
    private PictureInPictureParams params() {
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
            .setAspectRatio(new Rational(PictureInPictureRules.ASPECT_WIDTH, PictureInPictureRules.ASPECT_HEIGHT));
        if (PictureInPictureRules.auto(android.os.Build.VERSION.SDK_INT) == PictureInPictureRules.Auto.PARAMS) {
            builder.setAutoEnterEnabled(autoEnabled);
        }
        return builder.build();
    }
}
