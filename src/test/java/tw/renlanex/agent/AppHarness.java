/*
 * Base class for the Robolectric tests. Before each test it starts a new server and aims
 * HomeActivity.BaseURL at it; after each test it stops that server and any raw socket that serve
 * opened. Subclasses drive screens through launch, next, click and type, and wait for replies with
 * await, which sleeps in real time while idling Robolectric's paused main looper so OkHttp
 * callbacks posted there can run. click and await both call settle, which advances the clock one
 * second, so taps made through click land outside the half-second window of
 * Utils.isFastDoubleClick.
 */
package tw.renlanex.agent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;



import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import apiserver.ApiServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh API server stand-in, and drives the screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected ApiServer server;
    /**
     * The socket that serve opened, if any; stopServer closes it, which makes the blocked accept
     * throw and the serving thread return.
     */
    private ServerSocket other;

    @Before
    public void startServer() throws IOException {
        server = ApiServer.start();
        HomeActivity.BaseURL = server.url();
        // Robolectric's clock starts anew in each test: the double-tap guard's last tap is now.
        Utils.isFastDoubleClick();
    }

    @After
    public void stopServer() throws IOException {
        server.stop();
        if (other != null) {
            other.close();
        }
    }

    /** Points the app at a server that sends this raw HTTP reply to every request, for replies the stand-in never sends. */
    protected void serve(String reply) throws IOException {
        // Port 0 lets the system pick a free port on the loopback address, with a backlog of 50.
        ServerSocket socket = other = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket client = socket.accept()) {
                    InputStream in = client.getInputStream();
                    String head = "";
                    // Reads the request head one byte at a time until the blank line that ends the
                    // headers, or until the client closes the stream.
                    for (int c; !head.endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) {
                        head += (char) c;
                    }
                    Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
                    // Consumes the body, as many bytes as Content-Length names (matched
                    // case-insensitively), or none without that header, so the reply is written
                    // only after the whole request is read. Example: a form POST with
                    // Content-Length: 42 reads 42 more bytes.
                    in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
                    // Every request gets the same raw bytes, and try-with-resources closes the
                    // connection afterwards. A body shorter than its declared length therefore
                    // reaches the client as a reply cut off midway.
                    client.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        // Replaces the URL set in startServer, so the rest of the test talks to this socket
        // instead.
        HomeActivity.BaseURL = "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    protected static String ok(String body) {
        // Content-Length counts UTF-8 bytes, not chars: a body of two Chinese characters is 6
        // bytes.
        return "HTTP/1.1 200 OK\r\nContent-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    /** Lets the server's replies reach the main thread until the condition holds. */
    protected static void await(BooleanSupplier done) {
        // At most 250 rounds of 20 ms, about five seconds of wall time. The condition is checked
        // before each sleep, so one that already holds ends the loop at once.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
        // After the condition holds, settle runs delayed follow-up work and puts the next tap past
        // the double-tap window.
        settle();
    }

    /** Runs what the screens post for later (list refreshes), and spaces taps beyond the double-tap guard. */
    protected static void settle() {
        // One second of Robolectric clock runs every task posted with a delay up to then, and it
        // exceeds Utils' 500 ms window.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected static void click(View view) {
        // Settling first puts a full second between this tap and the last; idle then runs whatever
        // the click posted at once.
        settle();
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent());
    }

    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // Setting the component makes the intent name the screen, matching what Android builds for
        // an explicit start.
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the screen that the activity started last, as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Takes the intent off the activity's started-activity queue, so each start is consumed
        // once. The class-name assertion fails at once if the activity started some other screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Logs in through the login screen, and opens the home screen that it starts. */
    protected static HomeActivity login(String uid, String password) {
        HomeActivity launcher = launch(HomeActivity.class);
        click(launcher.findViewById(R.id.txt_login));
        MainActivity login = next(launcher, MainActivity.class);
        type(login, R.id.edittextaccount, uid);
        type(login, R.id.edittextpw, password);
        click(login.findViewById(R.id.signbtn));
        // The login screen finishes only after its reply arrives, so this waits out the network
        // round trip before the started HomeActivity is read.
        await(login::isFinishing);
        return next(login, HomeActivity.class);
    }

    /** Logs in as the seed's demo agent and opens the screen behind one of Center's icons. */
    protected static <T extends Activity> T fromCenter(int icon, Class<T> screen) {
        HomeActivity home = login("demo01", "demo1234");
        click(home.findViewById(R.id.btn_comm));
        Center center = next(home, Center.class);
        click(center.findViewById(icon));
        return next(center, screen);
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was shown or the latest one was dismissed, so a closed dialog does
        // not count as still showing its message.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    protected static void awaitDialog(String message) {
        await(() -> message.equals(dialogMessage()));
    }

    protected static void confirmDialog() {
        // Presses the latest dialog's positive button, then idles so its listener's effects, such
        // as a started screen, are in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    protected static String row(ListView list, int position, int id) {
        // Builds the row fresh from the adapter with no recycled view, so it reads the adapter's
        // data even for rows the ListView has not laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
