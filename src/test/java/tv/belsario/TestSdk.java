/*
 * Gives each Robolectric test a fresh SDK: the constructor clears the static singletons, the saved
 * metrics and the channels map, so an earlier test's state cannot leak in, and it fixes the
 * device's ANDROID_ID. Tests then call init, or start, which runs init and then brings an Activity
 * to the foreground, and afterwards read the adapter's recorded calls and initResult. Phone joins
 * a channel through its own InProcessChannelProvider. The channels map is static, so every
 * instance of that class shares it, and bodies and presence changes published on a channel id can
 * reach the other members there.
 */
package tv.belsario;

import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.Activity;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.belsario.metrics.MetricsProperties;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.session.model.device.BelsarioDevice;
import tv.belsario.screen.api.session.model.device.BelsarioDeviceType;
import tv.belsario.screen.api.session.model.presence.PresenceEventResult;
import tv.belsario.screen.controller.ScreenController;
import tv.belsario.screen.metrics.MetricsAdapter;
import tv.belsario.screen.sync.SyncController;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.InProcessChannelProvider;
import tv.belsario.sync.SyncMessages;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/** A TV app and its phones, for the tests; each test starts from a new SDK. */
public class TestSdk {

    /**
     * Phones built without a channel join this id; the tests that start test-app expect the screen
     * to be on it too.
     */
    public static final String TV_CHANNEL = "living-room-test-app";
    /** md5("md5-app:ANDROID_TV:" + the uuid of device id tv-1): md5-app's config names no channel */
    public static final String MD5_CHANNEL = "8071f44935a8f0a6b37144cb3ae6f149";

    /**
     * Passed to init, so every command the SDK hands to the TV app lands here for the test to
     * check.
     */
    public final Adapter adapter = new Adapter();
    /**
     * Null until init's callback runs, then "success" or "failure"; it stays null while init waits
     * for the foreground.
     */
    public String initResult;
    /**
     * Set by foreground(); tests stop and start it to move the app between the background and the
     * foreground.
     */
    public ActivityController<Activity> activity;

    /** Static state outlives a test in Robolectric's sandbox. */
    public TestSdk() {
        // The old monitor is unregistered before its instance is cleared; otherwise it would keep
        // receiving lifecycle callbacks alongside the new one.
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(AppStateMonitor.getInstance());
        // Nulls the singletons so no SDK object from an earlier test is reused.
        setStaticField(Belsario.class, "instance", null);
        setStaticField(AppStateMonitor.class, "instance", null);
        setStaticField(ScreenController.class, "instance", null);
        // Metrics start disabled with no launch defaults; MetricsTest clears defaultsSet again
        // mid-test to rerun that case.
        setStaticField(MetricsAdapter.class, "enabled", false);
        setStaticField(MetricsAdapter.class, "defaultsSet", false);
        ((List<?>) getStaticField(MetricsAdapter.class, "savedEvents")).clear();
        ((Map<?, ?>) getStaticField(InProcessChannelProvider.class, "channels")).clear();
        // Restores the flag that RemoteCommandsTest turns off, so status is withheld again until a
        // remote has spoken.
        SyncController.filterStatusWithoutRemote = true;
        // A fixed ANDROID_ID gives a stable device id; the hello reply reports "tv-1".
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "tv-1");
    }

    /**
     * Stores the outcome of the ICommandCallback in initResult; with default options the callback
     * only fires after foreground() has run.
     */
    public void init(String appId, BelsarioOptions options) {
        Belsario.getInstance().init(RuntimeEnvironment.getApplication(), appId, adapter, options, new ICommandCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                initResult = "success";
            }

            @Override
            public void onFailure(BelsarioError error) {
                initResult = "failure";
            }
        });
    }

    /** The app's Activity comes to the foreground. */
    public TestSdk foreground() {
        // setup() takes the Activity through create, start and resume, and the SDK sees that as
        // the foreground.
        activity = Robolectric.buildActivity(Activity.class).setup();
        return this;
    }

    /** Inits in the background, then brings the app to the foreground: the SDK starts. */
    public TestSdk start(String appId) {
        // Default options defer init, so it only completes once the foreground() call that follows
        // has run.
        init(appId, new BelsarioOptions());
        return foreground();
    }

    /**
     * Null until init has succeeded; tests use it to check the session and to send from the screen
     * side.
     */
    public static SyncController sync() {
        return ScreenController.getInstance().syncController;
    }

    /**
     * Builds the status the adapter will report, e.g. status("v1", null, 600, 601) gives a
     * position past the duration, which RemoteCommandsTest sees sent as IDLE at 0.
     */
    public static VideoStatus status(String guid, String luid, int duration, int position) {
        VideoStatus status = new VideoStatus();
        status.mGUID = guid;
        status.mLUID = luid;
        status.setDuration(duration);
        status.setPosition(position);
        return status;
    }

    /**
     * Records each call as a short string, e.g. "start v1 30" or "stop 1", so a test can compare
     * the whole sequence in one assertion.
     */
    public static class Adapter implements IAppAdapter {
        public final List<String> calls = new ArrayList<>();
        public VideoInfo started;
        public CustomEvent event;
        /**
         * Returned as it is by getVideoStatus; tests replace it before asking the screen for
         * status.
         */
        public VideoStatus status = new VideoStatus();

        public void start(VideoInfo videoInfo, int position) {
            started = videoInfo;
            calls.add("start " + videoInfo.getGUID() + " " + position);
        }

        public void stop(int statusCode) {
            calls.add("stop " + statusCode);
        }

        public void play() {
            calls.add("play");
        }

        public void pause() {
            calls.add("pause");
        }

        public void seek(int position) {
            calls.add("seek " + position);
        }

        public VideoStatus getVideoStatus() {
            return status;
        }

        public void onEvent(CustomEvent event) {
            this.event = event;
            calls.add("event " + event.getType());
        }
    }

    /** A phone on a channel, through the channel stand-in. */
    public static class Phone implements IChannelProvider.IMessageCallback, IChannelProvider.IPresenceCallback,
            IChannelProvider.IChannelStatusCallback {
        public final BelsarioDevice device;
        public final List<JSONObject> received = new ArrayList<>();
        public final List<PresenceEventResult> presence = new ArrayList<>();
        /**
         * Sent as REMOTE_NETWORK_SESSION_ID in the remoteinfo of every body; defaults to the name
         * plus "-session".
         */
        public String sessionId;
        private final String channelId;
        /**
         * Each phone has its own provider object, but members still meet through the static
         * channels map.
         */
        private final InProcessChannelProvider channel = new InProcessChannelProvider();

        public Phone(String name, String channelId) {
            // The device id is the name plus "-id", so two phones with the same name would share
            // an id.
            this.device = new BelsarioDevice(name + "-id", name, "Pixel", "8", "Google", BelsarioDeviceType.ANDROID_MOBILE);
            this.channelId = channelId;
            this.sessionId = name + "-session";
            // Connecting in the constructor makes the phone a member from creation on, so a screen
            // started later already finds it there.
            channel.connect(channelId, device, this, this, this);
        }

        public Phone(String name) {
            this(name, TV_CHANNEL);
        }

        /** Publishes the body with this phone's remoteinfo. */
        public void send(JSONObject body) throws Exception {
            // These keys carry the sender's name, id, type and session; custom events on the
            // screen report the name and the session back.
            JSONObject remoteInfo = new JSONObject()
                    .put(MetricsProperties.Key.REMOTE_FRIENDLY_NAME.name(), device.getFriendlyName())
                    .put(MetricsProperties.Key.REMOTE_DEVICE_ID.name(), device.getDeviceId())
                    .put(MetricsProperties.Key.REMOTE_DEVICE_TYPE.name(), "ANDROID_MOBILE")
                    .put(MetricsProperties.Key.REMOTE_NETWORK_SESSION_ID.name(), sessionId);
            // put changes and returns the given body, so the caller's JSONObject gains remoteinfo
            // too; null means no delivery count is wanted.
            channel.publish(channelId, device, body.put("remoteinfo", remoteInfo), null);
        }

        public void send(String cmd, String type, String param) throws Exception {
            // The command group is always "video"; param carries a position, a stop reason or
            // "NONE".
            send(SyncMessages.createBodyWithCmd("video", cmd, type, param));
        }

        /** The last body the phone got with this command, or null. */
        public JSONObject last(String cmd) {
            // Searches from the end so the newest match wins; bodies with any other command are
            // skipped.
            for (int i = received.size() - 1; i >= 0; i--) {
                if (cmd.equals(SyncMessages.getCmdName(received.get(i)))) {
                    return received.get(i);
                }
            }
            return null;
        }

        public void leave() {
            // Leaving sends a LEAVE presence event to the other members, which PresenceTest
            // checks.
            channel.disconnect(channelId, device);
        }

        public void onMessage(BelsarioDevice sender, JSONObject body) {
            received.add(body);
        }

        public void onPresenceChanged(PresenceEventResult presenceEventResult) {
            presence.add(presenceEventResult);
        }

        /**
         * Connection status is not checked by these tests, so the three status callbacks do
         * nothing.
         */
        public void onConnectionSuccess() {
        }

        public void onConnectionFailure(BelsarioError error) {
        }

        public void onDisconnection(BelsarioError error) {
        }
    }
}
