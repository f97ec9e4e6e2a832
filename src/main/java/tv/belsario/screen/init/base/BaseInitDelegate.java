/*
 * Base type for the init delegate chain: every delegate holds the shared InitState and must
 * implement init, prepare and getAppAdapter.
 */
package tv.belsario.screen.init.base;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.utils.ICommandCallback;

abstract public class BaseInitDelegate {

    protected static final String TAG = "VZBSDK_BelsarioInitDelegate";

    /**
     * Shared by all delegates in a chain, because each one is built with the same InitState.
     */
    @NonNull
    protected InitState initState;

    public BaseInitDelegate(@NonNull InitState initState) {
        this.initState = initState;
    }

    abstract public void init(@NonNull Application application,
                              @NonNull String appId,
                              @NonNull IAppAdapter appAdapter,
                              @NonNull BelsarioOptions belsarioOptions,
                              @NonNull ICommandCallback<Void> initCallback);

    /**
     * Unlike init, this takes no callback and carries no nullness annotation here.
     */
    abstract public void prepare(Application application);

    @Nullable
    abstract public IAppAdapter getAppAdapter();

    /// Base implementation has the init state getter
    @NonNull
    public InitState getInitState() {
        return initState;
    }
}
