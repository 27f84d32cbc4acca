/*
 * Collects a four-character payment password for a transfer or withdrawal and submits it to the
 * server. The launching intent supplies the amount, a target ("object": the receiving account for
 * a transfer, the card number for a withdrawal) and the mode, which picks transfer_confirm or
 * withdraw_confirm. Each confirm method posts through Soap, then moves back to the UI thread to
 * parse a JSON reply whose "flag" decides the outcome. Both methods share canSubmit, which blocks
 * a second submit until the reply or failure arrives. A transfer result replaces the password
 * panel with a result panel, while a successful withdrawal shows a dialog that closes the screen.
 */
package tw.renlanex.agent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.gmail.samehadar.iosdialog.IOSDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class wallet_pay extends AppCompatActivity {
    private Button btn_pay, btn_pay_finish;
    private ConstraintLayout view_pay_password, view_pay_result;
    private IOSDialog iosDialog2;
    private MNPasswordEditText passEditText;
    private String mode, amounts, object;
    private TextView txt_pay_result, txt_pay_amounts, txt_pay_account, pay_title;
    private ImageView Img_pay;

    /**
     * Cleared when a request is sent and set again in both the failure and response paths, so at
     * most one confirm request is pending. It is read and written only on the UI thread.
     */
    Boolean canSubmit = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window draws no background of its own, so only the layout's drawing shows.
        getWindow().getDecorView().setBackground(null);
        setContentView(R.layout.page_pay);

        // A non-cancelable loading dialog covers each request, so the back key cannot dismiss it
        // while the call is pending.
        iosDialog2 = new IOSDialog.Builder(this).setTitle(getString(R.string.loading)).build();
        iosDialog2.setCancelable(false);

        // The launching intent must carry extras with "amounts", "object" and "mode"; they are
        // read without any check.
        Bundle bundle = this.getIntent().getExtras();
        amounts = bundle.getString("amounts");
        object = bundle.getString("object");
        mode = bundle.getString("mode");
        // Called before the views are looked up. The keyboard request runs 300 ms later, by which
        // time passEditText below has been assigned and focused.
        waitPop();

        view_pay_password = findViewById(R.id.view_pay_password);
        view_pay_result = findViewById(R.id.view_pay_result);

        passEditText = findViewById(R.id.passEditText);
        // Focus is taken here so the delayed keyboard request from waitPop targets this field.
        passEditText.setFocusable(true);
        passEditText.setFocusableInTouchMode(true);
        passEditText.requestFocus();

        txt_pay_result = findViewById(R.id.txt_pay_result);
        txt_pay_amounts = findViewById(R.id.txt_pay_amounts);
        txt_pay_account = findViewById(R.id.txt_pay_account);
        pay_title = findViewById(R.id.pay_title);


        btn_pay = findViewById(R.id.btn_pay);
        btn_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the length is checked locally. Exactly four characters goes to the server
                // for validation, while "123" or "12345" shows the wrong-password message without
                // any request. The same message appears when mode is neither "transfer" nor
                // "withdraw".
                int num = passEditText.getText().toString().length();
                if (num == 4 && mode.equals("transfer")) {
                    transfer_confirm();
                } else if (num == 4 && mode.equals("withdraw")) {
                    withdraw_confirm();
                } else {
                    Soap.Message("支付密碼错误", wallet_pay.this);
                }
            }
        });

        btn_pay_finish = findViewById(R.id.btn_pay_finish);
        btn_pay_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the screen without sending any request.
                finish();
            }
        });
    }

    private void transfer_confirm() {
        // Ignores a second tap while a request is pending; canSubmit is restored in both callback
        // paths.
        if (!canSubmit) return;
        canSubmit = false;
        iosDialog2.show();
        HashMap<String, Object> datas = new HashMap<>();
        datas.put("uid", HomeActivity.user);
        datas.put("session_code", HomeActivity.sessionid);
        datas.put("amount", amounts);
        datas.put("object", object);
        // The password is sent exactly as typed. The server decides whether it is right and
        // reports a wrong one through flag 0 and its msg.
        datas.put("withdrawpw", passEditText.getText().toString());
        // XmlRequest is given the endpoint, method name and fields, and the call below is sent
        // with the shared Soap.requestPost right after. These two lines must stay together and in
        // this order.
        Soap.XmlRequest("APP_api/transfer.aspx", "transfer_confirm", datas);
        Soap.Client.newCall(Soap.requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException
                    e) {
                // OkHttp calls back on a background thread, so every view change and the canSubmit
                // reset are posted to the UI thread.
                wallet_pay.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        canSubmit = true;
                        iosDialog2.dismiss();
                        Soap.Message(getString(R.string.system_busy), wallet_pay.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, off the UI thread, because string() blocks until the
                // whole response has arrived.
                final String bodystring = response.body().string();
                wallet_pay.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        canSubmit = true;
                        iosDialog2.dismiss();
                        // Keeps only the text before the first '<' or blank line, so a JSON reply
                        // followed by markup parses on its own. For example,
                        // "{\"flag\":\"1\"}<html>" gives "{\"flag\":\"1\"}". A body that is empty
                        // or starts with '<' leaves rets[0] empty.
                        String[] rets = bodystring.split("<|\r\n\r\n");
                        if (rets[0] == null || rets[0].length() == 0) {
                            Soap.Message(getString(R.string.system_busy), wallet_pay.this);
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(rets[0]);
                            // A reply without "flag" throws here and ends in the catch, which shows
                            // the busy message.
                            String ret = json.getString("flag");
                            // The account-detected text is searched for in the whole reply before
                            // flag is looked at, so it takes priority over any flag value.
                            if (rets[0].contains(getString(R.string.account_detected))) {
                                Soap.isLoginOtherDevice(rets[0], wallet_pay.this);
                            } else if (ret.equals("0")) {
                                String msg = json.getString("msg");
                                // A wrong-password msg only shows a message and leaves the
                                // password panel up for another try. Any other flag-0 msg is not
                                // shown; the failure result panel (pay_result_02) appears instead.
                                if (msg.contains("支付密码错误")) {
                                    Soap.Message(msg, wallet_pay.this);
                                } else {
                                    txt_pay_result.setText(getString(R.string.pay_result_02));
                                    txt_pay_result.setTextColor(getResources().getColor(R.color.color4));
                                    txt_pay_amounts.setText(amounts);
                                    txt_pay_account.setText("转入帐户: " + object);
                                    view_pay_password.setVisibility(View.GONE);
                                    view_pay_result.setVisibility(View.VISIBLE);
                                    pay_title.setText(getString(R.string.pay_result_title));
                                    // Only the label changes here; btn_pay keeps its confirm
                                    // listener, unlike in the success branch.
                                    btn_pay.setText(getString(R.string.pay_finish_01));
                                }
                            } else if (ret.equals("1")) {
                                txt_pay_result.setText(getString(R.string.pay_result_01));
                                txt_pay_result.setTextColor(getResources().getColor(R.color.bg_color));
                                txt_pay_amounts.setText(amounts);
                                txt_pay_account.setText("转入帐户: " + object);
                                view_pay_password.setVisibility(View.GONE);
                                view_pay_result.setVisibility(View.VISIBLE);
                                pay_title.setText(getString(R.string.pay_result_title));
                                btn_pay.setText(getString(R.string.pay_finish_02));
                                // On success the pay button now only closes the screen, so tapping
                                // it no longer sends a transfer.
                                btn_pay.setOnClickListener(view -> finish());
                            } else {
                                // Any flag other than "0" or "1" is handled like a busy server.
                                Soap.Message(getString(R.string.system_busy), wallet_pay.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Soap.Message(getString(R.string.system_busy), wallet_pay.this);
                        }
                    }
                });
            }
        });
    }

    /**
     * Follows the same request flow as transfer_confirm, but sends the target as "cardno" to the
     * withdraw endpoint. Results appear as messages or a dialog rather than in the result panel.
     */
    private void withdraw_confirm() {
        if (!canSubmit) return;
        canSubmit = false;
        iosDialog2.show();
        HashMap<String, Object> datas = new HashMap<>();
        datas.put("uid", HomeActivity.user);
        datas.put("session_code", HomeActivity.sessionid);
        datas.put("cardno", object);
        datas.put("withdrawpw", passEditText.getText().toString());
        datas.put("amount", amounts);
        Soap.XmlRequest("APP_api/withdraw.aspx", "withdraw_confirm", datas);
        Soap.Client.newCall(Soap.requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException
                    e) {
                wallet_pay.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        canSubmit = true;
                        iosDialog2.dismiss();
                        Soap.Message(getString(R.string.system_busy), wallet_pay.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String bodystring = response.body().string();
                wallet_pay.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        canSubmit = true;
                        iosDialog2.dismiss();
                        String[] rets = bodystring.split("<|\r\n\r\n");
                        if (rets[0] == null || rets[0].equals("")) {
                            Soap.Message(getString(R.string.system_busy), wallet_pay.this);
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(rets[0]);
                            String ret = json.getString("flag");
                            if (rets[0].contains(getString(R.string.account_detected))) {
                                Soap.isLoginOtherDevice(rets[0], wallet_pay.this);
                            } else if (ret.equals("0")) {
                                String msg = json.getString("msg");
                                // For a withdrawal, every flag-0 reply, including a wrong
                                // password, only shows the server's msg and keeps the password
                                // panel.
                                Soap.Message(msg, wallet_pay.this);
                            } else if (ret.equals("1")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(wallet_pay.this);
                                builder.setMessage("提交成功");
                                builder.setCancelable(false);
                                // The dialog cannot be cancelled, so the only way out is the
                                // confirm button, which closes the screen.
                                builder.setPositiveButton(getString(R.string.dialog_confirm), (dialogInterface, i) -> finish())
                                        .show();
                            } else {
                                Soap.Message(getString(R.string.system_busy), wallet_pay.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Soap.Message(getString(R.string.system_busy), wallet_pay.this);
                        }
                    }
                });
            }
        });
    }

    private void waitPop() {
        // A new Timer runs this task once after 300 ms. showSoftInput is called from the timer's
        // thread, not the UI thread.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) passEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(passEditText, 0);
            }
        }, 300);
    }
}
