/*
 * Chooses a status filter by whether the video is live, then decides per status whether it may be
 * reported. Both filters reject any status during an ad or an ad break.
 */
package tv.belsario.screen.controller;

import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;

/**
 * Rules that drop video statuses the player should not report.
 */
public class Sanitizers {

    public interface VideoStatusSanitizer {
        boolean accept(VideoStatus status, boolean isAdPlaying, boolean isAdBreak, boolean isDVRSupported);
    }

    static class OnDemandVideoStatusSanitizer implements VideoStatusSanitizer {
        @Override
        public boolean accept(VideoStatus status, boolean isAdPlaying, boolean isAdBreak, boolean isDVRSupported) {
            if (isAdPlaying || isAdBreak || status.getPosition() < 0) {
                return false;
            }
            // For on-demand video a negative position is rejected. A duration of 0 or less counts
            // as unknown and accepts any position; otherwise the position must not pass the
            // duration, so 3600 of 3600 passes and 3601 of 3600 does not.
            return status.getDuration() <= 0 || status.getPosition() <= status.getDuration();
        }
    }

    static class LiveVideoStatusSanitizer implements VideoStatusSanitizer {
        @Override
        public boolean accept(VideoStatus status, boolean isAdPlaying, boolean isAdBreak, boolean isDVRSupported) {
            if (isAdPlaying || isAdBreak) {
                return false;
            }
            // For live video a negative position is rejected only with DVR, so a position of -10
            // passes when isDVRSupported is false.
            return !(isDVRSupported && status.getPosition() < 0);
        }
    }

    public static class VideoStatusSanitizerFactory {
        public static VideoStatusSanitizer create(VideoInfo videoInfo) {
            return videoInfo.isLive() ? new LiveVideoStatusSanitizer() : new OnDemandVideoStatusSanitizer();
        }
    }
}
