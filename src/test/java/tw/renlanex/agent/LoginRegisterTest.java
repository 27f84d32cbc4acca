/*
 * Tests login and registration end to end, checking both what the screens show and the form fields
 * the server received through server.received. Login failures show in two ways: a wrong account or
 * password marks its own field and hides the other label, while a disabled account, a stopped
 * server or a cut-off reply opens a dialog. Registration checks its fields and terms on the device
 * before anything is sent, and a successful registration logs in and opens home.
 */
package tw.renlanex.agent;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.IOException;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginRegisterTest extends AppHarness {

    @Test
    public void loginSavesTheSessionAndHomeShowsTheUserAndSendsThePushToken() {
        HomeActivity home = login("demo01", "demo1234");
        assertEquals("demo01", text(home, R.id.txt_login));
        assertEquals("1", prefs().getString("singin", ""));
        Map<String, String> sent = server.received("Login");
        assertEquals("demo1234", sent.get("pwd"));
        // The session code sent with the login is the one the app saves, and the device field
        // begins with "and".
        assertEquals(prefs().getString("sessionidField", ""), sent.get("session_code"));
        assertTrue(sent.get("device").startsWith("and"));
        // The push token goes out in a separate request after home opens, so the test waits for it
        // and compares it with HomeActivity.RegistrationID.
        await(() -> server.received("addtoken") != null);
        assertEquals(HomeActivity.RegistrationID, server.received("addtoken").get("token"));
    }

    @Test
    public void loginMarksEmptyFieldsAndTheWrongOneAndShowsOtherFailures() {
        MainActivity login = launch(MainActivity.class);
        TextView account = login.findViewById(R.id.txt_error_account);
        TextView password = login.findViewById(R.id.txt_error_password);
        // Empty fields mark both labels, and no login request is sent.
        click(login.findViewById(R.id.signbtn));
        assertEquals("*必填", account.getText().toString());
        assertEquals("*必填", password.getText().toString());
        assertNull(server.received("Login"));

        type(login, R.id.edittextaccount, "demo01");
        // A known account with a wrong password: the password label shows the error and the
        // account label is hidden.
        type(login, R.id.edittextpw, "wrong1");
        click(login.findViewById(R.id.signbtn));
        await(() -> password.getText().toString().equals("密碼錯誤"));
        assertEquals(View.GONE, account.getVisibility());

        type(login, R.id.edittextaccount, "nobody");
        // An unknown account marks the account label and hides the password label instead.
        click(login.findViewById(R.id.signbtn));
        await(() -> account.getText().toString().equals("帳號錯誤"));
        assertEquals(View.GONE, password.getVisibility());

        type(login, R.id.edittextaccount, "stop01");
        type(login, R.id.edittextpw, "stop1234");
        // A disabled account gets a dialog with the server's message; with the server stopped, the
        // failed request shows the generic busy message.
        click(login.findViewById(R.id.signbtn));
        awaitDialog("此帳號已停用，請洽客服");

        server.stop();
        click(login.findViewById(R.id.signbtn));
        awaitDialog(login.getString(R.string.system_busy));
    }

    @Test
    public void loginWorksWithoutBluetoothAndReportsAReplyCutOffMidway() throws IOException {
        // Reporting no Bluetooth support checks that a full login still succeeds without an
        // adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("demo01", text(login("demo01", "demo1234"), R.id.txt_login));

        MainActivity login = launch(MainActivity.class);
        // The reply declares 100 bytes but sends 10 and closes, so Soap.Client's interceptor fails
        // reading the body and the screen shows the busy message through onFailure.
        serve("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"status\":");
        type(login, R.id.edittextaccount, "demo01");
        type(login, R.id.edittextpw, "demo1234");
        click(login.findViewById(R.id.signbtn));
        awaitDialog(login.getString(R.string.system_busy));
    }

    /**
     * Fills every register field with valid values apart from the three given, and ticks both
     * agreement boxes, so each caller varies only what it tests.
     */
    private static RegisterActivity fillRegister(String uid, String password, String again) {
        RegisterActivity register = launch(RegisterActivity.class);
        type(register, R.id.customNo, uid);
        type(register, R.id.cpasswd, password);
        type(register, R.id.repasswd, again);
        type(register, R.id.bankcname, "陳大文");
        type(register, R.id.cemail, "chen@mail.example");
        type(register, R.id.edit_phone, "0933222111");
        type(register, R.id.edit_line, "chenline");
        ((CheckBox) register.findViewById(R.id.checkbox01)).setChecked(true);
        ((CheckBox) register.findViewById(R.id.checkbox02)).setChecked(true);
        return register;
    }

    @Test
    public void registerThenLogsInAutomatically() {
        HomeActivity launcher = launch(HomeActivity.class);
        click(launcher.findViewById(R.id.txt_login));
        click(next(launcher, MainActivity.class).findViewById(R.id.registerbtn));
        RegisterActivity register = fillRegister("chen88", "abc12345", "abc12345");
        click(register.findViewById(R.id.signbtn));
        // The register request carries the entered name as cname; confirming the success dialog
        // finishes the screen and opens home logged in as the new account.
        awaitDialog("注册成功");
        assertEquals("陳大文", server.received("Register").get("cname"));
        confirmDialog();
        await(register::isFinishing);
        assertEquals("chen88", text(next(register, HomeActivity.class), R.id.txt_login));
        assertEquals("1", prefs().getString("singin", ""));

        // Registering the same id again gets the already-registered message from the server.
        RegisterActivity again = fillRegister("chen88", "abc12345", "abc12345");
        click(again.findViewById(R.id.signbtn));
        awaitDialog("此帳號已被註冊");
    }

    @Test
    public void registerChecksFieldsFormatsAndTerms() {
        RegisterActivity register = launch(RegisterActivity.class);
        // Submitting the empty form shows all seven field error labels.
        click(register.findViewById(R.id.signbtn));
        for (int id : new int[]{R.id.error_account, R.id.error_password, R.id.error_repassword, R.id.error_name,
                R.id.error_email, R.id.error_phone, R.id.error_line}) {
            assertEquals(View.VISIBLE, register.findViewById(id).getVisibility());
        }
        String[][] cases = {{"chen88", "abc", "abc", "密碼格式錯誤"}, {"chen88", "abc12345", "abc99999", "確認密碼錯誤"},
                {"c!", "abc12345", "abc12345", "帳號格式錯誤"}};
        // Each case breaks one rule, a short password, a mismatched confirmation or a disallowed
        // id character, and expects its own dialog message.
        for (String[] c : cases) {
            register = fillRegister(c[0], c[1], c[2]);
            click(register.findViewById(R.id.signbtn));
            assertEquals(c[3], dialogMessage());
        }
        confirmDialog();
        // After confirming the account-format dialog, the id field is cleared.
        assertEquals("", text(register, R.id.customNo));

        register = fillRegister("chen88", "abc12345", "abc12345");
        ((CheckBox) register.findViewById(R.id.checkbox02)).setChecked(false);
        click(register.findViewById(R.id.signbtn));
        assertEquals("請確認服務條款與年齡限制", dialogMessage());
        assertNull(server.received("Register"));
    }

    @Test
    public void termsLinkOpensTheContractWhichReportsAFailedPage() {
        RegisterActivity register = launch(RegisterActivity.class);
        TextView terms = register.findViewById(R.id.txt_contract);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        Contract contract = next(register, Contract.class);
        WebView page = contract.findViewById(R.id.webview);
        // Reports error code -2, WebViewClient's host-lookup error, to the contract page's client;
        // the screen shows an error dialog, and confirming it closes the screen.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "host not found", "https://app.agent-portal.example/");
        assertEquals("網頁異常或連線超時，請稍後在試!!", dialogMessage());
        confirmDialog();
        assertTrue(contract.isFinishing());
    }
}
