/*
 * Keeps the ids of videos started from a remote for the life of the instance; ids are only ever
 * added, and repeats collapse in the set.
 */
package tv.belsario.screen.controller;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers the videos that a remote started.
 */
public class VideoTracker {

    private final Set<String> launchedFromPhone = new HashSet<>();

    public void onVideoLaunchedFromPhone(String videoId) {
        launchedFromPhone.add(videoId);
    }

    public boolean isLaunchedFromPhone(String videoId) {
        return launchedFromPhone.contains(videoId);
    }
}
