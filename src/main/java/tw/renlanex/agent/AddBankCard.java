/*
 * Lets the user register a bank card. On creation it loads the bank names from the server into a
 * spinner. The confirm button then checks the holder name, the card number, a four-character
 * withdrawal password and the chosen bank before posting them. Both requests go through Soap's
 * shared client, and their callbacks switch back to the UI thread through HomeActivity's instance
 * before touching any view. The canSubmit flag and the non-cancelable loading dialog stop a second
 * add request from starting while one is in flight. A successful add opens Profile and closes this
 * screen.
 */
package tw.renlanex.agent;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gmail.samehadar.iosdialog.IOSDialog;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddBankCard extends AppCompatActivity {
    /**
     * Request parameters, rebuilt by each request method, so the field only holds the fields of
     * the request built last.
     */
    HashMap hashMap;
    /**
     * Cleared when an add request starts and set back to true in both of its callbacks; while it
     * is false, withdraw_addbankcard returns at once.
     */
    Boolean canSubmit=true;
    /**
     * Stays null until the bank list reply is handled, which is why the confirm handler tests it
     * for null before reading the selection.
     */
    private Spinner spinner_bankname;
    private EditText edit_name, edit_cardno,edit_withdraw_pass;
    private Button btn_confirm;
    private IOSDialog iosDialog2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackground(null);
        setContentView(R.layout.addbankcard);

        // Shown only while the add request runs; it is non-cancelable so it cannot be closed until
        // a callback dismisses it.
        iosDialog2 = new IOSDialog.Builder(this).setTitle(getString(R.string.loading)).build();
        iosDialog2.setCancelable(false);

        edit_name = findViewById(R.id.edit_name);
        Soap.setEditTextInputSpace(edit_name);     //防空白輸入
        edit_cardno = findViewById(R.id.edit_cardno);
        Soap.setEditTextInputSpace(edit_cardno);   //防空白輸入
        edit_withdraw_pass = findViewById(R.id.edit_withdraw_pass);
        // The list arrives asynchronously; if confirm is tapped before it lands, spinner_bankname
        // is still null and the user gets the choose-bank message.
        BankList();

        TextView txt_back = findViewById(R.id.txt_back);
        txt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Drops a second tap that comes too soon after the first, so only one BACK key is
                // injected.
                if (Utils.isFastDoubleClick()) {
                    return;
                }else {
                    // Instrumentation.sendKeyDownUpSync may not be called on the main thread, so
                    // the BACK press is injected from a new thread; any exception it throws is
                    // ignored.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Instrumentation inst= new Instrumentation();
                                inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                            }
                            catch (Exception e) {
                            }
                        }
                    }.start();
                }
            }
        });

        btn_confirm = findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = edit_name.getText().toString();
                String cardno = edit_cardno.getText().toString();
                // Only the length is kept here; the password text itself is read again when the
                // request is built.
                int passwd = edit_withdraw_pass.getText().toString().length();
                // Checks run in order: empty name or card first, then password length, then bank.
                // For example, name "A", card "123" and password "12345" give length 5, so the
                // format message is shown and no request is sent.
                if (!name.equals("")&&!cardno.equals("")) {
                    if(passwd != 4){
                        Soap.Message("結算密碼格式不符", AddBankCard.this);
                    }else if(spinner_bankname != null && !spinner_bankname.getSelectedItem().toString().equals(" ")){
                        withdraw_addbankcard(name,cardno);
                    }else{
                        Soap.Message("請選擇銀行名稱", AddBankCard.this);
                    }
                } else {
                    Soap.Message("請填寫所有資料", AddBankCard.this);
                }
            }
        });
    }
    //新增銀行
    private void withdraw_addbankcard(String name,String cardno) {
        // Returns while an earlier add request is still waiting for its callback.
        if(!canSubmit)
            return;
        canSubmit = false;
        iosDialog2.show();
        hashMap = new HashMap();
        hashMap.put("uid", HomeActivity.user);
        hashMap.put("bankname", spinner_bankname.getSelectedItem().toString());
        hashMap.put("bankno", cardno);
        hashMap.put("cname", name);
        hashMap.put("withdrawpw", edit_withdraw_pass.getText().toString());
        // XmlRequest takes the profile endpoint and the addbankcard action; the call below sends
        // Soap.requestPost right after it.
        Soap.XmlRequest("app_api/profile.aspx", "addbankcard", hashMap);
        Soap.Client.newCall(Soap.requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls back on a background thread, so dialog and message work is posted
                // to the UI thread.
                HomeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        canSubmit = true;
                        iosDialog2.dismiss();
                        Soap.Message(getString(R.string.system_busy), AddBankCard.this);
                    }
                });
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read on the callback thread, and only the resulting string is passed
                // into the UI runnable.
                final String bodystring = response.body().string();
                HomeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        canSubmit = true;
                        iosDialog2.dismiss();
                        // Keeps the text before the first "<" or blank line. For example,
                        // '{"status":"success","msg":""}<br>' leaves the JSON, while a body
                        // starting with "<" leaves "", which shows the busy message.
                        String result[] = bodystring.split("<|\r\n\r\n");
                        if (result[0] == null || result[0].length() == 0) {
                            Soap.Message(getString(R.string.system_busy), AddBankCard.this);
                            return;
                        }
                        try {
                            JSONObject jsonData = new JSONObject(result[0]);
                            String code =jsonData.getString("status");
                            String msg =jsonData.getString("msg");
                            // The account-detected text is checked before the status, so that
                            // notice goes to Soap.isLoginOtherDevice even when status reads
                            // success.
                            if (result[0].contains(getString(R.string.account_detected))) {
                                Soap.isLoginOtherDevice(result[0], AddBankCard.this);
                            }
                            else if (code.equals("success")) {
                                //成功
                                AlertDialog.Builder dialog = new AlertDialog.Builder(AddBankCard.this);
                                dialog.setMessage("新增銀行卡成功");
                                dialog.setCancelable(false);
                                dialog.setPositiveButton(getString(R.string.dialog_confirm),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Profile is started before this screen finishes, so
                                                // the user lands on it after confirming.
                                                Soap.startActivity("", "", AddBankCard.this, Profile.class);
                                                finish();
                                            }
                                        }).show();
                            }
                            //sth error
                            else if (!msg.equals("")) {
                                // A non-empty server msg is shown as is; an empty one falls
                                // through to the generic busy message.
                                Soap.Message(msg, AddBankCard.this);
                            }
                            else {
                                Soap.Message(getString(R.string.system_busy), AddBankCard.this);
                            }
                        } catch (JSONException e) {
                            // The dialog is already dismissed and the guard reset above, so a
                            // parse error only shows the busy message.
                            e.printStackTrace();
                            Soap.Message(getString(R.string.system_busy), AddBankCard.this);
                        }
                    }
                });
            }
        });
    }

    //銀行卡下拉選單顯示
    public void BankList()
    {
        // Reuses the shared hashMap field, so running this while an add request is being built
        // would replace that request's parameters.
        hashMap = new HashMap();
        hashMap.put("uid", HomeActivity.user);
        Soap.XmlRequest("app_api/profile.aspx", "banklist", hashMap);
        Soap.Client.newCall(Soap.requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HomeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("HttpPo1234","testHttpPost ... onFailure() e=" + String.valueOf(e));
                        Soap.Message(getString(R.string.system_busy), AddBankCard.this);
                    }
                });
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String bodystring = response.body().string();
                HomeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only "<" is used as a separator here; the text before it is treated as
                        // the JSON reply.
                        String result[] = bodystring.split("<");
                        JSONObject jsonData = null;
                        try {
                            // An empty result[0] makes this constructor throw, so that case ends
                            // in the catch below with the busy message.
                            jsonData = new JSONObject(result[0]);
                            if (result[0] == null || result[0].length() == 0)
                            {
                                Soap.Message(getString(R.string.system_busy), AddBankCard.this);
                            }
                            else
                            {
                                JSONArray bankary = jsonData.getJSONArray("list");
                                // With no banks the spinner is never bound and stays null, so
                                // every confirm tap shows the choose-bank message.
                                if(bankary == null || bankary.length() == 0)
                                {
                                    Soap.Message("暫無銀行資料", AddBankCard.this);
                                }else{
                                    //下拉選單id找到相對應layout,並建構下拉陣列加入bankary
                                    String[] bankary_array = new String[bankary.length()+1];
                                    bankary_array[0] = " ";
                                    for (int i = 0; i < bankary.length(); i++)
                                    {
                                        bankary_array[i+1] = bankary.getString(i);
                                    }
                                    // Looked up only here, which is what makes the field non-null
                                    // for the confirm handler.
                                    spinner_bankname = findViewById(R.id.spinner_bankname);
                                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(AddBankCard.this,R.layout.spinner_style,bankary_array);
                                    adapter.setDropDownViewResource(R.layout.spinner_style);
                                    spinner_bankname.setAdapter(adapter);
                                    //選中項目為空時隱藏確認按鈕
                                    if (spinner_bankname.getSelectedItem().toString() == null ||spinner_bankname.getSelectedItem().toString().equals("")) {
                                        btn_confirm.setVisibility(View.GONE);
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Soap.Message(getString(R.string.system_busy), AddBankCard.this);
                        }
                    }
                });
            }
        });
    }
}
