/*
 * Runs the Robolectric-hosted app from a plain main method. main hands this class to JUnitCore,
 * which runs launch under the Robolectric runner with native graphics, so the decor view can be
 * drawn into a real bitmap. The base URL must point at the fresh server before HomeActivity is
 * built, or its first requests go elsewhere.
 */
package tw.renlanex.agent;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import apiserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (mvn -q test-compile exec:java). Robolectric is the app's host here, so this
 * plays the launcher's part: it starts the API server stand-in on 127.0.0.1, points
 * HomeActivity.BaseURL at it, opens HomeActivity as the launcher would, lets the replies arrive,
 * prints what the home screen shows and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit code 0 when every test passed and 1 otherwise, so a shell can tell a failed launch.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        ApiServer server = ApiServer.start();
        HomeActivity.BaseURL = server.url();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        TextView marquee = home.findViewById(R.id.marquee);
        ViewFlipper banners = home.findViewById(R.id.viewflipper);
        // Polls up to 100 rounds of 100 ms, about ten seconds, idling the main looper each round
        // so the OkHttp callbacks posted there run. It stops early once the marquee has text and
        // two banners are in place, and it does not fail on timeout: the printout then shows
        // whatever arrived.
        for (int i = 0; i < 100 && (marquee.getText().length() == 0 || banners.getChildCount() < 2); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("API server:  " + server.url());
        System.out.println("marquee:     " + marquee.getText());
        System.out.println("login label: " + ((TextView) home.findViewById(R.id.txt_login)).getText());
        System.out.println("banners:     " + banners.getChildCount());

        View screen = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Quality 100 makes no difference for PNG, which is lossless; FileOutputStream does
            // not create the target directory, so it must already exist.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot:  " + png.getAbsolutePath());
        server.stop();
    }
}
