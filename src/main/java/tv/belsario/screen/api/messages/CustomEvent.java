/*
 * Holds one app-defined event. fromJSON fills in the type and data, while the sender is attached
 * separately through setSenderInfo.
 */
package tv.belsario.screen.api.messages;

import org.json.JSONObject;

/**
 * An app defined event sent between a sender and the screen ({"type": ..., "data": {...}}).
 */
public class CustomEvent {

    private String type;
    private JSONObject data;
    private SenderInfo senderInfo;

    public void fromJSON(JSONObject eventInfo) {
        // type becomes null when the key is absent, and data becomes null when it is absent or not
        // a JSON object; senderInfo is left as it was.
        type = eventInfo.optString("type", null);
        data = eventInfo.optJSONObject("data");
    }

    public String getType() {
        return type;
    }

    public JSONObject getData() {
        return data;
    }

    public SenderInfo getSenderInfo() {
        return senderInfo;
    }

    public void setSenderInfo(SenderInfo senderInfo) {
        this.senderInfo = senderInfo;
    }
}
