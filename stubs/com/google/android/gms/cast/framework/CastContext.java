// Stand-in for the Cast SDK's CastContext: the Cast framework of one app, with the TVs that its
// network offers (one, in this stand-in) and the selector the chooser dialog lists them from.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastDevice;

import java.util.List;

public class CastContext {
    private static CastContext shared;

    private final Context context;
    /**
     * One fixed TV; the real framework discovers devices.
     */
    private final List<CastDevice> devices = List.of(new CastDevice("Living Room TV"));
    private final SessionManager sessionManager = new SessionManager();

    private CastContext(Context context) {
        this.context = context;
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        Context application = context.getApplicationContext();
        // Replaced on a new application context; the real one is made once.
        if (shared == null || shared.context != application) shared = new CastContext(application);
        return shared;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public MediaRouteSelector getMergedSelector() {
        return new MediaRouteSelector(
                devices.stream().map(CastDevice::getFriendlyName).toArray(String[]::new),
                index -> sessionManager.startSession(devices.get(index)));
    }
}
