/*
 * Drives the screen through a phone on TV_CHANNEL: each test starts test-app and a phone, sends
 * command bodies, then reads what the TV adapter recorded and what the phone received back. The
 * tests cover hello in both forms, starting a video and reading its status, player and volume
 * commands, stop reasons, when status is held back, and custom events in both directions.
 */
package tv.belsario.sync;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.TestSdk;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.controller.ScreenController;
import tv.belsario.screen.sync.SyncMessageJson;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

@RunWith(RobolectricTestRunner.class)
public class RemoteCommandsTest {

    private TestSdk sdk;
    private TestSdk.Phone phone;
    private ScreenController screen;

    @Before
    public void setUp() throws Exception {
        // start runs init and the foreground, so the screen is on the channel before the phone
        // joins.
        sdk = new TestSdk().start("test-app");
        phone = new TestSdk.Phone("phone");
        screen = ScreenController.getInstance();
    }

    /**
     * position is the command's param: a number, or "NONE", which starts the video at 0.
     */
    private void startVideo(String guid, boolean live, String position) throws Exception {
        VideoInfo video = new VideoInfo(guid, "Title " + guid, "https://video/" + guid, live);
        video.setDescription("A description");
        JSONObject body = SyncMessages.createBodyWithCmd("video", "start_video", "req", position);
        // Adds both the basic and the extended video info to one start_video body.
        phone.send(SyncMessageJson.addVideoInfoExt(SyncMessageJson.addVideoInfo(body, video), video));
    }

    @Test
    public void aPhoneSaysHelloStartsAVideoAndReadsItsStatus() throws Exception {
        // A hello req is answered with an rsp naming the screen by the ANDROID_ID that TestSdk
        // set; vip is "false" here and "true" in helloInt, where a video has started.
        phone.send("hello", "req", "NONE");
        JSONObject hello = phone.last("hello");
        assertEquals("rsp", SyncMessages.getCmdType(hello));
        assertEquals("{\"id\":\"tv-1\",\"type\":\"SCREEN\",\"vip\":\"false\"}", hello.getJSONObject("hello").toString());

        startVideo("v1", false, "30");
        assertEquals("start v1 30", sdk.adapter.calls.get(0));
        assertEquals("A description", sdk.adapter.started.getDescription());
        // The screen keeps the same VideoInfo object it gave the adapter as the session's current
        // video.
        assertSame(sdk.adapter.started, screen.playbackSession.getVideoInfo());
        assertTrue(screen.videoTracker.isLaunchedFromPhone("v1"));

        // The adapter now reports position 42 of 600.
        sdk.adapter.status = TestSdk.status("v1", null, 600, 42);
        sdk.adapter.status.mPlaybackStatus = PlaybackStatus.PLAYING;
        phone.send("status", "req", "NONE");
        JSONObject status = phone.last("status");
        // A status req is answered with an upd carrying both the video info and the adapter's
        // status.
        assertEquals("upd", SyncMessages.getCmdType(status));
        assertEquals("Title v1", SyncMessageJson.parseVideoInfo(status).getTitle());
        VideoStatus sent = SyncMessageJson.parseVideoStatus(status);
        assertEquals(PlaybackStatus.PLAYING, sent.mPlaybackStatus);
        assertEquals(42, sent.getPosition());
        assertEquals(600, sent.getDuration());
    }

    @Test
    public void helloIntGetsAHelloReqWithTheVideoInProgress() throws Exception {
        startVideo("v1", false, "NONE");
        // An int hello is answered with a hello req of the screen's own, carrying vip true and the
        // video in progress.
        phone.send("hello", "int", "NONE");

        JSONObject hello = phone.last("hello");
        assertEquals("req", SyncMessages.getCmdType(hello));
        assertEquals("true", hello.getJSONObject("hello").getString("vip"));
        assertEquals("v1", SyncMessageJson.parseVideoInfo(hello).getGUID());
        // "NONE" as the start position became 0.
        assertEquals("start v1 0", sdk.adapter.calls.get(0));
    }

    @Test
    public void playerCommandsReachTheAdapter() throws Exception {
        startVideo("v1", false, "0");
        phone.send("play", "req", "NONE");
        phone.send("pause", "req", "NONE");
        phone.send("seek", "req", "120");
        // seek with "NONE" produces no adapter call, so the list holds one seek.
        phone.send("seek", "req", "NONE");
        // The name USER_STOPPED arrives as stop code 1, and the stop clears the session's video.
        phone.send("stop", "req", "USER_STOPPED");

        assertEquals("[start v1 0, play, pause, seek 120, stop 1]", sdk.adapter.calls.toString());
        assertNull(screen.playbackSession.getVideoInfo());
        // A stop with no video still reaches the adapter; "NONE" matches no code name and becomes
        // UNKNOWN, 0.
        phone.send("stop", "req", "NONE");
        assertEquals("stop 0", sdk.adapter.calls.get(5));
    }

    @Test
    public void aStatusTheSanitizerDropsIsNotSent() throws Exception {
        startVideo("v1", false, "0");
        // Position 601 exceeds the duration 600, so the status goes out as IDLE at position 0,
        // still with an adstatus.
        sdk.adapter.status = TestSdk.status("v1", null, 600, 601);
        phone.send("status", "req", "NONE");

        VideoStatus sent = SyncMessageJson.parseVideoStatus(phone.last("status"));
        assertEquals(PlaybackStatus.IDLE, sent.mPlaybackStatus);
        assertEquals(0, sent.getPosition());
        assertTrue(phone.last("status").has("adstatus"));
    }

    @Test
    public void noStatusIsSentWithoutAVideoOrBeforeARemoteHasSpoken() throws Exception {
        // No video has started, so the status request gets no answer.
        phone.send("status", "req", "NONE");
        assertNull(phone.last("status"));

        // Running setUp again gives a fresh SDK and a phone that has sent nothing.
        setUp();
        screen.playbackSession.setVideoInfo(new VideoInfo("v2"));
        // With a video but no message from a remote the filter holds the status back; clearing the
        // flag lets it through.
        screen.requestStatus();
        assertNull(phone.last("status"));
        tv.belsario.screen.sync.SyncController.filterStatusWithoutRemote = false;
        screen.requestStatus();
        assertEquals("v2", SyncMessageJson.parseVideoStatus(phone.last("status")).mGUID);
    }

    @Test
    public void aNullStatusFailsOnceAndSendsNothing() throws Exception {
        // hello first, so a remote has spoken and the filter is not why nothing is sent.
        phone.send("hello", "req", "NONE");
        List<String> answers = new ArrayList<>();
        // A null status fails once with "Null Status", never calls onSuccess and publishes
        // nothing.
        TestSdk.sync().sendStatus(new VideoInfo("v3"), null, null, new ICommandCallback<Boolean>() {
            public void onSuccess(Boolean sent) {
                answers.add("sent");
            }

            public void onFailure(BelsarioError error) {
                answers.add(error.getError());
            }
        });
        assertEquals(List.of("Null Status"), answers);
        assertNull(phone.last("status"));
    }

    @Test
    public void volumeCommandsChangeTheMusicStream() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5, one step up and two down give 6 and then 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        phone.send("vol_up", "req", "NONE");
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        phone.send("vol_down", "req", "NONE");
        phone.send("vol_down", "req", "NONE");
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // mute sets the music stream muted.
        phone.send("mute", "req", "NONE");
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void customEventsGoBothWays() throws Exception {
        JSONObject body = SyncMessages.createBodyWithCmd("video", "event", "req", "NONE");
        // einfo holds the event type and data; the screen takes the sender's name and session from
        // remoteinfo.
        body.put("einfo", new JSONObject().put("type", "like").put("data", new JSONObject().put("stars", 5)));
        phone.send(body);

        assertEquals("like", sdk.adapter.event.getType());
        assertEquals(5, sdk.adapter.event.getData().getInt("stars"));
        assertEquals("phone", sdk.adapter.event.getSenderInfo().getFriendlyName());
        assertEquals("phone-session", sdk.adapter.event.getSenderInfo().getSessionId());

        // sendEvent goes the other way, as an event command the phone parses back.
        TestSdk.sync().sendEvent("score", new JSONObject().put("home", 2));
        JSONObject event = phone.last("event");
        assertEquals("score", SyncMessageJson.parseCustomEvent(event).getType());
        assertEquals(2, SyncMessageJson.parseCustomEvent(event).getData().getInt("home"));
    }
}
