package tw.renlanex.agent;

import android.os.SystemClock;

public class Utils {

    private static final long FAST_CLICK_MS = 500;
    private static long lastClickTime;

    /**
     * True for a tap that comes less than half a second after the one before it.
     */
    public static boolean isFastDoubleClick() {
        long time = SystemClock.uptimeMillis();
        boolean fast = time - lastClickTime < FAST_CLICK_MS;
        lastClickTime = time;
        return fast;
    }
}
