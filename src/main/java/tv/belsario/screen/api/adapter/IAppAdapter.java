package tv.belsario.screen.api.adapter;

import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;

/**
 * Implemented by the TV app: the SDK hands it the remote commands for its player.
 */
public interface IAppAdapter {

    void start(VideoInfo videoInfo, int position);

    void stop(int statusCode);

    void play();

    void pause();

    void seek(int position);

    VideoStatus getVideoStatus();

    void onEvent(CustomEvent event);
}
