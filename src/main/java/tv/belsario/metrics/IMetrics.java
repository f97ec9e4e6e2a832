/*
 * Metrics contract: attributes are added, the implementation receives the loaded ConfigManager,
 * and events are logged with an async flag.
 */
package tv.belsario.metrics;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;

public interface IMetrics {

    void addCustomAttributes(JSONObject attributes);

    void addDefaultAttributes(JSONObject attributes);

    void initPostConfig(ConfigManager configManager);

    void log(String event, JSONObject props, boolean async);
}
