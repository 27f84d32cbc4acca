/*
 * Hub screen that shows the user's earnings and routes to the other screens. onCreate wires the
 * back text and four function images, and onStart wires the service buttons. Each onResume
 * requests the earnings figure again from the comm endpoint, so coming back from another screen
 * refreshes it. The reply is parsed on the UI thread, and an account-in-use-elsewhere notice goes
 * to Soap.isLoginOtherDevice before any success check.
 */
package tw.renlanex.agent;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Center extends AppCompatActivity {
    private TextView txt_back;
    private TextView txt_balance;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackground(null);
        setContentView(R.layout.content_main);
        // Filled in by the balance reply. It keeps its previous text when the request or the
        // parsing fails.
        txt_balance = findViewById(R.id.txt_balance);

        txt_back = findViewById(R.id.txt_back);
        // Back just closes this screen and returns to whatever started it.
        txt_back.setOnClickListener(view->finish());

        ImageView img_01 = findViewById(R.id.Img_function01);
        // Each function image opens its screen through Soap.startActivity with two empty string
        // arguments.
        img_01.setOnClickListener(view->Soap.startActivity("", "", Center.this, Mission.class));

        ImageView img_02 = findViewById(R.id.Img_function02);
        img_02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Soap.startActivity("", "", Center.this, Member.class);
            }
        });

        ImageView img_03 = findViewById(R.id.Img_function03);
        img_03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Soap.startActivity("", "", Center.this, Report.class);
            }
        });

        ImageView img_04 = findViewById(R.id.Img_function04);
        img_04.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Soap.startActivity("", "", Center.this, ReportResult.class);
            }
        });

    }

    @Override
    public void onStart() {

        // These listeners are set again on every onStart; setOnClickListener keeps one listener
        // per view, so each call replaces the one before.
        ImageView btn_03 = findViewById(R.id.btn_service02);
        btn_03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Soap.startActivity("", "", Center.this, Video.class);
            }
        });

        ImageView btn_teach = findViewById(R.id.btn_service03);
        btn_teach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Soap.startActivity("", "", Center.this, teach.class);
            }
        });

        ImageView btn_04 = findViewById(R.id.btn_service04);
        btn_04.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Soap.startActivity("", "", Center.this, Sales_comm.class);
            }
        });

        ImageView btn_agent = findViewById(R.id.btn_service05);
        btn_agent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Soap.startActivity("", "", Center.this, Manage.class);
            }
        });
        ImageView btn_02= findViewById(R.id.btn_service06);
        btn_02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Soap.startActivity("", "", Center.this, Platform.class);
            }
        });
        ImageView btn_06= findViewById(R.id.btn_service07);
        btn_06.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Soap.startActivity("", "", Center.this, PlatformMSG.class);
            }
        });
        ImageView btn_09= findViewById(R.id.btn_service08);
        btn_09.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Soap.startActivity("", "", Center.this, Mysale.class);
            }
        });
        ImageView btn_10= findViewById(R.id.btn_service09);
        btn_10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Soap.startActivity("", "", Center.this, Profile.class);

            }
        });

        // The superclass call comes after the listeners are set.
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Sends one earnings request on each resume, including the first one after onCreate.
        balance();
        super.onResume();
    }

    private void balance() {
        HashMap hashMap = new HashMap();
        // Only the user id is sent; the comm action on the comm endpoint returns the figure.
        hashMap.put("uid", HomeActivity.user);
        Soap.XmlRequest("app_api/comm.aspx","comm", hashMap);
        Soap.Client.newCall(Soap.requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure shows the busy message and leaves the balance text unchanged.
                HomeActivity.getInstance().runOnUiThread(() -> {
                    Soap.Message(getString(R.string.system_busy), Center.this);
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read on the OkHttp thread before the UI work is posted.
                final String bodystring = response.body().string();
                HomeActivity.getInstance().runOnUiThread(() -> {

                    // Keeps the text before the first "<" or blank line as the JSON reply; an
                    // empty result shows the busy message and stops.
                    String result[] = bodystring.split("<|\r\n\r\n");
                    if (result[0] == null || result[0].length() == 0) {
                        Soap.Message(getString(R.string.system_busy), Center.this);
                        return;
                    }
                    try {
                        JSONObject jsonData = new JSONObject(result[0]);
                        // Success is signalled by msg here, not by a status field. A reply without
                        // msg throws and ends in the catch.
                        String msg =jsonData.getString("msg");
                        //check if other device log in
                        if (result[0].contains(getString(R.string.account_detected))) {
                            Soap.isLoginOtherDevice(result[0], Center.this);
                        }
                        else if (msg.equals("success")) {
                            //成功
                            //顯示收益
                            String comm =jsonData.getString("comm");
                            // For example, a comm of "120" shows "收益 120元".
                            txt_balance.setText("收益 "+ comm +"元");
                        }
                        //sth error
                        else {
                            Soap.Message(getString(R.string.system_busy), Center.this);
                        }
                    } catch (JSONException e) {
                        // A parse error is only logged; no message is shown and the balance text
                        // stays as it was.
                        e.printStackTrace();
                    }
                });
            }
        });
    }
}
