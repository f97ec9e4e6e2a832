/*
 * Turns screen-side events into named metrics events with JSON property bags and passes them to
 * one shared IMetrics instance. init adds optional custom attributes plus a baseline set of
 * default attributes. onInitPostConfig hands the ConfigManager to the metrics backend, sets
 * enabled, and replays everything queued so far. Every track method builds a fresh JSONObject and
 * goes through logEvent, which queues the event in savedEvents while not ready and sends it
 * otherwise. trackScreenLaunched waits for discovery service info, registers per-launch default
 * attributes and sets defaultsSet, which trackScreenRemoteConnected checks before it will fire.
 */
package tv.belsario.screen.metrics;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.build.BuildInfo;
import store.IdStore;
import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.IMetrics;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.metrics.BelsarioMetricsProvider;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.messages.UserMessage;
import tv.belsario.screen.controller.ScreenController;
import tv.belsario.screen.discovery.ScreenDiscoveryManager;
import tv.belsario.screen.discovery.ScreenServiceInfo;
import tv.belsario.screen.init.state.InitState;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor.AppState;

public class MetricsAdapter {
    private final static String TAG = "VZBSDK_Metrics";

    /**
     * Fetched once when the class loads; isReady treats a null instance as not ready, so events
     * are queued rather than sent.
     */
    private static final IMetrics metrics = BelsarioMetricsProvider.INSTANCE.getBelsarioMetrics();
    /**
     * Set to true only in onInitPostConfig and never reset; until then logEvent queues events
     * instead of sending them.
     */
    private static boolean enabled = false;
    /**
     * Becomes true only after addPostLaunchAttributes has registered its attributes without a
     * JSONException; trackScreenRemoteConnected discards its event while this is false.
     */
    private static boolean defaultsSet = false;

    /**
     * Events logged before the adapter was ready, kept in arrival order; flushSavedEvents replays
     * them and then clears the list, which has no size limit.
     */
    private static final List<Pair<MetricsEvent, JSONObject>> savedEvents = new ArrayList<>();

    /**
     * A null argument only skips the custom attributes; the baseline defaults are still added.
     * Nothing here depends on enabled, so it can run before onInitPostConfig.
     */
    public static void init(JSONObject customAttributes) {

        if (customAttributes != null) {
            metrics.addCustomAttributes(customAttributes);
        }

        setDefaultAttributes();

        Logger.d(TAG, "Metrics adapter initialized");
    }

    /**
     * A JSONException from any put abandons the whole object, so in that case none of these
     * baseline attributes are registered.
     */
    private static void setDefaultAttributes() {
        try {
            JSONObject props = new JSONObject();
            props.put(MetricsProperties.Key.SCREEN_SDK_VERSION.name(), BuildInfo.VERSION_NAME);
            props.put(MetricsProperties.Key.SCREEN_OS_VERSION.name(), Build.VERSION.RELEASE);
            // Uses a literal key instead of a MetricsProperties key; when the lookup fails the
            // empty string is still stored.
            props.put("SCREEN_NATIVE_OS_VERSION", getFireOsVersion());

            metrics.addDefaultAttributes(props);
        } catch (JSONException e) {
            Logger.e(TAG, "Exception while adding initial default properties", e);
        }
    }

    /**
     * Get the FireOs version number by invoking the static method get of SystemProperties class with reflection
     *
     * @return FireOs version if successful, empty string otherwise
     */
    public static String getFireOsVersion() {
        // Any failure while loading the class, finding the method, invoking it or casting its
        // result lands in the catch block, which logs it and leaves result empty.
        String fireOsVersionPropertyString = "ro.build.version.name";

        String result = "";
        try {
            @SuppressLint("PrivateApi")
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", String.class);

            // The hidden method is static, so the receiver passed to invoke is null.
            result = (String) get.invoke(null, fireOsVersionPropertyString);

        } catch (Exception e) {
            Logger.e(TAG, "Exception while trying to read FireOS version", e);
        }

        return result;
    }

    /**
     * Must run once configuration is available, since it passes the ConfigManager singleton to the
     * backend. enabled is set before flushing because flushSavedEvents returns early while isReady
     * is false.
     */
    public static void onInitPostConfig() {
        Logger.i(TAG, "[INIT_POST_CONFIG]");

        metrics.initPostConfig(ConfigManager.getInstance());
        enabled = true;
        flushSavedEvents();
    }

    private static boolean isReady() {
        return metrics != null && enabled;
    }


    /**
     * Nothing is sent immediately: the event is built inside the discovery callback, so when it
     * fires depends on when service info becomes available. The post-launch attributes are
     * registered before SCREEN_LAUNCHED is logged, and the event itself has an empty property bag.
     */
    public static void trackScreenLaunched(final boolean launchedWithBelsario, final String vzbLaunchParam) {
        Logger.d(TAG, "Trying to fire SCREEN_LAUNCHED, waiting for SSDP service instance");
        // Wait for service info
        ScreenDiscoveryManager.getInstance().getServiceInfo(new ScreenDiscoveryManager.DiscoveryCallback() {
            @Override
            public void onServiceInfoReady(@NonNull ScreenServiceInfo serviceInfo) {
                Logger.d(TAG, "Found SSDP service instance");
                addPostLaunchAttributes(serviceInfo, launchedWithBelsario, vzbLaunchParam);
                JSONObject props = new JSONObject();
                logEvent(MetricsEvent.SCREEN_LAUNCHED, props);
            }
        });
    }

    /**
     * Runs from the discovery callback. Builds the per-launch attribute set and registers it as
     * default attributes; a JSONException from any put skips registration and leaves defaultsSet
     * unchanged.
     */
    private static void addPostLaunchAttributes(@NonNull ScreenServiceInfo serviceInfo, final boolean launchedWithBelsario, final String vzbLaunchParam) {
        String ipv6Address = "";
        try {
            // A failed IPv6 lookup is tolerated; the empty value is reported as UNKNOWN further
            // down.
            try {
                ipv6Address = ConfigManager.getInstance().getIPv6Address();
            } catch (ConfigDBException e) {
                // do nothing
            }
            JSONObject props = new JSONObject();

            // Joins the service id and friendly name with a colon, e.g. id "abc" and name "Den"
            // give "abc:Den"; the same value is also sent as the device id.
            String distinctId = String.format("%s:%s", serviceInfo.getId(), serviceInfo.friendlyName);
            props.put(MetricsProperties.Key.distinct_id.name(), distinctId);
            // A new random SDK id is generated only when IdStore has none, and it is written back
            // so later calls reuse it.
            String sdkId = IdStore.INSTANCE.getSdkId();
            if (sdkId == null) {
                sdkId = UUID.randomUUID().toString();
                IdStore.INSTANCE.setSdkId(sdkId);
            }
            props.put(MetricsProperties.Key.SCREEN_SDK_ID.name(), sdkId);
            // Unlike the SDK id, the session id is a new random UUID every time this method runs.
            props.put(MetricsProperties.Key.SCREEN_APP_SESSION_ID.name(), UUID.randomUUID().toString());
            props.put(MetricsProperties.Key.SCREEN_DEVICE_ID.name(), distinctId);
            props.put(MetricsProperties.Key.SCREEN_FRIENDLY_NAME.name(), serviceInfo.friendlyName);
            // MAC address and serial number are always sent as the placeholder UNKNOWN.
            props.put(MetricsProperties.Key.SCREEN_MAC_ADDRESS.name(), "UNKNOWN");
            props.put(MetricsProperties.Key.SCREEN_INTERNAL_IP.name(), serviceInfo.internalIp);
            props.put(MetricsProperties.Key.INTERNAL_IP_ADDRESS.name(), serviceInfo.internalIp);
            props.put(MetricsProperties.Key.SCREEN_SERIAL_NUMBER.name(), "UNKNOWN");
            // Make and model are left out entirely when null or equal to UNKNOWN, rather than sent
            // with that value.
            if (serviceInfo.deviceMake != null && !serviceInfo.deviceMake.equals("UNKNOWN")) {
                props.put(MetricsProperties.Key.SCREEN_DEVICE_MAKE.name(), serviceInfo.deviceMake);
            }
            if (serviceInfo.deviceModel != null && !serviceInfo.deviceModel.equals("UNKNOWN")) {
                props.put(MetricsProperties.Key.SCREEN_DEVICE_MODEL.name(), serviceInfo.deviceModel);
            }
            props.put(MetricsProperties.Key.SCREEN_LAUNCHED_WITH_BELSARIO.name(), launchedWithBelsario);
            props.put(MetricsProperties.Key.SCREEN_VZB_LAUNCH_PARAM.name(), vzbLaunchParam);
            // TextUtils.isEmpty is true for null and empty strings, so a missing or failed IPv6
            // lookup is reported as UNKNOWN; each tracking method repeats this rule.
            props.put(MetricsProperties.Key.IPV6_ADDRESS.name(), TextUtils.isEmpty(ipv6Address) ? "UNKNOWN" : ipv6Address);

            // Both recorded app states go through appStateToString, so RESUMED or PAUSED are
            // reported as FOREGROUND.
            InitState initState = Belsario.getInstance().getInitState();
            String initTriggerAppState = appStateToString(initState.getTriggerAppState());
            props.put(MetricsProperties.Key.SCREEN_INIT_TRIGGER_APP_STATE.name(), initTriggerAppState);
            props.put(MetricsProperties.Key.SCREEN_INIT_TRIGGER_TIMESTAMP.name(), initState.getTriggerTimestamp());

            String initExecutionAppState = appStateToString(initState.getExecutionAppState());
            props.put(MetricsProperties.Key.SCREEN_INIT_EXECUTION_APP_STATE.name(), initExecutionAppState);
            props.put(MetricsProperties.Key.SCREEN_INIT_EXECUTION_TIMESTAMP.name(), initState.getExecutionTimestamp());
            props.put(MetricsProperties.Key.SCREEN_INIT_DUPLICATE_INIT_COUNT.name(), initState.getDuplicateInitCount());

            metrics.addDefaultAttributes(props);
            // Reached only when every put above succeeded and the attributes were registered.
            defaultsSet = true;
        } catch (JSONException e) {
            Logger.e(TAG, "Exception while adding default properties post launch", e);
        }
    }

    /**
     * Returns false only when the event is dropped for a null remoteInfo or missing post-launch
     * defaults. It returns true otherwise, including when a JSONException stopped the event or
     * when logEvent merely queued it.
     */
    public static boolean trackScreenRemoteConnected(final JSONObject remoteInfo) {
        // The lookup runs before the argument checks, so it happens even when the event is then
        // dropped.
        String ipv6Address = "";
        try {
            ipv6Address = ConfigManager.getInstance().getIPv6Address();
        } catch(ConfigDBException e) {
            // do nothing
        }
        if (remoteInfo == null) {

            Logger.w(TAG, "trackScreenRemoteConnected event ignored. RemoteInfo is null");
            return false;
        }
        // Unlike other events, this one is not queued to wait for the defaults; it is discarded.
        if (!defaultsSet) {

            Logger.w(TAG, "tackScreenRemoteConnected event ignored. Default properties not yet set");
            return false;
        } else {
            try {
                JSONObject props = new JSONObject();
                // The remote info object is nested unchanged under a single key.
                props.put(MetricsProperties.Key.CONNECTED_REMOTE.name(), remoteInfo);
                props.put(MetricsProperties.Key.IPV6_ADDRESS.name(), TextUtils.isEmpty(ipv6Address) ? "UNKNOWN" : ipv6Address);

                logEvent(MetricsEvent.SCREEN_REMOTE_CONNECTED, props);

                Logger.d(TAG, "trackScreenRemoteConnected");
            } catch (JSONException e) {
                Logger.e(TAG, "Exception while preparing and firing SCREEN_REMOTE_CONNECTED event", e);
            }
        }
        return true;
    }

    /**
     * A null message is ignored without logging; null user fields are sent as empty strings
     * instead of being omitted.
     */
    public static void trackScreenTvSignin(UserMessage userMessage) {
        if (userMessage == null) {
            return;
        }
        String ipv6Address = "";
        try {
            ipv6Address = ConfigManager.getInstance().getIPv6Address();
        } catch(ConfigDBException e) {
            // do nothing
        }
        try {
            JSONObject props = new JSONObject();
            props.put(MetricsProperties.Key.USER_ID.name(), userMessage.getUserId() == null ? "" : userMessage.getUserId());
            props.put(MetricsProperties.Key.USER_LOGIN.name(), userMessage.getUserLogin() == null ? "" : userMessage.getUserLogin());
            props.put(MetricsProperties.Key.USER_FULLNAME.name(), userMessage.getUserFullName() == null ? "" : userMessage.getUserFullName());
            props.put(MetricsProperties.Key.IPV6_ADDRESS.name(), TextUtils.isEmpty(ipv6Address) ? "UNKNOWN" : ipv6Address);

            logEvent(MetricsEvent.SCREEN_TV_SIGNIN, props);
            Logger.d(TAG, "trackScreenTVSignin");
        } catch (JSONException e) {
            Logger.e(TAG, "Exception while preparing and firing SCREEN_TV_SIGNIN event", e);
        }
    }

    public static void trackScreenTvViewStart(String distinctId,
                                              String videoId,
                                              String videoTitle,
                                              long videoDuration,
                                              boolean isLive) {

        String ipv6Address = "";
        try {
            ipv6Address = ConfigManager.getInstance().getIPv6Address();
        } catch(ConfigDBException e) {
            // do nothing
        }
        try {
            JSONObject props = new JSONObject();
            props.put(MetricsProperties.Key.distinct_id.name(), distinctId);

            // Looked up when the event is built, not when it is sent, so a queued event keeps the
            // value from this moment.
            boolean isVideoLaunchedFromPhone = ScreenController.getInstance().videoTracker.isLaunchedFromPhone(videoId);
            props.put(MetricsProperties.Key.IS_VIDEO_LAUNCHED_FROM_PHONE.name(), isVideoLaunchedFromPhone);

            props.put(MetricsProperties.Key.VIDEO_ID.name(), videoId);
            props.put(MetricsProperties.Key.VIDEO_TITLE.name(), videoTitle);
            props.put(MetricsProperties.Key.VIDEO_DURATION_MS.name(), videoDuration);
            props.put(MetricsProperties.Key.IS_LIVE.name(), isLive);
            props.put(MetricsProperties.Key.IPV6_ADDRESS.name(), TextUtils.isEmpty(ipv6Address) ? "UNKNOWN" : ipv6Address);

            logEvent(MetricsEvent.SCREEN_TV_VIEW_START, props);
            Logger.d(TAG, "trackScreenTVViewStart");
        } catch (JSONException e) {
            Logger.e(TAG, "Exception while preparing and firing SCREEN_TV_VIEW_START event", e);
        }
    }

    /**
     * Position and elapsed time arrive in both millisecond and minute forms and are stored as
     * given, with no conversion here. This event is the only one logEvent sends with async true.
     */
    public static void trackScreenTvViewDuration(String distinctId,
                                                 String videoId,
                                                 String videoTitle,
                                                 boolean isLive,
                                                 long videoPosition,
                                                 long videoPositionInMin,
                                                 long videoDuration,
                                                 long videoTimeElapsed,
                                                 long videoTimeElapsedInMin) {

        String ipv6Address = "";
        try {
            ipv6Address = ConfigManager.getInstance().getIPv6Address();
        } catch(ConfigDBException e) {
            // do nothing
        }
        try {
            JSONObject props = new JSONObject();
            props.put(MetricsProperties.Key.distinct_id.name(), distinctId);

            boolean isVideoLaunchedFromPhone = ScreenController.getInstance().videoTracker.isLaunchedFromPhone(videoId);
            props.put(MetricsProperties.Key.IS_VIDEO_LAUNCHED_FROM_PHONE.name(), isVideoLaunchedFromPhone);

            props.put(MetricsProperties.Key.VIDEO_ID.name(), videoId);
            props.put(MetricsProperties.Key.VIDEO_TITLE.name(), videoTitle);
            props.put(MetricsProperties.Key.IS_LIVE.name(), isLive);
            props.put(MetricsProperties.Key.VIDEO_POSITION_MS.name(), videoPosition);
            props.put(MetricsProperties.Key.VIDEO_POSITION_MIN.name(), videoPositionInMin);
            props.put(MetricsProperties.Key.VIDEO_DURATION_MS.name(), videoDuration);
            props.put(MetricsProperties.Key.VIDEO_ELAPSED_TIME_MS.name(), videoTimeElapsed);
            props.put(MetricsProperties.Key.VIDEO_ELAPSED_TIME_MIN.name(), videoTimeElapsedInMin);
            props.put(MetricsProperties.Key.IPV6_ADDRESS.name(), TextUtils.isEmpty(ipv6Address) ? "UNKNOWN" : ipv6Address);

            logEvent(MetricsEvent.SCREEN_TV_VIEW_DURATION, props);
            Logger.d(TAG, "trackScreenTVViewDuration");
        } catch (JSONException e) {
            Logger.e(TAG, "Exception while preparing and firing SCREEN_TV_VIEW_DURATION event", e);
        }
    }

    public static void trackScreenAdView(String distinctId,
                                         String videoId,
                                         String videoTitle,
                                         long videoPosition,
                                         long videoDuration,
                                         boolean isLive,
                                         String adId,
                                         long adDuration) {

        String ipv6Address = "";
        try {
            ipv6Address = ConfigManager.getInstance().getIPv6Address();
        } catch(ConfigDBException e) {
            // do nothing
        }
        try {
            JSONObject props = new JSONObject();
            props.put(MetricsProperties.Key.distinct_id.name(), distinctId);

            // Read at build time like the view events; this event also records the device type
            // from ConfigManager.
            boolean isVideoLaunchedFromPhone = ScreenController.getInstance().videoTracker.isLaunchedFromPhone(videoId);
            props.put(MetricsProperties.Key.IS_VIDEO_LAUNCHED_FROM_PHONE.name(), isVideoLaunchedFromPhone);

            props.put(MetricsProperties.Key.VIDEO_ID.name(), videoId);
            props.put(MetricsProperties.Key.VIDEO_TITLE.name(), videoTitle);
            props.put(MetricsProperties.Key.IS_LIVE.name(), isLive);
            props.put(MetricsProperties.Key.VIDEO_DURATION_MS.name(), videoDuration);
            props.put(MetricsProperties.Key.VIDEO_POSITION_MS.name(), videoPosition);
            props.put(MetricsProperties.Key.SCREEN_DEVICE_TYPE.name(), ConfigManager.getInstance().getDeviceType());
            props.put(MetricsProperties.Key.AD_ID.name(), adId);
            props.put(MetricsProperties.Key.AD_DURATION.name(), adDuration);
            props.put(MetricsProperties.Key.IPV6_ADDRESS.name(), TextUtils.isEmpty(ipv6Address) ? "UNKNOWN" : ipv6Address);

            logEvent(MetricsEvent.SCREEN_AD_VIEW, props);
            Logger.d(TAG, "trackScreenAdView");
        } catch (JSONException e) {
            Logger.e(TAG, "Exception while preparing and firing SCREEN_AD_VIEW event", e);
        }
    }

    /**
     * Stores the props reference itself, not a copy.
     */
    private static void saveEvent(MetricsEvent metricsEvent, JSONObject props) {
        savedEvents.add(new Pair<>(metricsEvent, props));
    }

    /**
     * When not ready it returns without clearing, so queued events wait for a later call. When
     * ready, each event goes through logEvent, which sends it directly because isReady now holds,
     * and the list is cleared after the loop.
     */
    private static void flushSavedEvents() {
        if (!isReady()) {
            Logger.w(TAG,
                    "Metrics is not ready yet - metrics = " + metrics + " enabled = " + enabled);
            return;
        }

        Logger.v(TAG,
                "have saved metrics models? " + !savedEvents.isEmpty());

        if (!savedEvents.isEmpty()) {
            for (Pair<MetricsEvent, JSONObject> eventPair : savedEvents) {
                Logger.v(TAG,
                        "logging event = " + eventPair.first);

                logEvent(eventPair.first, eventPair.second);
            }
            savedEvents.clear();
        }
    }

    /**
     * Every track method ends here. When not ready, the event is appended to savedEvents for
     * flushSavedEvents to send later. SCREEN_TV_VIEW_DURATION is passed with async true and every
     * other event with async false.
     */
    private static void logEvent(MetricsEvent metricsEvent, JSONObject props) {
        if (!isReady()) {
            Logger.w(TAG,
                    metricsEvent.name() +
                    " event saved to send later. Metrics is not ready - metrics = " +
                    metrics + " enabled = " + enabled);
            saveEvent(metricsEvent, props);
            return;
        }

        boolean async = metricsEvent == MetricsEvent.SCREEN_TV_VIEW_DURATION;
        metrics.log(metricsEvent.name(), props, async);
        Logger.d(TAG, metricsEvent.name() + " event fired");
    }

    /**
     * Collapses foreground-like states into one label: FOREGROUND, RESUMED and PAUSED all return
     * FOREGROUND's text, null returns "NULL", and BACKGROUND or any other state returns its own
     * toString. E.g. PAUSED yields the same string as FOREGROUND.
     */
    public static String appStateToString(AppState appState) {
        if (appState == null) {
            return "NULL";
        } else if (appState == AppState.FOREGROUND || appState == AppState.RESUMED || appState == AppState.PAUSED) {
            return AppState.FOREGROUND.toString();
        } else if (appState == AppState.BACKGROUND) {
            return AppState.BACKGROUND.toString();
        } else {
            return appState.toString();
        }
    }
}
