/*
 * Shows a paged, pull-to-refresh list of case records for one order and opens CaseShootActivity
 * for a tapped row. onCreate reads the member, order and order type from the arguments. Pulling
 * down calls updateList, which fetches page 1; pulling up calls loadMore, which fetches the next
 * page unless pageEnd is set. Both fetch on a background thread and post the parsed reply to
 * mhandler, which updates list_map, pageNumber and pageEnd and passes the list to the adapter.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.uploadlist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.caseshoot.CaseShootActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.DateUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.Log;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UploadListFragment extends Fragment {
	
	private final String TAG = UploadListFragment.class.getName();
	private final int Return_DeleteMedical = 10;
	/**
	 * Message code that only stops the refresh indicator; it is sent by cancelRefresh.
	 */
	private final int RefreshComplete = 11;
	private String caseHis ;
	private View view;
	private Bundle bundle ;
	private CustomAdapter adapter;
	private Map<String,Object> map_obj = new HashMap<String, Object>();
	private List<Map<String,Object>> list_map = new ArrayList<Map<String, Object>>();
	private PullToRefreshListView mPullRefreshListView;
	private ListView mListView;
	
	private String otherMemberID;
	private String orderID;
	private String orderType;
	/**
	 * Message codes for replies to updateList and loadMore; handleMessage uses them to choose
	 * between replacing the list and appending to it.
	 */
	private final int UpdateList = 10000;
	private final int LoadMore = 10001;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, so
	 * handleMessage runs there and can touch views that the fetch threads must not touch.
	 */
	private Handler mhandler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {

			// An exception, such as a missing key or a pageNumber that is not a number, ends
			// handling of that message with no toast and no list change.
			try {
				switch (msg.what) {
				case UpdateList:
					mPullRefreshListView.onRefreshComplete();
					pageEnd = false;
					// equals(0) is true only for a numeric retCode, so a string "0" or "1" reaches
					// neither branch and only the indicator is stopped.
					if(((Map<String, Object>) msg.obj).get("retCode").equals(0)){
						String msg_obj = ((Map<String, Object>) msg.obj)
								.get("retMsg").toString();
						Utils.showToast(getActivity(), msg_obj);
					}else if(((Map<String, Object>) msg.obj).get("retCode").equals(1)){
						// "data" holds a JSON object that is parsed again to read the server's
						// page number and the case list.
						map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data").toString());
						pageNumber = Integer.valueOf((map_obj.get("pageNumber").toString()));
						list_map = JSONUtil.getList(map_obj.get("caseInfos").toString());
						adapter.notifyDataSetChanged(list_map);
						// An empty first page sets pageEnd and resets pageNumber to 0, so a later
						// pull-up only stops the indicator and sends no request.
						if(list_map.isEmpty()){
							pageEnd = true;
							pageNumber=0;
						}else{
							pageEnd = false;
						}
					}
					break;
				case LoadMore:
					mPullRefreshListView.onRefreshComplete();
					if(((Map<String, Object>) msg.obj).get("retCode").equals(0)){
						String msg_obj = ((Map<String, Object>) msg.obj)
								.get("retMsg").toString();
						Utils.showToast(getActivity(), msg_obj);
					}else if(((Map<String, Object>) msg.obj).get("retCode").equals(1)){
						map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data").toString());
						pageNumber = Integer.valueOf((map_obj.get("pageNumber").toString()));
						List<Map<String,Object>> tmp_list = new ArrayList<Map<String,Object>>();
						tmp_list = JSONUtil.getList(map_obj.get("caseInfos").toString());
						// An empty page marks the end and leaves the rows already shown.
						// pageNumber is still taken from the reply.
						if(tmp_list.isEmpty()){
							pageEnd = true;
						}else{
							pageEnd = false;
							list_map.addAll(tmp_list);
							adapter.notifyDataSetChanged(list_map);
							// After appending, the view jumps to the last row; with 10 rows plus 5
							// new ones it selects index 14.
							if(adapter.getCount()>0){
							mListView.setSelection(adapter.getCount()-1);
						}
						}
					}
					break;
				case RefreshComplete:
					mPullRefreshListView.onRefreshComplete();
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			} catch (Exception e) {
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must be set before the fragment is created; with no arguments, the getString
		// calls below fail.
		bundle = getArguments();
		otherMemberID = bundle.getString("otherMemberID");
		orderID = bundle.getString("orderID");
		orderType = bundle.getString("orderType");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.work_sub_fragment, container, false);
		adapter = new CustomAdapter(getActivity(),
				R.layout.casehistory_list_adapter, list_map);
		/* 上拉加载 */
		mPullRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.work_list);
		// BOTH enables pulling at both ends. The proxy calls with (true, false) label the top
		// pull, and those with (false, true) label the bottom pull.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

		// 设置下拉刷新属性文字
		mPullRefreshListView
				.getLoadingLayoutProxy(true, false)
				.setPullLabel(getString(R.string.pull_to_refresh));
		mPullRefreshListView.getLoadingLayoutProxy(true, false)
				.setRefreshingLabel(getString(R.string.refreshing));
		mPullRefreshListView.getLoadingLayoutProxy(true, false)
				.setReleaseLabel(getString(R.string.release_to_refresh));

		// 加载更多时显示属性文字
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(
				getString(R.string.pull_to_load));
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel(getString(R.string.loading));
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setReleaseLabel(getString(R.string.release_to_load));

		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						Log.i(TAG, "pull-to-refresh");
						updateList();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						Log.i(TAG, "pull-to-load-more");
						loadMore();
					}
				});

		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
					}
				});

		mListView = mPullRefreshListView.getRefreshableView();
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int i;
				// The click position is treated as one more than the data index: position 3 opens
				// list_map entry 2, and position 0 is clamped to entry 0.
				if(position>0)
					i = position-1;
				else
				i = 0;
				Log.i("", "onItemClick position-1 = mPosition = " + i);
				
				Bundle bundle = new Bundle();
				// list_map is the same list the adapter holds, because every update either passes
				// the new list to the adapter or appends to it in place, so the index matches the
				// displayed row.
				bundle.putString("id", list_map.get(i).get("infoID").toString());
				bundle.putString("orderID", orderID);
				startActivity(new Intent(getActivity(),CaseShootActivity.class)
						.putExtras(bundle));

			}
		});

		return view;
	}

	/**
	 * Holds a reference to the fragment's list rather than a copy. notifyDataSetChanged(list)
	 * swaps in a new reference before asking the ListView to redraw.
	 */
	class CustomAdapter extends BaseAdapter implements ListAdapter {
		private ViewHolder holder = null;
		private Context context = null;
		private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		private int resource;

		public CustomAdapter(Context activity, int R_layout_id,
				List<Map<String, Object>> list_map) {
			context = activity;
			list = list_map;
			resource = R_layout_id;
		}

		public void notifyDataSetChanged(List<Map<String, Object>> list) {
			this.list = list;
			super.notifyDataSetChanged();
		}

		public List<Map<String, Object>> getListSet() {
			return list;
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

		/**
		 * Reuses a recycled row through its tagged ViewHolder, and inflates and tags a new one
		 * only when convertView is null. The holder field is reassigned on every call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				synchronized (UploadListFragment.this) {
					convertView = getActivity().getLayoutInflater().inflate(
							resource, parent, false);

					holder = new ViewHolder();
					holder.txt1 = (TextView) convertView
							.findViewById(R.id.txt_diseasename);
					holder.txt2 = (TextView) convertView
							.findViewById(R.id.txt_date);
					convertView.setTag(holder);
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.txt1.setText(list.get(position).get("caseName")
					.toString());
			String createTime = null;
			// If createTime cannot be parsed, the raw server string is shown instead of the
			// "yyyy-MM-dd HH:mm" form.
			try {
				createTime = DateUtils.FormatTime(list.get(position).get(
						"createTime").toString(), "yyyy-MM-dd HH:mm");
			} catch (ParseException e) {
				e.printStackTrace();
				createTime = list.get(position).get("createTime")
						.toString();
			}
			holder.txt2.setText(createTime);
			return convertView;
		}

		class ViewHolder {
			private TextView txt1;
			private TextView txt2;
		}
	}
	
	/**
	 * Always asks for page 1 with caseHis "2". The reply is posted as an UpdateList message, so
	 * its result replaces the whole list.
	 */
	public void updateList() {
		new Thread() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("otherMemberID", otherMemberID);
				param.put("orderID", orderID);
				param.put("orderType", orderType);
				param.put("caseHis", "2");
				param.put("pageNumber", "1");

				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/doctor/caseHistory/homePageForDoctor?", param, null);

				// The reply is converted to a map here, off the main thread, so the handler only
				// reads keys.
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = UpdateList;
				msg.obj = map;
				mhandler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * Last page number reported by the server; loadMore requests this value plus one.
	 */
	private int pageNumber = 0;

	/**
	 * With pageEnd set, no request is made and only the pull-up indicator is stopped. Otherwise
	 * the next page is fetched and appended by the LoadMore branch.
	 */
	private void loadMore() {
		if (pageEnd) {
			cancelRefresh();
		} else {
			new Thread() {
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("resultType", "json");
					param.put("token", PublicParams.Token);
					param.put("otherMemberID", otherMemberID);
					param.put("orderID", orderID);
					param.put("orderType", orderType);
					param.put("caseHis", "2");
					// After the server reports page 2, this requests "3".
					param.put("pageNumber", (pageNumber + 1)+"");
					JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
							"/api/doctor/caseHistory/homePageForDoctor?",
							param, null);
					Map<String, Object> map = JSONUtil.getMap(json.toString());
					Message msg = mhandler.obtainMessage();
					msg.what = LoadMore;
					msg.obj = map;
					mhandler.sendMessage(msg);
				};
			}.start();
		}
	}

	/**
	 * Set when a reply returns no cases. The UpdateList branch clears it before parsing, so a
	 * pull-down re-enables loading more.
	 */
	private boolean pageEnd = false;

	/**
	 * Stops the indicator by posting a message, so onRefreshComplete runs on a later pass of the
	 * handler's loop instead of inside the refresh callback.
	 */
	private void cancelRefresh() {
		Message msg = mhandler.obtainMessage();
		msg.what = RefreshComplete;
		mhandler.sendMessage(msg);
	}
}
