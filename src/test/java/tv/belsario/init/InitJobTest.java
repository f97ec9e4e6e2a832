package tv.belsario.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.TestSdk;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor.AppState;

@RunWith(RobolectricTestRunner.class)
public class InitJobTest {

    private TestSdk sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new TestSdk();
    }

    @Test
    public void initInForegroundWithConfigJoinsTheChannel() {
        sdk.start("test-app");

        assertEquals("success", sdk.initResult);
        assertEquals(3, TestSdk.sync().getSessionState());
        assertTrue(ConfigManager.getInstance().isActiveMode());
        assertSame(sdk.adapter, Belsario.getInstance().getAppAdapter());
        InitState state = Belsario.getInstance().getInitState();
        assertEquals(AppState.FOREGROUND, state.getExecutionAppState());
        assertTrue(state.getExecutionTimestamp() >= state.getTriggerTimestamp());
        assertNull(state.getTriggerAppState());
    }
}
