/*
 * Shows the diagnosis records for one member and order as a pull-to-refresh list. Pulling down
 * reloads page 1 and pulling up requests the page after pageNumber. Each request runs on its own
 * thread, calls homePageForDoctor and posts the parsed response map to mhandler. mhandler stops
 * the spinner, updates pageNumber, pageEnd and list_map, and refreshes CustomAdapter. The
 * arguments must carry otherMemberID, orderID and orderType before onCreate reads them. Tapping a
 * row opens DiagnosisInputActivity with that row's medicalID.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.diagnosisrecord;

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
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.DiagnosisInputActivity;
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

public class DiagnosisRecordFragment extends Fragment{
	private final static String	TAG				= DiagnosisRecordFragment.class.getName();
	private Bundle bundle;
	
	private View view;

	/**
	 * Holds the "data" object of the most recent successful response.
	 */
	private Map<String, Object> map_obj = new HashMap<String, Object>();
	/**
	 * Shared with the adapter: a refresh replaces it with the new page and passes that list back
	 * to the adapter, while load-more appends into it.
	 */
	private List<Map<String, Object>> list_map = new ArrayList<Map<String, Object>>();
	private PullToRefreshListView	mPullRefreshListView;
	private ListView				mListView;
	private CustomAdapter			adapter;
	/**
	 * Message codes that select the branch taken in mhandler.
	 */
	private static final int		RefreshComplete		= 11;
	private final int				UpdateList			= 10000;
	private final int				LoadMore			= 10001;

	
	private String otherMemberID ;
	/**订单ID*/
	private String orderID;
	/**订单类型*/
	private String orderType;
	private String caseHis;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments must not be null here, or reading the three ids throws.
		bundle = getArguments();
		otherMemberID = bundle.getString("otherMemberID");
		orderID = bundle.getString("orderID");
		orderType = bundle.getString("orderType");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.work_sub_fragment, container,false);

		// The adapter starts on the empty list_map; nothing is fetched until the user pulls.
		adapter = new CustomAdapter(getActivity(), R.layout.casehistory_list_adapter, list_map);
		mPullRefreshListView = (PullToRefreshListView)view . findViewById(R.id.work_list);
		// BOTH enables the pull-down header and the pull-up footer; the (true, false) label
		// proxies below target the header and (false, true) the footer.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setPullLabel(getString(R.string.pull_to_refresh));
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getString(R.string.refreshing));
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getString(R.string.release_to_refresh));

		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.pull_to_load));
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_load));

		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// 下拉刷新
				Log.i(TAG, "pull-to-refresh");
				updateList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// 上拉加载更多
				Log.i(TAG, "pull-to-load-more");
				loadMore();
			}

		});

		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener()
		{
			@Override
			public void onLastItemVisible()
			{
			}
		});

		mListView = mPullRefreshListView.getRefreshableView();
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			// 列表项事件
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Log.i("", "onItemClick position-1 = mPosition = " + (position > 0 ? position - 1 : 0));
				// Shifts the clicked index down by one, clamped at 0, before indexing list_map;
				// e.g. position 3 reads entry 2.
				position = position > 0 ? position - 1 : 0;
				Bundle bundle = new Bundle();
				bundle.putString("id", list_map.get(position).get("medicalID").toString());
				startActivity(new Intent(getActivity(), DiagnosisInputActivity.class).putExtras(bundle));//打开诊断信息录入
			}
		});

		return view;
	}

	// UpdateList界面刷新列表
	public void updateList()
	{
		// The request runs off the calling thread, and the result is handed to mhandler so list
		// and view changes happen on mhandler's thread.
		new Thread()
		{
			public void run()
			{
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("otherMemberID", otherMemberID);
				param.put("orderID", orderID);
				param.put("orderType", orderType);
				param.put("caseHis", "1");
				// A refresh always asks for page 1, whatever pageNumber currently holds.
				param.put("pageNumber", "1");
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/caseHistory/homePageForDoctor?", param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = UpdateList;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}

	private void loadMore()
	{
		// Once an empty page has been seen, pulling up only ends the spinner; pulling down clears
		// pageEnd again.
		if (pageEnd)
		{
			// 已到最末，不再加载（可下拉刷新）
			cancelRefresh();
		}
		else
		{
			new Thread()
			{
				public void run()
				{
					HashMap<String, String> param = new HashMap<String, String>();
	    			param.put("resultType", "json");
	    			param.put("token", PublicParams.Token);
	    			param.put("otherMemberID", otherMemberID);
	    			param.put("orderID", orderID);
	    			param.put("orderType", orderType);
	    			param.put("caseHis", "1");
	    			// Asks for the page after the last one reported; after a response with
	    			// pageNumber 2 this sends "3".
	    			param.put("pageNumber", String.valueOf(pageNumber+1));
	    			JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/caseHistory/homePageForDoctor?", param, null);
					Map<String, Object> map = JSONUtil.getMap(json.toString());
					Message msg = mhandler.obtainMessage();
					msg.what = LoadMore;
					msg.obj = map;
					mhandler.sendMessage(msg);
				}
			}.start();
		}
	}

	/**
	 * Created as a field with no Looper given, so it runs on the thread that constructs the
	 * fragment.
	 */
	private Handler	mhandler	= new Handler()
								{

									@Override
									public void handleMessage(Message msg)
									{
										// Any exception from missing keys or malformed data is
										// dropped, which leaves the list unchanged.
										try
										{
											switch (msg.what) {
											case RefreshComplete:	// 刷新控件
												mPullRefreshListView.onRefreshComplete();
												break;
											case UpdateList: 	   // 刷新或更新列表
												// Each response branch ends the spinner first, so it
												// stops even when parsing later fails.
												mPullRefreshListView.onRefreshComplete();
												pageEnd = false;
												// retCode 0 shows retMsg as a toast and 1 means
												// success; any other value changes nothing beyond
												// ending the refresh.
												if(((Map)msg.obj).get("retCode") . equals(0)){
													Utils.showToast(getActivity(), ((Map)msg.obj).get("retMsg").toString());
												}else if(((Map)msg.obj).get("retCode") . equals(1)){
													map_obj = JSONUtil.getMap(((Map)msg.obj).get("data").toString());
													// Takes the page number from the server's reply
													// rather than from the requested value.
													pageNumber = Integer.valueOf(map_obj.get("pageNumber").toString());
													list_map = JSONUtil.getList(map_obj.get("caseMedicals").toString());
													adapter.notifyDataSetChanged(list_map);
													
													// An empty first page sets pageNumber back to 0 and
													// blocks load-more until the next refresh.
													if(list_map.isEmpty()){
														pageEnd = true;
														pageNumber = 0;
													}else{
														pageEnd = false;
													}
												}
												break;
											case LoadMore:
												mPullRefreshListView.onRefreshComplete();
												if(((Map)msg.obj).get("retCode") . equals(0)){
													Utils.showToast(getActivity(), ((Map)msg.obj).get("retMsg").toString());
												}else if(((Map)msg.obj).get("retCode") . equals(1)){
													map_obj = JSONUtil.getMap(((Map)msg.obj).get("data").toString());
													pageNumber = Integer.valueOf(map_obj.get("pageNumber").toString());
													List<Map<String, Object>> tmp_list = new ArrayList<Map<String, Object>>();
													tmp_list = JSONUtil.getList(map_obj.get("caseMedicals").toString());
													// An empty page marks the end and leaves the list as
													// it was; pageNumber still takes the server's value.
													if(tmp_list.isEmpty()){
														pageEnd = true;
													}else{
														pageEnd = false;
														list_map.addAll(tmp_list);
														adapter.notifyDataSetChanged(list_map);
														if (adapter.getCount() > 0)
														{
															// Scrolls to the last row so the newly appended
															// records come into view.
															mListView.setSelection(adapter.getCount() - 1);
														}
													}
												}
												break;
											default:
												super.handleMessage(msg);
												break;
											}
										}catch(Exception e){
											
										}
									}
								};

	/**
	 * 结束刷新状态
	 */
	private void cancelRefresh()
	{
		// Ends the spinner through a message, so it runs later on mhandler's thread instead of
		// inside the pull callback.
		Message msg = mhandler.obtainMessage();
		msg.what = RefreshComplete;
		mhandler.sendMessage(msg);
	}

	/**
	 * Last page number the server reported, used by loadMore to compute the next request.
	 */
	private int	pageNumber	= 0;
	boolean	pageEnd	= false;

	/**
	 * Fills each row with the diagnosis result and creation time of one record map.
	 */
	class CustomAdapter extends BaseAdapter implements ListAdapter
	{
		private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		private Context context;
		private int resource;
		private ViewHolder holder = null;

		/**
		 * @param activity
		 *            上下文
		 * @param R_layout_id
		 *            布局ID
		 * @param list_map
		 *            数据
		 */
		public CustomAdapter(Context activity, int R_layout_id, List<Map<String, Object>> list_map)
		{
			this.context = activity;
			this.list = list_map;
			this.resource = R_layout_id;
		}

		/**
		 * Swaps in the given list before notifying, which keeps the adapter on the same list
		 * object as the fragment's list_map.
		 */
		public void notifyDataSetChanged(List<Map<String, Object>> list_tmp){
			this.list = list_tmp;
			super.notifyDataSetChanged();
		}

		public List<Map<String, Object>> getListSet()
		{
			return this.list;
		}

		public int getCount()
		{
			return list.size();
		}

		public Object getItem(int position)
		{
			return list.get(position);
		}

		public long getItemId(int position)
		{
			// Row ids are simply positions, so they are not stable across refreshes.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{

			if (convertView == null)
			{
				// Inflation and holder setup run while holding the fragment's monitor.
				synchronized (DiagnosisRecordFragment.this)
				{
					convertView = getActivity().getLayoutInflater().inflate(resource, parent, false);
					holder = new ViewHolder();
					holder.txt1 = (TextView) convertView.findViewById(R.id.txt_diseasename);
					holder.txt2 = (TextView) convertView.findViewById(R.id.txt_date);
					convertView.setTag(holder);
				}
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			String result = list.get(position).get("diagnoseResult").toString();
			// An empty diagnoseResult shows the default_casName string instead.
			if(result . isEmpty()) result = getString(R.string.default_casName);
			holder.txt1.setText(result);
	
			String createDate = "";
			
			try
			{
				// Reformats createTime as "yyyy-MM-dd HH:mm"; when it cannot be parsed, the raw
				// string is shown.
				createDate = DateUtils.FormatTime(
						list.get(position).get("createTime").toString(),
						"yyyy-MM-dd HH:mm");
				
			}
			catch (ParseException e)
			{
				e.printStackTrace();
				createDate = list.get(position).get("createTime").toString();
			}
			holder.txt2.setText(createDate);

			return convertView;
		}

		class ViewHolder
		{
			/**
			 * txt1 shows the diagnosis result and txt2 the formatted date.
			 */
			TextView txt1;
			TextView txt2;
		}
	}
}
