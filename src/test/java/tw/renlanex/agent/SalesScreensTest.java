/*
 * Runs the sales, teaching, webstore, promotion and manage screens against the API server. It
 * checks their lists, filters, clipboard copies, toasts and the screens they start. Lists are read
 * only after awaitRows sees an adapter with the exact row count. Requests are checked through
 * server.received, which holds the fields of the last request for each method. A few tests pass
 * their own JSON to serve before opening a screen.
 */
package tw.renlanex.agent;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SalesScreensTest extends AppHarness {

    /**
     * Reads the text of the clipboard's first item.
     */
    private static String clip(Activity activity) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Builds the row's view from the adapter and clicks it as position i with id i. It then idles
     * the main looper so that work posted by the click handler runs before the test goes on.
     */
    private static void tapRow(ListView list, int i) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Waits for an exact count, not just any rows, so a filtered list is read only once it has its
     * new size.
     */
    private static ListView awaitRows(Activity activity, int id, int count) {
        ListView list = activity.findViewById(id);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    @Test
    public void salesCommSortsItemsByRatioTogglesAndShowsTheDetailToCopy() {
        Sales_comm screen = fromCenter(R.id.btn_service04, Sales_comm.class);
        // The five items come ordered by rising ratio, so the $12 item is first and 膠原蛋白飲 is last.
        ListView list = awaitRows(screen, R.id.list_slae, 5);
        Spinner types = screen.findViewById(R.id.spinner_type);
        await(() -> types.getAdapter() != null);
        assertEquals(2, types.getAdapter().getCount());
        assertEquals("美妝保養", types.getAdapter().getItem(0));
        assertEquals("保濕面膜", row(list, 0, R.id.txt_name));
        assertEquals("$12", row(list, 0, R.id.txt_number));
        assertEquals("膠原蛋白飲", row(list, 4, R.id.txt_name));

        // The sort button flips the order, bringing the $45 item to the top.
        click(screen.findViewById(R.id.btn_sort));
        assertEquals("膠原蛋白飲", row(list, 0, R.id.txt_name));
        assertEquals("$45", row(list, 0, R.id.txt_number));
        assertEquals("保濕面膜", row(list, 4, R.id.txt_name));

        // Tapping a row asks the server for ProductDetails with that item's pkidx, here 201 for
        // the new first row, and opens the detail panel.
        tapRow(list, 0);
        await(() -> "膠原蛋白飲".equals(text(screen, R.id.txt_item_name)));
        assertEquals("201", server.received("ProductDetails").get("pkidx"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_item_detail).getVisibility());
        // These values come from the ProductDetails reply.
        assertEquals("45", text(screen, R.id.txt_item_price));
        assertEquals("50ml x 10瓶", text(screen, R.id.txt_specification));
        assertEquals("小分子膠原蛋白", text(screen, R.id.txt_describe));
        assertEquals("40", text(screen, R.id.txt_stock));
        click(screen.findViewById(R.id.txt_copy_url));
        // The server builds the item link from the uid, the store domain and the pkidx; the copied
        // text holds it on a line of its own.
        assertTrue(clip(screen).contains("\nhttps://demo01.storefront.example/item/201\n"));
        assertEquals("網址複製成功!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void salesCommSearchFiltersByTypeAndSeries() {
        Sales_comm screen = fromCenter(R.id.btn_service04, Sales_comm.class);
        awaitRows(screen, R.id.list_slae, 5);
        Spinner types = screen.findViewById(R.id.spinner_type);
        Spinner series = screen.findViewById(R.id.spinner_series);
        await(() -> types.getAdapter() != null);
        // Opening the search panel loads the series spinner. Submitting the default choices
        // returns two items.
        click(screen.findViewById(R.id.txt_search));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_search).getVisibility());
        await(() -> series.getAdapter() != null);
        click(screen.findViewById(R.id.btn_submit));
        ListView list = awaitRows(screen, R.id.list_slae, 2);
        assertEquals("保濕面膜", row(list, 0, R.id.txt_name));
        // The label reads the type name with the series name in brackets.
        assertEquals("美妝保養(保濕)", text(screen, R.id.txt_type));
        // Only the money spinner changes here, and the first row becomes 玻尿酸保濕精華.
        click(screen.findViewById(R.id.txt_search));
        ((Spinner) screen.findViewById(R.id.spinner_money)).setSelection(1);
        settle();
        click(screen.findViewById(R.id.btn_submit));
        await(() -> row(list, 0, R.id.txt_name).equals("玻尿酸保濕精華"));

        click(screen.findViewById(R.id.txt_search));
        // Picking the second type reloads the series spinner; waiting for 美容 as its first entry
        // makes sure series.setSelection acts on the new list.
        types.setSelection(1);
        await(() -> series.getAdapter() != null && "美容".equals(series.getAdapter().getItem(0)));
        series.setSelection(1);
        settle();
        click(screen.findViewById(R.id.btn_submit));
        awaitRows(screen, R.id.list_slae, 1);
        assertEquals("益生菌", row(list, 0, R.id.txt_name));
        // The request carries the type's pkidx, 2, and the series by name; the server's items
        // keeps an item only where each of the two either matches or was sent empty.
        Map<String, String> sent = server.received("item_ratio");
        assertEquals("2", sent.get("type"));
        assertEquals("腸道", sent.get("series"));
        assertEquals("保健食品(腸道)", text(screen, R.id.txt_type));
        // Submitting also closes the search panel.
        assertEquals(View.GONE, screen.findViewById(R.id.view_search).getVisibility());
    }

    @Test
    public void salesCommSortsAnItemWhoseRatioIsNoNumberAndSubmitsWithNoTypeList() throws IOException {
        // The second item's ratio is empty, and it is listed after the one with 25.
        serve(ok("{\"item\":[{\"name\":\"精華液\",\"img\":\"item.png\",\"ratio\":\"25\",\"pkidx\":\"302\"},"
                + "{\"name\":\"試用包\",\"img\":\"item.png\",\"ratio\":\"\",\"pkidx\":\"301\"}]}"));
        launch(HomeActivity.class);
        Sales_comm screen = launch(Sales_comm.class);
        ListView list = awaitRows(screen, R.id.list_slae, 2);
        // Although it was served second, the item with no ratio is shown ahead of the one with 25.
        assertEquals("試用包", row(list, 0, R.id.txt_name));
        String label = text(screen, R.id.txt_type);
        // Pressing submit here must keep the type label unchanged and the list at two rows.
        click(screen.findViewById(R.id.btn_submit));
        assertEquals(label, text(screen, R.id.txt_type));
        awaitRows(screen, R.id.list_slae, 2);
    }

    @Test
    public void teachListsTextsPerTabAndCopies() {
        teach screen = fromCenter(R.id.btn_service03, teach.class);
        // The first tab lists two texts.
        ListView list = awaitRows(screen, R.id.TeachList, 2);
        assertEquals("全民熱銷好物推薦！保養保健一次買齊 👉 demo01.storefront.example", row(list, 0, R.id.content1));

        // The image tab switches the list to one text, which its copy button puts on the clipboard
        // with a toast.
        click(screen.findViewById(R.id.imgType));
        await(() -> list.getAdapter().getCount() == 1);
        String graphic = "搭配商品照片，分享到動態並附上你的推廣圖";
        assertEquals(graphic, row(list, 0, R.id.content1));
        click(list.getAdapter().getView(0, null, list).findViewById(R.id.copy));
        assertEquals(graphic, clip(screen));
        assertEquals("複製成功!!", ShadowToast.getTextOfLatestToast());
        // The chosen tab is static in teach: going back to the first tab leaves it as the next screen finds it.
        click(screen.findViewById(R.id.textType));
        await(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void salesShowsCompetitionAchievementAndGifts() throws IOException {
        HomeActivity home = login("demo01", "demo1234");
        // The arrays are read in step. Button k opens sales with type extra k + 1 and a list of
        // counts[k] rows. The first row of that list has values[k] in its cells[k] view.
        int[] buttons = {R.id.btn_salescompetition, R.id.btn_Salesachievement, R.id.btn_gift};
        String[] titles = {"銷售競賽", "銷售成就", "禮物專區"};
        int[] counts = {1, 2, 2};
        int[] cells = {R.id.products, R.id.timer, R.id.method};
        String[] values = {"玻尿酸保濕精華", "長期", "聯繫客服兌換"};
        for (int k = 0; k < 3; k++) {
            click(home.findViewById(buttons[k]));
            sales screen = next(home, sales.class);
            assertEquals(String.valueOf(k + 1), screen.getIntent().getStringExtra("type"));
            ListView list = awaitRows(screen, R.id.TeachList, counts[k]);
            assertEquals(titles[k], text(screen, R.id.title));
            assertEquals(values[k], row(list, 0, cells[k]));
        }

        // With this served row, the competition list's products cell shows an empty string rather
        // than the screen failing.
        serve(ok("{\"data\":[{\"pname\":\"年終衝刺賽\",\"remark\":\"全品項\",\"verify\":\"5000\",\"time\":\"12/31\"}]}"));
        click(home.findViewById(R.id.btn_salescompetition));
        ListView list = awaitRows(next(home, sales.class), R.id.TeachList, 1);
        assertEquals("", row(list, 0, R.id.products));
    }

    @Test
    public void webstoreShowsTheUrlQrImagesSharesSavesAndOpensItsIcons() {
        HomeActivity home = login("demo01", "demo1234");
        click(home.findViewById(R.id.btn_Ecommerce));
        webstore screen = next(home, webstore.class);
        String url = "https://demo01.storefront.example";
        // The server's appUrl builds this address from the userid and the store domain.
        await(() -> url.equals(text(screen, R.id.text_code)));

        // The status tab replaces the code view; its two rows each carry the address and a QR
        // image.
        click(screen.findViewById(R.id.btn_status));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_status).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.view_code).getVisibility());
        ListView list = awaitRows(screen, R.id.listview, 2);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(url, row(list, 1, R.id.txt_appurl));
        assertNotNull(((ImageView) first.findViewById(R.id.Img_qrCode)).getDrawable());

        click(list.getChildAt(0).findViewById(R.id.btn_save));
        assertEquals("保存图片成功", ShadowToast.getTextOfLatestToast());

        click(screen.findViewById(R.id.btn_code));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_code).getVisibility());
        // Sharing starts a chooser that wraps an ACTION_SEND intent whose text is the store
        // address.
        click(screen.findViewById(R.id.btn_share));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));

        int[] icons = {R.id.btn_service01, R.id.btn_service02, R.id.btn_service03};
        Class<?>[] screens = {Sales_comm.class, Video.class, teach.class};
        // For each icon, only the class name in the next started intent is compared.
        for (int k = 0; k < 3; k++) {
            click(screen.findViewById(icons[k]));
            assertEquals(screens[k].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void manageAndVideoOpenFromCenterAndGoBack() {
        HomeActivity home = login("demo01", "demo1234");
        click(home.findViewById(R.id.btn_comm));
        Center center = next(home, Center.class);
        click(center.findViewById(R.id.btn_service05));
        Manage manage = next(center, Manage.class);
        // Back finishes each of the two screens.
        click(manage.findViewById(R.id.back));
        assertTrue(manage.isFinishing());
        click(center.findViewById(R.id.btn_service02));
        Video video = next(center, Video.class);
        click(video.findViewById(R.id.back));
        assertTrue(video.isFinishing());
    }

    @Test
    public void promoteFetchesTheUrlOnSubmitCopiesAndSaves() throws IOException {
        HomeActivity home = login("demo01", "demo1234");
        click(home.findViewById(R.id.btn_friend));
        Promote screen = next(home, Promote.class);
        // The friend button passes event 0, and the screen opens on its text view without asking
        // the server for the address yet.
        assertEquals("0", screen.getIntent().getStringExtra("event"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_txt).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.view_promote).getVisibility());
        assertNull(server.received("get_appurl"));

        // Submit is what sends get_appurl. The reply fills the address, swaps the text view for
        // the promotion view and fills the QR list.
        click(screen.findViewById(R.id.submit));
        String url = "https://demo01.storefront.example";
        await(() -> url.equals(text(screen, R.id.txt_appurl)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_promote).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.view_txt).getVisibility());
        ListView list = awaitRows(screen, R.id.list_QrCode, 2);
        assertEquals(url, row(list, 0, R.id.txt_appurl));
        assertNotNull(((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.Img_qrCode)).getDrawable());

        click(screen.findViewById(R.id.btn_copy));
        assertEquals(url, clip(screen));
        assertEquals("網址複製成功!!", ShadowToast.getTextOfLatestToast());

        click(list.getChildAt(0).findViewById(R.id.btn_save));
        assertEquals("保存图片成功", ShadowToast.getTextOfLatestToast());

        // A reply whose msg is the app's own account_detected string makes a second Promote show
        // that string in a dialog on submit.
        String notice = screen.getString(R.string.account_detected);
        serve(ok("{\"msg\":\"" + notice + "\"}"));
        Promote again = launch(Promote.class, new Intent().putExtra("event", "0"));
        click(again.findViewById(R.id.submit));
        awaitDialog(notice);
    }
}
