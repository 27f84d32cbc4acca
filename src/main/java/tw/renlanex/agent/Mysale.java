/*
 * Shows a ranked list of items, each with image, name and sale figure, for the user's station.
 * onCreate calls Hot_item(), which posts uid and station through Soap. On the UI thread, the
 * reply's leading piece must parse as JSON before the shared static list is cleared, a new adapter
 * is set and parseJSONWithJSONObject fills rows from the item array. Rank numbers come from array
 * position, and handler01 triggers the redraw 100 ms later.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gmail.samehadar.iosdialog.IOSDialog;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mysale extends AppCompatActivity {
	IOSDialog iosDialog2;
	
	/**
	 * Static, so the list, list view and adapter are shared by every instance of this screen; each
	 * accepted reply installs a new adapter.
	 */
	private static ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private static ListView lv;
	private static TextView no_data;
	private static Mybaseadapter list_item;
	
	
	/**
	 * Parsing sends what=1 with a 100 ms delay; this then calls notifyDataSetChanged on the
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
		setContentView(R.layout.page_mysale);
		
		iosDialog2 = new IOSDialog.Builder(this)
				.setTitle(getString(R.string.loading))
				.build();
		iosDialog2.setCancelable(false);
		lv=findViewById(R.id.list_slae);
		
		
		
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
		
		
		Hot_item();

	}

	private void Hot_item(){
		iosDialog2.show();
		final HashMap map = new HashMap();
		map.put("uid",HomeActivity.user);
		map.put("station", HomeActivity.station);
		Soap.XmlRequest("app_api/item_ratio.aspx", "hot_item",map);
		Call master = Soap.Client.newCall(Soap.requestPost);
		master.enqueue(new okhttp3.Callback() {
			public void onResponse(Call call, Response response) throws IOException {
				final String bodystring = response.body().string();
				HomeActivity.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						iosDialog2.dismiss();
						// Only the text before the first '<' or blank line is treated as JSON; a
						// body that starts with '<' leaves an empty piece and shows the busy
						// message.
						String array[] = bodystring.split("<|\r\n\r\n");
						if (array[0] == null || array[0].length() == 0) {
							Soap.Message(getString(R.string.system_busy),Mysale.this);
						}else{
							try {
								// Built only to check that the piece is valid JSON; a
								// JSONException skips the clear and parse, leaving the previous
								// rows and showing no message.
								JSONObject jsonObject = new JSONObject(array[0]);

								list.clear();
								list_item = new Mybaseadapter();
								lv.setAdapter(list_item);

								parseJSONWithJSONObject(array[0]);
							} catch (JSONException e) {
								e.printStackTrace();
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
						Soap.Message(getString(R.string.system_busy),Mysale.this);
					}
				});
			}
		});
	}
	
	public void parseJSONWithJSONObject(String jsonData) {
		if (jsonData != null) {
			try {
				JSONObject jsonObjectAll = new JSONObject(jsonData);
				if(jsonObjectAll.length() != 0)
				{
					// Each entry needs name, img and sale_item; an entry missing one is skipped by
					// the inner catch.
					JSONArray jsonArray = jsonObjectAll.getJSONArray("item");
					
					if(jsonArray.length() <= 0)
					{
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
							String name = jsonObject.getString("name");
							String img = jsonObject.getString("img");
							String sale_item = jsonObject.getString("sale_item");


							map.put("name", name);
							map.put("img", img);
							map.put("sale_item",sale_item );
							// Rank is the 1-based array index, e.g. the third entry gets 3, so a
							// skipped entry leaves a gap in the numbers.
							map.put("number",(i+1));
							list.add(map);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					handler01.sendEmptyMessageDelayed(1, 100);
					
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		        	{
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							

						}
					});
				}
				else
				{
					// A reply that is an empty JSON object shows the busy message instead of a
					// list.
					Soap.Message(getString(R.string.system_busy),this);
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
			if (convertView == null) {
				convertView = HomeActivity.getInstance().getLayoutInflater().inflate(R.layout.page_mysale_list, null);
				holder.txt_name = convertView.findViewById(R.id.txt_name);
				holder.txt_number = convertView.findViewById(R.id.txt_number);
				holder.img_sales = convertView.findViewById(R.id.img_sales);
				holder.rank = convertView.findViewById(R.id.rank);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// img is loaded as a URL and resized to 60 by 60, with the app icon shown while it
			// loads and if it fails.
			Picasso.with(getApplicationContext()).load(list.get(position).get("img").toString())
			.placeholder(R.drawable.icon).error(R.drawable.icon).resize(60, 60)
			.into(holder.img_sales);

			// Top three ranks show a medal instead of a number
			if(list.get(position).get("number").toString().equals("1"))
			{
				holder.rank.setBackgroundResource(R.drawable.medal_01);
				holder.rank.setText("");
			}
			else if(list.get(position).get("number").toString().equals("2"))
			{
				holder.rank.setBackgroundResource(R.drawable.medal_02);
				holder.rank.setText("");
			}
			else if(list.get(position).get("number").toString().equals("3"))
			{
				holder.rank.setBackgroundResource(R.drawable.medal_03);
				holder.rank.setText("");
			}
			else
			{
				// Both background and text are set in every branch because a recycled row may
				// still carry a medal or number from another position.
				holder.rank.setBackgroundResource(R.color.transparent);
				holder.rank.setText(list.get(position).get("number").toString());
			}

			holder.txt_name.setText(list.get(position).get("name").toString());
			// The sale figure is shown exactly as the server sent it.
			holder.txt_number.setText(list.get(position).get("sale_item").toString());
			return convertView;
		}
	}

	static final class ViewHolder {
		TextView txt_name, txt_number;
		ImageView img_sales;
		/**
		 * A Button used only to display either a medal background or the rank number.
		 */
		Button rank;
	}
	
	
}
