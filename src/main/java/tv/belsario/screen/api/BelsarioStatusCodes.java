/*
 * Maps the reason in a stop command, given as a number or a name, to one of the five codes 0 to 4;
 * anything else becomes UNKNOWN.
 */
package tv.belsario.screen.api;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Why a video is stopped; a sender's stop command carries one of these, by number or by name.
 */
public class BelsarioStatusCodes {

    public static final int UNKNOWN = 0;
    public static final int USER_STOPPED = 1;
    public static final int REMOTE_DISCONNECTED = 2;
    public static final int VIDEO_SWITCHED = 3;
    public static final int PLAYBACK_ERROR = 4;

    /**
     * Order matters: each name's index equals its constant, so indexOf gives the code, e.g.
     * "video_switched" upper-cases to index 3.
     */
    private static final List<String> NAMES = Arrays.asList(
            "UNKNOWN", "USER_STOPPED", "REMOTE_DISCONNECTED", "VIDEO_SWITCHED", "PLAYBACK_ERROR");

    /**
     * Null, out-of-range numbers and unknown names all return UNKNOWN (0).
     */
    public static int fromString(String code) {
        if (code == null) {
            return UNKNOWN;
        }
        try {
            // Numeric text is tried first, e.g. " 2 " trims to 2 and returns REMOTE_DISCONNECTED,
            // while "7" is out of range and gives 0.
            int value = Integer.parseInt(code.trim());
            return value >= 0 && value < NAMES.size() ? value : UNKNOWN;
        } catch (NumberFormatException e) {
            // Locale.ROOT keeps the upper-casing the same whatever the device locale.
            int index = NAMES.indexOf(code.trim().toUpperCase(Locale.ROOT));
            return index < 0 ? UNKNOWN : index;
        }
    }
}
