/*
 * Checks how init behaves. By default it waits for an Activity in the foreground before finishing
 * and joining the channel, while setInitInBackground lets it run at once. It also covers rejected
 * arguments, a second init, the logging level, and an app id that has no config.
 */
package tv.belsario.init;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import tv.belsario.TestSdk;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.controller.ScreenController;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor.AppState;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    private TestSdk sdk;

    @Before
    public void setUp() throws Exception {
        // A new TestSdk for each test clears the singletons the previous test left behind.
        sdk = new TestSdk();
    }

    @Test
    public void initWaitsForTheForegroundThenJoinsTheChannel() {
        sdk.init("test-app", new BelsarioOptions());
        // Nothing has run yet: the callback has not fired and no SyncController exists.
        assertNull(sdk.initResult);
        assertNull(TestSdk.sync());

        sdk.foreground();

        assertEquals("success", sdk.initResult);
        // 3 is the state PresenceTest sees last when a connection completes.
        assertEquals(3, TestSdk.sync().getSessionState());
        assertTrue(ConfigManager.getInstance().isActiveMode());
        assertSame(sdk.adapter, Belsario.getInstance().getAppAdapter());
        InitState state = Belsario.getInstance().getInitState();
        // Init was called before any lifecycle event, so no trigger state was recorded, while the
        // execution happened in the foreground.
        assertNull(state.getTriggerAppState());
        assertEquals(AppState.FOREGROUND, state.getExecutionAppState());
        assertTrue(state.getTriggerTimestamp() > 0);
        // Execution cannot come before the trigger; equal timestamps pass, since both can fall in
        // the same millisecond.
        assertTrue(state.getExecutionTimestamp() >= state.getTriggerTimestamp());
    }

    @Test
    public void initInBackgroundRunsAtOnceWhenTheOptionsAllowIt() {
        sdk.init("test-app", new BelsarioOptions().setInitInBackground(true));

        assertEquals("success", sdk.initResult);
        assertTrue(TestSdk.sync().isConnected());
        // Running at once, before any Activity exists, leaves the execution state UNKNOWN.
        assertEquals(AppState.UNKNOWN, Belsario.getInstance().getInitState().getExecutionAppState());
    }

    @Test
    public void invalidParamsAreUsageErrorsAndStartNothing() {
        BelsarioOptions options = new BelsarioOptions().setInitInBackground(true);
        // A null context, an empty app id and a null adapter are each rejected with one log line.
        Belsario.getInstance().init(null, "test-app", sdk.adapter, options, null);
        Belsario.getInstance().init(getApplication(), "", sdk.adapter, options, null);
        Belsario.getInstance().init(getApplication(), "test-app", null, options, null);

        // Exactly three API USAGE ERROR lines, one per call, under the init delegate's tag.
        assertEquals(3, ShadowLog.getLogsForTag("VZBSDK_BelsarioInitDelegate").stream()
                .filter(log -> log.msg.startsWith("API USAGE ERROR")).count());
        assertFalse(Belsario.getInstance().getInitState().isInitCalled());
        // syncController stays null because init never got past its checks.
        assertNull(ScreenController.getInstance().syncController);
    }

    @Test
    public void aSecondInitIsIgnoredAndCounted() {
        sdk.init("test-app", new BelsarioOptions().setInitInBackground(true));
        // A different app id and adapter, so the assertions show that the second call changed
        // neither.
        Belsario.getInstance().init(getApplication(), "md5-app", new TestSdk.Adapter(),
                new BelsarioOptions().setInitInBackground(true), null);

        // One extra call gives a count of 1, and the first init's adapter and app id stay.
        assertEquals(1, Belsario.getInstance().getInitState().getDuplicateInitCount());
        assertSame(sdk.adapter, Belsario.getInstance().getAppAdapter());
        assertEquals("test-app", ConfigManager.getInstance().getAppID());
    }

    @Test
    public void theLoggingPreferenceIsApplied() {
        // At INFO, info lines are kept and debug lines are dropped.
        sdk.init("test-app", new BelsarioOptions().setInitInBackground(true)
                .setLoggingPreference(BelsarioOptions.LoggingPreference.INFO));
        Logger.i("InitTest", "info");
        Logger.d("InitTest", "debug");

        // Only the info line reached the log; ShadowLog captures what Logger writes.
        assertEquals(1, ShadowLog.getLogsForTag("InitTest").size());
        assertEquals("info", ShadowLog.getLogsForTag("InitTest").get(0).msg);
    }

    @Test
    public void withoutAConfigInitFailsAndNoChannelIsJoined() {
        // An app id with no config behind it.
        sdk.init("no-such-app", new BelsarioOptions().setInitInBackground(true));

        assertEquals("failure", sdk.initResult);
        assertFalse(ConfigManager.getInstance().isActiveMode());
        // With a failed config the screen never creates its sync controller, so no channel is
        // joined.
        assertNull(ScreenController.getInstance().syncController);
    }
}
