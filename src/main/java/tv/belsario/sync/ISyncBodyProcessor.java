/*
 * Handles a sync message body once its namespace and sender have been checked.
 */
package tv.belsario.sync;

import org.json.JSONObject;

public interface ISyncBodyProcessor {

    void processMessageBody(JSONObject body);
}
