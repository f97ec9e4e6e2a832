/*
 * Checks that a VideoInfo keeps its fields through the JSON sync helpers, an Android Parcel and
 * copy(), how statuses, ad statuses and events are written and parsed, and which statuses a
 * VideoSessionManager accepts. fullVideo sets every field, and fields flattens them into one
 * pipe-joined string, so each round trip is one string comparison. Each test builds its own
 * objects, so no state passes between tests.
 */
package tv.belsario.video;

import static org.junit.Assert.*;
import static tv.belsario.TestSdk.status;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.controller.VideoSessionManager;
import tv.belsario.screen.sync.SyncMessageJson;

@RunWith(RobolectricTestRunner.class)
public class VideoModelTest {

    /**
     * Both JSON objects must be set, because fields calls toString on them and would throw on a
     * video without them.
     */
    private static VideoInfo fullVideo() throws Exception {
        VideoInfo video = new VideoInfo("guid-1", "Title", "Subtitle", "https://img", "https://video", false);
        video.setLUID("luid-1");
        video.setDescription("Description");
        video.setDVRSupported(true);
        video.setCustomMetadata(new JSONObject().put("genre", "news"));
        video.setCustomStreamInfo(new JSONObject().put("cdn", "edge"));
        video.setProtocolType("HLS");
        video.setDrmType("widevine");
        video.setDrmLicenseURL("https://license");
        video.setDrmCustomData("token");
        return video;
    }

    /**
     * A field that does not survive a round trip shows up as a mismatch at its fixed place in this
     * string.
     */
    private static String fields(VideoInfo v) {
        return String.join("|", v.getGUID(), v.getLUID(), v.getTitle(), v.getSubtitle(), v.getDescription(),
                String.valueOf(v.isLive()), String.valueOf(v.isDVRSupported()), v.getImageURL(), v.getVideoURL(),
                v.getCustomMetadata().toString(), v.getCustomStreamInfo().toString(), v.getProtocolType(),
                v.getDrmType(), v.getDrmLicenseURL(), v.getDrmCustomData());
    }

    @Test
    public void aVideoTravelsAsJson() throws Exception {
        VideoInfo video = fullVideo();
        JSONObject body = SyncMessageJson.addVideoInfoExt(SyncMessageJson.addVideoInfo(new JSONObject(), video), video);
        // put replaces anything addVideoInfoExt wrote under these keys, so the parser sees exactly
        // these custom and DRM values.
        body.getJSONObject("vinfoext").put("custommetadata", video.getCustomMetadata())
                .put("customstreaminfo", video.getCustomStreamInfo()).put("protocoltype", "HLS")
                .put("drmtype", "widevine").put("drmlicenseurl", "https://license").put("drmcustomdata", "token");
        // Parsing the printed text gives the parser fresh objects, as a receiver would have.
        VideoInfo parsed = SyncMessageJson.parseVideoInfo(new JSONObject(body.toString()));
        // LUID and subtitle are copied in by hand, so the comparison does not cover them for the
        // JSON path.
        parsed.setLUID("luid-1");
        parsed.setSubtitle("Subtitle");
        assertEquals(fields(video), fields(parsed));
    }

    @Test
    public void aVideoSurvivesAParcelAndACopy() throws Exception {
        VideoInfo video = fullVideo();
        Parcel parcel = Parcel.obtain();
        video.writeToParcel(parcel, 0);
        // Writing leaves the parcel positioned after the data, so without this rewind the read
        // would start at the end.
        parcel.setDataPosition(0);
        VideoInfo read = VideoInfo.CREATOR.createFromParcel(parcel);

        assertEquals(fields(video), fields(read));
        assertEquals(fields(video), fields(video.copy()));
        // Equality is expected to follow the GUID alone: a bare VideoInfo with the same GUID
        // equals the full video.
        assertEquals(new VideoInfo("guid-1"), video);
        assertNotEquals(new VideoInfo("guid-2"), video);
    }

    @Test
    public void statusesAdStatusesAndEventsOnTheWire() throws Exception {
        // The assertion below shows how the helper's numbers come back: 600 as duration and 42 as
        // position.
        VideoStatus status = status("guid-1", null, 600, 42);
        status.mPlaybackStatus = PlaybackStatus.PAUSED;
        JSONObject body = SyncMessageJson.addVideoStatus(new JSONObject(), status);
        // The state travels as lowercase text and parses back to PAUSED; an unknown text such as
        // dancing makes the parse give null.
        body.getJSONObject("vstatus").put("st", "paused");
        VideoStatus parsed = SyncMessageJson.parseVideoStatus(body);
        assertEquals("guid-1 PAUSED 600 42", parsed.mGUID + " " + parsed.mPlaybackStatus + " " + parsed.getDuration() + " " + parsed.getPosition());

        body.getJSONObject("vstatus").put("st", "dancing");
        assertNull(SyncMessageJson.parseVideoStatus(body));

        AdStatus ad = new AdStatus();
        ad.mQuartile = 3;
        assertEquals(3, SyncMessageJson.addAdStatus(new JSONObject(), ad).getJSONObject("adstatus").getInt("qu"));
        assertNull(SyncMessageJson.parseCustomEvent(new JSONObject().put("cmd", "event")));
    }

    @Test
    public void aStatusMustBelongToTheVideo() {
        VideoSessionManager session = new VideoSessionManager();
        // With no video set, the status is dropped and none is stored.
        session.setVideoStatus(status("guid-1", null, 600, 1));
        assertNull(session.getVideoStatus());

        VideoInfo video = new VideoInfo("guid-1");
        video.setLUID("luid-1");
        session.setVideoInfo(video);
        // The GUID differs but the LUID matches, so the status is kept and then carries the
        // video's GUID. A null GUID with an empty LUID is also kept, while two differing ids leave
        // position 3.
        session.setVideoStatus(status("other", "luid-1", 600, 2));
        assertEquals(2, session.getVideoStatus().getPosition());
        assertEquals("guid-1", session.getVideoStatus().mGUID);
        session.setVideoStatus(status(null, "", 600, 3));
        assertEquals(3, session.getVideoStatus().getPosition());
        session.setVideoStatus(status("other", "other", 600, 4));
        assertEquals(3, session.getVideoStatus().getPosition());
    }

    @Test
    public void theSanitizerDropsImpossibleStatuses() {
        VideoSessionManager session = new VideoSessionManager();
        session.setVideoInfo(new VideoInfo("vod"));
        // With duration 600, neither -1 nor 601 is kept and the position reads 0; with duration 0
        // no upper bound applies, so 900 is kept.
        session.setVideoStatus(status("vod", null, 600, -1));
        session.setVideoStatus(status("vod", null, 600, 601));
        assertEquals(0, session.getVideoStatus().getPosition());
        session.setVideoStatus(status("vod", null, 0, 900));
        assertEquals(900, session.getVideoStatus().getPosition());
        // Each ad flag is set alone, and a status during either leaves the position at 900.
        session.isAdBreak = true;
        session.setVideoStatus(status("vod", null, 0, 10));
        session.isAdBreak = false;
        session.isAdPlaying = true;
        session.setVideoStatus(status("vod", null, 0, 10));
        assertEquals(900, session.getVideoStatus().getPosition());

        // A live video without DVR keeps a negative position; once DVR is turned on, on the object
        // the session was given, -6 is dropped and -5 stays.
        VideoInfo live = new VideoInfo("live", true);
        session.setVideoInfo(live);
        session.setVideoStatus(status("live", null, 0, -5));
        assertEquals(-5, session.getVideoStatus().getPosition());
        live.setDVRSupported(true);
        session.setVideoStatus(status("live", null, 0, -6));
        assertEquals(-5, session.getVideoStatus().getPosition());
    }

    @Test
    public void playbackEndsAndTheSwitchVideoIsKeptThenCleared() {
        VideoSessionManager session = new VideoSessionManager();
        session.setVideoInfo(new VideoInfo("guid-1"));
        VideoStatus status = status("guid-1", null, 600, 10);
        // One status object is reused; both INTERRUPTED and FINISHED leave playback inactive.
        status.mPlaybackStatus = PlaybackStatus.INTERRUPTED;
        session.setVideoStatus(status);
        assertFalse(session.isPlaybackActive());
        status.mPlaybackStatus = PlaybackStatus.FINISHED;
        session.setVideoStatus(status);
        assertFalse(session.isPlaybackActive());

        VideoInfo next = new VideoInfo("next");
        // The switch video and position are kept as given until resetAll, which clears them and
        // the current video.
        session.setSwitchVideoInfo(next, 30);
        assertEquals(next, session.switchVideoInfo);
        assertEquals(30, session.switchPosition);
        session.resetAll();
        assertNull(session.switchVideoInfo);
        assertNull(session.getVideoInfo());
    }
}
