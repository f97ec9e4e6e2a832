/*
 * Checks presence on the screen's channel. A subscribed listener hears JOIN and LEAVE as phones
 * come and go, and getMembers tracks who is there. The tests also follow the session state through
 * cleanup and reconnecting, the computed channel used when the config names none, what the screen
 * does when the app goes to the background, and a few config lookups.
 */
package tv.belsario.presence;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import tv.belsario.TestSdk;
import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.session.common.BelsarioMemberPresenceClient;
import tv.belsario.screen.api.session.model.presence.PresenceEvent;
import tv.belsario.screen.api.session.model.presence.PresenceEventResult;
import tv.belsario.screen.sync.SyncController;

@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

    /**
     * The channel the screen joins under leave-app, whose config has an empty channel id.
     */
    private static final String LEAVE_APP_CHANNEL = "f1991a0cdf78ad5c7eafa162fde42aaa";

    private TestSdk sdk;
    /**
     * Session states in the order the listener received them.
     */
    private final List<Integer> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        sdk = new TestSdk();
    }

    /**
     * Joins the event names one phone heard, e.g. "JOIN LEAVE JOIN"; the screen is the only other
     * member, so these are its joins and leaves.
     */
    private String tvEvents(TestSdk.Phone phone) {
        StringBuilder events = new StringBuilder();
        for (PresenceEventResult result : phone.presence) {
            events.append(result.getEvent()).append(' ');
        }
        return events.toString().trim();
    }

    @Test
    public void subscribersSeePhonesJoinAndLeave() throws Exception {
        sdk.start("test-app");
        BelsarioMemberPresenceClient client = Belsario.getInstance().getMemberPresenceClient();
        List<PresenceEventResult> heard = new ArrayList<>();
        // A Kotlin Function1 called from Java must return Unit.INSTANCE.
        Function1<PresenceEventResult, Unit> listener = result -> {
            heard.add(result);
            return Unit.INSTANCE;
        };
        client.subscribe(listener);

        TestSdk.Phone phone = new TestSdk.Phone("phone");
        assertEquals(new PresenceEventResult(PresenceEvent.JOIN, phone.device), heard.get(0));
        assertEquals(List.of(phone.device), client.getMembers());

        phone.leave();
        assertEquals(new PresenceEventResult(PresenceEvent.LEAVE, phone.device), heard.get(1));
        assertTrue(client.getMembers().isEmpty());

        // After unsubscribing, the join of "other" adds nothing to heard but still shows in
        // getMembers.
        client.unsubscribe(listener);
        new TestSdk.Phone("other");
        assertEquals(2, heard.size());
        assertEquals(1, client.getMembers().size());
    }

    @Test
    public void aPhoneAlreadyOnTheChannelIsAMember() throws Exception {
        // The phone joins before the screen exists; the screen still lists it, and the phone sees
        // the screen join.
        TestSdk.Phone phone = new TestSdk.Phone("early");
        sdk.start("test-app");

        assertEquals(List.of(phone.device), Belsario.getInstance().getMemberPresenceClient().getMembers());
        assertEquals("JOIN", tvEvents(phone));
    }

    @Test
    public void sessionStateFollowsTheConnection() throws Exception {
        sdk.start("test-app");
        SyncController sync = TestSdk.sync();
        sync.addSessionStateListener(states::add);

        // cleanup and init together produce 1, 1, 2, 3, ending connected.
        sync.cleanup();
        assertFalse(sync.isConnected());
        sync.init();
        assertEquals(List.of(1, 1, 2, 3), states);
        assertTrue(sync.isConnected());

        // Connecting to an empty channel id fails: the state goes to 2, then back to 1, and the
        // session is no longer connected.
        ReflectionHelpers.callInstanceMethod(sync, "connectChannel",
                ReflectionHelpers.ClassParameter.from(String.class, ""));
        assertEquals(List.of(2, 1), states.subList(4, 6));
        assertFalse(sync.isConnected());
    }

    @Test
    public void withoutAConfiguredChannelTheScreenJoinsTheMd5Channel() throws Exception {
        // The phone waits on MD5_CHANNEL before the screen starts, since md5-app's config names no
        // channel.
        TestSdk.Phone phone = new TestSdk.Phone("phone", TestSdk.MD5_CHANNEL);
        sdk.start("md5-app");
        assertEquals("JOIN", tvEvents(phone));

        // A second fresh SDK: leave-app's empty channel id also leads to a computed channel rather
        // than the empty one.
        sdk = new TestSdk();
        phone = new TestSdk.Phone("other", LEAVE_APP_CHANNEL);
        sdk.start("leave-app");
        assertEquals("JOIN", tvEvents(phone));
    }

    @Test
    public void inTheBackgroundTheScreenSaysOllehOrLeaves() throws Exception {
        sdk.start("test-app");
        TestSdk.Phone phone = new TestSdk.Phone("phone");
        // Stopping the Activity sends an olleh of type upd, and under test-app the screen stays
        // connected.
        sdk.activity.stop();
        assertEquals("upd", phone.last("olleh").getString("type"));
        assertTrue(TestSdk.sync().isConnected());

        // leave-app turns off olleh-only, so after the olleh the screen also leaves the channel:
        // state 1 and a LEAVE.
        TestSdk leaving = new TestSdk().start("leave-app");
        phone = new TestSdk.Phone("phone", LEAVE_APP_CHANNEL);
        leaving.activity.stop();
        assertEquals("olleh", phone.received.get(phone.received.size() - 1).getString("cmd"));
        assertEquals(1, TestSdk.sync().getSessionState());
        // Back in the foreground it joins again, giving JOIN LEAVE JOIN.
        leaving.activity.start();
        assertEquals("JOIN LEAVE JOIN", tvEvents(phone));

        // Under md5-app no olleh is sent on stop.
        TestSdk staying = new TestSdk().start("md5-app");
        phone = new TestSdk.Phone("phone", TestSdk.MD5_CHANNEL);
        staying.activity.stop();
        assertNull(phone.last("olleh"));
    }

    @Test
    public void configLookups() throws Exception {
        ConfigManager config = ConfigManager.getInstance();
        config.init(getApplication(), "leave-app");
        // The configured false overrides the default true.
        assertFalse(config.getFeatureBooleanConfig("syncModule.shouldDisconnectOnBackgroundWithJustOlleh", true));
        // A missing key returns the default.
        assertTrue(config.getFeatureBooleanConfig("syncModule.missing", true));
        // A path through a string value rather than an object also falls back to the default.
        assertTrue(config.getFeatureBooleanConfig("syncChannel.channelId.deeper", true));
        assertEquals("", config.getSyncChannelConfig().getChannelId());
        try {
            // leave-app has no external IP, so the getter throws ConfigDBException.
            config.getExternalIPV4Address();
            throw new AssertionError("no external IP in the config");
        } catch (ConfigDBException expected) {
        }

        config.init(getApplication(), "md5-app");
        // With no syncChannel section at all the config object is null, unlike leave-app's empty
        // id.
        assertNull(config.getSyncChannelConfig());
    }
}
