/*
 * Shows a sign-up form, checks each field locally, sends the data as a Register call through Soap,
 * and on success logs the new account straight in. onCreate reads the stored IP from the "data"
 * preferences and wires up three things: the link back to MainActivity, the clickable terms text
 * and the submit button. The submit handler validates the fields and then calls checkxml. The
 * success dialog in checkxml calls Login with the same account and password, and Login writes the
 * user id, session code and signed-in flag to the same preferences before opening HomeActivity.
 * Both requests complete on OkHttp's background thread and move to the UI thread with
 * runOnUiThread before touching views or the shared loading dialog.
 */
package tw.renlanex.agent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gmail.samehadar.iosdialog.IOSDialog;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Not read anywhere in this class; login state is kept in the "singin" preference that
     * Login writes.
     */
    String singin = "0";
    private boolean register_ok = true;
    private TextView txt_contract;

    /**
     * Sent as "ip" in both Register and Login; read once in onCreate from the "IP" preference,
     * falling back to a fixed default when that key is absent.
     */
    private String IPV4;
    /**
     * Inline error labels, one per input. All start hidden in onCreate and are shown or hidden
     * again on every submit press.
     */
    private TextView error_account;
    private TextView error_password;
    private TextView error_repassword;
    private TextView error_name;
    private TextView error_email;
    private TextView error_phone;
    private TextView error_line;

    /**
     * Both must be ticked before checkxml can run; otherwise the terms-and-age message is shown
     * instead.
     */
    private CheckBox checkbox01;
    private CheckBox checkbox02;

    /**
     * The "data" preference file: read here for "IP", and written by Login with idField,
     * sessionidField and singin.
     */
    private SharedPreferences settings;
    private int number;

    Button signbtn;
    /**
     * Loading dialog shared by checkxml and Login; each failure callback and each UI-thread
     * response block dismisses it.
     */
    IOSDialog iosDialog2;
    TextView login;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.getDecorView().setBackground(null);
        setContentView(R.layout.page_register);

        settings = getSharedPreferences("data", MODE_PRIVATE);
        IPV4 =settings.getString("IP","123.123.123.123");

        //LoadingDialog
        iosDialog2 = new IOSDialog.Builder(this)
                .setTitle(getString(R.string.loading))
                .build();

        // Not cancelable, so the user cannot close it while a request is pending; it goes away
        // only when a callback dismisses it.
        iosDialog2.setCancelable(false);

        // This view is R.id.singbtn and leads back to MainActivity; the submit button is the
        // separate R.id.signbtn below.
        login =findViewById(R.id.singbtn);
        login.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                Soap.startActivity("","",RegisterActivity.this,MainActivity.class);
                // Finishing here means Back from MainActivity does not return to a half-filled
                // form.
                RegisterActivity.this.finish();
            }
        });

        //服務條款
        txt_contract=findViewById(R.id.txt_contract) ;
        // Characters 19 to 28 (end exclusive) of this sentence get both the Contract link and the
        // blue color, so if the sentence text changes, both ranges must move with it.
        SpannableStringBuilder styled_contract = new SpannableStringBuilder();
        styled_contract .append("我已詳讀並同意全民熱銷代理分潤計劃的服務條款和隱私權政策");
        styled_contract .setSpan(new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                Soap.startActivity("","",RegisterActivity.this,Contract.class);
            }
        },19,28, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txt_contract.setText(styled_contract);
        styled_contract.setSpan(new ForegroundColorSpan(Color.parseColor("#0070C0")),19,28,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod lets the ClickableSpan receive taps; without it the linked text would
        // not open Contract.
        txt_contract.setMovementMethod(LinkMovementMethod.getInstance());
        txt_contract.setText(styled_contract);

        error_account=findViewById(R.id.error_account);
        error_account.setVisibility(View.GONE);

        error_password=findViewById(R.id.error_password);
        error_password.setVisibility(View.GONE);

        error_line=findViewById(R.id.error_line);
        error_line.setVisibility(View.GONE);

        error_name=findViewById(R.id.error_name);
        error_name.setVisibility(View.GONE);

        error_phone=findViewById(R.id.error_phone);
        error_phone.setVisibility(View.GONE);

        error_email=findViewById(R.id.error_email);
        error_email.setVisibility(View.GONE);

        error_repassword=findViewById(R.id.error_repassword);
        error_repassword.setVisibility(View.GONE);

        checkbox01=findViewById(R.id.checkbox01);
        checkbox02=findViewById(R.id.checkbox02);

        signbtn=findViewById(R.id.signbtn) ;
        signbtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // The fields are looked up on every press rather than kept in fields of the
                // activity.
                final EditText customNo = findViewById(R.id.customNo);
                final EditText cpasswd =findViewById(R.id.cpasswd);
                final EditText repasswd=findViewById(R.id.repasswd) ;
                final EditText bankcname=findViewById(R.id.bankcname);
                final EditText edit_line=findViewById(R.id.edit_line);
                final EditText cemail=findViewById(R.id.cemail);
                final EditText edit_phone=findViewById(R.id.edit_phone);

                //檢查帳號
                if(customNo.getText().toString().equals("")){
                    error_account.setVisibility(View.VISIBLE);
                }else{
                    error_account.setVisibility(View.GONE);
                }

                //檢查密碼
                if(cpasswd.getText().toString().equals("")){
                    error_password.setVisibility(View.VISIBLE);
                }else{
                    error_password.setVisibility(View.GONE);
                }

                //檢查確認密碼
                if(repasswd.getText().toString().equals("")){
                    error_repassword.setVisibility(View.VISIBLE);
                }else{
                    error_repassword.setVisibility(View.GONE);
                }

                //檢查姓名
                if(bankcname.getText().toString().equals("")){
                    error_name.setVisibility(View.VISIBLE);
                }else{
                    error_name.setVisibility(View.GONE);
                }

                //檢查Email
                if(cemail.getText().toString().equals("")){
                    error_email.setVisibility(View.VISIBLE);
                }else{
                    error_email.setVisibility(View.GONE);
                }

                //檢查電話
                if(edit_phone.getText().toString().equals("")){
                    error_phone.setVisibility(View.VISIBLE);
                }else{
                    error_phone.setVisibility(View.GONE);
                }

                //檢查Line
                if(edit_line.getText().toString().equals("")){
                    error_line.setVisibility(View.VISIBLE);
                    // Only an empty Line field ends the handler here. Other empty fields fall
                    // through to the format checks, where an empty password or account fails its
                    // pattern.
                    return;
                }else{
                    error_line.setVisibility(View.GONE);
                }

              //檢查帳號密碼格式
                boolean pwok =  cpasswd.getText().toString().matches("^[a-zA-Z0-9]{6,12}$");
                boolean idok =  customNo.getText().toString().matches("^[a-zA-Z0-9]{4,10}$");


                // Checks run in a fixed order: password format, password match, account format,
                // then the two checkboxes. Only the first failure is reported, and its dialog
                // clears just the field at fault.
                if(!pwok){//密碼格式錯誤
                    AlertDialog.Builder dialog = new AlertDialog.Builder(RegisterActivity.this);
                    dialog.setMessage("密碼格式錯誤").setPositiveButton(getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            cpasswd.getText().clear();
                        }
                    }).show();

                }else if(!cpasswd.getText().toString().equals(repasswd.getText().toString())){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(RegisterActivity.this);
                    dialog.setMessage("確認密碼錯誤").setPositiveButton(getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            repasswd.getText().clear();
                        }
                    }).show();

                }else if(!idok){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(RegisterActivity.this);
                    dialog.setMessage("帳號格式錯誤").setPositiveButton(getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            customNo.getText().clear();
                        }
                    }).show();
                }else if(checkbox01.isChecked() && checkbox02.isChecked()){
                    // Name, phone and email are tested again here. Since Line was already
                    // required, an empty one of these three makes the press end with only its
                    // label shown and no request sent.
                    if(!bankcname.getText().toString().equals("") && !edit_phone.getText().toString().equals("") && !cemail.getText().toString().equals("")){
                        checkxml(customNo,cpasswd,bankcname,cemail,edit_line,edit_phone);
                    }
                }else{
                    Soap.Message("請確認服務條款與年齡限制",RegisterActivity.this);
                }
            }

        });
    }

    private HashMap hashMap;
    /**
     * Called from the submit handler with the account, password, name, email, Line and phone
     * fields as id, pw, name, mail, rd and mb, in that order.
     */
    public void checkxml(EditText id, EditText pw,EditText name,EditText mail,EditText rd,EditText mb){
        iosDialog2.show();
        // A new map on every call. Every text value is trimmed, wechat and qq are always sent
        // empty, and device is the fixed "and".
        hashMap = new HashMap();
        hashMap.put("uid",id.getText().toString().trim());
        hashMap.put("pwd",pw.getText().toString().trim());
        hashMap.put("ip",IPV4);
        hashMap.put("cname",name.getText().toString().trim());
        hashMap.put("email",mail.getText().toString().trim());
        hashMap.put("tel",mb.getText().toString().trim());
        hashMap.put("wechat","");
        hashMap.put("qq","");
        hashMap.put("line",rd.getText().toString().trim());
        hashMap.put("device","and");
        // Soap.XmlRequest is given the endpoint, action and parameters, and Soap.requestPost on
        // Soap.Client is enqueued right after it, so keep these two calls together and in this
        // order.
        Soap.XmlRequest("app_api/app1.aspx","Register",hashMap);
        Soap.Client.newCall(Soap.requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                RegisterActivity.this.runOnUiThread(() -> {
                    iosDialog2.dismiss();
                    Soap.Message(getString(R.string.system_busy),RegisterActivity.this);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
               // The body is read on the OkHttp thread, because reading it is blocking I/O; only
               // the resulting string is passed to the UI thread.
               final String xmlData = response.body().string();
                RegisterActivity.this.runOnUiThread(() -> {
                    iosDialog2.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(xmlData);
                        // xmldata[0] is the text before the first '<' or CRLF-CRLF; when that
                        // piece is empty the reply is shown as the busy message.
                        String xmldata[] = xmlData.split("<|\r\n\r\n");
                        if(xmldata[0]==null || xmldata[0].length() == 0){
                            Soap.Message(getString(R.string.system_busy),RegisterActivity.this);
                        }else{
                            // Branches on status: "success" shows a confirmation whose OK button
                            // logs in; "fail" shows the server's msg field; any other non-empty
                            // status is shown as it is; an empty status shows the busy message.
                            String status = jsonObject.getString("status");
                            if(xmldata[0]==null || xmldata[0].equals("")){
                                Soap.Message(getString(R.string.system_busy),RegisterActivity.this);
                            }else if(status.equals("success")){
                                AlertDialog.Builder dialog = new AlertDialog.Builder(RegisterActivity.this);

                                dialog.setMessage("注册成功").setPositiveButton(getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        // The account and password are read from the form again
                                        // when OK is tapped and trimmed the same way as in the
                                        // request, so Login sends the values just registered.
                                        String userid = id.getText().toString().trim();
                                        String password = pw.getText().toString().trim();
                                        Login(userid,password);
                                    }
                                }).show();


                            }else if(status.equals("fail")){
                                Soap.Message(jsonObject.getString("msg"),RegisterActivity.this);
                            }else if(!status.equals("")){
                                Soap.Message(status,RegisterActivity.this);
                            }else{
                                Soap.Message(getString(R.string.system_busy),RegisterActivity.this);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Soap.Message(getString(R.string.system_busy),RegisterActivity.this);
                    }
                });
            }
        });
    }
    /**
     * Sends a Login request for the account just registered. A session code and a token are
     * generated fresh for each call, and only the session code is kept afterwards.
     */
    public void Login(String userid, String password){
        iosDialog2.show();
        // Both codes draw each character uniformly from the 36 lowercase letters and digits. The
        // session code has 10 characters (36^10, about 3.7 × 10^15 values) and the token has 15.
        SecureRandom secureRandom = new SecureRandom();
        //session碼
        StringBuffer buffer = new StringBuffer();
        for (int i=0; i<10; i++) {
            String str = "0123456789abcdefghijklmnopqrstuvwxyz";
            char ch = str.charAt(secureRandom.nextInt(str.length()));
            buffer.append(ch);
        }
        final String Random = buffer.toString();

        //ip抓取
        final  String ip = IPV4;

        //token碼
        StringBuffer buffer1 = new StringBuffer();
        for (int i=0; i<15; i++) {
            String str = "0123456789abcdefghijklmnopqrstuvwxyz";
            char ch = str.charAt(secureRandom.nextInt(str.length()));
            buffer1.append(ch);
        }
        final String token = buffer1.toString();

        // device is "Android" here, while the Register request sends "and".
        HashMap map =new HashMap();
        map.put("uid",userid);
        map.put("session_code",Random);
        map.put("ip",ip);
        map.put("device","Android");
        map.put("token",token);
        map.put("pwd",password);
        Soap.XmlRequest("app_api/app1.aspx","Login",map);
        Soap.Client.newCall(Soap.requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                RegisterActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iosDialog2.dismiss();
                        Soap.Message(getString(R.string.system_busy),RegisterActivity.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String bodystring = response.body().string();
                RegisterActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            iosDialog2.dismiss();
                            JSONObject jsonObject = new JSONObject(bodystring);
                            String status = jsonObject.getString("status");
                            // For the status value compared here, the account, this call's session
                            // code and the flag "1" are saved before HomeActivity starts and this
                            // screen finishes. Any other status string is shown to the user as it
                            // is.
                            if(status.equals("sucess")){
                                settings.edit().putString("idField",userid).apply();
                                settings.edit().putString("sessionidField",Random).apply();
                                settings.edit().putString("singin","1").apply();
                                Soap.startActivity("","",RegisterActivity.this,HomeActivity.class);
                                RegisterActivity.this.finish();
                            }else{
                                Soap.Message(status,RegisterActivity.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Soap.Message(getString(R.string.system_busy),RegisterActivity.this);
                        }
                    }
                });
            }
        });
    }
}
