/*
 * STAND-IN: the Belsario analytics service, which can't be had here. Each event is written as one
 * android.util.Log line under the tag BelsarioMetrics: the event's name, then its props merged with
 * the default and custom attributes, as JSON.
 */
package tv.belsario.metrics;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;

public class LogMetrics implements IMetrics {

    public static final String TAG = "BelsarioMetrics";

    private final JSONObject customAttributes = new JSONObject();
    private final JSONObject defaultAttributes = new JSONObject();

    private static void merge(JSONObject from, JSONObject into) {
        try {
            for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
                String key = keys.next();
                into.put(key, from.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void addCustomAttributes(JSONObject attributes) {
        merge(attributes, customAttributes);
    }

    @Override
    public void addDefaultAttributes(JSONObject attributes) {
        merge(attributes, defaultAttributes);
    }

    @Override
    public void initPostConfig(ConfigManager configManager) {
        // the real service takes its project token from the config here; this one needs none
    }

    @Override
    public void log(String event, JSONObject props, boolean async) {
        JSONObject merged = new JSONObject();
        merge(defaultAttributes, merged);
        merge(customAttributes, merged);
        merge(props, merged);
        Log.i(TAG, event + " " + merged);
    }
}
