/*
 * Counts started activities to detect the app entering and leaving the foreground, and notifies
 * listeners on those two changes only. Resume and pause just overwrite the state, with no notice.
 * One instance is shared through getInstance. init must receive the Application before any state
 * other than UNKNOWN can appear.
 */
package tv.belsario.utils.appstatemonitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor;

/**
 * Follows the app's activities: the first one started brings the app to the foreground, the last
 * one stopped sends it to the background.
 */
public class AppStateMonitor extends BaseAppStateMonitor implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "VZBSDK_AppStateMonitor";

    private static AppStateMonitor instance;

    /**
     * Stops the lifecycle callbacks from being registered twice, which would count every start and
     * stop twice.
     */
    private boolean initialized = false;
    /**
     * Number of activities started and not yet stopped.
     */
    private int startedActivities = 0;

    public static synchronized AppStateMonitor getInstance() {
        if (instance == null) {
            instance = new AppStateMonitor();
        }
        return instance;
    }

    public void init(Application application) {
        if (initialized) {
            return;
        }
        initialized = true;
        application.registerActivityLifecycleCallbacks(this);
    }

    public boolean isAppInForeground() {
        // Resume and pause overwrite FOREGROUND, so RESUMED and PAUSED also count as foreground;
        // UNKNOWN and BACKGROUND do not.
        return appState == AppState.FOREGROUND || appState == AppState.RESUMED || appState == AppState.PAUSED;
    }

    private void changeState(AppState newState) {
        Logger.d(TAG, "App state " + appState + " -> " + newState);
        appState = newState;
        notifyListeners();
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // The post-increment compares the count before adding, so only the step from 0 to 1
        // notifies; starting B while A is started takes the count from 1 to 2 with no change.
        if (startedActivities++ == 0) {
            changeState(AppState.FOREGROUND);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // The check for zero keeps the count from going negative on a stop with no recorded start;
        // the state changes only when the last started activity stops.
        if (startedActivities > 0 && --startedActivities == 0) {
            changeState(AppState.BACKGROUND);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Sets the state directly instead of through changeState, so no listener is told and
        // nothing is logged.
        appState = AppState.RESUMED;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        appState = AppState.PAUSED;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
