/*
 * The player states a video status can report; a new status starts at IDLE.
 */
package tv.belsario.screen.api.messages;

public enum PlaybackStatus {
    IDLE, PLAYING, PAUSED, INTERRUPTED, FINISHED
}
