/*
 * Checks Center and the screens behind its icons against the server's seeded data; most tests log
 * in and open their screen through fromCenter. The totals, rows and dates in the assertions are
 * the seed's values, and the date-based ones are computed from today's date at run time. Lists
 * fill only when their reply arrives, so each test awaits a count or total before reading rows.
 */
package tw.renlanex.agent;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CenterScreensTest extends AppHarness {

    @Test
    public void centerShowsTheBalanceAndItsIconsOpenTheirScreens() {
        HomeActivity home = login("demo01", "demo1234");
        click(home.findViewById(R.id.btn_comm));
        Center center = next(home, Center.class);
        // The balance comes from a reply, so it is awaited before the icons are tried.
        await(() -> text(center, R.id.txt_balance).equals("收益 1200元"));
        // The two arrays are parallel: icon i must start screens[i], so a new icon needs its
        // screen at the same index.
        int[] icons = {R.id.Img_function01, R.id.Img_function02, R.id.Img_function03, R.id.Img_function04,
                R.id.btn_service02, R.id.btn_service03, R.id.btn_service04, R.id.btn_service05,
                R.id.btn_service06, R.id.btn_service07, R.id.btn_service08, R.id.btn_service09};
        Class<?>[] screens = {Mission.class, Member.class, Report.class, ReportResult.class, Video.class, teach.class,
                Sales_comm.class, Manage.class, Platform.class, PlatformMSG.class, Mysale.class, Profile.class};
        for (int i = 0; i < icons.length; i++) {
            click(center.findViewById(icons[i]));
            // Each click's intent is taken off the queue here, so the next round reads only the
            // intent its own icon started.
            assertEquals(screens[i].getName(), shadowOf(center).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void memberListsBuyersPerPeriodAndFiltersById() {
        Member member = fromCenter(R.id.Img_function02, Member.class);
        ListView list = member.findViewById(R.id.list_member);
        await(() -> text(member, R.id.txt_total).equals("全部共2位買家"));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("$1500", row(list, 0, R.id.txt_amt));

        // Typing filters the list by id; settle runs the posted refresh before the count is read,
        // narrowing two buyers to buyer002.
        type(member, R.id.edit_search, "002");
        settle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("buyer002", row(list, 0, R.id.txt_id));

        // Switching period clears the search text and reloads: the request carries day=2, and the
        // seed has one buyer in that period.
        click(member.findViewById(R.id.btn_type02));
        assertEquals("", text(member, R.id.edit_search));
        await(() -> text(member, R.id.txt_total).equals("全部共1位買家"));
        assertEquals("shop777", row(list, 0, R.id.txt_id));
        assertEquals("2", server.received("comm_member").get("day"));
    }

    @Test
    public void reportListsOrdersPerPeriod() {
        Report report = fromCenter(R.id.Img_function03, Report.class);
        ListView list = report.findViewById(R.id.list_data);
        await(() -> text(report, R.id.txt_total).equals("2筆訂單"));
        assertEquals("玻尿酸保濕精華", row(list, 0, R.id.txt_name));
        assertEquals("$890", row(list, 0, R.id.txt_money));
        // The first order's time equals today's date in ISO form, so the seed dates its orders
        // relative to the day the test runs.
        assertEquals(LocalDate.now().toString(), row(list, 0, R.id.txt_time));

        click(report.findViewById(R.id.btn_type02));
        await(() -> text(report, R.id.txt_total).equals("1筆訂單"));
        assertEquals("防曬噴霧", row(list, 0, R.id.txt_name));
    }

    @Test
    public void platformShowsTheTotals() {
        Platform platform = fromCenter(R.id.btn_service06, Platform.class);
        await(() -> text(platform, R.id.txt_comm).equals("$530"));
        assertEquals("$3610", text(platform, R.id.txt_amt));
        assertEquals("4", text(platform, R.id.txt_cnt));
        assertEquals("4", text(platform, R.id.txt_member));
        // The new-member count follows the calendar: when yesterday is in the current month, one
        // more seeded member counts, giving 3; on the first of a month yesterday is last month and
        // the count is 2.
        boolean yesterdayThisMonth = LocalDate.now().minusDays(1).getMonth() == LocalDate.now().getMonth();
        assertEquals(yesterdayThisMonth ? "3" : "2", text(platform, R.id.txt_new_member));
    }

    @Test
    public void platformMessagesOpenTheirDetail() {
        PlatformMSG messages = fromCenter(R.id.btn_service07, PlatformMSG.class);
        ListView list = messages.findViewById(R.id.list_msg);
        // The adapter is set only when the reply arrives, so the condition checks for null before
        // counting.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("年終分潤加碼", row(list, 0, R.id.txt_subject));
        // Clicking row 1 shows the detail panel with that message's title; the back button hides
        // the panel and leaves the screen open.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(View.VISIBLE, messages.findViewById(R.id.view_MsgDetail).getVisibility());
        assertEquals("系統維護公告", text(messages, R.id.txt_title));
        click(messages.findViewById(R.id.btn_back));
        assertEquals(View.GONE, messages.findViewById(R.id.view_MsgDetail).getVisibility());
    }

    @Test
    public void hotItemsRankBySalesWithMedalsForTheFirstThree() {
        Mysale sale = fromCenter(R.id.btn_service08, Mysale.class);
        ListView list = sale.findViewById(R.id.list_slae);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        assertEquals("保濕面膜", row(list, 0, R.id.txt_name));
        assertEquals("已售 510 件", row(list, 0, R.id.txt_number));
        // The first three ranks show a medal instead of a number, so the third row's rank text is
        // empty while the fourth shows 4.
        assertEquals("", row(list, 2, R.id.rank));
        assertEquals("4", row(list, 3, R.id.rank));
    }

    @Test
    public void missionsShowAsProgressBarsAndPullRefreshes() {
        Mission mission = fromCenter(R.id.Img_function01, Mission.class);
        ListView list = mission.findViewById(R.id.MissionList);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // In the third row the bar's max is the target and its progress the current value, 1000
        // and 530, also printed as 530/1000.
        View total = list.getAdapter().getView(2, null, list);
        assertEquals(1000, ((ProgressBar) total.findViewById(R.id.progressBar)).getMax());
        assertEquals(530, ((ProgressBar) total.findViewById(R.id.progressBar)).getProgress());
        assertEquals("530/1000", row(list, 2, R.id.txt_BarValue));

        SwipeRefreshLayout swipe = mission.findViewById(R.id.swipe_refresh);
        swipe.setRefreshing(true);
        // The listener is read from SwipeRefreshLayout's private mListener field because no pull
        // gesture is simulated. The refresh must end the spinner and leave the same three rows.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        await(() -> !swipe.isRefreshing());
        assertEquals(3, list.getAdapter().getCount());
    }
}
