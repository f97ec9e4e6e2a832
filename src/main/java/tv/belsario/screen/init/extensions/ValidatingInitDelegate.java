/*
 * Extension that stops init when its arguments are invalid or when init has already been called,
 * and reports both cases. A valid first call marks init as started in the state tracker before it
 * forwards to the wrapped delegate.
 */
package tv.belsario.screen.init.extensions;

import android.annotation.SuppressLint;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.init.base.BaseInitDelegate;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.utils.ICommandCallback;

/**
 * ValidatingInitDelegate validates the init params and also makes sure to warn
 * if init is called more than once.
 */
@SuppressLint("LongLogTag")
public class ValidatingInitDelegate extends ExtensionInitDelegate {

    public ValidatingInitDelegate(@NonNull BaseInitDelegate coreDelegate, @NonNull InitState initState) {
        super(coreDelegate, initState);
    }

    private boolean validateParams(Application application,
                                   String appId,
                                   IAppAdapter appAdapter,
                                   BelsarioOptions options) {
        if (application == null) {
            Log.e(TAG, "API USAGE ERROR - Init API must not be called with a null Application reference.");
            return false;
        }
        // TextUtils.isEmpty treats both null and "" as empty.
        if (TextUtils.isEmpty(appId)) {
            Log.e(TAG, "API USAGE ERROR - Init API must not be called with an empty app Id.");
            return false;
        }
        if (appAdapter == null) {
            Log.e(TAG, "API USAGE ERROR - Init API must not be called with a null IAppAdapter reference.");
            return false;
        }
        if (options == null) {
            Log.e(TAG, "API USAGE ERROR - Init API must not be called with a null BelsarioOptions reference.");
            return false;
        }
        return true;
    }

    @Override
    public void init(@NonNull Application application,
                     @NonNull String appId,
                     @NonNull IAppAdapter appAdapter,
                     @NonNull BelsarioOptions options,
                     @NonNull ICommandCallback<Void> initCallback) {

        // On invalid arguments it returns without invoking initCallback and without telling the
        // state tracker.
        if (!validateParams(application, appId, appAdapter, options)) {
            return;
        }

        // A duplicate call is reported to the tracker and dropped, and its initCallback is never
        // invoked.
        if (initState.isInitCalled()) {
            Log.w(TAG, "Ignoring duplicate Belsario SDK initialization API call");
            initState.getStateTracker().onDuplicateInit();
            return;
        } else {
            // The start is recorded before any wrapped delegate runs.
            initState.getStateTracker().onInitStarted();
        }

        super.init(application, appId, appAdapter, options, initCallback);
    }
}
