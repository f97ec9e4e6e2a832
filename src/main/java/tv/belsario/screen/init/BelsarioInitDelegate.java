/*
 * The innermost init step. It records the init, sets up id storage and metrics, and loads the
 * app's config. Only if a config was found does it keep the app adapter, start the
 * ScreenController and report success. A missing config ends init early with onFailure, leaving
 * the screen controller unstarted and the adapter as it was before, so getAppAdapter returns the
 * adapter from the last successful init, or null if none has succeeded.
 */
package tv.belsario.screen.init;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import store.IdStore;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.controller.ScreenController;
import tv.belsario.screen.init.base.BaseInitDelegate;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.screen.metrics.MetricsAdapter;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * The core init that the extension delegates wrap: config, metrics and the screen controller.
 */
public class BelsarioInitDelegate extends BaseInitDelegate {

    private IAppAdapter appAdapter;

    public BelsarioInitDelegate(@NonNull InitState initState) {
        super(initState);
    }

    @Override
    public void prepare(Application application) {
        // prepare only gives ScreenController its application context, which is all the volume
        // methods and wakeUp read from it.
        ScreenController.getInstance().context = application.getApplicationContext();
    }

    @Override
    public void init(@NonNull Application application,
                     @NonNull String appId,
                     @NonNull IAppAdapter appAdapter,
                     @NonNull BelsarioOptions belsarioOptions,
                     @NonNull ICommandCallback<Void> initCallback) {
        // Counted before any check, so a failed init is also tracked as executed.
        initState.getStateTracker().onInitExecuted();
        IdStore.INSTANCE.init(application);
        // Metrics are set up before the config exists and finished by onInitPostConfig once a
        // config has loaded.
        MetricsAdapter.init(null);
        ConfigManager.getInstance().init(application, appId);
        if (!ConfigManager.getInstance().isActiveMode()) {
            Logger.e(TAG, "No config for app " + appId + ": the SDK stays inactive");
            initCallback.onFailure(BelsarioError.newError("No config for app " + appId));
            return;
        }
        MetricsAdapter.onInitPostConfig();
        // kept before the channel is joined: a remote's command may come in at once
        this.appAdapter = appAdapter;
        ScreenController.getInstance().init(application.getApplicationContext());
        MetricsAdapter.trackScreenLaunched(false, "");
        initCallback.onSuccess(null);
    }

    @Nullable
    @Override
    public IAppAdapter getAppAdapter() {
        return appAdapter;
    }
}
