package tw.renlanex.agent;

import android.os.SystemClock;

public class Utils {

    private static final long FAST_CLICK_MS = 500;
    private static long lastClickTime = -1;

    /**
     * True for a tap that comes less than half a second after the one before it.
     */
    public static boolean isFastDoubleClick() {
        long time = SystemClock.uptimeMillis();
        boolean fast = lastClickTime >= 0 && time >= lastClickTime && time - lastClickTime < FAST_CLICK_MS;
        lastClickTime = time;
        return fast;
    }
}
