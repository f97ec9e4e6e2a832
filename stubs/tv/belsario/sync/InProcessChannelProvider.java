/*
 * STAND-IN: the Belsario cloud pub/sub channel service, which can't be had here. Channels live in
 * this process, kept by id; the TV's SyncProcessor and every phone (played by the example or a test)
 * use this same class, so they meet on the same channels.
 */
package tv.belsario.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.screen.api.session.model.device.BelsarioDevice;
import tv.belsario.screen.api.session.model.presence.PresenceEvent;
import tv.belsario.screen.api.session.model.presence.PresenceEventResult;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

public class InProcessChannelProvider implements IChannelProvider {

    private static final Map<String, Map<BelsarioDevice, Member>> channels = new HashMap<>();

    private static class Member {
        final IMessageCallback messageCallback;
        final IPresenceCallback presenceCallback;

        Member(IMessageCallback messageCallback, IPresenceCallback presenceCallback) {
            this.messageCallback = messageCallback;
            this.presenceCallback = presenceCallback;
        }
    }

    private static List<Map.Entry<BelsarioDevice, Member>> membersOf(String channelId) {
        synchronized (channels) {
            Map<BelsarioDevice, Member> channel = channels.get(channelId);
            return channel == null ? new ArrayList<>() : new ArrayList<>(channel.entrySet());
        }
    }

    @Override
    public void connect(String channelId, BelsarioDevice member, IMessageCallback messageCallback,
                        IPresenceCallback presenceCallback, IChannelStatusCallback statusCallback) {
        if (channelId == null || channelId.isEmpty()) {
            statusCallback.onConnectionFailure(BelsarioError.newError("Empty channel id"));
            return;
        }
        List<Map.Entry<BelsarioDevice, Member>> others = membersOf(channelId);
        synchronized (channels) {
            channels.computeIfAbsent(channelId, id -> new LinkedHashMap<>())
                    .put(member, new Member(messageCallback, presenceCallback));
        }
        for (Map.Entry<BelsarioDevice, Member> other : others) {
            other.getValue().presenceCallback.onPresenceChanged(new PresenceEventResult(PresenceEvent.JOIN, member));
            presenceCallback.onPresenceChanged(new PresenceEventResult(PresenceEvent.JOIN, other.getKey()));
        }
        statusCallback.onConnectionSuccess();
    }

    @Override
    public void publish(String channelId, BelsarioDevice sender, JSONObject body, ICommandCallback<Integer> deliveryCallback) {
        int delivered = 0;
        for (Map.Entry<BelsarioDevice, Member> member : membersOf(channelId)) {
            if (!member.getKey().equals(sender)) {
                try {
                    // each member gets its own copy, as it would off the wire
                    member.getValue().messageCallback.onMessage(sender, new JSONObject(body.toString()));
                    delivered++;
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        if (deliveryCallback == null) {
            return;
        }
        if (delivered > 0) {
            deliveryCallback.onSuccess(delivered);
        } else {
            deliveryCallback.onFailure(BelsarioError.newError("No other member on channel " + channelId));
        }
    }

    @Override
    public void disconnect(String channelId, BelsarioDevice member) {
        synchronized (channels) {
            Map<BelsarioDevice, Member> channel = channels.get(channelId);
            if (channel == null || channel.remove(member) == null) {
                return;
            }
            if (channel.isEmpty()) {
                channels.remove(channelId);
            }
        }
        for (Map.Entry<BelsarioDevice, Member> other : membersOf(channelId)) {
            other.getValue().presenceCallback.onPresenceChanged(new PresenceEventResult(PresenceEvent.LEAVE, member));
        }
    }
}
