/*
 * Holds one channel id, set at construction and never changed afterwards.
 */
package tv.belsario.config.api;

public class SyncChannelConfig {

    private final String channelId;

    public SyncChannelConfig(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }
}
