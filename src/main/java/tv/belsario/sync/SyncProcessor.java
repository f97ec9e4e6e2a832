/*
 * Joins this screen to one sync channel through the channel provider it creates, passes the bodies
 * of one namespace from other members to a body processor, and keeps a list of the members
 * reported present. connect must run first, because it sets the channel id and the local device
 * that sendMsgWithBody and disconnect use. Presence events update the member list before the join
 * callback hears of them. disconnect clears both the list and the set of sender sessions seen.
 */
package tv.belsario.sync;

import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.screen.api.session.model.device.BelsarioDevice;
import tv.belsario.screen.api.session.model.device.BelsarioDeviceType;
import tv.belsario.screen.api.session.model.presence.PresenceEvent;
import tv.belsario.screen.api.session.model.presence.PresenceEventResult;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * This screen's membership of one sync channel: hands the bodies of one namespace to a body
 * processor, keeps the remote members present and sends bodies to them.
 */
public class SyncProcessor {

    private static final String TAG = "VZBSDK_SyncProcessor";

    private final IChannelProvider channelProvider = new InProcessChannelProvider();
    private final IChannelProvider.IJoinCallback joinCallback;
    /**
     * Devices reported present on the channel, held without duplicates; only presence events and
     * disconnect change it.
     */
    private final List<BelsarioDevice> members = new ArrayList<>();
    /**
     * Sender session ids already seen on this connection; a set add that returns true marks the
     * first body from a session.
     */
    private final Set<String> senderSessionIds = new HashSet<>();

    private BelsarioDevice self;
    private String channelId;

    public SyncProcessor(IChannelProvider.IJoinCallback joinCallback) {
        this.joinCallback = joinCallback;
    }

    public void connect(String channelId, final String ns, final ISyncBodyProcessor bodyProcessor,
                        IChannelProvider.IChannelStatusCallback statusCallback) {
        this.channelId = channelId;
        // The local device is rebuilt on each connect from the configured device id and build
        // fields, and onMessage compares every sender against it.
        this.self = new BelsarioDevice(ConfigManager.getInstance().getDeviceID(), Build.MODEL, Build.MODEL,
                Build.PRODUCT, Build.MANUFACTURER, BelsarioDeviceType.UNKNOWN);

        channelProvider.connect(channelId, self, new IChannelProvider.IMessageCallback() {
            @Override
            public void onMessage(BelsarioDevice sender, JSONObject body) {
                // Drops echoes of this screen's own bodies and bodies from other namespaces. The
                // match ignores case, so "Sync" passes for ns "sync". A body with no "ns" is
                // dropped, because equalsIgnoreCase(null) is false.
                if (self.equals(sender) || !ns.equalsIgnoreCase(SyncMessages.getCmdNS(body))) {
                    return;
                }
                // The flag is set before the processor runs, so the processor can read NEW_ID_SS
                // from the body.
                markNewSenderSession(body);
                bodyProcessor.processMessageBody(body);
            }
        }, new IChannelProvider.IPresenceCallback() {
            @Override
            public void onPresenceChanged(PresenceEventResult presenceEventResult) {
                if (presenceEventResult.getEvent() == PresenceEvent.JOIN) {
                    // A JOIN for a device already listed leaves the list unchanged but still
                    // reaches the join callback; any other event removes the device.
                    if (!members.contains(presenceEventResult.getDevice())) {
                        members.add(presenceEventResult.getDevice());
                    }
                } else {
                    members.remove(presenceEventResult.getDevice());
                }
                joinCallback.onJoin(presenceEventResult);
            }
        }, statusCallback);
    }

    /**
     * RULE-0 of the wake rules: a body from a sender session not seen on this connection is flagged.
     */
    private void markNewSenderSession(JSONObject body) {
        // If remoteinfo or its session key is missing, the id is empty and the body is neither
        // flagged nor recorded.
        JSONObject remoteInfo = body.optJSONObject("remoteinfo");
        String sessionId = remoteInfo != null
                ? remoteInfo.optString(MetricsProperties.Key.REMOTE_NETWORK_SESSION_ID.name(), "") : "";
        // Example: bodies from sessions "a", "a", then "b" give NEW_ID_SS=true to the first and
        // third only, because add returns false for the repeat.
        if (!sessionId.isEmpty() && senderSessionIds.add(sessionId)) {
            try {
                body.put("NEW_ID_SS", true);
            } catch (JSONException e) {
                Logger.e(TAG, "Could not flag a new sender session", e);
            }
        }
    }

    public List<BelsarioDevice> getMembers() {
        // Returns a copy, so callers cannot change the member list.
        return new ArrayList<>(members);
    }

    public void sendMsgWithBody(JSONObject body, ICommandCallback<Boolean> callback) {
        sendMsgWithBody(false, body, callback);
    }

    /**
     * @param shouldWaitForDelivery answer the callback once another member got the body, or fail when none is there
     */
    public void sendMsgWithBody(boolean shouldWaitForDelivery, JSONObject body, final ICommandCallback<Boolean> callback) {
        // The body is sent without waiting, and the callback reports success at once whether or
        // not any member was there.
        if (!shouldWaitForDelivery) {
            channelProvider.publish(channelId, self, body, null);
            callback.onSuccess(true);
            return;
        }
        channelProvider.publish(channelId, self, body, new ICommandCallback<Integer>() {
            @Override
            public void onSuccess(Integer delivered) {
                // The delivered count is dropped; any success from the provider becomes true.
                callback.onSuccess(true);
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }

    public void disconnect(String channelId, String ns) {
        Logger.d(TAG, "Leaving channel " + channelId + " ns = " + ns);
        channelProvider.disconnect(channelId, self);
        // With the session set cleared, the first body from each session is flagged again after
        // the next connect.
        members.clear();
        senderSessionIds.clear();
    }
}
