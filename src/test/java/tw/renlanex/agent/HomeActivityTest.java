/*
 * Tests the home screen as launched with no saved login: marquee, banners, the first-run tips and
 * their swipe, the login prompt on protected buttons, and the bottom bar's pages and logout.
 * Several checks turn Robolectric's paused clock by hand with idleFor, to let a flipper advance or
 * to hold a reply back. The private swipe helper feeds a synthetic drag through
 * dispatchTouchEvent.
 */
package tw.renlanex.agent;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import java.time.Duration;

import org.junit.Test;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeActivityTest extends AppHarness {

    @Test
    public void startShowsMarqueeBannersAndTipsAndLooksUpTheAddress() {
        HomeActivity home = launch(HomeActivity.class);
        ViewFlipper banners = home.findViewById(R.id.viewflipper);
        // The marquee text and both banner images come from server replies, so the test waits for
        // all of them before reading.
        await(() -> banners.getChildCount() == 2 && text(home, R.id.marquee).length() > 0);
        assertEquals("歡迎加入全民熱銷代理！本月美妝系列分潤加碼，快分享給好友吧", text(home, R.id.marquee).trim());
        assertNotNull(((ImageView) banners.getChildAt(0)).getDrawable());
        // Robolectric leaves the window hidden, and a flipper only turns in a shown window.
        home.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(getMainLooper()).idle();
        // After five seconds of clock the banner flipper is expected to have turned once, to index
        // 1.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, banners.getDisplayedChild());
        assertEquals("登入/註冊", text(home, R.id.txt_login));

        assertEquals(View.VISIBLE, home.findViewById(R.id.view_flipper).getVisibility());
        // Four tip pages with one dot each; the dot of the shown page is enabled and the next one
        // is not.
        assertEquals(4, ((ViewFlipper) home.findViewById(R.id.ViewFlipper_tip)).getChildCount());
        LinearLayout dots = home.findViewById(R.id.WhitePoints);
        assertEquals(4, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isEnabled());
        assertFalse(dots.getChildAt(1).isEnabled());

        await(() -> "127.0.0.1".equals(prefs().getString("IP", "")));
        assertFalse(HomeActivity.RegistrationID.isEmpty());
    }

    @Test
    public void unreachableServerShowsTheLocalBanners() {
        // With the server stopped the banner request fails, and the screen falls back to two local
        // banners set as backgrounds, already flipping.
        server.stop();
        HomeActivity home = launch(HomeActivity.class);
        ViewFlipper banners = home.findViewById(R.id.viewflipper);
        await(() -> banners.getChildCount() == 2);
        assertNotNull(banners.getChildAt(0).getBackground());
        assertTrue(banners.isFlipping());
    }

    @Test
    public void swipeFlipsTheTipsAndMovesTheDot() {
        HomeActivity home = launch(HomeActivity.class);
        ViewFlipper tips = home.findViewById(R.id.ViewFlipper_tip);
        LinearLayout dots = home.findViewById(R.id.WhitePoints);
        // A right-to-left drag at height 200 moves the tips forward one page and the enabled dot
        // with them; the left-to-right drag goes back.
        swipe(home, 300, 20, 200);
        assertEquals(1, tips.getDisplayedChild());
        assertTrue(dots.getChildAt(1).isEnabled());
        assertFalse(dots.getChildAt(0).isEnabled());
        swipe(home, 20, 300, 200);
        assertEquals(0, tips.getDisplayedChild());
        assertTrue(dots.getChildAt(0).isEnabled());
    }

    /**
     * Sends down, move and up events 10 ms apart at one height, from fromX through the midpoint to
     * toX, in window coordinates.
     */
    private static void swipe(HomeActivity home, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void tipsCloseAndCanBeTurnedOff() {
        HomeActivity home = launch(HomeActivity.class);
        // Ticking the box stores checkTip as false at once; closing hides the tips, and a new
        // launch reads the stored flag and keeps them hidden.
        click(home.findViewById(R.id.check_close_flipper));
        assertFalse(prefs().getBoolean("checkTip", true));
        click(home.findViewById(R.id.btn_close_flipper));
        assertEquals(View.GONE, home.findViewById(R.id.view_flipper).getVisibility());
        HomeActivity without = launch(HomeActivity.class);
        assertEquals(View.GONE, without.findViewById(R.id.view_flipper).getVisibility());

        // A swipe over the banners stops them, and the fling starts them again with the tips off.
        ViewFlipper banners = without.findViewById(R.id.viewflipper);
        await(() -> banners.getChildCount() == 2);
        int[] at = new int[2];
        banners.getLocationInWindow(at);
        // The drag's y is the banner flipper's vertical centre in window coordinates, so the
        // gesture lands on the banners.
        swipe(without, 300, 20, at[1] + banners.getHeight() / 2f);
        assertEquals(1, banners.getDisplayedChild());
        assertTrue(banners.isFlipping());
    }

    @Test
    public void newerServerVersionAsksToUpgrade() throws Exception {
        HomeActivity home = launch(HomeActivity.class);
        // The stand-in answers under its own lock: holding it keeps the reply back for three seconds.
        synchronized (server) {
            // Calls the version check directly with the version file's URL. Once the lock is
            // released the reply arrives, and its newer version opens the upgrade dialog.
            home.run(HomeActivity.BaseURL + "app_api/version.json");
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        awaitDialog("Software Upgrade");
    }

    @Test
    public void loggedOutButtonsAskToLogIn() {
        HomeActivity home = launch(HomeActivity.class);
        // While logged out, each of the seven buttons shows the same login prompt and starts
        // nothing.
        for (int id : new int[]{R.id.btn_Ecommerce, R.id.btn_comm, R.id.btn_friend, R.id.btn_settlement,
                R.id.btn_Salesachievement, R.id.btn_salescompetition, R.id.btn_gift}) {
            click(home.findViewById(id));
            assertEquals("請先登入", dialogMessage());
            assertNull(shadowOf(home).getNextStartedActivity());
        }
        // Confirming the prompt starts the login screen, which next then asserts.
        confirmDialog();
        next(home, MainActivity.class);
    }

    @Test
    public void bottomBarOpensThePagesAndLogsOut() {
        HomeActivity home = login("demo01", "demo1234");
        BottomNavigationBar bar = home.findViewById(R.id.bottom_navigation_bar);
        // Tab 0 is home and starts nothing, hence the null entry; tabs 1 to 3 open About, Suggest
        // and Help, each closed by its back label.
        Class<?>[] pages = {null, About.class, Suggest.class, Help.class};
        for (int tab = 1; tab <= 3; tab++) {
            bar.selectTab(tab);
            android.app.Activity page = next(home, pages[tab].asSubclass(android.app.Activity.class));
            click(page.findViewById(R.id.back));
            assertTrue(page.isFinishing());
        }
        // Tab 4 asks before logging out; confirming resets singin to 0 and the session to empty,
        // and reopens home with the login label.
        bar.selectTab(4);
        assertEquals("確定要登出嗎？", dialogMessage());
        confirmDialog();
        assertEquals("0", prefs().getString("singin", ""));
        assertEquals("", prefs().getString("sessionidField", "x"));
        assertEquals("登入/註冊", text(next(home, HomeActivity.class), R.id.txt_login));
    }

    @Test
    public void logoutWhileLoggedOutSaysSo() {
        HomeActivity home = launch(HomeActivity.class);
        ((BottomNavigationBar) home.findViewById(R.id.bottom_navigation_bar)).selectTab(4);
        // With no login, tab 4 shows a not-logged-in message instead of the logout question.
        assertEquals("您尚未登入", dialogMessage());
    }
}
