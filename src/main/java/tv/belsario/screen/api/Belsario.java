/*
 * Process-wide facade that the TV app calls. It owns one InitState, an init delegate chain and a
 * presence client. The chain nests four delegates, from outermost to innermost: validating,
 * logging, foreground and the core BelsarioInitDelegate. All four share the same InitState, and
 * the foreground delegate also gets the AppStateMonitor. init hands every argument to the
 * outermost delegate and then asks the chain to log itself; the app adapter is not stored here but
 * requested from the chain on each getAppAdapter call.
 */
package tv.belsario.screen.api;

import android.app.Application;

import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.session.common.BelsarioMemberPresenceClient;
import tv.belsario.screen.api.session.common.SyncMemberPresenceClient;
import tv.belsario.screen.init.BelsarioInitDelegate;
import tv.belsario.screen.init.extensions.ExtensionInitDelegate;
import tv.belsario.screen.init.extensions.ForegroundInitDelegate;
import tv.belsario.screen.init.extensions.LoggingInitDelegate;
import tv.belsario.screen.init.extensions.ValidatingInitDelegate;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * The SDK's entry point for the TV app.
 */
public class Belsario {

    private static Belsario instance;

    private final InitState initState = new InitState();
    private final ExtensionInitDelegate initDelegate = new ValidatingInitDelegate(
            new LoggingInitDelegate(
                    new ForegroundInitDelegate(new BelsarioInitDelegate(initState), initState, AppStateMonitor.getInstance()),
                    initState),
            initState);
    private final BelsarioMemberPresenceClient memberPresenceClient = new SyncMemberPresenceClient();

    /**
     * Created lazily, so the chain and presence client exist once per process.
     */
    public static synchronized Belsario getInstance() {
        if (instance == null) {
            instance = new Belsario();
        }
        return instance;
    }

    public void init(Application application, String appId, IAppAdapter appAdapter, BelsarioOptions options,
                     ICommandCallback<Void> callback) {
        initDelegate.init(application, appId, appAdapter, options, callback);
        initDelegate.logDelegateChain();
    }

    public InitState getInitState() {
        return initState;
    }

    public IAppAdapter getAppAdapter() {
        return initDelegate.getAppAdapter();
    }

    public BelsarioMemberPresenceClient getMemberPresenceClient() {
        return memberPresenceClient;
    }
}
