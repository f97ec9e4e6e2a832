/*
 * Briefly turns the screen on, or holds it dim to keep the screen saver off. Each call creates a
 * new wake lock that is not kept, so the timed acquire, WAKE_LOCK_TIMEOUT_MS or 3000 ms, is what
 * releases it.
 */
package tv.belsario.screen.controller;

import android.content.Context;
import android.os.PowerManager;

import tv.belsario.utils.Logger;

/**
 * Turns the screen on and keeps the screen saver away for a moment, with short wake locks.
 */
public class PowerAndScreenSaverController {

    private static final String TAG = "VZBSDK_PowerAndScreenSaver";

    private static final long WAKE_LOCK_TIMEOUT_MS = 3000;

    /**
     * The wake lock levels used here are deprecated in PowerManager, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    public static void wakeUp() {
        // Uses ScreenController's context, which has to be set already; the flags switch the
        // screen on at acquire and keep it on for a while after the lock lapses.
        acquire(ScreenController.getInstance().context,
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                "belsario:wakeUp");
    }

    @SuppressWarnings("deprecation")
    public static void suppressScreenSaver(Context context) {
        acquire(context, PowerManager.SCREEN_DIM_WAKE_LOCK, "belsario:suppressScreenSaver");
    }

    private static void acquire(Context context, int levelAndFlags, String tag) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        powerManager.newWakeLock(levelAndFlags, tag).acquire(WAKE_LOCK_TIMEOUT_MS);
        Logger.i(TAG, "Acquired wake lock " + tag);
    }
}
