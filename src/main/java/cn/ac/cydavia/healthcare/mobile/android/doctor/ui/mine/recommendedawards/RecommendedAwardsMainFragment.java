/*
 * Shows a paged list of referral rewards from the server, one row per referred person with a name
 * and an amount. onResume and pull-down call updateList, which fetches page 1 on a background
 * thread; pull-up calls loadMore, which fetches pageNumber + 1 unless the last page is known. Both
 * post the parsed JSON reply to mhandler on the main thread. The handler stops the pull animation,
 * stores the paging fields, and either replaces or extends list_map before handing it to
 * CustomAdapter. The paging fields are written only in the handler and read by the worker threads.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.recommendedawards;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.ClassMethodFieldName;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.Log;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RecommendedAwardsMainFragment extends Fragment {

	private final String TAG = ClassMethodFieldName.getCurrentClassName();
	/**
	 * Message codes for mhandler: LoadMore appends a page, RefreshComplete only stops the pull
	 * animation, and UpdateList replaces the list.
	 */
	private final int LoadMore = 0x0d;
	private final int RefreshComplete = 0x0c;
	private final static int UpdateList = 0x0a;
	/**
	 * Scratch holder for the parsed data object of a successful reply; it is emptied once its
	 * values are copied out.
	 */
	private Map<String, Object> map_obj = new HashMap<String, Object>();
	/**
	 * Rows now shown. Each map must hold recommendedName and payment for getView. A refresh
	 * replaces this object, and a load-more appends to it.
	 */
	private List<Map<String, Object>> list_map = new ArrayList<Map<String, Object>>();
	private boolean firstPage = false;
	/**
	 * Copied from the server's lastPage flag; while true, loadMore sends no request.
	 */
	private boolean lastPage = false;
	/**
	 * Page number of the last reply; load-more asks for the next one. Example: after a refresh
	 * returns page 1, a pull-up requests page 2.
	 */
	private int pageNumber = 1;
	/**
	 * Sent as a filter only when non-empty; onResume never sends it.
	 */
	private String paymentType = "";		//收款类型
	private String pageSize = "20";
	
	private LinearLayout recommendawards_head;
	private PullToRefreshListView mPullRefreshListView;
    private ListView    mListView;
	private CustomAdapter adapter;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		// Reloads page 1 each time the fragment returns to the foreground, so any extra pages
		// loaded earlier are dropped.
		HashMap<String, String> map = new HashMap<String, String>();
		updateList(map);
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.recommendawards_fragment, container, false);
		recommendawards_head = (LinearLayout)view.findViewById(R.id.recommendawards_head);
		TextView recommendawards_title1 = (TextView) recommendawards_head.findViewById(R.id.recommendawards_title1);
		String str_recommendawards_title1 = "姓名";
		recommendawards_title1.setText(str_recommendawards_title1);
		TextView recommendawards_title3 = (TextView) recommendawards_head.findViewById(R.id.recommendawards_title3);
		String str_recommendawards_title3 = "提成";
		recommendawards_title3.setText(str_recommendawards_title3);
		TextView recommendawards_title4 = (TextView) recommendawards_head.findViewById(R.id.recommendawards_title4);
		String str_recommendawards_title4 = "聊天";
		// INVISIBLE keeps the header column's space, matching rows where the fourth cell's
		// container is also INVISIBLE.
		recommendawards_title4.setVisibility(View.INVISIBLE);
		recommendawards_title4.setText(str_recommendawards_title4);
		// The adapter starts with the same list object as list_map; later replies hand it new
		// lists through notifyDataSetChanged(List).
		adapter = new CustomAdapter(this.getActivity(), R.layout.include_recommendawards_title, list_map);
		
        mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.recommendawards_listview);
        // BOTH enables pull-down refresh and pull-up load-more; the proxy calls below label the
        // header (start) and footer (end) separately.
        mPullRefreshListView.setMode(Mode.BOTH);
        mPullRefreshListView.getLoadingLayoutProxy(true, false).setPullLabel(getString(R.string.pull_to_refresh));
        mPullRefreshListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getString(R.string.refreshing));
        mPullRefreshListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getString(R.string.release_to_refresh));
        mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.pull_to_load));
        mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
        mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_load));
        
        mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.i(TAG, "pull-to-refresh");
	        	HashMap<String, String> map = new HashMap<String, String>();
	    		if (!paymentType.isEmpty()) {
	    			map.put("paymentType", paymentType);
	    		}
	    		updateList(map);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.i(TAG, "pull-to-load-more");
	        	HashMap<String, String> map = new HashMap<String, String>();
	    		if (!paymentType.isEmpty()) {
	    			map.put("paymentType", paymentType);
	    		}
	    		loadMore(map);
			}
        });
        
        mPullRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
            }
        });
        
        mListView = mPullRefreshListView.getRefreshableView();

        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
        
		return view;
    }
	
	/**
	 * Always asks for page 1, so a refresh discards loaded pages. The blocking HTTP call runs on a
	 * new thread, and its result goes through mhandler because views may only be touched on the
	 * main thread.
	 */
	private void updateList(final HashMap<String, String> map) {
		new Thread() {
			@Override
			public void run() {
				// The caller's map is copied into a new one, and the fixed keys put afterwards
				// overwrite any same-named caller keys.
				HashMap<String, String> param = new HashMap<String, String>();
				param.putAll(map);
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("pageNumber", "1");
				param.put("pageSize", pageSize);
				
				JSONObject json = HttpHelper.HttpGetConnHelp(RecommendedAwardsMainFragment.this.getActivity(), "/api/doctor/referralReward/index?", param, null);
				// The reply becomes a plain map so the handler can read retCode, retMsg and data
				// by key.
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = RecommendedAwardsMainFragment.UpdateList;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Built when the fragment is constructed on the main thread, so handleMessage runs there and
	 * may update views and the adapter.
	 */
	private Handler mhandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			// A reply can arrive after the fragment is detached; getActivity() would then be null
			// and getString would throw, so late replies are dropped.
			if (!RecommendedAwardsMainFragment.this.isAdded()) {
				return;
			}
			switch (msg.what) {
			case RecommendedAwardsMainFragment.UpdateList:
				// The animation is stopped first so it ends whatever the reply contains.
				mPullRefreshListView.onRefreshComplete();
				// 更新数据
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(RecommendedAwardsMainFragment.this.getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
					// data is parsed again from its string form; firstPage, lastPage, pageNumber
					// and list must all be present.
					map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data").toString());
					firstPage = Boolean.valueOf(map_obj.get("firstPage").toString());
					lastPage = Boolean.valueOf(map_obj.get("lastPage").toString());
					pageNumber = Integer.valueOf(map_obj.get("pageNumber").toString());
					// This is a new list object, and the adapter still holds the old one, so it
					// must be passed in or the old rows would stay on screen.
					list_map = JSONUtil.getList(map_obj.get("list").toString());
					map_obj.clear();
					adapter.notifyDataSetChanged(list_map);
				}
				break;
				
			case LoadMore:
				mPullRefreshListView.onRefreshComplete();
				// 加载更多
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(RecommendedAwardsMainFragment.this.getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
					// Same parsing as a refresh, but pageNumber now becomes the page just fetched,
					// for example 2 after the first pull-up.
					map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data").toString());
					firstPage = Boolean.valueOf(map_obj.get("firstPage").toString());
					lastPage = Boolean.valueOf(map_obj.get("lastPage").toString());
					pageNumber = Integer.valueOf(map_obj.get("pageNumber").toString());
					List<Map<String, Object>> tmp_list = new ArrayList<Map<String, Object>>();
					tmp_list = JSONUtil.getList(map_obj.get("list").toString());
					// An empty page adds nothing and only shows the end-of-list toast; lastPage
					// has still been taken from this reply.
					if(tmp_list.isEmpty()){
						Utils.showToast(RecommendedAwardsMainFragment.this.getActivity(), getString(R.string.end_of_list));
					}
					else{
						// Appends to the list the adapter already holds, then notifies it so the
						// new rows are drawn.
						list_map.addAll(tmp_list);
						adapter.notifyDataSetChanged(list_map);
					}
				}
				break;
				
			// Sent by cancelRefresh when loadMore made no request, so the footer animation still
			// stops.
			case RefreshComplete:
				mPullRefreshListView.onRefreshComplete();
				break;
				
			default:
				super.handleMessage(msg);
			}
		}
	};
	
	/**
	 * Fetches the page after pageNumber, or, once the last page is known, only shows the
	 * end-of-list toast.
	 */
	private void loadMore(final HashMap<String, String> map){
		if (lastPage) {
			// 显示提示信息
			cancelRefresh();
			Utils.showToast(RecommendedAwardsMainFragment.this.getActivity(), getString(R.string.end_of_list));
		}else{
			new Thread() {
				@Override
				public void run() {
					HashMap<String, String> param = new HashMap<String, String>();
					param.putAll(map);
					param.put("resultType", "json");
					param.put("token", PublicParams.Token);
					// Example: with pageNumber 3 from the last reply, this asks for page 4. The
					// value is read when the thread runs.
					param.put("pageNumber", String.valueOf(pageNumber + 1));
					param.put("pageSize", pageSize);
					
					JSONObject json = HttpHelper.HttpGetConnHelp(RecommendedAwardsMainFragment.this.getActivity(), "/api/doctor/referralReward/index?", param, null);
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
	 * Posts RefreshComplete rather than calling onRefreshComplete directly, so the stop runs on a
	 * later pass of the main loop, after the pull callback returns.
	 */
	private void cancelRefresh(){
		Message msg = mhandler.obtainMessage();
		msg.what = RefreshComplete;
		mhandler.sendMessage(msg);
	}
	
	//------------------------------------Listview---------------------------------------------
	class CustomAdapter extends BaseAdapter implements ListAdapter {
		
		/**
		 * Holds a row's views in the row's tag, so recycled rows skip findViewById.
		 */
		class ViewHolder{
			TextView txt1;
			TextView txt3;
			TextView txt4;
			LinearLayout linearlayout_title4;
		}
		
		/**
		 * A shared field instead of a local, so each getView call sets it before use.
		 */
		private ViewHolder holder = null;
		private Context context;
		private int resource;
		private List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		
		public CustomAdapter(Context activity, int res, List<Map<String, Object>> list_map) {
			context = activity;
			list = list_map;
			resource = res;
		}

		/**
		 * Swaps in the given list, then has BaseAdapter tell the ListView to query getCount and
		 * getView again.
		 */
		public void notifyDataSetChanged(List<Map<String, Object>> list_map) {
			list = list_map;
			super.notifyDataSetChanged();
		}

		public List<Map<String, Object>> getListSet() {
			return list;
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
			// The row position serves as the id; ids are not stable across list changes.
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				synchronized (RecommendedAwardsMainFragment.this) {
					convertView = RecommendedAwardsMainFragment.this.getActivity().getLayoutInflater().inflate(resource, parent, false);
					holder = new ViewHolder();
					holder.txt1 = (TextView) convertView.findViewById(R.id.recommendawards_title1);
					holder.txt3 = (TextView) convertView.findViewById(R.id.recommendawards_title3);
					holder.txt4 = (TextView) convertView.findViewById(R.id.recommendawards_title4);
					// Each new row hides the fourth-column text and makes its container INVISIBLE,
					// which keeps its space.
					holder.txt4.setVisibility(View.GONE);
					holder.linearlayout_title4 = (LinearLayout) convertView.findViewById(R.id.linearlayout_recommendawards_title4);
					holder.linearlayout_title4.setVisibility(View.INVISIBLE);
					convertView.setTag(holder);				//设置标记
				}
			}
			else
				holder = (ViewHolder)convertView.getTag();
			
			holder.txt1.setText(list.get(position).get("recommendedName").toString());
			// The currency unit string is appended to payment, so a payment of 50 shows as 50
			// followed by that unit.
			holder.txt3.setText(list.get(position).get("payment").toString() + getString(R.string.currency_unit_cn));

			return convertView;
		} // getView
	}// CustomAdapter
}
