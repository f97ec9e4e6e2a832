/*
 * Checks the metrics the screen fires by reading the log lines written under LogMetrics.TAG, each
 * one an event name, a space and a JSON object of properties. lines and fired parse those lines,
 * so the assertions see each event's properties in firing order. The tests cover the launch event
 * and the first remote, events kept until the config exists, a remote event tried again once
 * launch defaults are set, whether a video came from a phone, and how app states fold into two
 * values.
 */
package tv.belsario.metrics;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import store.IdStore;
import tv.belsario.TestSdk;
import tv.belsario.screen.api.messages.UserMessage;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.metrics.MetricsAdapter;
import tv.belsario.sync.SyncMessages;
import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor.AppState;

@RunWith(RobolectricTestRunner.class)
public class MetricsTest {

    private TestSdk sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new TestSdk();
    }

    /** The lines the analytics stand-in wrote, as "EVENT {props}". */
    private static List<String> lines() {
        List<String> lines = new ArrayList<>();
        // Every line under this tag counts, so the list order is the order in which events were
        // written.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LogMetrics.TAG)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** The props of the events fired with this name, in order. */
    private static List<JSONObject> fired(String event) throws Exception {
        List<JSONObject> props = new ArrayList<>();
        for (String line : lines()) {
            // The trailing space makes the name match only the whole first word of a line.
            if (line.startsWith(event + " ")) {
                // Cutting the name and its space leaves the JSON, e.g. "SCREEN_AD_VIEW {...}"
                // drops its first 15 characters.
                props.add(new JSONObject(line.substring(event.length() + 1)));
            }
        }
        return props;
    }

    @Test
    public void theScreenReportsItsLaunchAndItsFirstRemote() throws Exception {
        sdk.start("test-app");
        // The launch event carries the init state and the duplicate count.
        JSONObject launched = fired("SCREEN_LAUNCHED").get(0);
        assertEquals("uuid:03cbdeb0-7841-393f-8ee9-5afbdc804059::urn:belsario-tv:service:screen:1:robolectric",
                launched.getString("distinct_id"));
        // The SDK id is whatever IdStore persisted, so the test compares against the store rather
        // than a fixed value.
        assertEquals(IdStore.INSTANCE.getSdkId(), launched.getString("SCREEN_SDK_ID"));
        // Init was called before any lifecycle change, so the trigger state is logged as NULL.
        assertEquals("NULL", launched.getString("SCREEN_INIT_TRIGGER_APP_STATE"));
        assertEquals("FOREGROUND", launched.getString("SCREEN_INIT_EXECUTION_APP_STATE"));
        assertEquals(0, launched.getInt("SCREEN_INIT_DUPLICATE_INIT_COUNT"));
        assertEquals("4.3.0-rc5-presence-api", launched.getString("SCREEN_SDK_VERSION"));
        assertFalse(launched.getString("IPV6_ADDRESS").isEmpty());

        TestSdk.Phone phone = new TestSdk.Phone("phone");
        // Two bodies, hello and play, from the same phone.
        phone.send("hello", "req", "NONE");
        phone.send("play", "req", "NONE");
        List<JSONObject> remotes = fired("SCREEN_REMOTE_CONNECTED");
        // Only one SCREEN_REMOTE_CONNECTED for that phone, despite its two messages.
        assertEquals(1, remotes.size());
        // The event nests the phone's remoteinfo under CONNECTED_REMOTE.
        assertEquals("phone-session", remotes.get(0).getJSONObject("CONNECTED_REMOTE").getString("REMOTE_NETWORK_SESSION_ID"));

        String sdkId = IdStore.INSTANCE.getSdkId();
        // A second fresh SDK in the same test: its launch reuses the stored SDK id, since
        // SharedPreferences are not cleared by the TestSdk constructor.
        new TestSdk().start("test-app");
        assertEquals(sdkId, fired("SCREEN_LAUNCHED").get(1).getString("SCREEN_SDK_ID"));
    }

    @Test
    public void eventsBeforeTheConfigAreKeptAndSentInOrder() throws Exception {
        // Fired before any init, so they are saved and nothing is logged yet.
        MetricsAdapter.trackScreenTvSignin(new UserMessage("u1", "login", null));
        // A null message adds no line: the later checks find the view start right after the single
        // signin.
        MetricsAdapter.trackScreenTvSignin(null);
        MetricsAdapter.trackScreenTvViewStart("d", "v", "title", 10, false);
        assertTrue(lines().isEmpty());

        sdk.start("test-app");

        List<String> lines = lines();
        // Saved events come out in the order they were tracked, ahead of the launch event.
        assertTrue(lines.get(0).startsWith("SCREEN_TV_SIGNIN "));
        assertTrue(lines.get(1).startsWith("SCREEN_TV_VIEW_START "));
        assertTrue(lines.get(2).startsWith("SCREEN_LAUNCHED "));
        JSONObject signin = fired("SCREEN_TV_SIGNIN").get(0);
        // USER_FULLNAME is empty when the message gives none, hence the trailing space.
        assertEquals("u1 login ", signin.getString("USER_ID") + " " + signin.getString("USER_LOGIN") + " " + signin.getString("USER_FULLNAME"));
    }

    @Test
    public void aRemoteBeforeTheLaunchDefaultsIsTriedAgain() throws Exception {
        sdk.start("test-app");
        // Undoes the defaults the launch set, so the next remote arrives before them and gets no
        // event.
        org.robolectric.util.ReflectionHelpers.setStaticField(MetricsAdapter.class, "defaultsSet", false);
        TestSdk.Phone phone = new TestSdk.Phone("phone");
        phone.send("hello", "req", "NONE");
        assertTrue(fired("SCREEN_REMOTE_CONNECTED").isEmpty());

        // With the defaults set again, the next hello from the same phone fires the remote event
        // it missed.
        MetricsAdapter.trackScreenLaunched(false, "");
        phone.send("hello", "req", "NONE");
        // Exactly one, so the earlier attempt was not counted as fired.
        assertEquals(1, fired("SCREEN_REMOTE_CONNECTED").size());
    }

    @Test
    public void videoEventsTellWhetherAPhoneStartedTheVideo() throws Exception {
        sdk.start("test-app");
        TestSdk.Phone phone = new TestSdk.Phone("phone");
        // A start_video from the phone marks "from-phone" as launched from a phone.
        phone.send(tv.belsario.screen.sync.SyncMessageJson.addVideoInfo(
                SyncMessages.createBodyWithCmd("video", "start_video", "req", "0"), new VideoInfo("from-phone")));

        MetricsAdapter.trackScreenTvViewStart("d", "from-phone", "Title", 600, false);
        // "local" never came from a phone, so its event reports false.
        MetricsAdapter.trackScreenTvViewDuration("d", "local", "Local", true, 60, 1, 600, 120, 2);
        MetricsAdapter.trackScreenAdView("d", "from-phone", "Title", 30, 600, false, "ad-1", 15);

        JSONObject start = fired("SCREEN_TV_VIEW_START").get(0);
        assertTrue(start.getBoolean("IS_VIDEO_LAUNCHED_FROM_PHONE"));
        // Durations pass through unchanged, e.g. 600 given, 600 logged.
        assertEquals(600, start.getLong("VIDEO_DURATION_MS"));
        JSONObject duration = fired("SCREEN_TV_VIEW_DURATION").get(0);
        assertFalse(duration.getBoolean("IS_VIDEO_LAUNCHED_FROM_PHONE"));
        assertEquals(120, duration.getLong("VIDEO_ELAPSED_TIME_MS"));
        assertTrue(duration.getBoolean("IS_LIVE"));
        JSONObject ad = fired("SCREEN_AD_VIEW").get(0);
        assertTrue(ad.getBoolean("IS_VIDEO_LAUNCHED_FROM_PHONE"));
        assertEquals("ad-1 15 ANDROID_TV", ad.getString("AD_ID") + " " + ad.getLong("AD_DURATION") + " " + ad.getString("SCREEN_DEVICE_TYPE"));
    }

    @Test
    public void appStatesFoldIntoForegroundAndBackground() {
        // PAUSED still counts as the foreground; only BACKGROUND maps to background, and null
        // becomes the string "NULL".
        assertEquals("FOREGROUND", MetricsAdapter.appStateToString(AppState.RESUMED));
        assertEquals("FOREGROUND", MetricsAdapter.appStateToString(AppState.PAUSED));
        assertEquals("BACKGROUND", MetricsAdapter.appStateToString(AppState.BACKGROUND));
        assertEquals("UNKNOWN", MetricsAdapter.appStateToString(AppState.UNKNOWN));
        assertEquals("NULL", MetricsAdapter.appStateToString(null));
    }
}
