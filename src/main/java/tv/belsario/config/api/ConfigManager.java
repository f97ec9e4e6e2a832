/*
 * Holds the SDK's per-app configuration as one JSON object loaded from the classpath, and answers
 * device questions from that config and from the platform. init stores the context and app id and
 * replaces any earlier config, and the later getters read those fields, so init has to run first;
 * getDeviceID, for one, uses the stored context. A null config means inactive mode: feature
 * lookups return their defaults, the sync channel config is null and the external address getter
 * throws. Network addresses come from scanning the live interfaces, not from the config.
 */
package tv.belsario.config.api;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Scanner;

import org.json.JSONObject;

import tv.belsario.utils.Logger;

/**
 * The app's SDK configuration. It is read from the classpath resource belsario/&lt;appId&gt;.json,
 * which stands in for the cloud config service; without one the SDK stays inactive.
 */
public class ConfigManager {

    private static final String TAG = "VZBSDK_ConfigManager";

    /**
     * Created lazily by getInstance, so there is one instance per process.
     */
    private static ConfigManager instance;

    private Context context;
    private String appId;
    private JSONObject config;

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    public void init(Context context, String appId) {
        this.context = context;
        this.appId = appId;
        // Cleared first, so a re-init whose resource is missing or unreadable leaves the manager
        // inactive rather than keeping an older app's config.
        this.config = null;
        // For appId example-tv this asks the class loader for belsario/example-tv.json, and a null
        // stream means there is no such resource.
        InputStream in = ConfigManager.class.getClassLoader().getResourceAsStream("belsario/" + appId + ".json");
        if (in == null) {
            Logger.w(TAG, "No config found for app " + appId);
            return;
        }
        // The \A delimiter makes the whole stream one token, so next() returns the full file. An
        // empty file makes next() throw, and the catch then logs the error and leaves config null.
        // Closing the scanner also closes the stream.
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            config = new JSONObject(scanner.next());
        } catch (Exception e) {
            Logger.e(TAG, "Could not read the config of app " + appId, e);
        }
    }

    public boolean isActiveMode() {
        return config != null;
    }

    public String getAppID() {
        return appId;
    }

    public String getDeviceType() {
        // Picks one of two fixed type strings by comparing Build.MANUFACTURER while ignoring case;
        // any maker that does not match reports ANDROID_TV.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) ? "FIRETV" : "ANDROID_TV";
    }

    public String getDeviceID() {
        // Reads ANDROID_ID through the context stored by init.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the first address of the requested class, in interface order and then address order,
     * that is neither loopback nor link-local. An exception while listing is logged and gives
     * null, the same result as finding nothing.
     */
    private InetAddress findAddress(Class<? extends InetAddress> type) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (type.isInstance(address) && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                        return address;
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Could not read the network interfaces", e);
        }
        return null;
    }

    public String getInternalIPV4Address() {
        InetAddress address = findAddress(Inet4Address.class);
        return address != null ? address.getHostAddress() : null;
    }

    public String getIPv6Address() throws ConfigDBException {
        InetAddress address = findAddress(Inet6Address.class);
        if (address == null) {
            throw new ConfigDBException("No IPv6 address");
        }
        String hostAddress = address.getHostAddress();
        // Drops an IPv6 zone suffix, so 2001:db8::5%wlan0 becomes 2001:db8::5; an address without
        // a % is returned whole.
        int scope = hostAddress.indexOf('%');
        return scope < 0 ? hostAddress : hostAddress.substring(0, scope);
    }

    public String getExternalIPV4Address() throws ConfigDBException {
        // A missing config, a missing key and an empty string all lead to the exception below.
        String externalIp = config != null ? config.optString("externalIpV4", "") : "";
        if (externalIp.isEmpty()) {
            throw new ConfigDBException("No external IPv4 address in the config");
        }
        return externalIp;
    }

    public String getChannelIDWithMD5Hash(String appId, String deviceType, String id) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Hashes appId:deviceType:id as UTF-8; a null argument enters the string as the text
            // null.
            byte[] digest = md5.digest((appId + ":" + deviceType + ":" + id).getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the digest non-negative, and %032x pads it to 32 lowercase hex
            // digits, so a digest that begins with a zero byte still yields 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            Logger.e(TAG, "MD5 is not available", e);
            return null;
        }
    }

    public SyncChannelConfig getSyncChannelConfig() {
        JSONObject syncChannel = config != null ? config.optJSONObject("syncChannel") : null;
        // Null when there is no config, no syncChannel object or no channelId key.
        if (syncChannel == null || !syncChannel.has("channelId")) {
            return null;
        }
        return new SyncChannelConfig(syncChannel.optString("channelId"));
    }

    /**
     * @param key a dotted path into the config, such as syncModule.shouldReconnectOnForeground
     */
    public boolean getFeatureBooleanConfig(String key, boolean defaultValue) {
        // Walks the config one dotted segment at a time: for
        // syncModule.shouldReconnectOnForeground it opens syncModule, then reads
        // shouldReconnectOnForeground from it. A null config, a missing segment or a non-object
        // along the way all give the default.
        Object node = config;
        for (String part : key.split("\\.")) {
            if (!(node instanceof JSONObject)) {
                return defaultValue;
            }
            node = ((JSONObject) node).opt(part);
        }
        // Only a real JSON boolean counts; the string "true" still returns the default.
        return node instanceof Boolean ? (Boolean) node : defaultValue;
    }
}
