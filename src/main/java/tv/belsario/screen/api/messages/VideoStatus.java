/*
 * Mutable snapshot of a video's playback, with public id and state fields and with duration and
 * position behind setters. A new status starts IDLE with zero duration and position. The copy
 * constructor takes all five values across, so later edits to the copy leave the source untouched,
 * and toString lists every field for logs.
 */
package tv.belsario.screen.api.messages;

import androidx.annotation.NonNull;

public class VideoStatus {

    public String mGUID;
    public String mLUID;
    public PlaybackStatus mPlaybackStatus = PlaybackStatus.IDLE;

    private int duration;
    private int position;

    public VideoStatus() {
    }

    public VideoStatus(VideoStatus other) {
        mGUID = other.mGUID;
        mLUID = other.mLUID;
        mPlaybackStatus = other.mPlaybackStatus;
        duration = other.duration;
        position = other.position;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @NonNull
    @Override
    public String toString() {
        return "VideoStatus{guid=" + mGUID + ", luid=" + mLUID + ", status=" + mPlaybackStatus +
                ", duration=" + duration + ", position=" + position + "}";
    }
}
