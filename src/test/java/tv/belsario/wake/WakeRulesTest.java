/*
 * Sends messages from a simulated phone to a TestSdk TV and checks which wake locks the TV takes,
 * read from the log under the tag VZBSDK_PowerAndScreenSaver. locks clears that log after reading
 * it, so tests call it once to drop locks from earlier messages. setUp gives each test a fresh SDK
 * and phone, and start can be called again to switch app and channel.
 */
package tv.belsario.wake;

import static org.junit.Assert.*;

import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import tv.belsario.TestSdk;
import tv.belsario.screen.api.BelsarioOptions;

@RunWith(RobolectricTestRunner.class)
public class WakeRulesTest {

    private static final String WAKE = "wakeUp";
    private static final String SAVER = "suppressScreenSaver";

    private TestSdk sdk;
    private TestSdk.Phone phone;

    @Before
    public void setUp() throws Exception {
        start("test-app", TestSdk.TV_CHANNEL);
    }

    private void start(String appId, String channel) throws Exception {
        sdk = new TestSdk();
        sdk.init(appId, new BelsarioOptions().setLoggingPreference(BelsarioOptions.LoggingPreference.INFO));
        sdk.foreground();
        phone = new TestSdk.Phone("phone", channel);
    }

    /** The wake locks acquired since the last call, by kind. */
    private String locks() {
        List<String> kinds = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VZBSDK_PowerAndScreenSaver")) {
            // Lines without this prefix stay whole and would make the comparison fail.
            kinds.add(item.msg.replace("Acquired wake lock belsario:", ""));
        }
        ShadowLog.clear();
        return String.join(" ", kinds);
    }

    @Test
    public void aPhoneStartingAVideoWakesTheScreen() throws Exception {
        phone.send("hello", "req", "NONE");
        // The first hello of a session wakes the screen, so its locks are dropped here.
        locks();

        phone.send("start_video", "req", "0");

        assertEquals(WAKE + " " + SAVER, locks());
        // The latest lock is the screen-saver one, taken after wakeUp, and it is still held.
        PowerManager.WakeLock saver = ShadowPowerManager.getLatestWakeLock();
        assertTrue(saver.isHeld());
    }

    @Test
    public void exitAndHelloAnswersChangeNothing() throws Exception {
        phone.send("exit", "req", "NONE");
        phone.send("hello", "rsp", "NONE");
        phone.send("hello", "int", "NONE");

        assertEquals("", locks());
    }

    @Test
    public void aNewSenderSessionOrALongSilenceWakesTheScreen() throws Exception {
        phone.send("hello", "req", "NONE");
        assertEquals(WAKE + " " + SAVER, locks());

        phone.send("hello", "req", "NONE");
        assertEquals("", locks());

        phone.sessionId = "second-session";
        phone.send("hello", "req", "NONE");
        assertEquals(WAKE + " " + SAVER, locks());

        // Setting the last message 12,001 ms in the past counts as a long silence, so a hello from
        // the same session wakes the screen again.
        ReflectionHelpers.setField(TestSdk.sync(), "lastMessageTime", System.currentTimeMillis() - 12_001);
        phone.send("hello", "req", "NONE");
        assertEquals(WAKE + " " + SAVER, locks());
    }

    @Test
    public void otherBodiesSuppressTheScreenSaverAndWakeOnlyWhenConfigured() throws Exception {
        phone.send("hello", "req", "NONE");
        locks();
        phone.send("pause", "req", "NONE");
        assertEquals(WAKE + " " + SAVER, locks());

        // With this app id and channel, a later message only suppresses the screen saver.
        start("md5-app", TestSdk.MD5_CHANNEL);
        phone.send("hello", "req", "NONE");
        locks();
        phone.send("pause", "req", "NONE");
        assertEquals(SAVER, locks());
    }

    @Test
    public void theWakeLockTurnsTheScreenOn() {
        tv.belsario.screen.controller.PowerAndScreenSaverController.wakeUp();

        int flags = ReflectionHelpers.getField(ShadowPowerManager.getLatestWakeLock(), "mFlags");
        // ACQUIRE_CAUSES_WAKEUP makes Android turn the screen on when the lock is acquired.
        assertEquals(PowerManager.ACQUIRE_CAUSES_WAKEUP, flags & PowerManager.ACQUIRE_CAUSES_WAKEUP);
    }
}
