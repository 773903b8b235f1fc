// Stand-in for the Cast SDK's SessionManager: starts a session on the TV picked in the chooser,
// ends it on request, and tells its listeners.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    private CastSession current;
    private int started;

    SessionManager() {}

    /**
     * The type is ignored; every listener gets every session.
     */
    public <T extends CastSession> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        listeners.add((SessionManagerListener<CastSession>) listener);
    }

    public <T extends CastSession> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return current;
    }

    /**
     * stopCasting is ignored; in the real SDK, false leaves the TV playing.
     */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = current;
        if (session == null) return;
        for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionEnding(session);
        current = null;
        session.setConnected(false);
        for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionEnded(session, 0);
    }

    void startSession(CastDevice device) {
        // Synchronous here; the real SDK connects asynchronously.
        endCurrentSession(true);
        CastSession session = new CastSession(device);
        for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionStarting(session);
        current = session;
        session.setConnected(true);
        String sessionId = "session-" + (++started);
        for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionStarted(session, sessionId);
    }
}
