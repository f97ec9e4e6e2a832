/*
 * Replaces each {key} placeholder in a configured channel id with its value from the data provider
 * and returns a new config; a key with a null value keeps its placeholder. Example: "room-{id}"
 * with id=42 becomes "room-42".
 */
package tv.belsario.sync.channel.factory;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import tv.belsario.config.api.SyncChannelConfig;

/**
 * Fills the {key} placeholders of a configured channel id with this screen's values.
 */
public class SyncChannelConfigFactory {

    public interface ChannelConfigDataProvider {
        @NonNull
        HashMap<String, String> getData();
    }

    public SyncChannelConfig getEnrichedSyncChannelConfig(SyncChannelConfig config, ChannelConfigDataProvider dataProvider) {
        String channelId = config.getChannelId();
        for (Map.Entry<String, String> entry : dataProvider.getData().entrySet()) {
            if (entry.getValue() != null) {
                channelId = channelId.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }
        return new SyncChannelConfig(channelId);
    }
}
