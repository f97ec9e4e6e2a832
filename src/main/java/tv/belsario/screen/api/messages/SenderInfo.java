/*
 * Immutable record of the remote that sent a message. Its four strings are fixed by the
 * constructor and only read afterwards, and nulls are stored as given.
 */
package tv.belsario.screen.api.messages;

public class SenderInfo {

    private final String friendlyName;
    private final String deviceId;
    private final String deviceType;
    private final String sessionId;

    public SenderInfo(String friendlyName, String deviceId, String deviceType, String sessionId) {
        this.friendlyName = friendlyName;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.sessionId = sessionId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getSessionId() {
        return sessionId;
    }
}
