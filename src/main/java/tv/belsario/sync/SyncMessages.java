/*
 * Builds and reads the JSON bodies of sync messages; each reader returns null when its key is
 * absent, and addHelloStatus attaches a nested hello object to a body that already exists.
 */
package tv.belsario.sync;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Logger;

/**
 * The wire format of a sync message body: {"ns", "cmd", "type", "param"}.
 */
public class SyncMessages {

    private static final String TAG = "VZBSDK_SyncMessages";

    /**
     * Holds the three strings written into the object under the body's "hello" key.
     */
    public static class HelloStatus {
        public String id;
        public String type;
        public String vip;
    }

    /**
     * Returns null instead of throwing when a put fails, so callers must check the result before
     * sending it; a null argument leaves its key out, because JSONObject.put with null removes
     * that mapping.
     */
    public static JSONObject createBodyWithCmd(String ns, String name, String type, String param) {
        try {
            JSONObject body = new JSONObject();
            body.put("ns", ns);
            body.put("cmd", name);
            body.put("type", type);
            body.put("param", param);
            return body;
        } catch (JSONException e) {
            Logger.e(TAG, "Could not create a body for " + name, e);
            return null;
        }
    }

    public static String getCmdNS(JSONObject body) {
        // The null fallback makes the result null when "ns" is missing, so callers can tell an
        // absent key apart.
        return body.optString("ns", null);
    }

    public static String getCmdName(JSONObject body) {
        return body.optString("cmd", null);
    }

    public static String getCmdType(JSONObject body) {
        return body.optString("type", null);
    }

    public static String getCmdParam(JSONObject body) {
        return body.optString("param", null);
    }

    /**
     * Changes and returns the same body it was given; if a put fails the error is only logged and
     * the body comes back without a hello entry.
     */
    public static JSONObject addHelloStatus(JSONObject body, HelloStatus hello) {
        try {
            JSONObject helloObject = new JSONObject();
            helloObject.put("id", hello.id);
            helloObject.put("type", hello.type);
            helloObject.put("vip", hello.vip);
            body.put("hello", helloObject);
        } catch (JSONException e) {
            Logger.e(TAG, "Could not add the hello status", e);
        }
        return body;
    }
}
