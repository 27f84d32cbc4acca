/*
 * Lists the signed-in user's entries for a selected period, fetched by a comm_list call through
 * Soap and shown in a ListView with a total count. The field day holds the selected period as "1"
 * to "4". Each of the four buttons sets day, greys all buttons, highlights itself and fetches
 * again, and pressing the button already selected does nothing. On a success reply, comm_list
 * clears the shared list and attaches a new adapter, then parseJSONWithJSONObject fills the list
 * and schedules a refresh through handler01. The list, adapter, ListView and handler are static,
 * so every instance of this screen shares them.
 */
package tw.renlanex.agent;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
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

public class Report  extends AppCompatActivity {
    private TextView txt_total;
    private Button btn_type01,btn_type02,btn_type03,btn_type04;
    /**
     * day starts at "1", so the first fetch in onCreate is for period 1; sum_data holds the last
     * entry count as text.
     */
    private String begindate,enddate,sum_data="0",day="1";
    IOSDialog iosDialog2;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.getDecorView().setBackground(null);
        setContentView(R.layout.page_report);
        //LoadingDialog
        iosDialog2 = new IOSDialog.Builder(this)
                .setTitle(getString(R.string.loading))
                .build();
        iosDialog2.setCancelable(false);


        // lv must be assigned before comm_list, because the success path sets its adapter.
        lv = findViewById(R.id.list_data);
        comm_list();

        txt_total=findViewById(R.id.txt_total);


        TextView txt_back = findViewById(R.id.txt_back);

        txt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A press that Utils.isFastDoubleClick reports as too quick is ignored.
                if(Utils.isFastDoubleClick()){
                    return ;
                }
                Report.this.finish();
            }
        });

        
        btn_type01 = findViewById(R.id.btn_type01) ;
        btn_type01.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                // Reselecting the period already shown is a no-op, so no second request is sent
                // for the same period.
                if(!day.equals("1")){
                    day = "1";
                    btn_type_reset();
                    btn_type01.setBackgroundResource(R.drawable.corner_green);
                    comm_list();
                }

            }
        });
        btn_type02 = findViewById(R.id.btn_type02) ;
        btn_type02.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                if(!day.equals("2")) {
                    day = "2";
                    btn_type_reset();
                    btn_type02.setBackgroundResource(R.drawable.corner_green);
                    comm_list();
                }

            }
        });
        btn_type03 = findViewById(R.id.btn_type03) ;
        btn_type03.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                if(!day.equals("3")) {
                    day = "3";
                    btn_type_reset();
                    btn_type03.setBackgroundResource(R.drawable.corner_green);
                    comm_list();
                }

            }
        });
        btn_type04 = findViewById(R.id.btn_type04) ;
        btn_type04.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                if(!day.equals("4")) {
                    day = "4";
                    btn_type_reset();
                    btn_type04.setBackgroundResource(R.drawable.corner_green);
                    comm_list();
                }

            }
        });
        





    }
    private  void comm_list(){
        // Sends the user id taken from HomeActivity.user together with day, then enqueues the
        // shared Soap.requestPost right after Soap.XmlRequest.
        iosDialog2.show();
        HashMap map =new HashMap();
        map.put("uid",HomeActivity.user);
        map.put("day",day);

        Soap.XmlRequest("app_api/comm.aspx","comm_list",map);

        Soap.Client.newCall(Soap.requestPost).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Both callbacks reach the main thread through HomeActivity.getInstance(), not
                // through this activity, so they depend on that call returning an activity.
                HomeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iosDialog2.dismiss();
                        Soap.Message(getString(R.string.system_busy),Report.this);
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String bodystring = response.body().string();
                HomeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            iosDialog2.dismiss();
                            // Only the text before the first '<' or CRLF-CRLF is parsed, so
                            // anything after the JSON is dropped. An empty first piece shows the
                            // busy message.
                            String xmldata[] = bodystring.split("<|\r\n\r\n");
                            if(xmldata[0]==null || xmldata[0].length() == 0){
                                Soap.Message(getString(R.string.system_busy),Report.this);
                            }else{
                                try {
                                    JSONObject jsonObject = new JSONObject(xmldata[0]);
                                    // The result is read from the "msg" key here; it is "success"
                                    // that lets rows load.
                                    String status = jsonObject.getString("msg");
                                    // A reply containing the account_detected string goes to
                                    // Soap.isLoginOtherDevice instead of the list, whatever msg
                                    // says.
                                    if(xmldata[0].contains(getString(R.string.account_detected))){
                                        Soap.isLoginOtherDevice(xmldata[0],Report.this);
                                    }else{
                                        if(status.equals("success")){
                                            // Old rows are cleared and a fresh adapter attached
                                            // before parsing, so a new fetch replaces the rows
                                            // instead of adding to them.
                                            list.clear();
                                            list_item = new Mybaseadapter();
                                            lv.setAdapter(list_item);

                                            parseJSONWithJSONObject(xmldata[0]);
                                        }else{
                                            Soap.Message(getString(R.string.system_busy),Report.this);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Soap.Message(getString(R.string.system_busy),Report.this);
                                }
                            }

                    }
                });

            }
        });
    }
    private void btn_type_reset(){
        btn_type01.setBackgroundResource(R.drawable.corner_gray);
        btn_type02.setBackgroundResource(R.drawable.corner_gray);
        btn_type03.setBackgroundResource(R.drawable.corner_gray);
        btn_type04.setBackgroundResource(R.drawable.corner_gray);
    }
    /*---------------  JSON  └(^ο^)=○)'з  ---------------------------*/
    private static ArrayList<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
    private static  Mybaseadapter list_item;
    private static ListView lv;

    /**
     * Returns early for an empty object. An empty "data" array hides the list and shows a zero
     * count; otherwise the count is the array length, e.g. 3 items show "3" followed by the
     * suffix. Any exception, including a missing "data" key, is only printed.
     */
    public void parseJSONWithJSONObject(String jsonData) {
            if(jsonData !=null){
                try {

                JSONObject jsonObject = new JSONObject(jsonData);
                if (jsonObject.length() <= 0) {
                    return;
                }
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                if (jsonArray.length() <= 0) {
                    lv.setVisibility(View.GONE);
                    txt_total.setText("0筆訂單");
                } else {
                    lv.setVisibility(View.VISIBLE);
                    sum_data = Integer.toString(jsonArray.length());
                    txt_total.setText(sum_data + "筆訂單");
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    Map<String, Object> map = new HashMap<String, Object>();

                    // An item missing any of cdate, name, point or status is left out of the list,
                    // and the other items are still read.
                    try {

                        String cdate = jsonObject1.getString("cdate");
                        String name = jsonObject1.getString("name");
                        String point = jsonObject1.getString("point");
                        String status = jsonObject1.getString("status");

                        map.put("cdate", cdate);
                        map.put("name", name);
                        map.put("point", point);
                        map.put("status", status);

                        list.add(map);

                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }

                // The adapter is told about the new rows 100 ms later through handler01, not at
                // once.
                handler01.sendEmptyMessageDelayed(0x01, 100);
            } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    }
    /**
     * Caches the four row text views so reused row views skip their lookups.
     */
    static final class ViewHolder {
        public TextView txt_name, txt_money, txt_time, txt_status;
    }
    /**
     * Static handler whose only action is message 0x01, which tells the current adapter in
     * list_item that the shared list changed.
     */
    private static Handler handler01 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0x01) {
                list_item.notifyDataSetChanged();
            }
        }
    };
    /**
     * Reads the static list directly, so it always reflects the rows from the latest successful
     * fetch.
     */
    private class Mybaseadapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // A new holder is created on every call but is replaced by the tagged one when a row
            // view is reused, so only newly inflated rows look up their views.
            ViewHolder holder = new ViewHolder();

            if (convertView == null) {
                // Inflated with HomeActivity's inflater and no parent view.
                convertView = HomeActivity.getInstance().getLayoutInflater().inflate(R.layout.page_report_list, null);
                holder.txt_time = convertView.findViewById(R.id.txt_time);
                holder.txt_name = convertView.findViewById(R.id.txt_name);
                holder.txt_money = convertView.findViewById(R.id.txt_money);
                holder.txt_status = convertView.findViewById(R.id.txt_status);

                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }
            holder.txt_time.setText(list.get(position).get("cdate").toString());
            holder.txt_name.setText(list.get(position).get("name").toString());
            // The point value is shown with a "$" prefix, e.g. "120" becomes "$120".
            holder.txt_money.setText("$"+list.get(position).get("point").toString());
            holder.txt_status.setText(list.get(position).get("status").toString());


            return convertView;
        }
    }
}
