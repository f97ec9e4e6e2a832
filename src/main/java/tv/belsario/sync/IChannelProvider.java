package tv.belsario.sync;

import org.json.JSONObject;

import tv.belsario.screen.api.session.model.device.BelsarioDevice;
import tv.belsario.screen.api.session.model.presence.PresenceEventResult;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/**
 * The client of the channel service: members join a channel by its id and every body one of them
 * publishes reaches the others.
 */
public interface IChannelProvider {

    interface IPresenceCallback {
        void onPresenceChanged(PresenceEventResult presenceEventResult);
    }

    interface IJoinCallback {
        void onJoin(PresenceEventResult presenceEventResult);
    }

    interface IChannelStatusCallback {
        void onConnectionSuccess();

        void onConnectionFailure(BelsarioError error);

        void onDisconnection(BelsarioError error);
    }

    interface IMessageCallback {
        void onMessage(BelsarioDevice sender, JSONObject body);
    }

    void connect(String channelId, BelsarioDevice member, IMessageCallback messageCallback,
                 IPresenceCallback presenceCallback, IChannelStatusCallback statusCallback);

    /**
     * @param deliveryCallback told the number of members reached, or a failure when none was there; may be null
     */
    void publish(String channelId, BelsarioDevice sender, JSONObject body, ICommandCallback<Integer> deliveryCallback);

    void disconnect(String channelId, BelsarioDevice member);
}
