/*
 * Runs the screen side of a sync channel: it works out a channel id, connects through a
 * SyncProcessor, and reports session state 1, 2 or 3 to registered listeners. init prefers the
 * cloud channel config, enriched with data about the discovered screen, and falls back to a hash
 * of app id, device type and either an IP rendezvous or the screen's short USN. Inbound bodies
 * come back through processMessageBody into handleMessage, which first applies the wake and
 * screen-saver rules and then dispatches the command to ScreenController. Outbound hello, olleh,
 * status and event bodies are built with SyncMessages and SyncMessageJson and sent through the
 * current processor, and only while connected, except events. The app lifecycle hooks reuse init
 * and cleanup: backgrounding can send an olleh or disconnect, and foregrounding can re-run init.
 */
package tv.belsario.screen.sync;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.screen.api.BelsarioStatusCodes;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.session.SessionStateListener;
import tv.belsario.screen.controller.PowerAndScreenSaverController;
import tv.belsario.screen.controller.ScreenController;
import tv.belsario.screen.discovery.ScreenDiscoveryManager;
import tv.belsario.screen.discovery.ScreenServiceInfo;
import tv.belsario.screen.metrics.MetricsAdapter;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.ISyncBodyProcessor;
import tv.belsario.sync.SyncMessages;
import tv.belsario.sync.SyncProcessor;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.screen.api.session.model.device.BelsarioDevice;
import tv.belsario.screen.api.session.model.presence.PresenceEventResult;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public class SyncController implements ISyncBodyProcessor {

    private static final String TAG = "VZBSDK_SyncController";

    /**
     * Feature-flag keys for ConfigManager.getFeatureBooleanConfig; each read passes its own
     * default, so the defaults are set at the call sites and not here.
     */
    private final static String KEY_DISCONNECT_ON_BACKGROUND = "syncModule.shouldDisconnectOnBackground";
    private final static String KEY_DISCONNECT_ON_BACKGROUND_JUST_OLLEH = "syncModule.shouldDisconnectOnBackgroundWithJustOlleh";
    private final static String KEY_RECONNECT_ON_FOREGROUND = "syncModule.shouldReconnectOnForeground";
    private final static String KEY_FILTER_HELLO_UPD_ON_BACKGROUND = "syncModule.shouldFilterHelloUpdateOnBackground";
    private final static String KEY_FILTER_HELLO_UPD_ON_FOREGROUND = "syncModule.shouldFilterHelloUpdateOnForeground";

    /**
     * While true, sendStatus drops status messages until some inbound message has set
     * remoteConnected; it is static, so the setting applies to every instance.
     */
    public static boolean filterStatusWithoutRemote = true;

    /**
     * A new one is created by each connectChannel, and cleanup sets it to null. sendStatus and
     * sendOlleh use it after checking only connected, so connected is expected to be false
     * whenever this is null, as cleanup arranges.
     */
    SyncProcessor syncProcessor;

    /**
     * Fixed at construction; decides whether connectWithInitOptions builds the hash input from IP
     * addresses or from the discovered screen's short USN.
     */
    private boolean useDeviceIp = false;

    /**
     * These flags keep init from connecting twice and gate the outbound senders; they change
     * together with sessionState but are stored separately.
     */
    boolean connecting = false;
    boolean connected = false;
    /**
     * Published state: 1 after construction, cleanup, failure or disconnection; 2 while a connect
     * is in flight; 3 once connected. isConnecting and isConnected read only this value.
     */
    private int sessionState;

    /**
     * Set by the first onAppInBackground and not cleared here; until then onAppInForeground does
     * nothing, so the app's first foreground event does not start a second init.
     */
    private boolean backgrounded = false;
    private AppStateMonitor appStateMonitor;

    private ScreenController screenController;

    /**
     * GUID of the video from the last start_video command; isCurrentVideo compares against it.
     */
    public String currentVideoGuid = null;

    /**
     * The channel joined by the last connectChannel; cleanup passes it to disconnect and then
     * clears it.
     */
    private String channelId;

    /**
     * Copy-on-write, so the join callback can iterate it while other threads add or remove
     * callbacks, without a ConcurrentModificationException.
     */
    protected List<IChannelProvider.IPresenceCallback> presenceCallbacks =
            new CopyOnWriteArrayList<IChannelProvider.IPresenceCallback>();

    /**
     * Production constructor that binds the shared ScreenController and AppStateMonitor
     * singletons.
     */
    public SyncController(boolean useDeviceIp) {
        this(useDeviceIp, ScreenController.getInstance(), AppStateMonitor.getInstance());
    }

    // Used for unit tests to mock
    @VisibleForTesting
    SyncController(boolean useDeviceIp, ScreenController screenController, AppStateMonitor appStateMonitor) {
        // Starts idle in state 1 with no processor; nothing connects until init is called.
        this.appStateMonitor = appStateMonitor;
        this.screenController = screenController;
        this.syncProcessor = null;
        this.connecting = false;
        this.connected = false;
        this.sessionState = 1;
        this.useDeviceIp = useDeviceIp;
    }

    //------------------------------------------------------
    // Connection
    //------------------------------------------------------

    private void connectWithInitOptions() {
        // Local fallback for a channel id. Both branches hash app id, device type and a third
        // value with getChannelIDWithMD5Hash, and only that third value differs. If the external
        // IP lookup throws, the controller reports a disconnect and returns without connecting.
        final String appId = ConfigManager.getInstance().getAppID();
        final String deviceType = ConfigManager.getInstance().getDeviceType();
        if (useDeviceIp) {
            String externalIpV4Address;
            try {
                externalIpV4Address = ConfigManager.getInstance().getExternalIPV4Address();
            } catch (Exception e) {
                Logger.e(TAG, "External IP address fetch failed!");
                connected = false;
                screenController.onSyncDisconnected();
                return;
            }
            String internalIPV4Address = ConfigManager.getInstance().getInternalIPV4Address();
            final String rendezvous = externalIpV4Address + ":" + internalIPV4Address;
            final String channelId = ConfigManager.getInstance().getChannelIDWithMD5Hash(appId, deviceType, rendezvous);
            Logger.i(TAG, String.format("Using SDK CONFIG with Device IP\nappId      = %s\ndeviceType = %s\nrendezvous = %s\nchannel    = %s\n", appId, deviceType,
                    rendezvous, channelId));
            connectChannel(channelId);
        } else {
            // Discovery answers through a callback, so connectChannel, and with it the connecting
            // flag, runs only once the service info is ready, not before this method returns.
            ScreenDiscoveryManager.getInstance().getServiceInfo(new ScreenDiscoveryManager.DiscoveryCallback() {
                @Override
                public void onServiceInfoReady(@NonNull ScreenServiceInfo discoveredScreen) {
                    Logger.d(TAG, "To connect based on init options shortUSN = " + discoveredScreen.getShortUSN());
                    final String channelId = ConfigManager.getInstance()
                            .getChannelIDWithMD5Hash(appId, deviceType, discoveredScreen.getShortUSN());
                    Logger.i(TAG, String.format("Using SDK CONFIG with Device ID\nappId      = %s\ndeviceType = %s\ndeviceId   = %s\nchannel    = %s\n",
                            appId, deviceType, discoveredScreen.getShortUSN(), channelId));
                    connectChannel(channelId);
                }
            });
        }
    }

    /**
     * Passes the cloud config to SyncChannelConfigFactory together with a provider of key-value
     * data; how the map shapes the result is up to the factory. discoveredScreen may be null, and
     * then the serial number, friendly name and device id keys are left out.
     */
    private SyncChannelConfig enrichChannelConfig(SyncChannelConfig
                                                          syncChannelConfig,
                                                  ScreenServiceInfo discoveredScreen) {
        SyncChannelConfigFactory factory = new SyncChannelConfigFactory();
        return factory.
                getEnrichedSyncChannelConfig(syncChannelConfig, new
                        SyncChannelConfigFactory.ChannelConfigDataProvider() {
                    @NonNull
                    @Override
                    public HashMap<String, String> getData() {
                        HashMap<String, String> channelConfigMap = new HashMap<>();
                        // One try block covers every put. If a lookup throws, for example the
                        // external IP fetch, the entries added before it are kept, the later ones
                        // are missing, and the partial map is still returned.
                        try {
                            channelConfigMap.put("int_ip",
                                    ConfigManager.getInstance().getInternalIPV4Address());
                            if (discoveredScreen != null) {
                                channelConfigMap.put("serial_number",
                                        discoveredScreen.serialNumber);
                                channelConfigMap.put("friendly_name",
                                        discoveredScreen.friendlyName);
                                channelConfigMap.put("device_id",
                                        discoveredScreen.getShortUSN());
                            }
                            channelConfigMap.put("app_id",
                                    ConfigManager.getInstance().getAppID());
                            channelConfigMap.put("device_type",
                                    ConfigManager.getInstance().getDeviceType());
                            channelConfigMap.put("ext_ip",
                                    ConfigManager.getInstance().getExternalIPV4Address());
                        } catch (Exception e) {
                            Logger.e(TAG, "Exception in providing channel config data " + e.getMessage());
                        }
                        return channelConfigMap;
                    }
                });

    }

    private void connectChannel(String channelId) {
        // Stores the id for the later disconnect, builds a processor whose join callback passes
        // presence events to every entry of presenceCallbacks, publishes state 2, then connects on
        // namespace "video" with this controller as the body processor.
        this.channelId = channelId;

        // Create a default sync processor
        IChannelProvider.IJoinCallback joinCallback = new IChannelProvider.IJoinCallback() {
            @Override
            public void onJoin(final PresenceEventResult presenceEventResult) {
                // A null result is logged and dropped before any callback sees it; null entries in
                // the list are skipped as well.
                if (presenceEventResult == null) {
                    Logger.w(TAG, "Received null presence");
                    return;
                }
                Logger.d(TAG, "onJoin memberInfo = " + presenceEventResult.getDevice() + " presenceCallbacks size = " + presenceCallbacks.size());
                for (IChannelProvider.IPresenceCallback presenceCallback: presenceCallbacks) {
                    Logger.d(TAG, "Calling onPresenceChanged for " + presenceCallback);
                    if (presenceCallback != null) {
                        presenceCallback.onPresenceChanged(presenceEventResult);
                    }
                }
            }
        };
        // Each connect gets its own processor, so the join callback captured here belongs to this
        // connection only.
        syncProcessor = new SyncProcessor(joinCallback);

        // Connect to the channel
        connecting = true;
        // State 2 is set and published before connect. If connect reported success synchronously,
        // setting 2 afterwards would overwrite the 3 that the success callback set.
        sessionState = 2;
        for (SessionStateListener listener: sessionStateListeners) {
            listener.onSessionStateChanged(sessionState);
        }

        syncProcessor.connect(this.channelId, "video", this, new IChannelProvider.IChannelStatusCallback() {
            public void onConnectionSuccess() {
                Logger.d(TAG, "SyncController connection Success");
                // connected must already be true before sendHello("upd") below, because sendHello
                // returns without sending otherwise; the screen controller is told before the
                // hello goes out.
                connected = true;
                connecting = false;
                sessionState = 3;
                for (SessionStateListener listener: sessionStateListeners) {
                    listener.onSessionStateChanged(sessionState);
                }
                screenController.onSyncConnected();
                sendHello("upd");
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                Logger.v(TAG, "SyncController connection failure!");
                // Failure and disconnection are handled the same way: flags cleared, state 1,
                // screen told. The processor is kept, so the cleanup at the next init still
                // disconnects it, and sends no olleh because connected is false.
                connected = false;
                connecting = false;
                sessionState = 1;
                for (SessionStateListener listener: sessionStateListeners) {
                    listener.onSessionStateChanged(sessionState);
                }
                screenController.onSyncDisconnected();
            }

            public void onDisconnection(BelsarioError error) {
                Logger.v(TAG, "SyncController connection failure!");
                connected = false;
                connecting = false;
                sessionState = 1;
                for (SessionStateListener listener: sessionStateListeners) {
                    listener.onSessionStateChanged(sessionState);
                }
                screenController.onSyncDisconnected();
            }
        });

    }

    //------------------------------------------------------
    // Lifecycle
    //------------------------------------------------------

    public void init() {

        Logger.d(TAG, "In Sync init");

        // With inactive config nothing is read or connected, and sessionState and the listeners
        // are left as they are.
        if (!ConfigManager.getInstance().isActiveMode()) {
            Logger.w(TAG, "CONFIG not initialized");
            return;
        }

        // Ignore a duplicate init
        if (connecting || connected) {
            // A repeated init is a no-op while a connect is pending or live; to reconnect, cleanup
            // has to clear these flags first, as onAppInBackground does when it disconnects.
            Logger.w(TAG, "IGNORING duplicate init");
            return;
        }

        // Clean up
        cleanup();

        // Try the cloud channel config first
        final SyncChannelConfig config = ConfigManager.getInstance().getSyncChannelConfig();
        // The cloud config wins when its enriched channel id is non-empty. An empty or null id, or
        // no cloud config at all, falls back to connectWithInitOptions.
        if (config != null) {
            ScreenDiscoveryManager.getInstance().getServiceInfo(new ScreenDiscoveryManager.DiscoveryCallback() {
                @Override
                public void onServiceInfoReady(@NonNull ScreenServiceInfo discoveredScreen) {
                    Logger.d(TAG, "To connect based on config, shortUSN = " + (discoveredScreen != null ? discoveredScreen.getShortUSN()
                            : " service instance is null "));
                    SyncChannelConfig enrichedSyncChannelConfig = enrichChannelConfig(config, discoveredScreen);
                    String channelId = enrichedSyncChannelConfig.getChannelId();
                    if (!TextUtils.isEmpty(channelId)) {
                        Logger.i(TAG, String.format("Using CLOUD CONFIG \nchannel    = %s\n", channelId));
                        connectChannel(channelId);
                    } else {
                        connectWithInitOptions();
                    }
                }
            });
        } else {
            connectWithInitOptions();
        }
    }

    public void cleanup() {
        // disconnect runs whenever a processor exists, even in the middle of a connect. Listeners
        // receive state 1 on every call, even when the controller was already idle.
        Logger.d(TAG, "In Sync cleanup");

        if (syncProcessor != null) {
            if (connected) {
                // The olleh is sent before disconnect and before the field is cleared, since it
                // goes out through syncProcessor; sendOlleh would skip it anyway if connected were
                // false.
                sendOlleh();
            }

            syncProcessor.disconnect(channelId,
                    "video");
            syncProcessor = null;
            channelId = null;
        }

        connected = false;
        connecting = false;
        sessionState = 1;
        for (SessionStateListener listener: sessionStateListeners) {
            listener.onSessionStateChanged(sessionState);
        }
    }

    /**
     * Sets awaitingRemoteInfo again, so the next remoteinfo block that arrives is offered to
     * metrics once more.
     */
    public void onAppInBackground() {
        Logger.d(TAG, "In onAppInBackground");

        backgrounded = true;
        awaitingRemoteInfo = true;

        // With both flags at their default true, backgrounding only sends an olleh and keeps the
        // channel. Setting the just-olleh flag to false tears the channel down through cleanup
        // instead. With the disconnect flag false, nothing is sent.
        if (ConfigManager.getInstance().isActiveMode() && ConfigManager.getInstance().getFeatureBooleanConfig(KEY_DISCONNECT_ON_BACKGROUND, true)) {
            if (ConfigManager.getInstance().getFeatureBooleanConfig(KEY_DISCONNECT_ON_BACKGROUND_JUST_OLLEH, true)) {
                if (syncProcessor != null && connected) {
                    sendOlleh();
                    Logger.i(TAG, "JUST SENDING OLLEH onAppInBackground");
                }
            } else {
                Logger.i(TAG, "DISCONNECTING onAppInBackground");
                cleanup();
            }
        }
    }

    /**
     * Re-runs init. If the channel stayed up while in the background, init's duplicate guard makes
     * this a no-op, so a reconnect happens only after cleanup or a lost connection.
     */
    public void onAppInForeground() {
        Logger.d(TAG, "In onAppInForeground");

        if (!backgrounded) {
            Logger.v(TAG, "IGNORING onAppInForeground because not backgrounded once yet");
            return;
        }

        if (ConfigManager.getInstance().isActiveMode() && ConfigManager.getInstance().getFeatureBooleanConfig(KEY_RECONNECT_ON_FOREGROUND, true)) {
            Logger.i(TAG, "REINITING onAppInForeground");
            init();
        }
    }

    //------------------------------------------------------
    // Sync Message Processing
    //------------------------------------------------------

    @Override
    public void processMessageBody(JSONObject body) {
        // Bodies from SyncProcessor arrive here because connectChannel registers this controller.
        // Only the "video" namespace, matched case-insensitively, goes on to handleMessage; a
        // missing or other namespace is logged and dropped.
        String ns = SyncMessages.getCmdNS(body);
        if (ns == null) {
            Logger.w(TAG, "NS should not be null!");
            return;
        }

        if (ns.equalsIgnoreCase("video")) {
            handleMessage(body);
        } else {
            Logger.w(TAG, "Shouldn't be here - unknown NS type " + ns);
        }
    }

    /**
     * Returns false when no video has been started; otherwise the match ignores case, so "ABC-1"
     * matches "abc-1".
     */
    public boolean isCurrentVideo(String videoId) {
        if (currentVideoGuid != null) {
            return videoId.equalsIgnoreCase(currentVideoGuid);
        }

        return false;
    }

    /**
     * Set true by each handled message and not reset in this class; sendStatus reads it when
     * filterStatusWithoutRemote is on.
     */
    public boolean remoteConnected = false;
    /**
     * True until metrics accepts a remoteinfo block; onAppInBackground sets it true again.
     */
    private boolean awaitingRemoteInfo = true;
    /**
     * Epoch millis of the last message counted by applyWakeRules. It starts at 0, so the first
     * counted message always exceeds the timeout.
     */
    private long lastMessageTime = 0;
    /**
     * A silence longer than this, 12 seconds, before a message fires wake rule 1.
     */
    private long senderTimeoutMs = 12000;

    @VisibleForTesting
    void handleMessage(JSONObject body) {

        // Messages without a command name are dropped before remote tracking and the wake rules.
        // Commands that match no branch below still set remoteConnected and pass through
        // applyWakeRules, but do nothing else.
        String command = SyncMessages.getCmdName(body);
        if (command == null) {
            return;
        }

        // record first message from remote
        if (awaitingRemoteInfo) {
            // look for remoteinfo in message
            JSONObject remoteInfo = body.optJSONObject("remoteinfo");
            if (remoteInfo != null) {
                Logger.d(TAG, "Received REMOTE INFO " + remoteInfo);
                // Only a true return from metrics stops further lookups; on false, the remoteinfo
                // of the next message is tried.
                if (MetricsAdapter.trackScreenRemoteConnected(remoteInfo)) {
                    awaitingRemoteInfo = false;
                }
            }
        }
        // Any message with a command marks a remote as present, whether or not it carried
        // remoteinfo.
        remoteConnected = true;

        // The wake rules run before dispatch, so the screen is woken and the saver suppressed
        // before the command takes effect.
        applyWakeRules(body);

        // Handshake: a hello of type int is answered with req, and a req with rsp. rsp and any
        // other type get no reply, which ends the exchange.
        if (command.equalsIgnoreCase("hello")) {
            Logger.d(TAG, "Received HELLO command");
            String type = SyncMessages.getCmdType(body);
            if (type == null) {
                return;
            }

            if (type.equalsIgnoreCase("int")) {
                sendHello("req");
            } else if (type.equalsIgnoreCase("req")) {
                sendHello("rsp");
            }
        } else if (command.equalsIgnoreCase("start_video")) {
            Logger.d(TAG, "Received START VIDEO command: " + body.toString());

            // Get the videoinfo object
            VideoInfo videoInfo = SyncMessageJson.parseVideoInfo(body);
            // Defaults to 0 when the param is missing, is "NONE", or is not an integer. For
            // example "90" gives 90, while "abc" logs a warning and stays 0.
            int startPosition = 0;
            String startPositionStr = SyncMessages.getCmdParam(body);
            if (startPositionStr != null && !startPositionStr.equalsIgnoreCase("NONE")) {
                try {
                    startPosition = Integer.valueOf(startPositionStr);
                } catch (Exception sExp) {
                    Logger.w(TAG, "Error reading start_video position. " + sExp.getMessage());
                }

            }
            Logger.d(TAG, "Start position = " + startPosition);

            // The GUID is recorded before startVideo is called, so isCurrentVideo already matches
            // this video during playback start.
            currentVideoGuid = videoInfo.getGUID();
            screenController.startVideo(videoInfo, startPosition);
        } else if (command.equalsIgnoreCase("stop")) {
            Logger.d(TAG, "Received STOP command");

            // parse the error code for stopping playback
            int statusCode = BelsarioStatusCodes.fromString(SyncMessages.getCmdParam(body));

            screenController.stopVideo(statusCode);
        } else if (command.equalsIgnoreCase("play")) {
            Logger.d(TAG, "Received PLAY command");
            screenController.play();
        } else if (command.equalsIgnoreCase("pause")) {
            Logger.d(TAG, "Received PAUSE command");
            screenController.pause();
        } else if (command.equalsIgnoreCase("seek")) {
            Logger.d(TAG, "Received SEEK command");
            // A missing or "NONE" param means no seek happens, unlike start_video, which falls
            // back to position 0.
            String posValStr = SyncMessages.getCmdParam(body);
            if (posValStr != null) {
                if (!posValStr.equalsIgnoreCase("NONE")) {
                    int position = Integer.valueOf(posValStr);
                    Logger.d(TAG, "Seek position = " + position);
                    screenController.seekTo(position);
                }
            }
        } else if (command.equalsIgnoreCase("status")) {
            Logger.d(TAG, "Received STATUS command");
            screenController.requestStatus();
        } else if (command.equalsIgnoreCase("vol_up")) {
            Logger.d(TAG, "Received VOL_UP command");
            screenController.volumeUp();
        } else if (command.equalsIgnoreCase("vol_down")) {
            Logger.d(TAG, "Received VOL_DOWN command");
            screenController.volumeDown();
        } else if (command.equalsIgnoreCase("mute")) {
            Logger.d(TAG, "Received MUTE command");
            screenController.mute();
        } else if (command.equalsIgnoreCase("event")) {
            Logger.d(TAG, "Received EVENT command: " + body);
            CustomEvent customEvent = SyncMessageJson.parseCustomEvent(body);
            if (customEvent != null) {
                screenController.onCustomEvent(customEvent);
            }
        }
    }

    //------------------------------------------------------
    // Sync Messages
    //------------------------------------------------------

    public VideoStatus videoStatus;

    /**
     * Checks run in this order: the remote filter, the connection flag, then a null status. Only
     * the null-status case reports to the callback; the first two return without calling it. The
     * body is a status upd with param NONE, filled with video info, status and extended info, plus
     * ad status only when one is given.
     */
    public void sendStatus(final VideoInfo videoInfo, final VideoStatus videoStatus, final AdStatus adStatus, final ICommandCallback<Boolean> callback) {
        if (filterStatusWithoutRemote) {
            if (!remoteConnected) {
                Logger.w(TAG, "Filtering status message: no remote device connected");
                return;
            }
        }

        if (!connected) {
            Logger.w(TAG, "Calling send status when isSyncConnected is false!");
            return;
        }

        if (videoStatus == null) {
            callback.onFailure(BelsarioError.newError("Null Status"));
            return;
        }

        JSONObject body = SyncMessageJson.addVideoInfoExt(
                SyncMessageJson.addVideoStatus(
                        SyncMessageJson.addVideoInfo(SyncMessages.createBodyWithCmd("video", "status", "upd", "NONE"), videoInfo),
                        videoStatus),
                videoInfo);

        if (adStatus != null) {
            SyncMessageJson.addAdStatus(body, adStatus);
        }

        Logger.v(TAG, "Sending status: " + (body != null ? body.toString() : "null"));
        syncProcessor.sendMsgWithBody(body, callback);
    }

    /**
     * Builds a hello of the given type with the device id as its param. While playback is active,
     * the hello status is marked vip and the body carries the current status and video info. Only
     * upd hellos wait for a response, and only they can be filtered in sendMessage.
     */
    public void sendHello(String helloType) {
        if (!connected) {
            Logger.w(TAG, "Calling send hello when isSyncConnected is false!");
            return;
        }

        String screenId = ConfigManager.getInstance().getDeviceID();
        JSONObject body = SyncMessages.createBodyWithCmd("video", "hello", helloType, screenId);

        SyncMessages.HelloStatus hello = new SyncMessages.HelloStatus();
        hello.id = ConfigManager.getInstance().getDeviceID();
        hello.type = "SCREEN";
        hello.vip = "false";
        if (ScreenController.getInstance().playbackSession.isPlaybackActive()) {
            hello.vip = "true";
            SyncMessageJson.addVideoStatus(body, ScreenController.getInstance().playbackSession.getVideoStatus());
            SyncMessageJson.addVideoInfo(body, ScreenController.getInstance().playbackSession.getVideoInfo());
            SyncMessageJson.addVideoInfoExt(body, ScreenController.getInstance().playbackSession.getVideoInfo());
        }

        SyncMessages.addHelloStatus(body, hello);

        Logger.d(TAG, "Sending HELLO with type = " + helloType);

        sendMessage(helloType.equalsIgnoreCase("upd"), body, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.d(TAG, "Could not send HELLO rsp/upd msg");
            }
        });
    }

    /**
     * Built like sendHello but with command olleh, type upd and no addVideoInfo. It goes straight
     * to syncProcessor, so the hello filters in sendMessage never apply, and it does not wait for
     * a response.
     */
    public void sendOlleh() {
        if (!connected) {
            Logger.w(TAG, "Calling send olleh when isSyncConnected is false!");
            return;
        }

        String screenId = ConfigManager.getInstance().getDeviceID();
        JSONObject body = SyncMessages.createBodyWithCmd("video", "olleh", "upd", screenId);

        SyncMessages.HelloStatus hello = new SyncMessages.HelloStatus();
        hello.id = ConfigManager.getInstance().getDeviceID();
        hello.type = "SCREEN";
        hello.vip = "false";
        if (ScreenController.getInstance().playbackSession.isPlaybackActive()) {
            hello.vip = "true";
            SyncMessageJson.addVideoStatus(body, ScreenController.getInstance().playbackSession.getVideoStatus());
            SyncMessageJson.addVideoInfoExt(body, ScreenController.getInstance().playbackSession.getVideoInfo());
        }

        SyncMessages.addHelloStatus(body, hello);
        Logger.d(TAG, "Sending OLLEH with vip=" + hello.vip);
        syncProcessor.sendMsgWithBody(false, body, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.d(TAG, "Could not send OLLEH msg");
            }
        });
    }

    /**
     * Sends the body unless it is a hello of type upd blocked by the flag for the current app
     * state. In the foreground that filter defaults to off, in the background to on; with inactive
     * config no filtering happens. Other commands and hello types are passed on to syncProcessor.
     */
    @VisibleForTesting
    protected void sendMessage(boolean shouldWaitForResponse, JSONObject body, ICommandCallback<Boolean> callback) {
        // A missing screen controller or command name drops the message without calling the
        // callback.
        if (screenController == null) {
            return;
        }

        String command = SyncMessages.getCmdName(body);
        if (command == null) {
            return;
        }

        if (appStateMonitor.isAppInForeground()) {
            if (command.equalsIgnoreCase("hello")) {
                String type = SyncMessages.getCmdType(body);
                if (type != null && type.equalsIgnoreCase("upd")) {
                    Logger.d(TAG, "Trying to send HELLO UPD while in foreground");
                    if (ConfigManager.getInstance().isActiveMode() && ConfigManager.getInstance().getFeatureBooleanConfig(KEY_FILTER_HELLO_UPD_ON_FOREGROUND, false)) {
                        Logger.w(TAG, "Filtering HELLO UPD while in foreground");
                        return;
                    }
                }
            }
            syncProcessor.sendMsgWithBody(shouldWaitForResponse, body, callback);
        } else {
            if (command.equalsIgnoreCase("hello")) {
                String type = SyncMessages.getCmdType(body);
                if (type != null && type.equalsIgnoreCase("upd")) {
                    Logger.d(TAG, "Trying to send HELLO UPD while in background");
                    if (ConfigManager.getInstance().isActiveMode() && ConfigManager.getInstance().getFeatureBooleanConfig(KEY_FILTER_HELLO_UPD_ON_BACKGROUND, true)) {
                        Logger.w(TAG, "Filtering HELLO UPD while in background");
                        return;
                    }
                }
            }
            syncProcessor.sendMsgWithBody(shouldWaitForResponse, body, callback);
        }
    }

    public void sendEvent(final String eventType, final JSONObject
            eventData) {
        // Unlike the other senders it does not check connected; it needs only a processor. The
        // body is an event req with param NONE and an einfo object holding type and data, and JSON
        // exceptions are caught and logged.
        JSONObject body = null;
        Logger.d(TAG, "send event = " + eventType + " with data = " + eventData + " - sync processor = " + syncProcessor);
        try {
            body = SyncMessages.createBodyWithCmd("video", "event", "req", "NONE");
            final JSONObject customEventInfoObj = new JSONObject();
            customEventInfoObj.put("type", eventType);
            customEventInfoObj.put("data", eventData);
            if (body != null) {
                body.put("einfo", customEventInfoObj);
            }
            final JSONObject finalBody = body;
            // The field is read once into a local, so the null check and the send use the same
            // instance even if cleanup clears the field in between.
            final SyncProcessor processor = syncProcessor;
            if (processor != null) {
                processor.sendMsgWithBody(body, new ICommandCallback<Boolean>() {

                    @Override
                    public void onSuccess(Boolean success) {
                        Logger.v(TAG, "Sending event is a success for body =" +
                                " " + finalBody);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        String errorMessage = "";
                        if (error != null) {
                            errorMessage = error.getError();
                        }
                        Logger.e(TAG, "Sending event failed with error " +
                                errorMessage + " for body = " + finalBody);
                    }
                });
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception occurred while sending event message", e);
        }
    }

    /**
     * Callbacks stay registered across reconnects, because each new join callback iterates this
     * same list.
     */
    public void addPresenceCallback(@NonNull IChannelProvider.IPresenceCallback presenceCallback) {
        presenceCallbacks.add(presenceCallback);
    }

    public void removePresenceCallback(@NonNull IChannelProvider.IPresenceCallback presenceCallback) {
        presenceCallbacks.remove(presenceCallback);
    }

    /**
     * Returns a new empty list when no processor exists, so callers never receive null.
     */
    @NonNull
    public List<BelsarioDevice> getMembers() {
        Logger.d(TAG, "getMembers syncProcessor = " + syncProcessor + " members size = "
                + (syncProcessor != null ? syncProcessor.getMembers().size() : 0));
        return syncProcessor != null ? syncProcessor.getMembers() : new ArrayList<BelsarioDevice>();
    }

    /**
     * Set semantics: a listener added twice is still notified once per state change.
     */
    private CopyOnWriteArraySet<SessionStateListener> sessionStateListeners = new CopyOnWriteArraySet<>();

    public int getSessionState() {
        return sessionState;
    }

    public void addSessionStateListener(SessionStateListener sessionStateListener) {
        sessionStateListeners.add(sessionStateListener);
    }

    public void removeSessionStateListener(SessionStateListener sessionStateListener) {
        sessionStateListeners.remove(sessionStateListener);
    }

    /**
     * Reads sessionState, not the connecting flag; connectChannel, its callbacks and cleanup
     * change the two together.
     */
    public boolean isConnecting() {
        return sessionState == 2;
    }

    public boolean isConnected() {
        return sessionState == 3;
    }

    /****************************************************/
    //region Power Mgmt and Turn On Screen Saver Handling
    /****************************************************/
    private static final String POWER_TAG = "SyncController-PowerAndScreenSaver";

    /**
     * Applies heuristics (rules) to each inbound sender message to decide whether the screen
     * should be woken up and whether the screen saver should be suppressed.
     */
    private void applyWakeRules(JSONObject body) {
        // Rules 0 to 3 only ever set these flags to true, and the actions run once at the end, so
        // several rules firing still wake the screen only once.
        boolean shouldWakeUp = false;
        boolean shouldSuppressScreenSaver = false;

        // Ignored messages return before lastMessageTime is updated, so they do not reset the
        // silence timer used by rule 1.
        String command = SyncMessages.getCmdName(body);
        String type = SyncMessages.getCmdType(body);

        // RULE-IGNORE: exit commands never wake the screen
        if ("exit".equalsIgnoreCase(command)) {
            return;
        }

        // RULE-IGNORE: hello responses and integration messages are not acted on
        if ("hello".equalsIgnoreCase(command) && ("rsp".equalsIgnoreCase(type) || "int".equalsIgnoreCase(type))) {
            return;
        }

        // ---------------------------------------------------------
        // RULE-0: a new sender session was detected
        // ---------------------------------------------------------
        if (body.optBoolean("NEW_ID_SS", false)) {
            // Reads a top-level NEW_ID_SS value from the body; when it is absent it counts as
            // false.
            Logger.d(POWER_TAG, "[0] RULE INVOKED: Detected a new sender session");
            shouldWakeUp = true;
            shouldSuppressScreenSaver = true;
        }

        // ---------------------------------------------------------
        // RULE-1: first message after the sender was silent for longer than the timeout
        // ---------------------------------------------------------
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // Example: last message at 1,000,000 ms and this one at 1,013,000 ms gives a delta of
        // 13,000, which is over 12,000, so rule 1 fires; a message at 1,011,000 ms would not fire
        // it.
        long timeDelta = currentTime - this.lastMessageTime;

        if (timeDelta > this.senderTimeoutMs) {
            Logger.d(POWER_TAG, "[1] RULE INVOKED: Detected a sender after seconds=" + this.senderTimeoutMs);
            shouldWakeUp = true;
            shouldSuppressScreenSaver = true;
        }

        // Updated for every message that reaches this point, so rule 1 measures the gap from the
        // previous message that was not ignored.
        this.lastMessageTime = currentTime;

        // ---------------------------------------------------------
        // RULE-2: start video command
        // ---------------------------------------------------------
        if ("start_video".equalsIgnoreCase(command)) {
            Logger.d(POWER_TAG, "[2] RULE INVOKED: Detected start video.");
            shouldWakeUp = true;
            shouldSuppressScreenSaver = true;
        }

        // ---------------------------------------------------------
        // RULE-3: any non hello message suppresses the screen saver
        // ---------------------------------------------------------
        if (!"hello".equalsIgnoreCase(command)) {
            // Every non-hello command suppresses the saver. Waking also depends on the same
            // disconnect-on-background flag that onAppInBackground reads, with default true. hello
            // req and upd can trigger only rules 0 and 1.
            Logger.d(POWER_TAG, "[3] RULE INVOKED: Detected non hello message.");
            shouldSuppressScreenSaver = true;
            if (ConfigManager.getInstance().isActiveMode() && ConfigManager.getInstance().getFeatureBooleanConfig(KEY_DISCONNECT_ON_BACKGROUND, true)) {
                shouldWakeUp = true;
            }
        }

        // The wake-up runs before the saver is suppressed; the suppression reads
        // screenController.context.
        if (shouldWakeUp) {
            PowerAndScreenSaverController.wakeUp();
        }
        if (shouldSuppressScreenSaver) {
            PowerAndScreenSaverController.suppressScreenSaver(screenController.context);
        }
    }
    ///endregion
}
