/*
 * Shows the current user's buyers for a selected day option, with purchase and commission amounts,
 * and filters them by id as the user types. onCreate wires four day buttons and a search box. Each
 * button, and the first load, calls Member(), which posts uid and day through Soap. On the UI
 * thread, Member() caches the JSON reply in jsonData_renew before parseJSONWithJSONObject fills
 * the shared static list. Typing never touches the network: it rebuilds the adapter and re-parses
 * the cached JSON, and handler01 redraws the newest adapter 100 ms after each parse.
 */
package tw.renlanex.agent;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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

public class Member extends AppCompatActivity {
	IOSDialog iosDialog2;
	
	/**
	 * Static, so the list, list view and adapter are shared by every instance of this screen; each
	 * load clears the list and swaps in a fresh adapter before parsing.
	 */
	private static ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private static ListView lv;
	private static TextView no_data;
	private static Mybaseadapter list_item;
	
	private EditText edit_search;
	private TextView txt_first,txt_second,txt_total;
	private TextView txt_member,txt_slot,txt_turnover,txt_confirm;
	private Button btn_type01,btn_type02,btn_type03,btn_type04;
	private LinearLayout view_detail;
	
	
	private String member_station = HomeActivity.station;
	/**
	 * Selected day option as sent to the server, "1" to "4"; it starts at "1" to match the first
	 * load in onCreate.
	 */
	private String day = "1";
	
	/**
	 * Last accepted JSON reply, kept so the search box can re-filter without a new request; it
	 * stays empty until the first successful load.
	 */
	private static String jsonData_renew = "";
	/**
	 * Parsing sends what=1 with a 100 ms delay; this then calls notifyDataSetChanged on whichever
	 * adapter list_item holds at that moment.
	 */
	private static Handler handler01 = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if(msg.what == 1)
			{
				list_item.notifyDataSetChanged();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		this.getWindow().getDecorView().setBackground(null);
		setContentView(R.layout.page_member);
		
		iosDialog2 = new IOSDialog.Builder(this)
				.setTitle(getString(R.string.loading))
				.build();
		iosDialog2.setCancelable(false);
		lv=findViewById(R.id.list_member);
		txt_total = findViewById(R.id.txt_total);
		btn_type01 = findViewById(R.id.btn_type01);
		btn_type01.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				// Clicking the day already selected does nothing; otherwise the day is switched,
				// every button is greyed, this one is turned green and the list is fetched again.
				if(!day.equals("1")){
					day = "1";
					btn_type_reset();
					btn_type01.setBackgroundResource(R.drawable.corner_green);
					Member();
				}
			}
		});
		btn_type02 = findViewById(R.id.btn_type02);
		btn_type02.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				if(!day.equals("2")) {
					day = "2";
					btn_type_reset();
					btn_type02.setBackgroundResource(R.drawable.corner_green);
					Member();
				}
			}
		});
		
		btn_type03 = findViewById(R.id.btn_type03);
		btn_type03.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				if(!day.equals("3")) {
					day = "3";
					btn_type_reset();
					btn_type03.setBackgroundResource(R.drawable.corner_green);
					Member();
				}
			}
		});
		
		btn_type04 = findViewById(R.id.btn_type04);
		btn_type04.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				if(!day.equals("4")) {
					day = "4";
					btn_type_reset();
					btn_type04.setBackgroundResource(R.drawable.corner_green);
					Member();
				}
			}
		});
		
		
		
		TextView txt_back = findViewById(R.id.txt_back);
		txt_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isFastDoubleClick())
				{
					return;
				}
				finish();
			}
		});
		
		// The reply is handled on the UI thread only after onCreate returns, so edit_search,
		// assigned below, is set by the time parsing reads its text.
		Member();
		
		edit_search = findViewById(R.id.edit_search);
		// Cleared before the watcher is attached, so this setText does not trigger a re-parse.
		edit_search.setText("");
		edit_search.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence text, int start, int before,int count)
			{
				
				// Any change re-filters the cached reply; with empty text, contains("") matches
				// every id, so all buyers come back.
				list.clear();
				list_item = new Mybaseadapter();
				lv.setAdapter(list_item);
				parseJSONWithJSONObject( jsonData_renew );
            }

            @Override
			public void beforeTextChanged(CharSequence text, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable editable) {
				
			}
		});

	}

	private void Member(){
		iosDialog2.show();
		// Request fields are the uid from HomeActivity.user and the current day, e.g. day "2"
		// after the second button is pressed.
		final HashMap map = new HashMap();
		map.put("uid",HomeActivity.user);
		map.put("day", day);
		Soap.XmlRequest("app_api/comm.aspx", "comm_member",map);
		Call master = Soap.Client.newCall(Soap.requestPost);
		master.enqueue(new okhttp3.Callback() {
			public void onResponse(Call call, Response response) throws IOException {
				final String bodystring = response.body().string();
				HomeActivity.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						iosDialog2.dismiss();
						// Only the text before the first '<' or blank line is treated as JSON,
						// e.g. '{"member":"3","data":[...]}<string>' yields the object. A body
						// that starts with '<' yields an empty piece and the busy message.
						String array[] = bodystring.split("<|\r\n\r\n");
						if (array[0] == null || array[0].length() == 0) {
							Soap.Message(getString(R.string.system_busy),Member.this);
						}else{
							try {
								JSONObject jsonObject = new JSONObject(array[0]);
								String member = jsonObject.getString("member");
								txt_total.setText("全部共"+member+"位買家");
								// Cached only after "member" is read, so a reply without it throws
								// first, keeps the previous cache and rows, and shows the busy
								// message.
								jsonData_renew = array[0];

								list.clear();
								list_item = new Mybaseadapter();
								lv.setAdapter(list_item);

								parseJSONWithJSONObject(array[0]);
							} catch (JSONException e) {
								e.printStackTrace();
								Soap.Message(getString(R.string.system_busy),Member.this);
							}
						}
					}
				});
			}
			public void onFailure(Call call, IOException e) {
				HomeActivity.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						iosDialog2.dismiss();
						Soap.Message(getString(R.string.system_busy),Member.this);
					}
				});
			}
		});
	}
	
	private void btn_type_reset()
	{
		// Clearing the search fires the watcher, which re-renders the previously cached day until
		// the new reply replaces it.
		edit_search.setText("");
		btn_type01.setBackgroundResource(R.drawable.corner_gray);
		btn_type02.setBackgroundResource(R.drawable.corner_gray);
		btn_type03.setBackgroundResource(R.drawable.corner_gray);
		btn_type04.setBackgroundResource(R.drawable.corner_gray);
	}
	
	public void parseJSONWithJSONObject(String jsonData) {
		if (jsonData != null) {
			try {
				JSONObject jsonObjectAll = new JSONObject(jsonData);
				if(jsonObjectAll.length() != 0)
				{
					// Each entry of data needs userid, amt and comm; an entry missing one is
					// skipped by the inner catch while the others still load.
					JSONArray jsonArray = jsonObjectAll.getJSONArray("data");
					
					if(jsonArray.length() <= 0)
					{
						// An empty data array hides the list view instead of showing an empty
						// list.
						lv.setVisibility(View.GONE);
					}
					else
					{
						lv.setVisibility(View.VISIBLE);
					}
					
					for (int i = 0; i < jsonArray.length(); i++) { 
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						try
						{
							String userid = jsonObject.getString("userid");
							String amt = jsonObject.getString("amt");
							String comm = jsonObject.getString("comm");
							
							// Keep only buyers whose id matches the search text
							if(userid.contains(edit_search.getText().toString()))
							{
								map.put("userid",userid );
								map.put("amt",amt );
								map.put("comm",comm );
								list.add(map);
							}
							
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					// Sent even when no id matched, so the emptied list is still redrawn.
					handler01.sendEmptyMessageDelayed(1, 100);
				}
        			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class Mybaseadapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			// A row is inflated and its three TextViews stored in its tag only when no recycled
			// view is passed in; otherwise the stored holder is reused.
			if (convertView == null) {
				convertView = HomeActivity.getInstance().getLayoutInflater().inflate(R.layout.member_list, null);
				holder.txt_id = convertView.findViewById(R.id.txt_id);
				holder.txt_amt = convertView.findViewById(R.id.txt_amt);
				holder.txt_comm = convertView.findViewById(R.id.txt_comm);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.txt_id.setText(list.get(position).get("userid").toString());
			// Amount and commission show the server strings with a "$" prefix, e.g. amt "150"
			// appears as "$150".
			holder.txt_amt.setText("$"+list.get(position).get("amt").toString());
			holder.txt_comm.setText("$"+list.get(position).get("comm").toString());
			return convertView;
		}
	}

	static final class ViewHolder {
		TextView txt_id, txt_amt, txt_comm;
	}
}
