/*
 * Loads and shows an account summary: two amounts, a count, new members and total members.
 * onCreate builds a loading dialog, wires the back label, looks up the five text fields, then
 * calls comm_all. comm_all sends one "comm_all" request carrying the current user id through Soap.
 * The OkHttp callback then returns to the UI thread through HomeActivity's instance, closes the
 * dialog, and either fills the fields or shows a busy message.
 */
package tw.renlanex.agent;

import android.os.Bundle;
import android.view.View;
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

public class Platform extends AppCompatActivity {

    /**
     * Shown for the whole request; setCancelable(false) stops the back key closing it, so only the
     * callbacks dismiss it.
     */
    IOSDialog iosDialog2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackground(null);
        setContentView(R.layout.page_platform);

        iosDialog2 = new IOSDialog.Builder(this)
                .setTitle(getString(R.string.loading))
                .build();
        iosDialog2.setCancelable(false);

        TextView txt_back = findViewById(R.id.txt_back);
        txt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that Utils flags as a quick repeat is ignored, so a double tap cannot call
                // finish twice.
                if (Utils.isFastDoubleClick()) {
                    return;
                }

                finish();
            }
        });

        // These lookups must finish before comm_all runs, because the response handler writes to
        // these fields.
        txt_comm = findViewById(R.id.txt_comm);
        txt_amt = findViewById(R.id.txt_amt);
        txt_cnt = findViewById(R.id.txt_cnt);
        txt_member =    findViewById(R.id.txt_member);
        txt_new_member = findViewById(R.id.txt_new_member);

        comm_all();
    }

    private TextView txt_comm, txt_amt, txt_cnt, txt_member, txt_new_member;

    private void comm_all() {
        iosDialog2.show();

        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("uid", HomeActivity.user);

        // XmlRequest gets the endpoint path, method name and parameters; the next line enqueues
        // Soap.requestPost, so this call has to come first.
        Soap.XmlRequest("app_api/comm.aspx", "comm_all", hashMap);

        Soap.Client.newCall(Soap.requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp runs callbacks off the main thread, so dialog and message work is posted
                // through HomeActivity's instance.
                HomeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iosDialog2.dismiss();
                        Soap.Message(getString(R.string.system_busy), Platform.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the callback thread, before posting, and the resulting
                // string is captured by the Runnable.
                String bodystring = response.body().string();

                HomeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iosDialog2.dismiss();

                        // The regex alternation keeps only text before the first "<" or blank
                        // line; for "{...}<br>", element 0 is "{...}".
                        String[] CurResponseData = bodystring.split("<|\r\n\r\n");
                        // split never yields null elements; an empty first element (an empty body,
                        // or one starting with "<") gets the busy message.
                        if (CurResponseData[0] == null || CurResponseData[0].length() == 0) {
                            Soap.Message(getString(R.string.system_busy), Platform.this);

                            return;
                        }

                        JSONObject data = null;
                        try {
                            data = new JSONObject(CurResponseData[0]);
                            String msg = data.getString("msg");
                            // Any reply containing the account_detected text goes to
                            // Soap.isLoginOtherDevice, whatever its msg says, though a missing
                            // "msg" key has already thrown.
                            if (CurResponseData[0].contains(getString(R.string.account_detected))){
                                Soap.isLoginOtherDevice(CurResponseData[0], Platform.this);
                            }else{
                                // Only "success" fills the fields; comm and amt get a "$" prefix,
                                // and the counts are shown unchanged.
                                if (msg.equals("success")){
                                    String amt = data.getString("amt");
                                    String cnt = data.getString("cnt");
                                    String new_member = data.getString("new_member");
                                    String member = data.getString("member");
                                    String comm = data.getString("comm");

                                    txt_comm.setText("$" + comm);
                                    txt_amt.setText("$" + amt);
                                    txt_cnt.setText(cnt);
                                    txt_new_member.setText(new_member);
                                    txt_member.setText(member);
                                }
                                else {
                                    Soap.Message(getString(R.string.system_busy), Platform.this);
                                }
                            }

                        } catch (JSONException e) {
                            // Malformed JSON or any missing key ends here with the busy message.
                            e.printStackTrace();
                            Soap.Message(getString(R.string.system_busy), Platform.this);
                        }
                    }
                });
            }
        });
    }
}
