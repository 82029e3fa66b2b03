/*
 * Supplies the operation-log tab of the bed-management screen. createTabContent builds a
 * pull-to-refresh list: pulling down calls refreshLog and pulling up calls loadMore. Both methods
 * fetch the operateLog endpoint on a new thread and pass the parsed reply to mhandler, which runs
 * on the main thread and either toasts the server's retMsg or updates the LogListAdapter. A
 * refresh resets pageNumber to 1 and replaces the adapter's list. A load-more increments
 * pageNumber and appends through addList, so the shared pageNumber field is what links each
 * pull-up to the page after the last one fetched.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.aboutbedmanagement;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AboutBedLog implements TabHost.TabContentFactory{
	private AboutBedManagementMainActivity context;
	private PullToRefreshListView logListView;
	/**
	 * Last page requested. refreshLog resets it to 1 and loadMore advances it before each request,
	 * so the first pull-up after a refresh asks for page 2.
	 */
	private int pageNumber=1;
	private LogListAdapter adapter;
	
	
	/**
	 * Message codes that tell mhandler whether a reply should be appended to the list or replace
	 * it.
	 */
	private final int LOAD_MORE = 10000;
	private final int REFRESH_LOG = 10001;
	
	public AboutBedLog(AboutBedManagementMainActivity context) {
		this.context=context;
	}
	
	@Override
	public View createTabContent(String tag) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.about_bed_log, null);
		logListView=(PullToRefreshListView)view.findViewById(R.id.about_bed_log_listview);
		// BOTH enables the pull-down header and the pull-up footer. The label calls below set them
		// separately: proxy (true,false) is the header and (false,true) is the footer.
		logListView.setMode(PullToRefreshBase.Mode.BOTH);
		logListView.getLoadingLayoutProxy(true, false).setPullLabel(context.getString(R.string.pull_to_refresh));
		logListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(context.getString(R.string.refreshing));
		logListView.getLoadingLayoutProxy(true, false).setReleaseLabel(context.getString(R.string.release_to_refresh));
		logListView.getLoadingLayoutProxy(false, true).setPullLabel(context.getString(R.string.pull_to_load));
		logListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(context.getString(R.string.loading));
		logListView.getLoadingLayoutProxy(false, true).setReleaseLabel(context.getString(R.string.release_to_load));  
		logListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refreshLog();
			}
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadMore();
			}
		});
		// The adapter starts on an empty list so the view can be shown before the first reply
		// arrives; the refreshLog call below then fills it.
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		adapter = new LogListAdapter(context,list);
		logListView.setAdapter(adapter);
		refreshLog();
		return view;
	}
	
	/**
	 * Runs on the thread that created this object, so list and toast updates happen there rather
	 * than on the fetch threads. onRefreshComplete comes first in both cases so the pull indicator
	 * stops whatever the reply holds. retCode 0 shows retMsg, retCode 1 reads the rows from
	 * data.list, and any other value only ends the indicator.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case LOAD_MORE:
				logListView.onRefreshComplete();
				if(((Map<String, Object>) msg.obj).get("retCode").equals(0)){
					Utils.showToast(context,((Map<String, Object>) msg.obj).get("retMsg").toString());
				}else if(((Map<String, Object>) msg.obj).get("retCode").equals(1)){
					// data is itself a JSON object whose list member holds the log rows, so it is
					// parsed twice.
					Map<String, Object> dataMap=JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data").toString());
					List<Map<String, Object>> addList=JSONUtil.getList(dataMap.get("list").toString());
					addList(addList);
				}
				break;
			case REFRESH_LOG:
				logListView.onRefreshComplete();
				if(((Map<String, Object>) msg.obj).get("retCode").equals(0)){
					  Utils.showToast(context,((Map<String, Object>) msg.obj).get("retMsg").toString());
				}else if(((Map<String, Object>) msg.obj).get("retCode").equals(1)){
					Map<String, Object> dataMap=JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data").toString());
					List<Map<String, Object>>logList=JSONUtil.getList(dataMap.get("list").toString());	
					// Replaces the adapter's list with this page instead of appending to it, which
					// is what makes a pull-down a full reload.
					adapter.notifyDataSetChanged(logList);
				}
				break;
			}
		};
	};
	/**
	 * 加载更多
	 */
	public void loadMore(){
		new Thread(){
			public void run(){
				HashMap<String,String> param =new HashMap<String, String>();
				// Both load paths fetch pages of 100 rows.
				param.put("pageSize", "100");
				// Incremented before the request, so after a refresh the first load-more sends
				// pageNumber 2, the next sends 3.
				pageNumber=pageNumber +1;
				param.put("pageNumber", Integer.toString(pageNumber));
				// The token travels in the query string, while pageSize and pageNumber go in the
				// param map.
				JSONObject json=HttpHelper.HttpGetConnHelp(context, 
						"/api/doctor/orderBedManage/operateLog?resultType=json&token="+PublicParams.Token, param, null);
				Map<String,Object> map=JSONUtil.getMap(json.toString());
		        Message msg=mhandler.obtainMessage();
		        msg.what=LOAD_MORE;
		        msg.obj=map;
		        mhandler.sendMessage(msg);
				}
		}.start();
	}
	

	/**
	 * 刷新日志列表
	 */
	public void refreshLog(){
		new Thread(){
			public void run(){
				// Resets paging so the next loadMore continues from page 2. No pageNumber
				// parameter is sent on a refresh.
				pageNumber=1;
				HashMap<String,String> param=new HashMap<String, String>();
				param.put("pageSize", "100");
				JSONObject json=HttpHelper.HttpGetConnHelp(context, 
						"/api/doctor/orderBedManage/operateLog?resultType=json&token="+PublicParams.Token, param, null);
				Map<String,Object> map=JSONUtil.getMap(json.toString());
		        Message msg=mhandler.obtainMessage();
		        msg.what=REFRESH_LOG;
		        msg.obj=map;
		        mhandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * 添加指定的日志列表到日志列表中
	 * @param addList
	 */
	public void addList(List<Map<String,Object>> addList){
		// An empty page means no further rows came back, so the user gets a toast and the adapter
		// is left untouched.
		if(addList.isEmpty()) {
			Utils.showToast(context, "无更多日志信息");
		} else {
			adapter.addList(addList);
			adapter.notifyDataSetChanged();
		}
	}
	
	
    /**
     * Adapter for the list of operation log items.
     */
    private class LogListAdapter extends BaseAdapter {
        private Context context;
        /**
         * Held by reference: addList appends to it, and notifyDataSetChanged(List) swaps it for
         * the caller's list.
         */
        private List<Map<String,Object>> list;

        public LogListAdapter(Context context, List<Map<String,Object>> allList) {
            this.context = context;
            this.list=allList;
        }
        
        public void addList(List<Map<String,Object>> addList){
        	list.addAll(addList);
        }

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
			// Row ids are just positions, so they shift when the list is replaced.
			return position;
		}
		/**
		 * 重载带列表参数的notifyDataSetChanged()方法
		 * @param list
		 */
		public void notifyDataSetChanged(List<Map<String,Object>> list) {
		       this.list=list;
		       super.notifyDataSetChanged();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call instead of reusing convertView. Each row map must
			// hold memberName, operation and createTime, because toString is called on each of
			// them.
			View view = LayoutInflater.from(context).inflate(R.layout.about_bed_log_item,null);
			TextView memberNameTextView=(TextView)view.findViewById(R.id.about_bed_log_item_membername);
			TextView operationTextView=(TextView)view.findViewById(R.id.about_bed_log_item_operation);
			TextView createTimeTextView=(TextView)view.findViewById(R.id.about_bed_log_item_createtime);
			memberNameTextView.setText(list.get(position).get("memberName").toString());
			operationTextView.setText(list.get(position).get("operation").toString());
			createTimeTextView.setText(list.get(position).get("createTime").toString());
			return view;
		}
		
    }
}
