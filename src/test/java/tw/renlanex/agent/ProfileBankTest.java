/*
 * Drives the profile, bank-card and settlement screens against the in-memory API server and checks
 * both what they show and the order in which they check input. Most tests reach their screen
 * through a helper (profile, addBankCard, settlement) that waits for the first server reply to
 * land. After that a test types, clicks and answers dialogs. A check made on the phone is told
 * apart from one made by the server by asserting that server.received has no entry for that call.
 * Server-side state, such as a changed password, a bound card or a lowered balance, is read back
 * through a second screen in the same test.
 */
package tw.renlanex.agent;

import android.view.View;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ProfileBankTest extends AppHarness {

    /**
     * Opens the profile through the center screen's btn_service09 and waits until the account
     * field reads demo01, the userid in the server's profile reply, so callers see loaded fields
     * rather than the bare layout.
     */
    private static Profile profile() {
        Profile profile = fromCenter(R.id.btn_service09, Profile.class);
        await(() -> text(profile, R.id.txt_account).equals("demo01"));
        return profile;
    }

    /** Clicks, waits for the dialog's message, then closes the dialog. */
    private static void expect(View button, String message) {
        click(button);
        awaitDialog(message);
        confirmDialog();
    }

    @Test
    public void profileShowsTheServersFieldsAndLinksToAddBankCard() throws IOException {
        Profile profile = profile();
        // The server's profile reply masks the stored password by turning every character into a
        // star, so demo01's eight-character password shows as eight stars.
        assertEquals("王小明", text(profile, R.id.txt_name));
        assertEquals("********", text(profile, R.id.txt_password));
        assertEquals("demo01@mail.example", text(profile, R.id.txt_mail));
        assertEquals("0912345678", text(profile, R.id.txt_phone));
        assertEquals("demo01line", text(profile, R.id.txt_line));
        // With no card bound the reply's bank field is empty, so the add-card link shows and the
        // bank line is hidden.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.txt_AddBank).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.txt_bank).getVisibility());
        click(profile.findViewById(R.id.txt_AddBank));
        next(profile, AddBankCard.class);

        // The JSON given to serve carries the password in plain text and empty contact and bank
        // fields; the screen must still show eight stars for it.
        serve(ok("{\"userid\":\"demo01\",\"password\":\"demo1234\",\"cname\":\"王小明\",\"email\":\"\",\"tel\":\"\",\"line\":\"\",\"bank\":\"\"}"));
        Profile clear = launch(Profile.class);
        await(() -> text(clear, R.id.txt_account).equals("demo01"));
        assertEquals("********", text(clear, R.id.txt_password));
    }

    @Test
    public void changedPasswordLogsIn() {
        Profile profile = profile();
        click(profile.findViewById(R.id.txt_ChangePassword));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.view_ChangePS).getVisibility());
        type(profile, R.id.edit_current, "demo1234");
        type(profile, R.id.edit_new, "newpass9");
        type(profile, R.id.edit_renew, "newpass9");
        click(profile.findViewById(R.id.btn_submit));
        // The server's changePassword has now stored the new password, which the login below is
        // checked against.
        awaitDialog("修改密碼成功");
        confirmDialog();
        assertEquals(View.GONE, profile.findViewById(R.id.view_ChangePS).getVisibility());

        // A fresh login screen posts the new password; the server compares pwd with the stored
        // one, so the activity finishes and opens HomeActivity only if the change was saved.
        MainActivity login = launch(MainActivity.class);
        type(login, R.id.edittextaccount, "demo01");
        type(login, R.id.edittextpw, "newpass9");
        click(login.findViewById(R.id.signbtn));
        await(login::isFinishing);
        assertEquals("demo01", text(next(login, HomeActivity.class), R.id.txt_login));
    }

    @Test
    public void changePasswordChecksFieldsThenFormatThenCurrentPassword() {
        Profile profile = profile();
        click(profile.findViewById(R.id.txt_ChangePassword));
        View submit = profile.findViewById(R.id.btn_submit);
        type(profile, R.id.edit_current, "demo1234");
        type(profile, R.id.edit_new, "abc");
        // abc is also the wrong format, but with the confirm field still empty the missing-fields
        // message comes first.
        expect(submit, "請填寫所有資料");
        // A five-character password and one with a symbol are each refused with the format
        // message, and the new-password field is emptied after each.
        for (String bad : new String[]{"abc12", "abc!12"}) {
            type(profile, R.id.edit_new, bad);
            type(profile, R.id.edit_renew, bad);
            expect(submit, "密碼格式錯誤");
            assertEquals("", text(profile, R.id.edit_new));
        }
        // No changepassword request has reached the server, so both checks above ran on the phone.
        assertNull(server.received("changepassword"));
        type(profile, R.id.edit_current, "wrong999");
        type(profile, R.id.edit_new, "newpass9");
        type(profile, R.id.edit_renew, "newpass9");
        // With a well-formed new password but a wrong current one, the server answers, since it
        // checks the current password first; the change panel stays open afterwards.
        expect(submit, "目前密碼錯誤");
        assertEquals(View.VISIBLE, profile.findViewById(R.id.view_ChangePS).getVisibility());
    }

    /**
     * Goes from the profile's add-card link to AddBankCard and waits until the bank spinner has an
     * adapter, that is, until the bank list has arrived.
     */
    private static AddBankCard addBankCard() {
        Profile profile = profile();
        click(profile.findViewById(R.id.txt_AddBank));
        AddBankCard add = next(profile, AddBankCard.class);
        Spinner banks = add.findViewById(R.id.spinner_bankname);
        await(() -> banks.getAdapter() != null);
        return add;
    }

    @Test
    public void addedCardShowsInProfile() {
        AddBankCard add = addBankCard();
        SpinnerAdapter banks = ((Spinner) add.findViewById(R.id.spinner_bankname)).getAdapter();
        // Six entries: a blank one ahead of the bank names, with index 2, 土地銀行, being the one
        // chosen below.
        assertEquals(6, banks.getCount());
        assertEquals(" ", banks.getItem(0));
        assertEquals("台灣銀行", banks.getItem(1));
        assertEquals("土地銀行", banks.getItem(2));

        ((Spinner) add.findViewById(R.id.spinner_bankname)).setSelection(2);
        type(add, R.id.edit_name, "王小明");
        type(add, R.id.edit_cardno, "0051234567890");
        type(add, R.id.edit_withdraw_pass, "2468");
        // The server's addBankCard accepts the bank only if its name is in the seed bank list and
        // the settlement password only if it is four digits; 2468 passes both.
        click(add.findViewById(R.id.btn_confirm));
        awaitDialog("新增銀行卡成功");
        confirmDialog();
        // Success both finishes AddBankCard and opens a new Profile.
        assertTrue(add.isFinishing());
        Profile profile = next(add, Profile.class);
        // The server builds the bank line from the bank name, a space, four stars and the last
        // four card digits: 0051234567890 ends in 7890.
        await(() -> text(profile, R.id.txt_bank).length() > 0);
        assertEquals("土地銀行 ****7890", text(profile, R.id.txt_bank));
        // A bound card hides the add-card link.
        assertEquals(View.GONE, profile.findViewById(R.id.txt_AddBank).getVisibility());
    }

    @Test
    public void addBankCardChecksFieldsThenPasswordThenBank() {
        AddBankCard add = addBankCard();
        View confirm = add.findViewById(R.id.btn_confirm);
        // The name is left empty, so the first press must fail on missing fields.
        type(add, R.id.edit_cardno, "0051234567890");
        type(add, R.id.edit_withdraw_pass, "12");
        expect(confirm, "請填寫所有資料");
        type(add, R.id.edit_name, "王小明");
        // Now only the card number is empty, and the same message comes.
        type(add, R.id.edit_cardno, "");
        expect(confirm, "請填寫所有資料");
        type(add, R.id.edit_cardno, "0051234567890");
        // With every field filled, the two-digit settlement password is refused next, in the
        // phone's wording rather than the server's 結算密碼須為4位數字.
        expect(confirm, "結算密碼格式不符");
        type(add, R.id.edit_withdraw_pass, "2468");
        // A valid password with the blank spinner entry still selected fails on the bank, which is
        // checked last.
        expect(confirm, "請選擇銀行名稱");
        // None of the four presses reached addbankcard on the server.
        assertNull(server.received("addbankcard"));
    }

    @Test
    public void settlementWithoutCardLeadsToAddBankCard() {
        // demo01 has no card, so the balance reply's having_bankcard is 0 and the screen at once
        // asks for one to be bound.
        ReportResult result = fromCenter(R.id.Img_function04, ReportResult.class);
        awaitDialog("請先綁定銀行卡");
        // The tip comes from the server with its minimum of 100 filled in; without a card the
        // submit button stays hidden.
        assertEquals("1200元", text(result, R.id.txt_balance));
        assertEquals("每次最低領取100元，3個工作天內匯入您的銀行帳戶", text(result, R.id.txt_msg));
        assertEquals(View.GONE, result.findViewById(R.id.btn_submit).getVisibility());
        confirmDialog();
        // Confirming the dialog opens AddBankCard.
        next(result, AddBankCard.class);
    }

    /**
     * Opens the settlement screen from home, waits for the given balance text, and checks that
     * submit is shown, as it is for agent02, who has a card.
     */
    private static ReportResult settlement(HomeActivity home, String balance) {
        click(home.findViewById(R.id.btn_settlement));
        ReportResult result = next(home, ReportResult.class);
        await(() -> text(result, R.id.txt_balance).equals(balance));
        assertEquals(View.VISIBLE, result.findViewById(R.id.btn_submit).getVisibility());
        return result;
    }

    @Test
    public void withdrawalLowersTheBalance() {
        HomeActivity home = login("agent02", "pass5678");
        ReportResult result = settlement(home, "300元");
        // No bind-card dialog appears for an agent with a card.
        assertNull(dialogMessage());
        type(result, R.id.edit_money, "100");
        type(result, R.id.passEditText, "5678");
        // The server's check subtracts the amount and reports what is left: 300 - 100 = 200.
        expect(result.findViewById(R.id.btn_submit), "申請成功，領取100元，餘額200元");
        // The balance lives on the server, so reopening the screen shows 200元.
        settlement(home, "200元");
    }

    @Test
    public void withdrawalChecksAmountAndPasswordThenTheServerRefuses() {
        ReportResult result = settlement(login("agent02", "pass5678"), "300元");
        View submit = result.findViewById(R.id.btn_submit);
        // The amount is empty and the password is short: the amount message comes first.
        type(result, R.id.passEditText, "56");
        expect(submit, "請輸入領取金額");
        type(result, R.id.edit_money, "100");
        // The two-digit password is refused on the phone, because no check request has been sent
        // yet.
        expect(submit, "結算密碼錯誤");
        assertNull(server.received("check"));
        // A four-digit but wrong password goes to the server, which checks the settlement password
        // before the amount and gives the same message.
        type(result, R.id.passEditText, "1234");
        expect(submit, "結算密碼錯誤");
        assertNotNull(server.received("check"));
        type(result, R.id.edit_money, "500");
        type(result, R.id.passEditText, "5678");
        // With the right password, 500 is more than the 300 balance, so the server's amountError
        // answers 餘額不足.
        expect(submit, "餘額不足");
    }
}
