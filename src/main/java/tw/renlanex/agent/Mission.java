/*
 * Shows the user's missions as rows with a title, subject, progress bar and progress text.
 * onCreate loads once through Bonus(), which posts the uid through Soap. On the UI thread, Bonus()
 * clears the shared static list, installs a fresh adapter and hands the reply's leading JSON to
 * parseJSONWithJSONObject. Pull-to-refresh calls Bonus() again. The parser fills the list from the
 * msg array, and handler01 triggers the redraw 100 ms later.
 */
package tw.renlanex.agent;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gmail.samehadar.iosdialog.IOSDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class Mission extends AppCompatActivity {
	IOSDialog iosDialog2;
	
	/**
	 * Static, so the list, list view and adapter are shared by every instance of this screen;
	 * Bonus() replaces the adapter on each reply.
	 */
	private static ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private static ListView lv;
	private static TextView no_data;
	private static Mybaseadapter list_item;
	private SwipeRefreshLayout swipe_refresh_layout;
	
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
		setContentView(R.layout.page_mission);
		
		iosDialog2 = new IOSDialog.Builder(this)
				.setTitle(getString(R.string.loading))
				.build();
		iosDialog2.setCancelable(false);
		lv=findViewById(R.id.MissionList);

		Bonus();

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

		swipe_refresh_layout = findViewById(R.id.swipe_refresh);
		swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The spinner is stopped after 2000 ms even if the request is still pending; the
				// response and failure paths also stop it when they run.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Stop refresh animation
						swipe_refresh_layout.setRefreshing(false);
					}
				}, 2000);
				Bonus();
			}
		});

	}

	private void Bonus(){
		iosDialog2.show();
		final HashMap map = new HashMap();
		map.put("uid",HomeActivity.user);
		Soap.XmlRequest("app_api/bonus.aspx", "bonus",map);
		Call master = Soap.Client.newCall(Soap.requestPost);
		master.enqueue(new okhttp3.Callback() {
			public void onResponse(Call call, Response response) throws IOException {
				final String bodystring = response.body().string();
				HomeActivity.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						iosDialog2.dismiss();
						swipe_refresh_layout.setRefreshing(false);

						// Only the text before the first '<' or blank line is parsed as JSON; a
						// body that starts with '<' leaves an empty piece and shows the busy
						// message without clearing the list.
						String array[] = bodystring.split("<|\r\n\r\n");
						if (array[0] == null || array[0].length() == 0) {
							Soap.Message(getString(R.string.system_busy),Mission.this);
						}else{
							// The list is cleared and a new adapter set before parsing, so a reply
							// that then fails to parse leaves an empty list on screen.
							list.clear();
							list_item = new Mybaseadapter();
							lv.setAdapter(list_item);

							parseJSONWithJSONObject(array[0]);
						}
					}
				});
			}

			public void onFailure(Call call, IOException e) {
				HomeActivity.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						iosDialog2.dismiss();
						Soap.Message(getString(R.string.system_busy),Mission.this);
						// Stop refresh animation
						swipe_refresh_layout.setRefreshing(false);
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
					// Each entry needs msg, now, target, title and subject; an entry missing one
					// is skipped by the inner catch while the others still load.
					JSONArray jsonArray = jsonObjectAll.getJSONArray("msg");
					
					if(jsonArray.length() <= 0)
					{
						// An empty msg array hides the list view.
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
							String msg = jsonObject.getString("msg");
							String now = jsonObject.getString("now");
							String target = jsonObject.getString("target");
							String title = jsonObject.getString("title");
							String subject = jsonObject.getString("subject");
							
							map.put("target", target);
							map.put("now", now);
							map.put("msg",msg );
							map.put("title",title );
							map.put("subject",subject );
							
							
							list.add(map);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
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
			if (convertView == null) {
				convertView = HomeActivity.getInstance().getLayoutInflater().inflate(R.layout.mission_list, null);
				holder.progressBar = convertView.findViewById(R.id.progressBar);
				holder.txt_BarValue = convertView.findViewById(R.id.txt_BarValue);
				holder.title = convertView.findViewById(R.id.title);
				holder.subject = convertView.findViewById(R.id.subject);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// target becomes the bar's maximum and now its progress, e.g. target "10" with now "4"
			// fills the bar to 40%. Both values must be integer strings, or Integer.parseInt
			// throws here.
			holder.progressBar.setMax(Integer.parseInt(list.get(position).get("target").toString()));
			holder.progressBar.setProgress(Integer.parseInt(list.get(position).get("now").toString()));
			// The text beside the bar is the entry's msg field as received.
			holder.txt_BarValue.setText(list.get(position).get("msg").toString());
			holder.title.setText(list.get(position).get("title").toString());
			holder.subject.setText(list.get(position).get("subject").toString());
			
			return convertView;
		}
	}

	/**
	 * Holds a row's views in its tag so they are looked up once per inflated row.
	 */
	static final class ViewHolder {
		ProgressBar progressBar;
		TextView txt_BarValue;
		TextView title;
		TextView subject;
	}
	
	
}
