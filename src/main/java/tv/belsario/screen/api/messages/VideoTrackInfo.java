package tv.belsario.screen.api.messages;

import java.io.Serializable;

/**
 * A track of a video; carried in {@link VideoInfo}'s parcel.
 */
public class VideoTrackInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
