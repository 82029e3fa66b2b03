/*
 * Shows a doctor's inbox and outbox as one paged list under two tabs. The tabs share one adapter
 * and one datalist. Switching tabs empties the list, resets the paging cursor minID, bumps
 * loadGeneration and fetches again. getdatalist runs the HTTP GET on a background thread and posts
 * the parsed reply to mhandler. The handler drops replies from an older generation, appends new
 * rows and moves minID to the last row's messageID, so the next onLoad asks for the following
 * page. Tapping a row marks it read in memory and opens the message detail screen.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mymailbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.AutoListView;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyMailBoxActivity extends Activity implements AutoListView.OnLoadListener{

	private  enum mailState{
		recieve,
		send
	}
	/**
	 * Static, so every instance of this activity shares it; onCreate sets it back to recieve each
	 * time.
	 */
	private static mailState currentState ;
	private final int RECIEVE_BOX = 10000;
	private final int SEND_BOX = 10001;
	private List<Map<String,Object>> datalist = new ArrayList<Map<String,Object>>();
	
	private CustomAdapter adapter = new CustomAdapter();
	private AutoListView MyListView;
	/**
	 * Paging cursor sent as the minID parameter: empty for the first page, then the messageID of
	 * the last row loaded.
	 */
	private String minID = "";
	/**
	 * Bumped on every tab change; each request carries the value it started with, and the handler
	 * ignores replies whose value differs. For example, an inbox request started at 0 whose reply
	 * arrives after switching to the outbox (now 1) is discarded instead of mixed into the outbox
	 * rows.
	 */
	private int loadGeneration = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomTitleBar.initTitle(this,R.layout.my_mailbox,"我的信箱", "back","");
		currentState = mailState.recieve;
		final TabHost tab = (TabHost) findViewById(R.id.mail_tabhost);
		tab.setup();
		tab.addTab(tab.newTabSpec("tab1").setIndicator("收件箱")
				.setContent(new DummyTabFactory(this)));
		tab.addTab(tab.newTabSpec("tab2").setIndicator("发件箱")
				.setContent(new DummyTabFactory(this)));
		tab.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabID) {
				// The old tab's rows are cleared and the adapter refreshed before the new fetch,
				// so stale rows never show under the new tab.
				datalist.clear();
				adapter.notifyDataSetChanged();
				loadGeneration++;
				// Points MyListView at the list now shown, so the handler's onLoadComplete and
				// setResultSize act on the visible tab.
				MyListView = (AutoListView) tab.getCurrentView();
				minID = "";
				if(TextUtils.equals("tab1", tabID)){
					currentState = mailState.recieve;
				}else if(TextUtils.equals("tab2", tabID)){
					currentState = mailState.send;
				}
				getdatalist();
			}
			
		});
		getdatalist();
	}
	
	private void getdatalist(){
		// Captured on the UI thread before the thread starts, so a later tab change cannot alter
		// the value this request reports.
		final int generation = loadGeneration;
		switch(currentState){
		case recieve:
			new Thread(){
				public void run() {
					HashMap<String,String> param = new HashMap<String,String>();
					param.put("resultType", "json");
					param.put("token", PublicParams.Token);
					// minID is read when the thread runs, so it uses whatever cursor the last
					// handled reply left.
					param.put("minID", minID);
					JSONObject json = HttpHelper.HttpGetConnHelp(MyMailBoxActivity.this, "/api/doctor/message/inbox?", param, null);
					Map<String, Object> map = JSONUtil.getMap(json.toString());
					Message msg = mhandler.obtainMessage();
					msg.what = RECIEVE_BOX;
					// arg1 carries the generation back to the handler for the staleness check.
					msg.arg1 = generation;
					msg.obj =map;
					mhandler.sendMessage(msg);
				};
			}.start();
			break;
		case send:
			new Thread(){
				public void run() {
					HashMap<String,String> param = new HashMap<String,String>();
					param.put("resultType", "json");
					param.put("token", PublicParams.Token);
					param.put("minID", minID);
					JSONObject json = HttpHelper.HttpGetConnHelp(MyMailBoxActivity.this, "/api/doctor/message/outbox?", param, null);
					Map<String, Object> map = JSONUtil.getMap(json.toString());
					Message msg = mhandler.obtainMessage();
					msg.what = SEND_BOX;
					msg.arg1 = generation;
					msg.obj = map;
					mhandler.sendMessage(msg);
				};
			}.start();
			break;
		}
	}


	
	private class DummyTabFactory implements TabHost.TabContentFactory{
		private Context context;
		public DummyTabFactory(Context ctx) {
			this.context = ctx;
		}
		@Override
		public View createTabContent(String tag) {
			LayoutInflater.from(context);
			// Builds a new list view on each call and also stores it in the shared MyListView
			// field; all of them use the same adapter.
			MyListView = new AutoListView(context);
			MyListView.setAdapter(adapter);
			MyListView.setPageSize(20);
			MyListView.setOnLoadListener(MyMailBoxActivity.this);
			MyListView.setMinimumWidth(-1);
			MyListView.setMinimumHeight(-1);
			MyListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position,
						long id) {
					// Taps at a position at or past the adapter's count are ignored, so only data
					// rows open a message.
					if(position<adapter.getCount()){
						System.out.println(position);
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						
						Map<String, Object> temp = datalist.get(position);
						// Only the in-memory row is flagged as read (readState 1), so the unread
						// mark disappears on the next redraw.
						temp.put("readState", 1);
						datalist.set(position, temp);
						adapter.notifyDataSetChanged();//标记为已读
						
						
						bundle.putString("messageID", datalist.get(position).get("messageID")
								.toString());
						bundle.putString("msgTitle", datalist.get(position).get("msgTitle")
								.toString());
						bundle.putString("msgFromName", datalist	.get(position).get("msgFromName")
								.toString());
						bundle.putString("sendTime", datalist.get(position).get("sendTime").toString());
						bundle.putString("msgContent", datalist.get(position).get("msgContent")
								.toString());
						bundle.putString("handleType", datalist.get(position).get("handleType").toString());
						bundle.putString("handle", datalist.get(position).get("handle").toString());
						
						intent.putExtras(bundle);
						intent.setClass(MyMailBoxActivity.this, MyMailContentActiviry.class);
						startActivity(intent);
					}
				}
			});
			return MyListView;
		}
	}

	public class CustomAdapter extends BaseAdapter {
		
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		public void setList(List<Map<String,Object>> list){
			// After the first page this holds the activity's datalist itself, so later clears and
			// appends to datalist show through the adapter.
			this.list = list;
			System.out.println(list.size()+"-----------------------------------");
			super.notifyDataSetChanged();
		}
		ImageView mark;
		TextView textcontent;
		TextView textdate;
		RelativeLayout msgtext;
		Button button1;
		Button button2;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call, and the shared widget fields are overwritten
			// with that row's views.
			View view = LayoutInflater.from(MyMailBoxActivity.this).inflate(R.layout.my_mail_adapter, null);
			mark = (ImageView)view.findViewById(R.id.not_read_mark);
			textcontent = (TextView)view.findViewById(R.id.mymailtext);
			textdate = (TextView)view.findViewById(R.id.mymaildate);
			msgtext = (RelativeLayout)view.findViewById(R.id.mymailcontent);
			
			textcontent.setText(list.get(position).get("msgContent").toString());
			textdate.setText(list.get(position).get("sendTime").toString());
			// readState "0" shows the unread mark and "1" hides it; any other value leaves the
			// mark as the layout defines it.
			if(list.get(position).get("readState").toString().equals("0")){
				mark.setVisibility(View.VISIBLE);
			}
			else if(list.get(position).get("readState").toString().equals("1")){
				mark.setVisibility(View.INVISIBLE);
			}
			return view;
			
		}
	}
	
	
	private Handler mhandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case RECIEVE_BOX:
			case SEND_BOX:
				if(msg.arg1 != loadGeneration){
					break;
				}
				// Runs for any reply of the current generation, so the list's loading state ends
				// even when retCode is neither 0 nor 1.
				MyListView.onLoadComplete();
				// retCode 0 shows the server's retMsg and reports an empty result. retCode 1
				// parses the data array into rows and appends them.
				if(((Map)msg.obj).get("retCode").equals(0)){
					Utils.showToast(MyMailBoxActivity.this, ((Map)msg.obj).get("retMsg").toString());
					MyListView.setResultSize(0);
				}else if(((Map)msg.obj).get("retCode").equals(1)){
					List<Map<String, Object>> list = JSONUtil.getList(((Map)msg.obj).get("data").toString()); 
					MyListView.setResultSize(list.size());
					datalist.addAll(list);
					adapter.setList(datalist);
					
					if(list.size()!=0){						
						// An empty page leaves minID unchanged. Otherwise, if the last row has
						// messageID 57, the next request sends minID=57.
						minID = datalist.get(datalist.size()-1).get("messageID").toString();
					}
				}
				break;
			}
		}
	};
	@Override
	public void onLoad() {
		getdatalist();
	}
}
