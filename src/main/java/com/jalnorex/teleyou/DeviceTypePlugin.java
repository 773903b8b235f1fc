/*
 * Answers a JS query about whether the device is a TV: isTv wraps the static check in a result
 * object under the key "tv". The check first asks UiModeManager for television mode and then falls
 * back to package features, so any one signal is enough.
 */
package com.jalnorex.teleyou;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Reports whether the app runs on a TV device. Exposed to JS as "DeviceType".
 */
@CapacitorPlugin(name = "DeviceType")
public class DeviceTypePlugin extends Plugin {

    @PluginMethod
    public void isTv(PluginCall call) {
        JSObject result = new JSObject();
        result.put("tv", isTelevision(getContext()));
        call.resolve(result);
    }

    /**
     * Static and needs only a Context, so it can run without a plugin instance. A null
     * UiModeManager skips straight to the feature checks, and a device without the touchscreen
     * feature counts as a TV even when it reports no TV mode.
     */
    static boolean isTelevision(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }

        // Leanback, Fire TV, or no touchscreen all count as a TV.
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            || packageManager.hasSystemFeature("amazon.hardware.fire_tv")
            || !packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }
}
