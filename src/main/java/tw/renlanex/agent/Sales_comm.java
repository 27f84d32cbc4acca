/*
 * Shows a filterable list of items with their "ratio" values, fetched over OkHttp through requests
 * that Soap builds for app_api/item_ratio.aspx. At startup Item_type fills the type spinner and
 * Item_ratio loads the items. Choosing a type stores its pkidx and refills the series spinner, and
 * the submit button fetches again with that type and series. Each answered item fetch stores its
 * JSON array in jsonArray and passes it to ArraySort, which sorts by ratio, flips SortType and
 * rebuilds the static list through parseJSONWithJSONObject for Mybaseadapter to draw. Tapping a
 * row calls ProductDetails, which fills a detail panel whose copy action puts the item URL on the
 * clipboard.
 */
package tw.renlanex.agent;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gmail.samehadar.iosdialog.IOSDialog;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sales_comm extends AppCompatActivity {
    private Button btn_submit, btn_cancel,btn_sort;
    private Spinner spinner_type, spinner_series,spinner_money;
    TextView txt_type, txt_search, txt_close, txt_copy_url, txt_item_name, txt_item_price, txt_specification, txt_describe, txt_stock, txt_url;
    LinearLayout view_search, view_item_detail;
    ScrollView scroll_item;
    ImageView img_item;
    IOSDialog iosDialog2;
    /**
     * Static, so the list view, adapter and row data are shared by every instance of this
     * activity, and handler01 can reach the adapter without an instance.
     */
    private static ListView lv;
    private TextView no_data;
    HashMap hashMap;
    /**
     * The last "item" array received from Item_ratio, or null when that response could not be
     * parsed; ArraySort reads it on each sort.
     */
    JSONArray jsonArray;
    Boolean canSubmit=true;
    /**
     * True means the next ArraySort sorts ascending; ArraySort flips it after each run, so the
     * sort button alternates between ascending and descending.
     */
    Boolean SortType=true;
    /**
     * pkidx holds the selected type's id and is sent as "type" by Item_ratio; it stays empty until
     * the type spinner reports a selection. orderby is "1" for ascending and "2" for descending.
     */
    String Item_id="",pkidx="",orderby="1";
    private static Mybaseadapter list_item;
    /**
     * Row maps with keys name, img, ratio and pkidx, rebuilt by ArraySort and read both by
     * Mybaseadapter and by the row click handler.
     */
    private static ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

    /**
     * Message what=1 tells the current adapter to redraw; parseJSONWithJSONObject sends it 100 ms
     * after it fills the list.
     */
    private static Handler handler01 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // 使用BaseAdapter为数据源定制Listview
                list_item.notifyDataSetChanged();
            }
        }
    };
    /**
     * Binds the views and their listeners, and only then starts the type request and the item
     * request, which run at the same time.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackground(null);
        setContentView(R.layout.page_sales_comm);
        iosDialog2 = new IOSDialog.Builder(this)
                .setTitle(getString(R.string.loading))
                .build();
        iosDialog2.setCancelable(false);
        lv = findViewById(R.id.list_slae);
        no_data = findViewById(R.id.txt_NoData);
        TextView txt_back = findViewById(R.id.txt_back);
        txt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick())return;
                finish();
            }
        });
        txt_search = findViewById(R.id.txt_search);
        txt_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick())return;
                view_search.setVisibility(View.VISIBLE);
            }
        });
        txt_type = findViewById(R.id.txt_type);
        view_search = findViewById(R.id.view_search);
        //類別
        spinner_type = findViewById(R.id.spinner_type);
        //品系
        spinner_series = findViewById(R.id.spinner_series);
        //金額排序
        spinner_money = findViewById(R.id.spinner_money );
        // The entries are matched by identity against these same literals, so picking the first
        // entry sets orderby to "1" and the second sets it to "2".
        final String[] select_money = new String[]{"低到高", "高到低"};
        ArrayAdapter<String> adp_money = new ArrayAdapter<>(
                this, R.layout.spinner_style, select_money);
        spinner_money.setAdapter(adp_money);
        // Changing the price order only updates orderby; the list is re-sorted when submit runs
        // Item_ratio again.
        spinner_money.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (select_money[i] == "低到高") {
                    orderby  ="1";
                } else if (select_money[i] == "高到低") {
                    orderby  ="2";
                }else {
                    orderby ="1";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        btn_submit = findViewById(R.id.btn_submit);
        // Submit fetches again with the current type and series, hides the filter panel and
        // updates the filter label.
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick())return;
                Item_ratio();
                view_search.setVisibility(View.GONE);
                // Label shows "type(series)", for example "A(B)", once the type list has arrived.
                if (spinner_type.getSelectedItem() != null)
                    txt_type.setText(spinner_type.getSelectedItem() + "(" + Objects.toString(spinner_series.getSelectedItem(), "") + ")");
            }
        });
        btn_cancel = findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick())return;
                view_search.setVisibility(View.GONE);
            }
        });
        btn_sort=findViewById(R.id.btn_sort);
        // Each tap re-sorts the stored jsonArray in the direction opposite to the last sort,
        // without a new request.
        btn_sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArraySort();
            }
        });
        view_item_detail = findViewById(R.id.view_item_detail);
        scroll_item = findViewById(R.id.scroll_item);
        txt_item_name = findViewById(R.id.txt_item_name);
        txt_item_price = findViewById(R.id.txt_item_price);
        img_item = findViewById(R.id.img_item);
        txt_specification = findViewById(R.id.txt_specification);
        txt_describe = findViewById(R.id.txt_describe);
        txt_stock = findViewById(R.id.txt_stock);
        txt_url = findViewById(R.id.txt_url);
        txt_close = findViewById(R.id.txt_close);
        // Hides the detail panel; the list and its data stay as they are.
        txt_close.setOnClickListener(view -> {
            view_item_detail.setVisibility(View.GONE);
        });
        txt_copy_url = findViewById(R.id.txt_copy_url);
        txt_copy_url.setOnClickListener(view -> {
            // The copied text is the URL from the detail panel placed between two fixed
            // promotional lines, so it is never empty and the toast always shows.
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            String data = "全民熱銷熱賣中!這款商品推薦你購買\n" + txt_url.getText().toString() + "\n" + "精選熱銷商品 全新購物體驗 讓你賓至如歸!";
            if (data == null || data.equals(""))
                return;
            cmb.setPrimaryClip(ClipData.newPlainText("text", data));
            Toast.makeText(this, "網址複製成功!!", Toast.LENGTH_SHORT).show();
        });
        // At this point pkidx is "" and the series spinner has no adapter, so the first item
        // request goes out with empty type and series.
        Item_type();
        Item_ratio();
    }
    /**
     * Requests the list of types and fills the type spinner; each type's "series" array then feeds
     * the series spinner when that type is selected.
     */
    private void Item_type(){

        iosDialog2.show();
        // hashMap is replaced on each request, so this request and ProductDetails never share
        // parameter entries.
        hashMap = new HashMap();
        hashMap.put("uid", HomeActivity.user);
        hashMap.put("station", HomeActivity.station);
        // Soap.XmlRequest prepares Soap.requestPost, which the next line sends, so these two calls
        // must stay in this order.
        Soap.XmlRequest("app_api/item_ratio.aspx", "item_type", hashMap);
        Soap.Client.newCall(Soap.requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp runs callbacks off the UI thread, so dialog and message work is posted to
                // the UI thread of HomeActivity's instance.
                HomeActivity.getInstance().runOnUiThread(() -> {
                    iosDialog2.dismiss();
                    Soap.Message(getString(R.string.system_busy), Sales_comm.this);
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the callback thread, before the UI post, because reading it
                // is network I/O.
                String responseBodyString = response.body().string();
                HomeActivity.getInstance().runOnUiThread(() -> {
                    iosDialog2.dismiss();
                    // x1[0] is the text before the first "<" or the first blank line, which is
                    // where the JSON is taken from; an empty prefix is treated as a busy server.
                    String x1[] = responseBodyString.split("<|\r\n\r\n");
                    if (x1[0] == null || x1[0].length() == 0) {
                        Soap.Message(getString(R.string.system_busy), Sales_comm.this);
                    } else {
                        try {
                            final JSONObject o1 = new JSONObject(x1[0]);
                            final JSONArray data = o1.getJSONArray("data");
                            if (data == null || data.length() == 0) {
                                Soap.Message(getString(R.string.system_busy), Sales_comm.this);
                                return;
                            }
                            // Spinner labels come from each entry's "name", in response order, so
                            // spinner position i matches data entry i.
                            String[] items = new String[data.length()];
                            for (int i = 0; i < data.length(); i++) {
                                items[i] = data.getJSONObject(i).getString("name");
                            }
                            ArrayAdapter<String> adp1 = new ArrayAdapter<>(
                                    Sales_comm.this, R.layout.spinner_style, items);
                            adp1.setDropDownViewResource(R.layout.spinner_style);
                            spinner_type.setAdapter(adp1);
                            // Selecting a type, including the spinner's first reported selection,
                            // stores that type's pkidx and replaces the series spinner with the
                            // type's series strings.
                            spinner_type.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapter, View view, int pro_position, long id) {
                                    try {
                                        JSONObject data_item = data.getJSONObject(pro_position);
                                        pkidx = data_item.getString("pkidx");
                                        JSONArray series = data_item.getJSONArray("series");
                                        String[] items_series = new String[series.length()];
                                        for (int s = 0; s < series.length(); s++) {
                                            items_series[s] = series.getString(s);
                                        }
                                        ArrayAdapter<String> adp5 = new ArrayAdapter<>(
                                                Sales_comm.this, R.layout.spinner_style, items_series);
                                        spinner_series.setAdapter(adp5);
                                        // The series listener keeps the type position but does
                                        // nothing on selection; Item_ratio reads the selected
                                        // series directly from the spinner.
                                        spinner_series.setOnItemSelectedListener(new ItemSelect(pro_position));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapter) {

                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }
    /**
     * Fetches the items for the current type and series and sends them through ArraySort; the JSON
     * is taken from the body's prefix the same way Item_type takes it.
     */
    private void Item_ratio() {
        iosDialog2.show();
        HashMap map = new HashMap();
        map.put("uid", HomeActivity.user);
        map.put("type", pkidx);
        // Before any series list arrives the spinner has no selection, so an empty series is sent.
        if (spinner_series.getSelectedItem() != null) {
            map.put("series", spinner_series.getSelectedItem().toString());
        } else {
            map.put("series", "");
        }
        // The server always gets orderby "0"; the chosen price order is applied only by the local
        // sort.
        map.put("orderby", "0");
        Soap.XmlRequest("app_api/item_ratio.aspx", "item_ratio", map);
        Soap.Client.newCall(Soap.requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HomeActivity.getInstance().runOnUiThread(() -> {
                    iosDialog2.dismiss();
                    Soap.Message(getString(R.string.system_busy), Sales_comm.this);
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBodyString = response.body().string();
                HomeActivity.getInstance().runOnUiThread(() -> {
                    iosDialog2.dismiss();
                    String x1[] = responseBodyString.split("<|\r\n\r\n");
                    if (x1[0] == null || x1[0].length() == 0) {
                        Soap.Message(getString(R.string.system_busy), Sales_comm.this);
                    }
                    // If parsing fails, no list matches the filter, and ArraySort shows the
                    // no-data view.
                    try {
                        JSONObject o1 = new JSONObject(x1[0]);
                        jsonArray = o1.getJSONArray("item");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        jsonArray = null;
                    }
                    // Every fetch goes through ArraySort in the chosen price order.
                    SortType = orderby.equals("1");
                    ArraySort();
                });
            }
        });
    }
    /**
     * Turns a JSON text with an "item" array into maps appended to list, switches between the list
     * and the no-data view, and binds the row click handler. Apart from an empty list, any parse
     * error is only logged.
     */
    public void parseJSONWithJSONObject(String JsonData) {
        if (JsonData != null) {
            try {
                JSONObject o = new JSONObject(JsonData);
                // An object with no keys at all counts as a busy server and leaves the list
                // untouched.
                if (o.length() == 0) {
                    Soap.Message(getString(R.string.system_busy), this);
                    return;
                }
                JSONArray data = o.getJSONArray("item");
                if (data.length() > 0) {
                    lv.setVisibility(View.VISIBLE);
                    no_data.setVisibility(View.GONE);
                } else {
                    lv.setVisibility(View.GONE);
                    no_data.setVisibility(View.VISIBLE);
                }
                // Rows are appended, so the caller must clear list first; ArraySort does. An entry
                // missing any of the four keys is skipped, and the rest are still added.
                for (int i = 0; i < data.length(); i++) {
                    JSONObject member = data.getJSONObject(i);
                    //創建Map對象
                    Map<String, Object> data1 = new HashMap<>();
                    //取出JSON中所有鍵的值
                    try {
                        String item_name = member.getString("name");
                        String item_img = member.getString("img");
                        String item_ratio = member.getString("ratio");
                        // Item_id is overwritten on each row, so afterwards it holds the pkidx of
                        // the last row that was added.
                        Item_id = member.getString("pkidx");
                        //將從JSON取出的值放入HashMap中
                        data1.put("name", item_name);
                        data1.put("img", item_img);
                        data1.put("ratio", item_ratio);
                        data1.put("pkidx", Item_id);
                        //將HashMap加入List陣列
                        list.add(data1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // 延遲通知列表更新
                handler01.sendEmptyMessageDelayed(1, 100);
                // Row position i indexes list directly, which matches because the adapter draws
                // list in the same order.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        view_item_detail.setVisibility(View.VISIBLE);
                        ProductDetails(list.get(i).get("pkidx").toString());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Loads one item's details by pkidx and fills the detail panel; on a status other than
     * "success" it shows the server's "msg" instead.
     */
    private void ProductDetails(String pkidx) {
        iosDialog2.show();
        hashMap = new HashMap();
        hashMap.put("uid", HomeActivity.user);
        hashMap.put("pkidx", pkidx);
        Soap.XmlRequest("app_api/item_ratio.aspx", "ProductDetails", hashMap);
        Soap.Client.newCall(Soap.requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    iosDialog2.dismiss();
                    Soap.Message(getString(R.string.system_busy), Sales_comm.this);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBodyString = response.body().string();
                runOnUiThread(() -> {
                    iosDialog2.dismiss();
                    String x1[] = responseBodyString.split("<|\r\n\r\n");
                    if (x1[0] == null || x1[0].length() == 0) {
                        Soap.Message(getString(R.string.system_busy), Sales_comm.this);
                    } else {
                        try {
                            JSONObject o1 = new JSONObject(x1[0]);
                            // Any missing field among status, name, img, ratio, introduction,
                            // size, leftamount or url throws and ends with the busy message, so
                            // the panel is filled only when all of them are present.
                            String status = o1.getString("status");
                            if (status.equals("success")) {
                                String name = o1.getString("name");
                                String img = o1.getString("img");
                                String ratio = o1.getString("ratio");
                                String introduction = o1.getString("introduction");
                                String size = o1.getString("size");
                                String leftamount = o1.getString("leftamount");
                                String url = o1.getString("url");
                                Picasso.with(getApplicationContext())
                                        .load(img)
                                        .placeholder(R.drawable.icon)
                                        .error(R.drawable.icon)
                                        .resize(55, 55)//指定圖片顯示大小
                                        .into(img_item);
                                txt_item_name.setText(name);
                                txt_item_price.setText(ratio);
                                txt_specification.setText(size);
                                txt_describe.setText(introduction);
                                txt_stock.setText(leftamount);
                                txt_url.setText(url);
                                // The scrolling detail area is set to half of the height value
                                // stored in HomeActivity.
                                scroll_item.getLayoutParams().height = HomeActivity.getHeight / 2;
                                view_item_detail.setVisibility(View.VISIBLE);
                            } else {
                                String msg = o1.getString("msg");
                                Soap.Message(msg, Sales_comm.this);
                            }
                        } catch (JSONException e) {
                            Soap.Message(getString(R.string.system_busy), Sales_comm.this);
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }
    /**
     * Sorts jsonArray by integer ratio in the direction given by SortType, flips SortType, then
     * rebuilds the list through parseJSONWithJSONObject using a fresh adapter.
     */
    private void ArraySort() {
        // Null comes from a failed parse in Item_ratio; both null and an empty array show the
        // no-data view and leave SortType unchanged.
        if (jsonArray == null || jsonArray.length() == 0) {
            lv.setVisibility(View.GONE);
            no_data.setVisibility(View.VISIBLE);
            return;
        }
        try {
            // Sorting works on a Java list of the objects, and the result is copied into a new
            // array, so jsonArray itself keeps the server order.
            JSONArray sortedJsonArray = new JSONArray();
            List<JSONObject> jsonValues = new ArrayList<JSONObject>();
            jsonValues.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonValues.add(jsonArray.getJSONObject(i));
            }
            Collections.sort(jsonValues, new Comparator<JSONObject>() {
                // A "ratio" that does not read as an integer, such as "", counts as 0.
                private static final String KEY_NAME = "ratio";

                @Override
                public int compare(JSONObject a, JSONObject b) {
                    // optInt turns the ratio into a number, for example "30", "5" and "abc" become
                    // 30, 5 and 0, so ascending order is abc, 5, 30.
                    Integer valA = a.optInt(KEY_NAME);
                    Integer valB = b.optInt(KEY_NAME);
                    return valA.compareTo(valB);
                }
            });
            // When SortType is false the sorted list is copied from the end, which puts the
            // largest ratio first.
            if (!SortType) {
                for (int i = jsonArray.length() - 1; i >= 0; i--) {
                    sortedJsonArray.put(jsonValues.get(i));
                }
                SortType = true;
            } else {
                for (int i = 0; i < jsonArray.length(); i++) {
                    sortedJsonArray.put(jsonValues.get(i));
                }
                SortType = false;
            }
            // The old rows are cleared and a new adapter is attached before parsing, so the list
            // shows only this sort's rows.
            list.clear();
            list_item = new Mybaseadapter();
            lv.setAdapter(list_item);
            // The sorted array is wrapped as {"item":[...]} so it matches the shape
            // parseJSONWithJSONObject expects.
            parseJSONWithJSONObject("{\"item\":" + sortedJsonArray + "}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
/**
 * Draws each entry of the static list as an image, a name and a "$" price line; row ids are simply
 * positions.
 */
private class Mybaseadapter extends BaseAdapter {

    @Override
    public int getCount() {//列表的長度
        return list.size();
    }

    @Override
    public Object getItem(int arg0) {
        return list.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        // A new row view is inflated only when none is recycled, and its child views are stored in
        // the tag so recycled rows skip the lookups.
        if (convertView == null) {
            convertView = HomeActivity.getInstance().getLayoutInflater()
                    .inflate(R.layout.page_sales_comm_list, null);
            holder.txt_name = convertView.findViewById(R.id.txt_name);
            holder.txt_number = convertView.findViewById(R.id.txt_number);
            holder.img_sales = convertView.findViewById(R.id.img_sales);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Picasso loads the row image at 55x55 and shows the icon drawable while it loads and when
        // it fails.
        Picasso.with(getApplicationContext())
            .load(list.get(position).get("img").toString())
            .placeholder(R.drawable.icon)
            .error(R.drawable.icon)
            .resize(55, 55)//指定圖片顯示大小
            .into(holder.img_sales);
        holder.txt_name.setText(list.get(position).get("name").toString());
        // The ratio is shown as a price with a "$" prefix, for example "120" is shown as "$120".
        holder.txt_number.setText("$"+list.get(position).get("ratio").toString());

        return convertView;
    }

}

    /**
     * Holds the three child views of a list row so getView can reuse them through the view's tag.
     */
    static final class ViewHolder {
        TextView txt_name, txt_number;
        ImageView img_sales;
    }
    /**
     * Listener for the series spinner that keeps the type position it was created for; its
     * selection callbacks do nothing.
     */
    class ItemSelect implements AdapterView.OnItemSelectedListener {
        int pro_position;
        public ItemSelect( int position) {
            pro_position = position;
        }
        public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
        }

        public void onNothingSelected(AdapterView<?> adapter) {

        }
    }
}
