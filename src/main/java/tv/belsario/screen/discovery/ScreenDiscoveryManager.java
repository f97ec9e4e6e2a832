/*
 * Builds this screen's ScreenServiceInfo from the device id, the internal IPv4 address and Build
 * fields, and hands it to the callback once per call.
 */
package tv.belsario.screen.discovery;

import android.os.Build;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import tv.belsario.config.api.ConfigManager;

public class ScreenDiscoveryManager {

    private static ScreenDiscoveryManager instance;

    public interface DiscoveryCallback {
        void onServiceInfoReady(@NonNull ScreenServiceInfo serviceInfo);
    }

    public static synchronized ScreenDiscoveryManager getInstance() {
        if (instance == null) {
            instance = new ScreenDiscoveryManager();
        }
        return instance;
    }

    /**
     * Gives this device's service info; its uuid comes from the device id.
     */
    @SuppressWarnings("deprecation")
    public void getServiceInfo(DiscoveryCallback callback) {
        ConfigManager config = ConfigManager.getInstance();
        // String.valueOf turns a null device id into the text "null", which still yields a uuid.
        // ConfigManager.init must have run first, because getDeviceID reads the context stored
        // there.
        String deviceId = String.valueOf(config.getDeviceID());
        ScreenServiceInfo serviceInfo = new ScreenServiceInfo(
                UUID.nameUUIDFromBytes(deviceId.getBytes(StandardCharsets.UTF_8)).toString());
        serviceInfo.friendlyName = Build.MODEL;
        // Null when no IPv4 address that is neither loopback nor link-local is found.
        serviceInfo.internalIp = config.getInternalIPV4Address();
        serviceInfo.deviceMake = Build.MANUFACTURER;
        serviceInfo.deviceModel = Build.MODEL;
        serviceInfo.serialNumber = Build.SERIAL;
        // Called on the caller's thread before getServiceInfo returns.
        callback.onServiceInfoReady(serviceInfo);
    }
}
