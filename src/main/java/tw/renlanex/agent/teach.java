/*
 * Shows promotion text templates for five ad categories and lets the user copy each one to the
 * clipboard. onCreate wires the five category buttons to onClick and loads the current category.
 * onClick restyles the buttons, hides the platform icons, sets the header texts and the JSON key
 * id for the picked category, then calls teach(). teach() posts the uid under the
 * business_teaching action through Soap and, on the UI thread, passes the trimmed reply to
 * showList. showList refills the shared static list from the array stored under id and shows
 * either the list or the no-data text.
 */
package tw.renlanex.agent;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gmail.samehadar.iosdialog.IOSDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class teach  extends AppCompatActivity implements View.OnClickListener {
    private static TextView back,type,title,title1,no_data ;
    private static ImageView line,ig,fb,google,yt;
    /**
     * Rows for the adapter; each map holds one key, "content".
     */
    private static ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    private static TextView btn_textType,btn_imgType,btn_teamType ,btn_payType, btn_entityType;
    private static Mybaseadapter list_item;
    private static ListView listview;
    /**
     * Key of the reply's JSON array to read, starting at "textAd". Being static, it keeps the last
     * picked category across activity instances, and the first load in onCreate uses that value.
     */
    private static String id = "textAd";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_teach);

        // Shown by teach() and dismissed in both callbacks; it is not cancelable while a request
        // is pending.
        iosDialog2 = new IOSDialog.Builder(this)
                .setTitle(getString(R.string.loading))
                .build();
        iosDialog2.setCancelable(false);
        /*按鈕*/
        btn_entityType = findViewById(R.id.entityType);
        btn_payType =    findViewById(R.id.payType);
        btn_imgType =  findViewById(R.id.imgType);
        btn_textType =    findViewById(R.id.textType);
        btn_teamType =    findViewById(R.id.teamType);
        /*實體物件*/
        back    =  findViewById(R.id.back);
        type    =  findViewById(R.id.Type);
        title    =  findViewById(R.id.title);
        title1    =  findViewById(R.id.title1);
        no_data =  findViewById(R.id.no_data);
        listview = findViewById(R.id.TeachList);
        ig = findViewById(R.id.ig);
        fb = findViewById(R.id.fb);
        yt = findViewById(R.id.yutube);
        google = findViewById(R.id.google);
        line = findViewById(R.id.line);
        // back is rebound from R.id.back to R.id.txt_back, and only the second gets the click
        // listener.
        back = findViewById(R.id.txt_back);

        back.setOnClickListener(view -> finish());
        btn_textType.setOnClickListener(this);
        btn_imgType.setOnClickListener(this);
        btn_teamType.setOnClickListener(this);
        btn_payType.setOnClickListener(this);
        btn_entityType.setOnClickListener(this);

        teach();
    }
    @Override
    public void onClick(View view) {
        // Every button and icon is reset first; each case below then turns on only the icons its
        // category uses.
        resetBtn();
        goneImg();
        // Looks up the clicked view by its id to use it as a TextView.
        TextView clicked = findViewById(view.getId());
        clicked.setBackgroundColor(getColor(R.color.color1));
        clicked.setTextColor(getColor(R.color.black));
        // The button label, with its line breaks removed, becomes the category text.
        type.setText(clicked.getText().toString().replace("\n",""));
        switch (view.getId()){
            case R.id.textType:
                title.setText("（適合：群組/社團）");
                title1.setText("推薦軟體：");
                line.setVisibility(View.VISIBLE);
                id = "textAd";
                break;
            case R.id.imgType:
                title.setText("（適合：現時動態/社團）");
                title1.setText("推薦軟體：");
                line.setVisibility(View.VISIBLE);
                ig.setVisibility(View.VISIBLE);
                fb.setVisibility(View.VISIBLE);
                id = "graphicAd";
                break;
            case R.id.teamType:
                title.setText("綜合上訴方法");
                title1.setText("推薦方法:邀請親友 共同分銷");
                id = "teamAd";
                break;
            case R.id.payType:
                title.setText("(購買第三方平台服務)");
                title1.setText("建議平台:");
                google.setVisibility(View.VISIBLE);
                yt.setVisibility(View.VISIBLE);
                ig.setVisibility(View.VISIBLE);
                fb.setVisibility(View.VISIBLE);
                id = "paidAd";
                break;
            // This case replaces the category text with a multi-line instruction, clears both
            // titles and shows no icons.
            case R.id.entityType:
                type.setText(clicked.getText().toString().replace("\n","")+":\n將你的二維碼 印製成文宣\n與實體通路進行溝通配合 租用空間或給分潤");
                title.setText("");
                title1.setText("");
                id = "offlineAd";
                break;
        }
        // Reloads after id changes, so the parser reads the newly chosen array.
        teach();
    }
    public void resetBtn(){
        btn_textType.setBackgroundColor(getColor(R.color.bg_color));
        btn_textType.setTextColor(getColor(R.color.color1));
        btn_imgType.setBackgroundColor(getColor(R.color.bg_color));
        btn_imgType.setTextColor(getColor(R.color.color1));
        btn_teamType.setBackgroundColor(getColor(R.color.bg_color));
        btn_teamType.setTextColor(getColor(R.color.color1));
        btn_payType.setBackgroundColor(getColor(R.color.bg_color));
        btn_payType.setTextColor(getColor(R.color.color1));
        btn_entityType.setBackgroundColor(getColor(R.color.bg_color));
        btn_entityType.setTextColor(getColor(R.color.color1));
    }
    public void goneImg(){
        fb.setVisibility(View.GONE);
        ig.setVisibility(View.GONE);
        yt.setVisibility(View.GONE);
        line.setVisibility(View.GONE);
        google.setVisibility(View.GONE);
    }
    /**
     * Each category sends the same request; only id decides which array of the reply is shown.
     */
    public void teach(){
        iosDialog2.show();
        Map<String, Object> profile = new HashMap<>();
        profile.put("uid",HomeActivity.user);
        Soap.XmlRequest("app_api/profile.aspx","business_teaching",profile);
        // Callbacks arrive off the main thread, so UI work is posted to HomeActivity's UI thread.
        Soap.Client.newCall(Soap.requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                HomeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iosDialog2.dismiss();
                        Soap.Message(getString(R.string.system_busy),teach.this);
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseData = response.body().string();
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
        // The list is cleared and a new adapter set before the synchronous parse, so the adapter
        // sees the finished list.
        list.clear();
        list_item = new Mybaseadapter();
        listview.setAdapter(list_item);
        parseJSONWithJSONObject(str);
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
     * Reads the array under the current id. An empty object returns early, and a missing key or
     * bad JSON is caught by the outer catch, leaving the list empty so no_data shows. A row
     * without "content" is skipped while the others are kept.
     */
    private void parseJSONWithJSONObject(String jsonData) {
        try {
            JSONObject jsonData_init = new JSONObject(jsonData);
            if(jsonData_init.length()==0)
                return;
            JSONArray jsonArray = jsonData_init.getJSONArray(id);
            for(int i = 0;i<jsonArray.length();i++){
                final JSONObject js = jsonArray.getJSONObject(i);
                Map<String, Object> map = new HashMap<>();
                try {
                    String content = js.getString("content");
                    if(id == "textAd"){
                        // For text ads, the placeholder token is replaced with the trimmed user id
                        // followed by a fixed host suffix. For example, a user value of " ab12 "
                        // becomes "ab12" plus that suffix.
                        content = content.replace("{代理電商網址}",HomeActivity.user.trim()+".storefront.example");
                    }
                    map.put("content", content);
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
     * One layout serves every row, so recycled views always carry this file's ViewHolder.
     */
    private class Mybaseadapter extends BaseAdapter {
        public View getView(final int i, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = new ViewHolder();
            if (convertView == null) {
                convertView = HomeActivity.getInstance().getLayoutInflater().inflate(R.layout.teach_list, null);
                viewHolder.copy = convertView.findViewById(R.id.copy);
                viewHolder.conetent = convertView.findViewById(R.id.content1);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The listener is set on every getView call, because a recycled row would otherwise
            // keep the listener for its earlier position; the lambda captures i.
            viewHolder.copy.setOnClickListener(v -> {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                String string = list.get(i).get("content").toString();
                // Empty content is not copied, and no toast is shown.
                if(string!=null && !string.isEmpty()){
                    cm.setPrimaryClip(ClipData.newPlainText("text", string));
                    Toast.makeText(teach.this, "複製成功!!", Toast.LENGTH_SHORT).show();
                }
            });
            viewHolder.conetent.setText(list.get(i).get("content").toString());

            return convertView;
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
     * Cached child views of a row, stored in the row's tag.
     */
    static final class ViewHolder {
        TextView conetent;
        TextView copy;
    }
    /**
     * Loading dialog created in onCreate and used by teach().
     */
    IOSDialog iosDialog2;
}
