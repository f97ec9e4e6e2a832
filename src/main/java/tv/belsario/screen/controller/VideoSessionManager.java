/*
 * Tracks one video session: the current video's info, its latest accepted status, ad status and
 * flags, plus a pending switch target with a position. setVideoInfo must come first, since it
 * creates a fresh status stamped with the video's GUID, a fresh AdStatus and a sanitizer built for
 * that video. setVideoStatus then filters each incoming status through an id check and that
 * sanitizer before storing it. resetCurrentVideoInfo and resetSwitchVideoInfo clear the two halves
 * of the state separately, and resetAll clears both.
 */
package tv.belsario.screen.controller;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

public class VideoSessionManager {

    private static final String TAG = "VZBSDK_VideoSessionManager";
    
    private VideoInfo videoInfo;
    private VideoStatus videoStatus;
    /**
     * Set together with videoInfo in setVideoInfo and cleared together with it, so setVideoStatus
     * calls it only after checking videoInfo.
     */
    private Sanitizers.VideoStatusSanitizer sanitizer;
    /**
     * Switch target and position are independent of the current video; both reset to null and 0.
     */
    public VideoInfo switchVideoInfo;
    public int switchPosition;

    public AdStatus adStatus = null;

    /**
     * Only setVideoInfo sets this true; only resetCurrentVideoInfo sets it false.
     */
    public boolean isNewVideo;
    /**
     * Both ad flags are handed to the sanitizer with every status.
     */
    public boolean isAdBreak;
    public boolean isAdPlaying;

    /**
     * Null or empty ids never match, so two empty ids are not equal. The comparison itself is
     * case-sensitive: ("a1", "A1") gives false.
     */
    private boolean idsMatch(String id1, String id2) {
        if (id1 == null || id2 == null ||
                id1.equalsIgnoreCase("") || id2.equalsIgnoreCase("")) {
            return false;
        }
        return id1.equals(id2);
    }

    private boolean isNonEmpty(String id) {
        if (id != null && !id.equalsIgnoreCase("")) {
            return true;
        } else {
            return false;
        }
    }

    public void resetAll() {
        resetCurrentVideoInfo();
        resetSwitchVideoInfo();
    }

    public void resetCurrentVideoInfo() {
        Logger.v(TAG, String.format("Resetting current video info"));

        videoInfo = null;
        videoStatus = null;
        adStatus = null;
        isNewVideo = false;
        isAdBreak = false;
        isAdPlaying = false;
        sanitizer = null;
    }

    public void resetSwitchVideoInfo() {
        Logger.v(TAG, String.format("Resetting switch video info"));
        switchVideoInfo = null;
        switchPosition = 0;
    }

    /*******************************************************
     * Access and control APIs
     *******************************************************/

    public void setVideoInfo(VideoInfo videoInfo) {
        if (videoInfo == null) {
            return;
        }
        Logger.v(TAG, String.format("Setting video info to %s", videoInfo.getTitle()));

        this.videoInfo = videoInfo;
        this.videoStatus = new VideoStatus();
        this.videoStatus.mGUID = this.videoInfo.getGUID();
        this.adStatus = new AdStatus();
        this.isNewVideo = true;
        this.isAdBreak = false;
        this.isAdPlaying = false;

        this.sanitizer = Sanitizers.VideoStatusSanitizerFactory.create(this.videoInfo);
    }
    
    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public void setSwitchVideoInfo(VideoInfo videoInfo, int position) {
        // videoInfo must be non-null, because getTitle is called on it for logging.
        Logger.v(TAG, String.format("Switching video info to %s @ %d", videoInfo.getTitle(), position));
        this.switchVideoInfo = videoInfo;
        this.switchPosition = position;
    }

    public void clearSwitchVideoInfo(VideoInfo videoToSwitch, int position) {
        switchVideoInfo = null;
        switchPosition = 0;
    }

    /*******************************************************
     * Video status APIs wrapped with a sanitizer
     *******************************************************/

    public void setVideoStatus(VideoStatus status) {
        if (status == null) {
            return;
        } else if (videoInfo == null) {
            Logger.w(TAG, "Setting video status when video info is null!");
            return;
        } else if ((isNonEmpty(status.mGUID) || isNonEmpty(status.mLUID)) &&
                (!idsMatch(videoInfo.getGUID(), status.mGUID) &&
                !idsMatch(videoInfo.getLUID(), status.mLUID))) {
            Logger.w(TAG, "Neither GUIDs nor LUIDs match");
            Logger.w(TAG, "VideoInfo = " + videoInfo.toString());
            Logger.w(TAG, "VideoStatus = " + status.toString());
            return;
        }

        // A rejected status leaves the previously stored status in place.
        if (!sanitizer.accept(status, this.isAdPlaying, this.isAdBreak, videoInfo.isDVRSupported())) {
            Logger.w(TAG, "Dropped per sanitizer");
            return;
        }

        videoStatus = new VideoStatus(status);
        // The stored status always carries the info's GUID, even when it matched only by LUID or
        // had none.
        videoStatus.mGUID = this.videoInfo.getGUID();
    }

    public VideoStatus getVideoStatus() {
        if (videoInfo != null) {
            return videoStatus;
        }
        return null;
    }

    /*******************************************************
     * Helpers
     *******************************************************/

    public boolean isPlaybackActive() {
        // Check if we have a video
        if (videoInfo != null && videoStatus != null &&
                videoStatus.mPlaybackStatus != PlaybackStatus.INTERRUPTED &&
                videoStatus.mPlaybackStatus != PlaybackStatus.FINISHED) {
            return true;
        }

        return false;
    }

}
