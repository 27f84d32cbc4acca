/*
 * Shows the user's withdrawable balance and submits a withdrawal request. onCreate wires the views
 * and immediately calls Comm_balance, which posts comm_balance for HomeActivity.user, fills in the
 * balance and tip, and then either reveals the submit button or sends the user to bind a bank
 * card. Pressing submit checks the amount and a four-character password, then Check posts check
 * with uid, money and withdrawpw and shows the server's msg. Both requests share the static
 * hashMap and the iosDialog2 loading dialog, which is shown before each call and dismissed on the
 * UI thread when it ends.
 */
package tw.renlanex.agent;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gmail.samehadar.iosdialog.IOSDialog;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportResult extends AppCompatActivity {

    /**
     * Parameter map rebuilt from scratch by each request method before it is passed to
     * Soap.XmlRequest; being static, it is shared by every instance of this screen.
     */
    private static HashMap hashMap;
    private TextView txt_balance,txt_msg;
    private EditText edit_money,passEditText;
    private Button btn_submit;
    /**
     * Amount sent by Check; Comm_balance sets it to the server balance, and each submit click
     * overwrites it with the trimmed text of edit_money.
     */
    private String money = "";
    /**
     * Loading dialog made non-cancelable, so the user cannot dismiss it while a request is
     * pending; every response and failure path dismisses it first.
     */
    IOSDialog iosDialog2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackground(null);//移掉預設畫面
        setContentView(R.layout.page_report_result);

        iosDialog2 = new IOSDialog.Builder(this).setTitle(getString(R.string.loading)).build();
        iosDialog2.setCancelable(false);

        txt_balance = findViewById(R.id.txt_balance);
        txt_msg = findViewById(R.id.txt_msg);
        edit_money = findViewById(R.id.edit_money);
        btn_submit = findViewById(R.id.btn_submit);

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                money = edit_money.getText().toString().trim();
                int passLen = passEditText.getText().toString().length();
                // The fields are read before the double-click guard, so a suppressed click still
                // updates money.
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                // Example: amount "500" with password "1234" calls Check; an empty amount shows
                // the enter-amount message whatever the password; "500" with "123" shows the
                // wrong-password message. Only the password length is checked here, and the server
                // judges its value.
                if (!money.equals("") && passLen == 4) {
                    Check();
                } else if(money.equals("")){
                    Soap.Message("請輸入領取金額",ReportResult.this);
                }else{
                    Soap.Message("結算密碼錯誤",ReportResult.this);
                }
            }
        });

        //返回
        TextView back = findViewById(R.id.txt_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                // sendKeyDownUpSync cannot be called on the main thread, so the BACK key is
                // injected from a new thread with any exception ignored, while finish runs right
                // away on the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Instrumentation inst = new Instrumentation();
                            inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                        } catch (Exception e) {
                        }
                    }
                }.start();
                ReportResult.this.finish();
            }
        });

        edit_money.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the field whenever its whole text is a single "0", so typing 0 first
                // leaves it empty, while "10" typed digit by digit stays.
                if (edit_money.getText().length() == 1 && edit_money.getText().toString().equals("0")){
                    edit_money.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Looked up after the listeners are attached but still inside onCreate, so it is set
        // before any click can read it.
        passEditText = findViewById(R.id.passEditText);

        passEditText.setFocusable(true);
        passEditText.setFocusableInTouchMode(true);
        passEditText.requestFocus();

        // The balance is fetched each time the activity is created.
        Comm_balance();
    }

    private void Comm_balance(){
        iosDialog2.show();
        hashMap = new HashMap();
        hashMap.put("uid", HomeActivity.user);

        // The request that gets enqueued is read from Soap.requestPost right after Soap.XmlRequest
        // runs with the endpoint, method name and parameters, so these two lines stay together in
        // this order.
        Soap.XmlRequest("app_api/comm.aspx", "comm_balance", hashMap);
        Soap.Client.newCall(Soap.requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp callbacks run off the main thread; runOnUiThread posts the dialog and
                // message work to the main thread, here through the HomeActivity instance.
                HomeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iosDialog2.dismiss();
                        Soap.Message(getString(R.string.system_busy),ReportResult.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the callback thread, since string() does blocking I/O, and
                // only the resulting text goes to the UI runnable.
                final String bodyString = response.body().string();

                HomeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        iosDialog2.dismiss();
                        // Keeps only the text before the first '<' or the first blank line, so a
                        // JSON payload followed by markup parses on its own; for example,
                        // "{...}<xml>" yields "{...}", and a body that starts with '<' yields an
                        // empty first piece that takes the busy branch.
                        String separated[] = bodyString.split("<|\r\n\r\n");
                        Log.d("jsondata","run: "+bodyString);
                        if(separated[0] == null  || separated[0].length() == 0){
                            Soap.Message(getString(R.string.system_busy),ReportResult.this);
                            return;
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(separated[0]);
                            // getString throws JSONException when msg is absent, which lands in
                            // the catch below.
                            if (jsonObject.getString("msg") != null) {

                                // Any msg other than success leaves the screen unchanged and shows
                                // no message.
                                if (jsonObject.getString("msg").equals("success")) {

                                    String balance = jsonObject.getString("balance");
                                    String tip = jsonObject.getString("tip");
                                    String havingBankcard = jsonObject.getString("having_bankcard");
                                    txt_balance.setText(balance + "元");
                                    txt_msg.setText(tip);
                                    money = balance;

                                    // A having_bankcard value of "0" blocks withdrawal: the dialog
                                    // cannot be cancelled, and its confirm button opens
                                    // AddBankCard. Any other value reveals btn_submit, and this is
                                    // the only place in the file that does so.
                                    if (havingBankcard.equals("0")){
                                        AlertDialog.Builder builder1 = new AlertDialog.Builder(ReportResult.this);
                                        builder1.setMessage("請先綁定銀行卡");
                                        builder1.setCancelable(false);
                                        builder1.setPositiveButton(getString(R.string.dialog_confirm), (dialog, id) -> {
                                            Soap.startActivity("", "", ReportResult.this, AddBankCard.class);
                                        }).show();
                                    }else{
                                        btn_submit.setVisibility(View.VISIBLE);
                                    }
                                }

                            } else {
                                Soap.Message(getString(R.string.system_busy),ReportResult.this);
                            }
                        } catch (JSONException e) {
                            // Parse failures show the busy message; the loading dialog has already
                            // been dismissed.
                            e.printStackTrace();
                            Soap.Message(getString(R.string.system_busy),ReportResult.this);
                        }

                    }
                });
            }
        });
    }

    private void Check() {
        iosDialog2.show();
        hashMap = new HashMap();
        hashMap.put("uid", HomeActivity.user);
        hashMap.put("money", money);
        // The password text is sent as typed, without the trim applied to money.
        hashMap.put("withdrawpw", passEditText.getText().toString());

        Soap.XmlRequest("app_api/comm.aspx", "check", hashMap);
        Soap.Client.newCall(Soap.requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HomeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iosDialog2.dismiss();
                        Soap.Message(getString(R.string.system_busy),ReportResult.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String bodyString = response.body().string();

                HomeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        iosDialog2.dismiss();
                        String separated[] = bodyString.split("<|\r\n\r\n");

                        if(separated[0] == null  || separated[0].length() == 0){
                            Soap.Message(getString(R.string.system_busy),ReportResult.this);
                            return;
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(separated[0]);
                            // throws if the response has no status field
                            jsonObject.getString("status");
                            String msg = jsonObject.getString("msg");
                            // A body containing the account_detected string is handed to
                            // Soap.isLoginOtherDevice instead of showing msg.
                            if (separated[0].contains(getString(R.string.account_detected))) {
                                Soap.isLoginOtherDevice(separated[0], ReportResult.this);
                            }else{

                                // A non-empty msg from the server is shown as is, whether the
                                // withdrawal succeeded or not; an empty one shows the busy
                                // message.
                                if (!msg.equals("")){
                                    Soap.Message(msg,ReportResult.this);
                                }else{
                                    Soap.Message(getString(R.string.system_busy),ReportResult.this);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Soap.Message(getString(R.string.system_busy),ReportResult.this);
                        }
                    }
                });
            }
        });
    }
}
