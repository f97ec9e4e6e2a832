/*
 * Records when the SDK's init was triggered and when it ran, the app state at each of those
 * moments, and how many repeat calls came in. Callers read these values through the getters on
 * InitState. All writes go through its inner StateTracker, which sets the outer fields directly
 * and reads the app state from the monitor it was given. Set the monitor before onInitStarted or
 * onInitExecuted, or the app states they record stay null.
 */
package tv.belsario.screen.init.state;

import tv.belsario.utils.appstatemonitor.AppStateMonitor;
import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor.AppState;

/**
 * What happened to the SDK's init: when and in which app state it was called and ran, and how often
 * it was called again.
 */
public class InitState {

    /**
     * There is one tracker per InitState, and as an inner class it writes this instance's fields,
     * so the getters see every update it makes.
     */
    private final StateTracker stateTracker = new StateTracker();

    private AppStateMonitor appStateMonitor;
    private boolean initCalled;
    private AppState triggerAppState;
    private long triggerTimestamp;
    private AppState executionAppState;
    private long executionTimestamp;
    /**
     * Changes only through onDuplicateInit; onInitStarted sets the trigger values but never
     * touches this count.
     */
    private int duplicateInitCount;

    public boolean isInitCalled() {
        return initCalled;
    }

    public AppStateMonitor getAppStateMonitor() {
        return appStateMonitor;
    }

    public StateTracker getStateTracker() {
        return stateTracker;
    }

    public AppState getTriggerAppState() {
        return triggerAppState;
    }

    public long getTriggerTimestamp() {
        return triggerTimestamp;
    }

    public AppState getExecutionAppState() {
        return executionAppState;
    }

    public long getExecutionTimestamp() {
        return executionTimestamp;
    }

    public int getDuplicateInitCount() {
        return duplicateInitCount;
    }

    public class StateTracker {

        public void setAppStateMonitor(AppStateMonitor monitor) {
            appStateMonitor = monitor;
        }

        private AppState currentAppState() {
            // Gives null when no monitor has been set, so a trigger or execution state recorded
            // before setAppStateMonitor is null.
            return appStateMonitor != null ? appStateMonitor.getAppState() : null;
        }

        public void onInitStarted() {
            initCalled = true;
            triggerAppState = currentAppState();
            triggerTimestamp = System.currentTimeMillis();
        }

        public void onDuplicateInit() {
            duplicateInitCount++;
        }

        public void onInitExecuted() {
            executionAppState = currentAppState();
            executionTimestamp = System.currentTimeMillis();
        }
    }
}
