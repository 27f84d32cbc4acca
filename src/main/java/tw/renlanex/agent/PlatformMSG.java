/*
 * Lists the platform messages for the current user and opens one in a detail panel when tapped.
 * onCreate finds the views and wires two controls: the back label closes the screen and btn_back
 * hides the detail panel. It then calls MSG, which posts a "platformmsg" request through Soap. On
 * the UI thread the reply clears the shared list, attaches a fresh adapter and hands the JSON to
 * parseJSONWithJSONObject. That method fills rows from the "msg" array, switches between the list
 * and the empty label, and asks handler01 to redraw after 100 ms.
 */
package tw.renlanex.agent;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gmail.samehadar.iosdialog.IOSDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformMSG extends AppCompatActivity {

    IOSDialog iosDialog2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackground(null);
        setContentView(R.layout.page_msg);

        iosDialog2 = new IOSDialog.Builder(this)
                .setTitle(getString(R.string.loading))
                .build();
        iosDialog2.setCancelable(false);

        lv = findViewById(R.id.list_msg);
        txt_NoMsg = findViewById(R.id.txt_NoMsg);

        TextView txt_back = findViewById(R.id.txt_back);
        txt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }

                finish();
            }
        });

        view_MsgDetail = findViewById(R.id.view_MsgDetail);
        txt_detail = findViewById(R.id.txt_detail);

        txt_title = findViewById(R.id.txt_title);
        // A TextView must be selected before marquee ellipsizing scrolls; this lets long subjects
        // in the detail title move.
        txt_title.setSelected(true);
        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                // Only hides the panel; the loaded list stays underneath, unchanged.
                view_MsgDetail.setVisibility(View.GONE);
            }
        });

        MSG();
    }

    TextView txt_title, txt_detail;
    LinearLayout view_MsgDetail;

    /**
     * Static, so rows, adapter and views are shared by every instance of this activity; MSG clears
     * the list before each fill.
     */
    private static ArrayList<Map<String, Object>> list = new ArrayList<>();
    private static Mybaseadapter list_item;
    private static ListView lv;
    private static TextView txt_NoMsg;
    Button btn_back;

    private void MSG() {
        iosDialog2.show();

        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("uid", HomeActivity.user);

        Soap.XmlRequest("app_api/PlatformMSG.aspx", "platformmsg", hashMap);

        Soap.Client.newCall(Soap.requestPost).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HomeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iosDialog2.dismiss();
                        Soap.Message(getString(R.string.system_busy), PlatformMSG.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String bodystring = response.body().string();

                HomeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iosDialog2.dismiss();

                        // Unlike the other screens, this splits only on a blank line, not on "<",
                        // so any markup after the JSON stays in element 0 and fails parsing.
                        String[] CurResponseData = bodystring.split("\r\n\r\n");
                        if (CurResponseData[0] == null || CurResponseData[0].length() == 0) {
                            Soap.Message(getString(R.string.system_busy), PlatformMSG.this);

                            return;
                        }

                        JSONObject data = null;
                        try {
                            // This object is only a parse check: malformed JSON throws here,
                            // before the list is cleared, and only a stack trace is printed, with
                            // no message.
                            data = new JSONObject(CurResponseData[0]);

                            // A fresh adapter over the cleared list is attached before parsing, so
                            // each reply starts from zero rows.
                            list.clear();
                            list_item = new Mybaseadapter();
                            lv.setAdapter(list_item);

                            parseJSONWithJSONObject(CurResponseData[0]);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * A what==1 message tells whichever adapter is current in list_item to redraw;
     * parseJSONWithJSONObject sends it after adding rows.
     */
    private static Handler handler01 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                list_item.notifyDataSetChanged();
            }
        }
    };

    /**
     * Null input does nothing, and {} returns before any view changes. Otherwise "msg" must be an
     * array; {"msg":[]} hides the list and shows txt_NoMsg. If "msg" is missing or not an array,
     * the outer catch handles it.
     */
    public void parseJSONWithJSONObject(String jsonData) {
        if (jsonData != null) {
            try {
                JSONObject ept = new JSONObject(jsonData);
                if (ept.length() == 0) {
                    return;
                }

                JSONArray _data = ept.getJSONArray("msg");

                if (_data.length() > 0) {
                    lv.setVisibility(View.VISIBLE);
                    txt_NoMsg.setVisibility(View.GONE);
                } else {
                    lv.setVisibility(View.GONE);
                    txt_NoMsg.setVisibility(View.VISIBLE);
                }

                // A row is added only when subject, cdate and body are all present; the inner
                // catch skips just that element. With three elements where the second lacks body,
                // two rows result.
                for (int i = 0; i < _data.length(); i++) {
                    JSONObject jsonObject = _data.getJSONObject(i);

                    Map<String, Object> map = new HashMap<String, Object>();

                    try {
                        String subject = jsonObject.getString("subject");
                        String cdate = jsonObject.getString("cdate");
                        String body = jsonObject.getString("body");

                        map.put("subject", subject);
                        map.put("cdate", cdate);
                        map.put("body", body);
                        list.add(map);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The redraw is deferred 100 ms through handler01 instead of calling
                // notifyDataSetChanged directly.
                handler01.sendEmptyMessageDelayed(1, 100);

                // Set again on each parse. getItemAtPosition returns the adapter's list entry, a
                // HashMap built above, so the cast holds.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        HashMap<?, ?> item = (HashMap<?, ?>) parent.getItemAtPosition(position);
                        txt_title.setText((CharSequence) item.get("subject"));
                        txt_detail.setText((CharSequence) item.get("body"));
                        view_MsgDetail.setVisibility(View.VISIBLE);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                // The raw text is checked for the account_detected message first, so a
                // device-conflict reply is routed to isLoginOtherDevice rather than the busy
                // message.
                if (jsonData.contains(getString(R.string.account_detected))) {
                    Soap.isLoginOtherDevice(jsonData, this);
                } else {
                    Soap.Message(getString(R.string.system_busy), this);
                }
            }
        }
    }

    /**
     * Reads the static list directly and keeps no copy, so changes to it appear only after
     * notifyDataSetChanged.
     */
    private class Mybaseadapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size(); //返回功能項目的總數
        }

        @Override
        public Object getItem(int i) {
            return list.get(i); //設定此功能項目要顯示什麼內容
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id; rows carry no stable key.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // This new holder is kept only when a row is inflated; a recycled row uses the holder
            // already stored in its tag.
            ViewHolder viewHolder = new ViewHolder();

            if (convertView == null) {
                // Inflated with HomeActivity's inflater and no parent, then tagged with its holder
                // for reuse.
                convertView = HomeActivity.getInstance().getLayoutInflater().inflate(R.layout.page_msg_list, null);  //連結layout檔到class中
                viewHolder.txt_subject = convertView.findViewById(R.id.txt_subject); // 取得介面元件
                viewHolder.txt_time = convertView.findViewById(R.id.txt_time);
                viewHolder.txt_body = convertView.findViewById(R.id.txt_body);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // All three values were stored as Strings during parsing, so toString returns them as
            // they are.
            viewHolder.txt_subject.setText(list.get(position).get("subject").toString()); //設定 layout 中的文字內容
            viewHolder.txt_time.setText(list.get(position).get("cdate").toString());
            viewHolder.txt_body.setText(list.get(position).get("body").toString());

            return convertView;
        }
    }

    /**
     * Caches a row's three text views, so a recycled row skips findViewById.
     */
    static final class ViewHolder {
        TextView txt_subject;
        TextView txt_time;
        TextView txt_body;
    }
}
