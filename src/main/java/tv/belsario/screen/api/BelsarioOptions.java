/*
 * Mutable options passed to Belsario.init; by default background init is off and logging is NONE.
 * Each setter returns the same object so calls chain, as in new
 * BelsarioOptions().setInitInBackground(true).setLoggingPreference(VERBOSE).
 */
package tv.belsario.screen.api;

public class BelsarioOptions {

    public enum LoggingPreference {
        NONE, INFO, VERBOSE
    }

    private boolean initInBackground = false;
    private LoggingPreference loggingPreference = LoggingPreference.NONE;

    public boolean shouldInitInBackground() {
        return initInBackground;
    }

    public BelsarioOptions setInitInBackground(boolean initInBackground) {
        this.initInBackground = initInBackground;
        return this;
    }

    public LoggingPreference getLoggingPreference() {
        return loggingPreference;
    }

    public BelsarioOptions setLoggingPreference(LoggingPreference loggingPreference) {
        this.loggingPreference = loggingPreference;
        return this;
    }
}
