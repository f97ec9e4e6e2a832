/*
 * Extension that sets the global Logger level from the options' logging preference, then forwards
 * init to the wrapped delegate.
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

/**
 * LoggingInitDelegate takes care of applying the logging preference
 */
public class LoggingInitDelegate extends ExtensionInitDelegate {

    public LoggingInitDelegate(@NonNull BaseInitDelegate coreDelegate, @NonNull InitState initState) {
        super(coreDelegate, initState);
    }

    /**
     * INFO and VERBOSE map to the same Logger levels; any other preference turns logging off with
     * NONE.
     */
    private void applyLoggingPreference(BelsarioOptions.LoggingPreference loggingPreference) {
        switch (loggingPreference) {
            case INFO:
                Logger.setLogLevel(Logger.TYPE.INFO);
                break;
            case VERBOSE:
                Logger.setLogLevel(Logger.TYPE.VERBOSE);
                break;
            default:
                Logger.setLogLevel(Logger.TYPE.NONE);
                break;
        }
    }

    @Override
    public void init(@NonNull Application application,
                     @NonNull String appId,
                     @NonNull IAppAdapter appAdapter,
                     @NonNull BelsarioOptions options,
                     @NonNull ICommandCallback<Void> initCallback) {

        // Applied before forwarding, so delegates further in already log at the chosen level.
        applyLoggingPreference(options.getLoggingPreference());

        super.init(application, appId, appAdapter, options, initCallback);
    }
}
