/*
 * Shows one of three server-supplied lists, chosen by the "type" intent extra. The values "1", "2"
 * and "3" set the header texts, the empty-state text and the action sent to the champion endpoint.
 * onCreate builds a loading dialog, binds the views and calls champion(), which posts the user id
 * through Soap and, on the UI thread, hands the trimmed reply to showList. showList clears the
 * shared static list, attaches a fresh adapter, fills the list through parseJSONWithJSONObject and
 * shows either the list or the no-data text. The adapter then reads the same type to pick one of
 * three row builders, each reading the map keys the parser stored for that type.
 */
package tw.renlanex.agent;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gmail.samehadar.iosdialog.IOSDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class sales extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static view references are rebound on every onCreate; back is first bound to R.id.back and
     * then rebound to R.id.txt_back, and only the second gets the click listener.
     */
    private static TextView back,no_data ;
    private static TextView title,title1,title2;
    /**
     * Row data shared by the parser and the adapter. Each map holds pname and remark, plus
     * change_way for type "3", or time, verify and sometimes product_name for the other types.
     * Being static, it outlives one activity instance and is emptied at each showList.
     */
    private static ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    private static Mybaseadapter list_item;
    private static ListView listview;
    /**
     * Action name sent with the request; only the type switch sets it, so it stays null for an
     * unknown type.
     */
    private String action;
    /**
     * Raw "type" extra, read again by the parser and the adapter to choose fields and row layouts.
     */
    private String type;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_sales);

        // Shown by champion() and dismissed in both network callbacks; it is not cancelable, so
        // the user cannot close it while a request is pending.
        iosDialog2 = new IOSDialog.Builder(this)
                .setTitle(getString(R.string.loading))
                .build();
        iosDialog2.setCancelable(false);
        /*實體變數*/
        back    =  findViewById(R.id.back);
        title    =  findViewById(R.id.title);
        title1    =  findViewById(R.id.title1);
        title2    =  findViewById(R.id.title2);
        no_data =  findViewById(R.id.no_data);
        listview = findViewById(R.id.TeachList);

        back = findViewById(R.id.txt_back);
        back.setOnClickListener(view -> finish());

        // The extra must be present, because a switch on a null String throws
        // NullPointerException.
        type = getIntent().getStringExtra("type");
        switch (type){
            case "1":
                /*銷售競賽*/
                title.setText("銷售競賽");
                // title2 repeats the header text just set into title.
                title2.setText(title.getText().toString());
                title1.setText("賣得越快 收益更多");
                no_data.setText("暫無競賽");
                action = "champion1";
                break;
            case "2":
                /*銷售成就*/
                title.setText("銷售成就");
                title2.setText(title.getText().toString());
                title1.setText("提升收益最快方式!");
                no_data.setText("暫無成就");
                action = "champion2";
                break;
            case "3":
                /*禮物專區*/
                title.setText("禮物專區");
                title2.setText(title.getText().toString());
                title1.setText("認真經營 快樂換禮");
                no_data.setText("暫無禮物");
                action = "champion3";
                break;
            // Any other value keeps the layout's texts and leaves action null, but champion()
            // still runs.
            default:
                break;
        }
        champion();
    }
    /**
     * The dialog is shown before the asynchronous call. The endpoint path, the action and a
     * profile holding only the uid go to Soap.XmlRequest, and then Soap.requestPost is enqueued on
     * the shared Soap.Client.
     */
    public void champion(){
        iosDialog2.show();
        Map<String, Object> profile = new HashMap<>();
        profile.put("uid",HomeActivity.user);
        Soap.XmlRequest("app_api/champion.aspx",action,profile);
        Soap.Client.newCall(Soap.requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp runs callbacks off the main thread, so dismissing the dialog and showing
                // the message are posted to HomeActivity's UI thread.
                HomeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iosDialog2.dismiss();
                        Soap.Message(getString(R.string.system_busy),sales.this);
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the background thread, before the UI work is posted.
                String responseData = response.body().string();
                HomeActivity.getInstance().runOnUiThread(() -> {
                    iosDialog2.dismiss();
                    // keep only the JSON part before any markup or blank line
                    final String[] str = responseData.split("<|\r\n\r\n");
                    showList(str[0]);
                });
            }
        });
    }
    public void showList(String str){
        // The list is emptied and a new adapter attached before parsing. Parsing runs
        // synchronously on the UI thread, so the adapter sees the whole list when it draws.
        list.clear();
        list_item = new Mybaseadapter();
        listview.setAdapter(list_item);
        parseJSONWithJSONObject(str);
        Log.d("585858", "JSON: "+str);
        Log.d("585858", "showList: "+list);
        // No rows, whether from an empty array, an empty object or unparsable text, shows no_data
        // and hides the list.
        if(list.toArray().length==0){
            no_data.setVisibility(View.VISIBLE);
            listview.setVisibility(View.GONE);
        }
        else{
            no_data.setVisibility(View.GONE);
            listview.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Expects {"data":[...]}. An empty object returns early, and bad JSON or a missing "data" key
     * is caught by the outer catch, leaving the list empty. A row missing a required key throws
     * inside the inner try and is skipped while the other rows are kept. For example, with type
     * "3" a row lacking change_way is dropped.
     */
    private void parseJSONWithJSONObject(String jsonData) {
        try {
            JSONObject jsonData_init = new JSONObject(jsonData);
            if(jsonData_init.length()==0)
                return;
            JSONArray jsonArray = jsonData_init.getJSONArray("data");
            for(int i = 0;i<jsonArray.length();i++){
                final JSONObject js = jsonArray.getJSONObject(i);
                Map<String, Object> map = new HashMap<>();
                try {
                    String pname = js.getString("pname");
                    String remark = js.getString("remark");
                    if(type.equals("3")){
                        String change_way = js.getString("change_way");
                        map.put("change_way", change_way);

                    }else {
                        String verify = js.getString("verify");
                        String timer = js.getString("time");
                        // product_name is optional; competitionView shows "" when it is absent.
                        if(js.has("product_name")) {
                            String product_name = js.getString("product_name");
                            map.put("product_name", product_name);
                        }
                        map.put("time", timer);
                        map.put("verify", verify);
                    }

                    map.put("pname", pname);
                    map.put("remark", remark);
                    list.add(map);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Serves rows from the shared list. Any type other than "1" or "2" falls through to gift rows.
     */
    private class Mybaseadapter extends BaseAdapter {
        public View getView(final int i, View convertView, ViewGroup parent) {
            if(type.equals("1")){
                return competitionView(i,convertView);
            }
            if(type.equals("2")){
                return achievementView(i,convertView);
            }
            return  giftView(i,convertView);
        }
        public int getCount() {
            return list.size();
        }
        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }
    }
    /**
     * View holders are stored in each row's tag so a recycled row skips findViewById.
     */
    static final class Competition {
        TextView name,description,products,timer,bouns;
    }
    static final class achievement {
        TextView name,description,timer,bouns;
    }
    static final class gift {
        TextView name,description,method;
    }
    /**
     * A recycled convertView is cast to this row's holder type. That holds because type, and with
     * it the row layout, is fixed for the activity's life.
     */
    public View giftView(final int i, View convertView) {
        gift viewHolder = new gift();
        if (convertView == null) {
            convertView = HomeActivity.getInstance().getLayoutInflater().inflate(R.layout.gift_list, null);
            viewHolder.name = convertView.findViewById(R.id.name);
            viewHolder.description = convertView.findViewById(R.id.description);
            viewHolder.method = convertView.findViewById(R.id.method);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (gift) convertView.getTag();
        }
        // These keys are present because the parser adds a row only after all its getString calls
        // succeed.
        viewHolder.name.setText(list.get(i).get("pname").toString());
        viewHolder.description.setText(list.get(i).get("remark").toString());
        viewHolder.method.setText(list.get(i).get("change_way").toString());
        return convertView;
    }
    public View achievementView(final int i, View convertView) {
        achievement viewHolder = new achievement();
        if (convertView == null) {
            convertView = HomeActivity.getInstance().getLayoutInflater().inflate(R.layout.salesachievement_list, null);
            viewHolder.name = convertView.findViewById(R.id.name);
            viewHolder.description = convertView.findViewById(R.id.description);
            viewHolder.timer = convertView.findViewById(R.id.timer);
            viewHolder.bouns = convertView.findViewById(R.id.bouns);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (achievement) convertView.getTag();
        }
        viewHolder.name.setText(list.get(i).get("pname").toString());
        viewHolder.description.setText(list.get(i).get("remark").toString());
        viewHolder.timer.setText(list.get(i).get("time").toString());
        viewHolder.bouns.setText(list.get(i).get("verify").toString());
        return convertView;
    }
    public View competitionView(final int i, View convertView) {
        Competition viewHolder = new Competition();
        if (convertView == null) {
            convertView = HomeActivity.getInstance().getLayoutInflater().inflate(R.layout.saescompetition_list, null);
            viewHolder.name = convertView.findViewById(R.id.name);
            viewHolder.description = convertView.findViewById(R.id.description);
            viewHolder.products = convertView.findViewById(R.id.products);
            viewHolder.timer = convertView.findViewById(R.id.timer);
            viewHolder.bouns = convertView.findViewById(R.id.bouns);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (Competition) convertView.getTag();
        }
        viewHolder.name.setText(list.get(i).get("pname").toString());
        viewHolder.description.setText(list.get(i).get("remark").toString());
        // The default "" covers rows stored without product_name.
        viewHolder.products.setText(Objects.toString(list.get(i).get("product_name"), ""));
        viewHolder.timer.setText(list.get(i).get("time").toString());
        viewHolder.bouns.setText(list.get(i).get("verify").toString());

        return convertView;
    }
    @Override
    public void onClick(View view) {

    }
    /**
     * Loading dialog created in onCreate and used by champion().
     */
    IOSDialog iosDialog2;
}
