/*
 * Tests the payment screen, opened for agent02 with the mode, amount and payee passed as intent
 * extras, against the server's transfer and withdraw calls. The server checks the session code,
 * then the pay password, then the amount, then the payee or card. It refuses with flag 0. The
 * tests see such a refusal either as a dialog or as the failed result page.
 */
package tw.renlanex.agent;

import android.content.Intent;
import android.view.View;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class WalletPayTest extends AppHarness {

    /**
     * Logs agent02 in before launching, because the server refuses a pay request whose
     * session_code differs from the one stored at login.
     */
    private static wallet_pay pay(String mode, String amounts, String object) {
        login("agent02", "pass5678");
        return launch(wallet_pay.class, new Intent().putExtra("mode", mode).putExtra("amounts", amounts).putExtra("object", object));
    }

    private static void enter(wallet_pay pay, String password) {
        type(pay, R.id.passEditText, password);
        click(pay.findViewById(R.id.btn_pay));
    }

    @Test
    public void transferChecksThePayPasswordThenShowsTheResult() throws InterruptedException {
        wallet_pay pay = pay("transfer", "100", "demo01");
        // A two-digit password fails on the phone: the message uses 碼, unlike the server's 码, and
        // no transfer_confirm was sent.
        enter(pay, "12");
        assertEquals("支付密碼错误", dialogMessage());
        assertNull(server.received("transfer_confirm"));

        // A wrong four-digit password reaches the server, whose payError answers 支付密码错误, and the
        // password view stays open.
        enter(pay, "1111");
        awaitDialog("支付密码错误");
        assertEquals(View.VISIBLE, pay.findViewById(R.id.view_pay_password).getVisibility());

        // The right password passes: the server moves 100 from agent02 to demo01 and answers flag
        // 1, which the screen shows as the success result.
        enter(pay, "5678");
        await(() -> pay.findViewById(R.id.view_pay_result).getVisibility() == View.VISIBLE);
        assertEquals(pay.getString(R.string.pay_result_01), text(pay, R.id.txt_pay_result));
        assertEquals("转入帐户: demo01", text(pay, R.id.txt_pay_account));
        Map<String, String> transfer = server.received("transfer_confirm");
        assertEquals("demo01", transfer.get("object"));
        // On the result page the pay button closes the screen. Half a second later the same map
        // object is still the last transfer_confirm, so the press posted no second transfer.
        click(pay.findViewById(R.id.btn_pay));
        assertTrue(pay.isFinishing());
        Thread.sleep(500);
        assertSame(transfer, server.received("transfer_confirm"));
    }

    @Test
    public void transferOverTheBalanceShowsTheFailedResult() {
        // 1000 is more than the balance, so the server's amountError refuses it and the screen
        // shows the failed result, with the button relabelled.
        wallet_pay pay = pay("transfer", "1000", "demo01");
        enter(pay, "5678");
        await(() -> pay.findViewById(R.id.view_pay_result).getVisibility() == View.VISIBLE);
        assertEquals(pay.getString(R.string.pay_result_02), text(pay, R.id.txt_pay_result));
        assertEquals(pay.getString(R.string.pay_finish_01), text(pay, R.id.btn_pay));
    }

    @Test
    public void withdrawToTheCardIsSubmitted() {
        // The server pays a withdrawal only to the bank number of the bound card, here
        // 004123456789.
        wallet_pay pay = pay("withdraw", "100", "004123456789");
        enter(pay, "5678");
        awaitDialog("提交成功");
        assertEquals("004123456789", server.received("withdraw_confirm").get("cardno"));
        confirmDialog();
        assertTrue(pay.isFinishing());
    }

    @Test
    public void aLoginOnAnotherDeviceEndsThisSession() throws IOException {
        wallet_pay pay = pay("transfer", "100", "demo01");
        // A Login from another device stores a new session_code. The next pay request from this
        // screen therefore fails the session check with the account_detected text.
        Map<String, String> otherDevice = new HashMap<>();
        otherDevice.put("uid", "agent02");
        otherDevice.put("pwd", "pass5678");
        otherDevice.put("session_code", "otherdevice");
        Soap.XmlRequest("app_api/app1.aspx", "Login", otherDevice);
        Soap.Client.newCall(Soap.requestPost).execute().close();

        enter(pay, "5678");
        awaitDialog(pay.getString(R.string.account_detected));
        // The app then clears its stored sign-in flag and session id and goes back to the login
        // screen.
        assertEquals("0", prefs().getString("singin", ""));
        assertEquals("", prefs().getString("sessionidField", "x"));
        confirmDialog();
        next(pay, MainActivity.class);
    }
}
