/*
 * Holds the current app state for subclasses to update and sends foreground and background changes
 * to the registered listeners.
 */
package tv.belsario.utils.appstatemonitor.base;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.utils.appstatemonitor.AppStateListener;

/**
 * Keeps the app's current state and tells the listeners when it goes to the foreground or the
 * background.
 */
public abstract class BaseAppStateMonitor {

    public enum AppState {
        UNKNOWN, FOREGROUND, RESUMED, PAUSED, BACKGROUND
    }

    protected AppState appState = AppState.UNKNOWN;

    /**
     * A copy-on-write list, so a listener can be added while a notification loop is running.
     */
    private final List<AppStateListener> listeners = new CopyOnWriteArrayList<>();

    public AppState getAppState() {
        return appState;
    }

    public void addListener(AppStateListener listener) {
        // A listener that is already registered, by equals, is not added again, so none is called
        // twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Only FOREGROUND and BACKGROUND produce a callback; any other state notifies nobody.
     */
    protected void notifyListeners() {
        for (AppStateListener listener : listeners) {
            if (appState == AppState.FOREGROUND) {
                listener.onForeground();
            } else if (appState == AppState.BACKGROUND) {
                listener.onBackground();
            }
        }
    }
}
