/*
 * Extension that defers init until the app is in the foreground unless the options allow
 * background init. init first runs prepare, which initializes the AppStateMonitor once, and
 * registers the monitor in the shared state tracker if none is there yet. In the background, init
 * saves its arguments and listens for app state changes; onForeground replays init with them, and
 * this time it passes through to the wrapped delegate.
 */
package tv.belsario.screen.init.extensions;

import android.app.Application;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.init.base.BaseInitDelegate;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateListener;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * ForegroundInitDelegate kicks in init process once the application is in foreground
 */
public class ForegroundInitDelegate extends ExtensionInitDelegate implements AppStateListener {

    private final AppStateMonitor appStateMonitor;
    private boolean isMonitorInitialized;
    /**
     * Non-null only while an init is waiting for the foreground.
     */
    private InitParams pendingParams;
    /**
     * Kept apart from InitParams and reused when onForeground replays init.
     */
    private ICommandCallback<Void> callback;

    public ForegroundInitDelegate(@NonNull BaseInitDelegate coreDelegate,
                           @NonNull InitState initState,
                           @NonNull AppStateMonitor appStateMonitor) {
        super(coreDelegate, initState);
        this.appStateMonitor = appStateMonitor;
    }

    @Override
    public void init(@NonNull Application application,
                     @NonNull String appId,
                     @NonNull IAppAdapter appAdapter,
                     @NonNull BelsarioOptions options,
                     @NonNull ICommandCallback<Void> initCallback) {

        // Keep the callback for further delayed on foreground calls
        callback = initCallback;

        // Runs before the foreground check, so the monitor is initialized before isAppInForeground
        // is asked.
        prepare(application);
        // Register the app state monitor if it has not already been set
        if (initState.getAppStateMonitor() == null) {
            initState.getStateTracker().setAppStateMonitor(appStateMonitor);
        }

        // If we're not in foreground in init, let's wait until we are to actually
        // kick off the SDK
        if (!options.shouldInitInBackground() && !appStateMonitor.isAppInForeground()) {
            Logger.w(TAG, "App is NOT in foreground, saving init params.");
            pendingParams = new InitParams(application, appId, appAdapter, options);
            appStateMonitor.addListener(this);
            return;
        }

        // Cleared before forwarding, so a later onForeground does not run init a second time.
        pendingParams = null;
        super.init(application, appId, appAdapter, options, initCallback);
    }

    @Override
    public void prepare(@NonNull Application application) {
        // Ensure that we init AppStateMonitor
        if (!isMonitorInitialized) {
            // The flag is set before the monitor's init runs, so repeated prepare calls, including
            // the one inside a replayed init, initialize the monitor only once.
            isMonitorInitialized = true;
            Logger.i(TAG, "Initializing AppStateMonitor");
            appStateMonitor.init(application);
        }
        super.prepare(application);
    }

    @Override
    public void onForeground() {
        Logger.d(TAG, "onForeground: savedInitParams = " + pendingParams);
        // Re-enters this class's own init, which runs prepare and the foreground check again
        // before forwarding.
        if (pendingParams != null) {
            init(
                    pendingParams.application, pendingParams.appId,
                    pendingParams.appAdapter, pendingParams.options,
                    callback);
        }
    }

    @Override
    public void onBackground() {
        Logger.d(TAG, "onBackground: do nothing");
    }

    private static class InitParams {
        Application application;
        String appId;
        IAppAdapter appAdapter;
        BelsarioOptions options;

        public InitParams(Application application, String appId, IAppAdapter appAdapter, BelsarioOptions options) {
            this.application = application;
            this.appId = appId;
            this.appAdapter = appAdapter;
            this.options = options;
        }

        @NonNull
        @Override
        public String toString() {
            // Used by the onForeground log line.
            return "InitParams{" +
                    "application=" + application +
                    ", appId='" + appId + '\'' +
                    ", appAdapter=" + appAdapter +
                    ", belsarioOptions=" + options +
                    '}';
        }
    }
}
