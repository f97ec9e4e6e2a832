/*
 * Decorator that forwards init, prepare and getAppAdapter unchanged to a wrapped coreDelegate.
 * Subclasses override a step, do their own work, then call super to pass control inward.
 * Extensions can wrap each other, so a call travels through every layer before it reaches the core
 * implementation.
 */
package tv.belsario.screen.init.extensions;

import android.annotation.SuppressLint;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.init.base.BaseInitDelegate;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * Calls a real delegate with the extensions
 */
@SuppressLint("LongLogTag")
public class ExtensionInitDelegate extends BaseInitDelegate {

    /**
     * Next delegate inward; it may itself be an extension.
     */
    @VisibleForTesting
    @NonNull
    public final BaseInitDelegate coreDelegate;

    public ExtensionInitDelegate(@NonNull BaseInitDelegate coreDelegate, @NonNull InitState initState) {
        super(initState);
        this.coreDelegate = coreDelegate;
    }

    @Override
    public void init(@NonNull Application application,
                     @NonNull String appId,
                     @NonNull IAppAdapter appAdapter,
                     @NonNull BelsarioOptions options,
                     @NonNull ICommandCallback<Void> initCallback) {
        coreDelegate.init(application, appId, appAdapter, options, initCallback);
    }

    @Override
    public void prepare(@NonNull Application application) {
        coreDelegate.prepare(application);
    }

    @Nullable
    @Override
    public IAppAdapter getAppAdapter() {
        return coreDelegate.getAppAdapter();
    }

    /**
     * Walks the chain recursively, logging each extension's class name and then the innermost
     * delegate. For Validating wrapping Logging wrapping a core delegate, it logs two extension
     * lines then one core line. The class is not compared with any earlier one, so a chain that
     * loops back on itself would never end.
     */
    public void logDelegateChain() {
        Logger.v(TAG, String.format("[Init Delegate Extension] %s", getClass().getSimpleName()));
        if (coreDelegate instanceof ExtensionInitDelegate) {
            ExtensionInitDelegate extensionCoreDelegate = (ExtensionInitDelegate)coreDelegate;
            extensionCoreDelegate.logDelegateChain();
        } else {
            // Real deal
            Logger.v(TAG, String.format("[Init Delegate Core Impl] %s", coreDelegate.getClass().getSimpleName()));
        }
    }
}
