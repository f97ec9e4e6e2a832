/*
 * Immutable record of a user's id, login and full name, set once by the constructor and read
 * through getters without checks.
 */
package tv.belsario.screen.api.messages;

public class UserMessage {

    private final String userId;
    private final String userLogin;
    private final String userFullName;

    public UserMessage(String userId, String userLogin, String userFullName) {
        this.userId = userId;
        this.userLogin = userLogin;
        this.userFullName = userFullName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public String getUserFullName() {
        return userFullName;
    }
}
