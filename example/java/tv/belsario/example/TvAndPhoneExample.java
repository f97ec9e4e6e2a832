/*
 * The example: a TV app that embeds the SDK, and a phone that commands it over the sync channel.
 * Android's host here is Robolectric, so it runs as a Robolectric run: mvn -q test -Pexample
 */
package tv.belsario.example;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import kotlin.Unit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.session.model.device.BelsarioDevice;
import tv.belsario.screen.api.session.model.device.BelsarioDeviceType;
import tv.belsario.screen.sync.SyncMessageJson;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.InProcessChannelProvider;
import tv.belsario.sync.SyncMessages;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/**
 * The whole scenario is one JUnit test under Robolectric's runner, so the Application, the secure
 * settings and the audio service all come from Robolectric's simulated Android environment.
 * Results are only printed, never asserted.
 */
@RunWith(RobolectricTestRunner.class)
public class TvAndPhoneExample {

    /**
     * The phone connects to, publishes on and leaves this one channel name.
     */
    private static final String CHANNEL = "living-room-example-tv";

    /** The TV app's player, as the SDK drives it. */
    static class Player implements IAppAdapter {
        /**
         * Stays null until start, so a status requested earlier carries a null guid.
         */
        VideoInfo video;
        int position;
        /**
         * start and play set PLAYING, pause sets PAUSED and stop sets FINISHED; seek changes only
         * the position.
         */
        PlaybackStatus state = PlaybackStatus.IDLE;

        public void start(VideoInfo videoInfo, int position) {
            System.out.println("TV player: start " + videoInfo.getGUID() + " \"" + videoInfo.getTitle() + "\" at " + position);
            video = videoInfo;
            this.position = position;
            state = PlaybackStatus.PLAYING;
        }

        public void stop(int statusCode) {
            System.out.println("TV player: stop, status code " + statusCode);
            state = PlaybackStatus.FINISHED;
        }

        public void play() {
            System.out.println("TV player: play");
            state = PlaybackStatus.PLAYING;
        }

        public void pause() {
            System.out.println("TV player: pause");
            state = PlaybackStatus.PAUSED;
        }

        public void seek(int position) {
            System.out.println("TV player: seek to " + position);
            this.position = position;
        }

        /**
         * Builds a fresh status on each call from the last start or seek position and a fixed
         * duration of 3600, so after a start at 90 and a seek to 300 it reports 300 of 3600.
         */
        public VideoStatus getVideoStatus() {
            VideoStatus status = new VideoStatus();
            status.mGUID = video != null ? video.getGUID() : null;
            status.mPlaybackStatus = state;
            status.setDuration(3600);
            status.setPosition(position);
            System.out.println("TV player: status " + status);
            return status;
        }

        /**
         * Expects the SDK to have attached sender info; an event filled in only by fromJSON has
         * none, and this line would then throw.
         */
        public void onEvent(CustomEvent event) {
            System.out.println("TV player: event " + event.getType() + " " + event.getData()
                    + " from " + event.getSenderInfo().getFriendlyName());
        }
    }

    /**
     * An in-process channel, so the phone's side of the sync runs inside this test.
     */
    private final InProcessChannelProvider channel = new InProcessChannelProvider();
    private final BelsarioDevice phone = new BelsarioDevice("phone-1", "Ana's phone", "Pixel 8", "G1", "Google",
            BelsarioDeviceType.ANDROID_MOBILE);

    private void send(JSONObject body) throws Exception {
        // Adds a remoteinfo object identifying the phone and its network session to the given
        // body, changing the caller's object, so each command carries its sender.
        body.put("remoteinfo", new JSONObject().put("REMOTE_FRIENDLY_NAME", phone.getFriendlyName())
                .put("REMOTE_DEVICE_ID", phone.getDeviceId()).put("REMOTE_DEVICE_TYPE", "ANDROID_MOBILE")
                .put("REMOTE_NETWORK_SESSION_ID", "session-1"));
        // Prints the command's name, type and param as SyncMessages reads them back from the body.
        System.out.println("\nphone -> " + SyncMessages.getCmdName(body) + " " + SyncMessages.getCmdType(body)
                + " " + SyncMessages.getCmdParam(body));
        channel.publish(CHANNEL, phone, body, null);
    }

    private void send(String cmd, String param) throws Exception {
        // Shorthand for a video request whose param is a plain string, such as seek with 300.
        send(SyncMessages.createBodyWithCmd("video", cmd, "req", param));
    }

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Gives the simulated device a fixed ANDROID_ID, which ConfigManager.getDeviceID reads.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "living-room-tv");
        AudioManager audio = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        // Music volume starts at 5, so the vol_up step further down begins from a known level.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        // The TV app starts the SDK, then its Activity comes to the foreground
        Belsario.getInstance().init(application, "example-tv", new Player(), new BelsarioOptions(), new ICommandCallback<Void>() {
            public void onSuccess(Void result) {
                System.out.println("TV: SDK init succeeded");
            }

            public void onFailure(BelsarioError error) {
                System.out.println("TV: SDK init failed: " + error.getError());
            }
        });
        // setup() takes a plain Activity through its lifecycle to the resumed state.
        Robolectric.buildActivity(Activity.class).setup();
        // Subscribed after init, because the presence client looks up the screen's sync controller
        // and registers nothing before one exists. The lambda implements a Kotlin function type,
        // which is why it returns Unit.INSTANCE.
        Belsario.getInstance().getMemberPresenceClient().subscribe(result -> {
            System.out.println("TV presence: " + result.getEvent() + " " + result.getDevice().getFriendlyName());
            return Unit.INSTANCE;
        });

        // The phone joins the TV's channel and prints what the TV sends it
        channel.connect(CHANNEL, phone, (sender, body) -> System.out.println("phone <- " + body),
                result -> System.out.println("phone presence: " + result.getEvent() + " " + result.getDevice().getFriendlyName()),
                new IChannelProvider.IChannelStatusCallback() {
                    public void onConnectionSuccess() {
                        System.out.println("phone: joined " + CHANNEL);
                    }

                    public void onConnectionFailure(BelsarioError error) {
                        System.out.println("phone: could not join: " + error.getError());
                    }

                    // A disconnection is not reported.
                    public void onDisconnection(BelsarioError error) {
                    }
                });

        // hello goes out first, before any video command.
        send("hello", "NONE");
        VideoInfo video = new VideoInfo("big-buck-bunny", "Big Buck Bunny", "https://videos.example/bbb.m3u8", false);
        // A start_video request whose param is 90; the two SyncMessageJson helpers then merge the
        // video's info and extension fields into the same body.
        JSONObject start = SyncMessages.createBodyWithCmd("video", "start_video", "req", "90");
        send(SyncMessageJson.addVideoInfoExt(SyncMessageJson.addVideoInfo(start, video), video));
        send("status", "NONE");
        send("pause", "NONE");
        send("seek", "300");
        // Read before vol_up so that the line below prints the level before and after the command.
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        send("vol_up", "NONE");
        System.out.println("TV: music volume " + volume + " -> " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        JSONObject event = SyncMessages.createBodyWithCmd("video", "event", "req", "NONE");
        // The einfo object holds the type and data keys that CustomEvent.fromJSON reads.
        send(event.put("einfo", new JSONObject().put("type", "reaction").put("data", new JSONObject().put("emoji", "clap"))));
        send("stop", "USER_STOPPED");

        System.out.println("\nphone leaves");
        // After the phone leaves, the TV's member list is printed through the same presence
        // client.
        channel.disconnect(CHANNEL, phone);
        System.out.println("TV members now: " + Belsario.getInstance().getMemberPresenceClient().getMembers());
    }
}
