package tv.belsario.screen.api.session;

/**
 * Implementations get each state change as a plain int value.
 */
@SuppressWarnings("unused")
public interface SessionStateListener {

    /**
     * Called when the session state changes
     * @param sessionState current session state
     */
    void onSessionStateChanged(int sessionState);
}
