/*
 * Checks two things without the app harness: that PushService is declared and can be created, and
 * that the two AnimationUtil animations move a view vertically over 500 ms.
 */
package tw.renlanex.agent;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PushAndAnimationTest {

    @Test
    public void pushServiceIsRegisteredAndStarts() throws PackageManager.NameNotFoundException {
        ComponentName push = new ComponentName(RuntimeEnvironment.getApplication(), PushService.class);
        // getServiceInfo throws NameNotFoundException when the service is not declared, so the
        // lookup itself is the registration check.
        assertEquals(PushService.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().getServiceInfo(push, 0).name);
        // onBind returns null, so the service cannot be bound to.
        assertNull(Robolectric.buildService(PushService.class).create().get().onBind(null));
    }

    /**
     * Returns the vertical offset at the given time for an animation started at 0. matrix[5] is
     * the y translation in Android's 3×3 matrix values, and initialize gives both the view and its
     * parent a size of 100×200.
     */
    private static float dyAt(TranslateAnimation animation, long time) {
        animation.initialize(100, 200, 100, 200);
        animation.setStartTime(0);
        Transformation transformation = new Transformation();
        animation.getTransformation(time, transformation);
        float[] matrix = new float[9];
        transformation.getMatrix().getValues(matrix);
        return matrix[5];
    }

    @Test
    public void animationsSlideOverHalfASecond() {
        assertEquals(500, AnimationUtil.moveToViewBottom().getDuration());
        // moveToViewBottom goes from 40 pixels up to 20 down, and moveToViewLocation goes from 200
        // down back to 0.
        assertEquals(-40f, dyAt(AnimationUtil.moveToViewBottom(), 0), 0.01);
        assertEquals(20f, dyAt(AnimationUtil.moveToViewBottom(), 500), 0.01);
        assertEquals(200f, dyAt(AnimationUtil.moveToViewLocation(), 0), 0.01);
        assertEquals(0f, dyAt(AnimationUtil.moveToViewLocation(), 500), 0.01);
    }
}
