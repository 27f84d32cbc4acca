/*
 * Builds 500 ms vertical slide animations whose offsets are fractions of the animated view's own
 * height. Callers start the returned animation on their view.
 */
package tw.renlanex.agent;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {

    private static final String TAG = "AnimationUtil";

    /**
     * 控件自身上方少許向下平移
     *
     */
    public static TranslateAnimation moveToViewBottom() {
        // Moves from 0.2 of the height above to 0.1 below. For example, a 100 px view slides from
        // 20 px up to 10 px down.
        TranslateAnimation mHiddenAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -0.2f,
                Animation.RELATIVE_TO_SELF, 0.1f
        );
        mHiddenAction.setDuration(500);
        return mHiddenAction;
    }

    /**
     * 从控件的底部移动到控件所在位置
     *
     */
    public static TranslateAnimation moveToViewLocation() {
        // Starts one full view height below its place and slides back to its place.
        TranslateAnimation mHiddenAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f
        );
        mHiddenAction.setDuration(500);
        return mHiddenAction;
    }


}
