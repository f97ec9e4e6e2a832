/*
 * Names the analytics events the screen side can fire, one constant each.
 */
package tv.belsario.metrics;

public enum MetricsEvent {
    SCREEN_LAUNCHED,
    SCREEN_REMOTE_CONNECTED,
    SCREEN_TV_SIGNIN,
    SCREEN_TV_VIEW_START,
    SCREEN_TV_VIEW_DURATION,
    SCREEN_AD_VIEW
}
