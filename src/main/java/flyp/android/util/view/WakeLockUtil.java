/*
 * Keeps one shared instance that wakes the device and manages a CPU wake lock. wakeupHS briefly
 * takes a screen-waking full wake lock, disables the keyguard and releases the lock again, while
 * acquire and release hold and drop a partial wake lock. Both wakeupHS and acquire assign the same
 * wl field, so release acts on whichever lock was created last. setWindowFlags works on a caller's
 * window instead, with no shared state.
 */
package flyp.android.util.view;

import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import flyp.android.logging.Log;

/**
 *
 * This class is a singleton handling wake lock operations
 *
 */

public class WakeLockUtil {
    private static final String TAG = "WakeLockUtil";

    private PowerManager.WakeLock wl = null;
    private Context ctx;
    private Log log;

    private static WakeLockUtil instance = null;

    public static WakeLockUtil getInstance(Context context) {
        // The context from the first call is kept; contexts passed on later calls are ignored.
        if (instance == null) instance = new WakeLockUtil(context);
        return instance;
    }

    @SuppressWarnings("deprecation")
    private WakeLockUtil(Context context) {
        super();
        this.ctx = context;
        log = Log.getInstance();
    }

    /**
     * Turns on the device when it is sleeping
     */
    @SuppressWarnings("deprecation")
    public void wakeupHS() {

        log.d(TAG, "<onCreate> waking up HS!");
        PowerManager pm = (PowerManager) ctx.getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP makes acquire turn the screen on, not just keep it on.
        wl = pm.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, TAG);
        wl.acquire();

        KeyguardManager keyguardManager = (KeyguardManager) ctx.getApplicationContext()
                .getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardLock keyguardLock = keyguardManager.newKeyguardLock(TAG);
        keyguardLock.disableKeyguard();
        // The wake lock is only needed to turn the screen on, so it is dropped at once; the
        // keyguard stays disabled.
        wl.release();
    }

    /**
     * acquires wake lock
     */
    @SuppressWarnings("deprecation")
    public void acquire() {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SubscribeAtBoot");
        if (wl != null) {
            wl.acquire();
            log.d(TAG, "Partial Wake Lock : " + wl.isHeld());
        }
    }

    /**
     * releases wake lock
     */
    public void release() {
        if (wl != null) {
            try {
                // Releasing a lock no longer held throws; that is swallowed, and wl is cleared so
                // repeat calls do nothing.
                wl.release();
                log.d(TAG, "Partial Wake Lock : " + wl.isHeld());

            } catch (Throwable th) {
                // ignored
            }
            wl = null;
        }
    }


    /**
     * sets the windows flags for lock screen
     *
     * @param window the window to set the flags on
     */
    public void setWindowFlags(Window window) {
        // The mask matches the flags, so only these four bits change and the window's other flags
        // are kept.
        window.setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
}
