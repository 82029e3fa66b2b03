/*
 * Lists orders fetched with orderState 0 from the doctor work index endpoint in a pull-to-refresh
 * list, pages in more rows when the user pulls up, and lets each row's buttons confirm or cancel
 * that order. Each network call runs on its own new Thread, turns the JSON reply into a Map and
 * posts it to mhandler under a message code. The handler then updates the page state, list_map and
 * the adapter on the handler's thread. list_map is the same list object the adapter draws from,
 * and row positions stored as button tags index into it, so every change goes through list_map and
 * is followed by adapter.notifyDataSetChanged. Item clicks, and the dialog after a failed confirm,
 * open ServeDetailActivity with the order's ID and type.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.tobeconfirm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.ClassMethodFieldName;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.CustomActivityDialog3;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.Log;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.universalimageloader.ImageLoaderUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Also serves as the click listener for the confirm and cancel buttons in every row, which getView
 * wires to this fragment.
 */
public class ToBeConfromFragment extends Fragment implements View.OnClickListener {
	private final static String TAG = ClassMethodFieldName.getCurrentClassName();
	private CustomAdapter adapter;
	private ListView lv_wardmate;
	private TextView txt_null_content ;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Holds the page number from the last successful list reply; pull-up requests pageNumber + 1.
	 */
	private Integer pageNumber = 0;
	/**
	 * Stays null until the first successful reply, so loadMore tests it with Boolean.TRUE.equals
	 * rather than unboxing it.
	 */
	private Boolean lastPage;
	private Boolean firstPage;
	
	/**
	 * The message codes 10 to 15 and 1090 must stay distinct, since mhandler picks its branch by
	 * msg.what alone.
	 */
	private final int RefreshComplete = 14 ;
	private static final int GET_DOCTOR = 10;
	private static final int Return_DEL_Item = 11;
	protected static final int Return_CancelOrder = 12;
	protected static final int LoadMore = 1090;
	protected static final int Return_ConfirmOrder = 13;
	protected final int WorkDetail = 15;
	/**
	 * Passed by reference to the adapter in onCreateView and handed back on each refresh, so the
	 * fragment and the adapter read one list and a row position means the same entry in both.
	 */
	private List<Map<String, Object>> list_map = new ArrayList<Map<String, Object>>();
	/**
	 * Reused scratch map holding the parsed "data" object of the latest list or detail reply.
	 */
	private Map<String, Object> map_obj = new HashMap<String, Object>();
	/**
	 * One listener shared by every row image, so the fade-in bookkeeping spans the whole list.
	 */
	private AnimateFirstDisplayListener animateFirstListener = new AnimateFirstDisplayListener();
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	

	/**
	 * A no-argument Handler binds to the Looper of the thread that creates the fragment. The
	 * worker threads post their results here so that list and view changes run on that thread.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any exception raised inside a case, for example a reply missing an expected key, is
			// caught and dropped, which ends that case at the point of failure.
			try {
				switch (msg.what) {
				case GET_DOCTOR:// 请求数据结束
					if(mPullRefreshListView != null){
						mPullRefreshListView.onRefreshComplete();
						// retCode 0 shows the server's retMsg and 1 applies the data; only an
						// Integer 0 or 1 matches these equals calls, so any other value leaves the
						// list unchanged.
						if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
							Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
						} else if (((Map<String, Object>) msg.obj ).get("retCode").equals(1)) {
							// 成功获取数据
							map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data").toString()) ;
							// The page flags are stored before the rows are parsed, so the next
							// pull-up uses this page's pageNumber and lastPage.
							firstPage =  Boolean.valueOf(map_obj.get("firstPage").toString());
							lastPage =  Boolean.valueOf(map_obj.get("lastPage").toString());
							pageNumber =  Integer.valueOf(map_obj.get("pageNumber").toString());
							// 拿出数据
							list_map =  JSONUtil.getList(map_obj.get("list").toString());
							
							// A pull-down replaces the whole list with the new page. The new list
							// object is handed to the adapter so both keep sharing it.
							if (adapter != null) {
								adapter.notifyDataSetChanged(list_map);
							}
							if(list_map.isEmpty()){
								
							}
						}
					}
					break;
				// Same parsing as GET_DOCTOR, except that the rows are appended to the existing
				// list instead of replacing it.
				case LoadMore :
					if(mPullRefreshListView != null){
						mPullRefreshListView.onRefreshComplete();
						if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
							Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
						} else if (((Map<String, Object>) msg.obj ).get("retCode").equals(1)) {
							// 成功获取数据
							map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data").toString()) ;
							firstPage =  Boolean.valueOf(map_obj.get("firstPage").toString());
							lastPage =  Boolean.valueOf(map_obj.get("lastPage").toString());
							pageNumber =  Integer.valueOf(map_obj.get("pageNumber").toString());
							// 拿出数据
							List<Map<String, Object>> tmp_list =new ArrayList<Map<String,Object>>();
							tmp_list = JSONUtil.getList(map_obj.get("list").toString());
							// An empty page leaves the list and the empty-content label untouched.
							if(!tmp_list.isEmpty()){
								list_map.addAll(tmp_list);
								adapter.notifyDataSetChanged(list_map);
							}
						}
					}
					break;	
				// Posted by cancelRefresh when there is no further page, only to close the pull-up
				// indicator.
				case RefreshComplete :
					if(mPullRefreshListView != null){
						mPullRefreshListView.onRefreshComplete();
					}
					break;
				case Return_CancelOrder :
					if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
						Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
					} else if (((Map<String, Object>) msg.obj ).get("retCode").equals(1)) {
						// 成功取消预约
						Utils.showToast(getActivity(), PublicParams.OptSucceed);
						// msg.arg1 carries the row index captured when the cancel dialog was
						// confirmed. It is used to drop that row after the server agrees.
						final int position = msg.arg1 ;
						System.out.println("cancel-->"+position);
						list_map.remove(position);
						adapter.notifyDataSetChanged(list_map);
						if(adapter.getCount() > 0){
							// Scrolls near the removed row; for example, removing row 4 selects
							// row 3.
							lv_wardmate.setSelection(position-1);
						} 
					}
					break;
				// On failure the doctor is offered a second dialog; its confirm button opens the
				// order's detail screen for the same row.
				case Return_ConfirmOrder :
					if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
						Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
						final int position = msg.arg1 ;
						// 请求失败，需要调用提示框
						CustomActivityDialog3 dialog = new CustomActivityDialog3(getActivity(), getString(R.string.title), getString(R.string.notice_confirm_order_failed), 
								true, true, new CustomActivityDialog3.OnCustomDialogListener() {
							public void back(View v) {
								switch (v.getId()) {
								case R.id.btn_cancel:
									Log.i("", "btn_cancel");
									break;
								case R.id.btn_confirm:
									// Reads the row again when the button is pressed, so it uses
									// whatever entry is at that index at that moment.
									int orderType = Integer.valueOf(list_map.get(position).get("orderType").toString());
									String orderID = list_map.get(position).get("orderID").toString();
									gotoDetailActivity(orderID,orderType);
									Log.i("", "btn_confirm");
									break;
								default:
									break;
								}
							}
							
						});
						dialog.show();;
					} else if (((Map<String, Object>) msg.obj ).get("retCode").equals(1)) {
						// On success the confirmed row leaves the list in the same way as a
						// cancelled one.
						Utils.showToast(getActivity(), PublicParams.OptSucceed);
						final int position = msg.arg1 ;
						System.out.println("confirm-->"+position);
						list_map.remove(position);
						adapter.notifyDataSetChanged(list_map);
						if(adapter.getCount() > 0){
							lv_wardmate.setSelection(position-1);
						}
					}
					break;
				// Handles a detail reply by sending a confirm with orderType "3" and the order's
				// preCallDate and preCallTime as callDate and callTime. Its result then arrives as
				// Return_ConfirmOrder for the same row.
				case WorkDetail :
					if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
						Utils.showToast(getActivity(),  ((Map<String, Object>) msg.obj).get("retMsg").toString());
					} else if (((Map<String, Object>)  msg.obj).get("retCode").equals(1)) {
						map_obj = JSONUtil.getMap(((HashMap<String, Object>)  msg.obj ).get("data").toString()) ;
						final int position = msg.arg1 ;
						// 成功获取详情数据
						HashMap<String, String> param = new HashMap<String, String>();
						param.put("orderType", "3");
						param.put("orderID", map_obj.get("orderID").toString());
						param.put("callDate", map_obj.get("preCallDate").toString());
						param.put("callTime", map_obj.get("preCallTime").toString());
						confirmOrder( position,param);
					}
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// txt_null_content must be found before the adapter is used, because the adapter's
		// notifyDataSetChanged toggles its visibility.
		View view = inflater.inflate(R.layout.work_sub_fragment,container, false);
		txt_null_content = (TextView)view.findViewById(R.id.txt_null_content);
		adapter = new CustomAdapter(getActivity(), R.layout.include_listitem_style_work_sub, list_map);
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.work_list);
		// BOTH enables pull-down at the top to reload and pull-up at the bottom to load the next
		// page.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// The (true, false) proxy sets the labels for the top indicator and the (false, true)
		// proxy sets those for the bottom one.
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setPullLabel(getString(R.string.pull_to_refresh));
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getString(R.string.refreshing));
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getString(R.string.release_to_refresh));
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.pull_to_load));
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_load));
		
		// OnRefreshListener2 gives separate callbacks for the two pull directions.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the list here.
				Log.i(TAG, "pull-to-refresh");
				// 下拉刷新
				HashMap<String, String> param = new HashMap<String,String>();
				// A pull-down always asks for page 1 of orderState 0, and its reply replaces the
				// current rows.
				param.put("orderState", "0");
				param.put("pageNumber", "1");
				refreshList(param);
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.i(TAG, "pull-to-load-more");
				HashMap<String, String> param = new HashMap<String,String>();
				param.put("orderState", "0");
				// pageNumber is 0 until a successful GET_DOCTOR or LoadMore response, so before
				// any load it requests page 1. After page 2 it requests page 3.
				param.put("pageNumber", (pageNumber+1)+"");
				// loadMore skips the request once the last page has been reached.
				loadMore(param);
			}
		});
		// Add an end-of-list listener
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				
			}
		});

        // The adapter is set on the inner ListView that the pull-to-refresh wrapper hosts.
        lv_wardmate = mPullRefreshListView.getRefreshableView();
		lv_wardmate.setAdapter(adapter);
		lv_wardmate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Shifts the clicked position down by one, keeping 0 at 0; for example, clicked
				// position 3 reads list_map entry 2.
				position = position>0?position-1:0 ;
				Log.i(TAG, "onItemClick position-1 = mPosition = "+position);
				int orderType = Integer.valueOf(list_map.get(position).get("orderType").toString());
				Log.i(TAG, "click item orderType ="+orderType);
				String orderID = list_map.get(position).get("orderID").toString();
				gotoDetailActivity(orderID,orderType);
			}
		});
		
		return view;
	}
	
	/**
	 * 刷新数据
	 */
	public void refreshList(final HashMap<String, String> map) {
		// Runs the GET off the calling thread and reports back through mhandler as GET_DOCTOR.
		new Thread(){
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.putAll(map);
				// The caller's entries are copied into a fresh map first, so these added keys
				// never change the caller's map.
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),"/api/doctor/work/index?", param, null);
				Map<String, Object> map1 = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = GET_DOCTOR;
				msg.obj = map1;
				mhandler.sendMessage(msg);
			}
		}.start();
	}
	
	private void loadMore(final HashMap<String, String> map){
		// When the previous reply marked the last page, no request is sent and the pull-up
		// indicator is closed through the handler.
		if(Boolean.TRUE.equals(lastPage)){
			cancelRefresh();
		}else{
			new Thread(){
				public void run() {
					HashMap<String, String> param = new HashMap<String, String>();
					param.putAll(map);
					param.put("resultType", "json");
					param.put("token", PublicParams.Token);
					JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),"/api/doctor/work/index?", param, null);
					Map<String, Object> map1 = JSONUtil.getMap(json.toString());
					Message msg = mhandler.obtainMessage();
					msg.what = LoadMore;
					msg.obj = map1;
					mhandler.sendMessage(msg);
				}
			}.start();
		}
	}
	/**
	 * Posting through the handler closes the indicator on the handler's thread instead of inside
	 * the refresh callback.
	 */
	private void cancelRefresh(){
			Message msg = mhandler.obtainMessage();
			msg.what = RefreshComplete;
			mhandler.sendMessage(msg);
	}
	/**
	 * 删除表单
	 */
	private void delItem(final int  position,final HashMap<String, String> map) {
		new Thread(){
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.putAll(map);
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),"/api/doctor/expsGift/delete?", param, null);
				Map<String, Object> map1 = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = Return_DEL_Item;
				msg.arg1 = position;
				msg.obj = map1;
				mhandler.sendMessage(msg);
			}
		}.start();
	}
	/**
	 * Opens the detail screen with orderID and orderType as extras; startActivity needs the
	 * fragment to be attached to an activity.
	 */
	private void gotoDetailActivity(final String orderID,final int orderType){
		Bundle bundle = new Bundle();
		bundle.putString("orderID", orderID);
		bundle.putInt("orderType", orderType);
		startActivity(new Intent(getActivity(), ServeDetailActivity.class).putExtras(bundle));
	}
	/***
	 * 列表项中确认、取消按钮的点击处理
	 */
	public void onClick(View v) {
		// Both row buttons carry their row position as a tag set in getView, read back here
		// through toString and Integer.valueOf.
		switch (v.getId()) {
		case R.id.btn_listitem_style_work_sub_confirm :
			// The position is captured now, so the dialog acts on that index even if the list
			// changes before the doctor answers.
			final int position = Integer.valueOf(v.getTag().toString());
			Log.i(TAG, "click btn_confirm position="+position);
			CustomActivityDialog3 dialog = new CustomActivityDialog3(getActivity(), getString(R.string.title), getString(R.string.notice_confirm_order), 
					true, true, new CustomActivityDialog3.OnCustomDialogListener() {
				public void back(View v) {
					switch (v.getId()) {
					case R.id.btn_cancel:
						Log.i("", "btn_cancel");
						break;
					case R.id.btn_confirm:
						String orderID = list_map.get(position).get("orderID").toString();
						String oldVisitTime = list_map.get(position).get("service").toString();
						int orderType = Integer.valueOf(list_map.get(position).get("orderType").toString());
						HashMap<String, String> param = new HashMap<String,String>();
						param.put("orderType", orderType+"");
						param.put("orderID", orderID);
						// For orderType 1 the "service" text is sent as both the old and the new
						// visit time. Every other type sends only orderType and orderID.
						switch (orderType) {
						case 1:
							param.put("oldVisitTime", oldVisitTime);
							param.put("newVisitTime", oldVisitTime);
							confirmOrder(position, param);
							break;
						case 3:
							confirmOrder(position, param);
							break;
						case 4:
							confirmOrder(position, param);
							break;
						case 5:
							// 直接调取 确认预约
							confirmOrder(position, param);
							break;
						default:
							// 其他类型 直接调取 确认预约
							confirmOrder(position, param);
							break;
						}
						Log.i("", "btn_confirm");
						break;
					default:
						break;
					}
				}
				
			});
			dialog.show();;
			break;
		case R.id.btn_listitem_style_work_sub_cancel :
			final int position2 = Integer.valueOf(v.getTag().toString());
			Log.i(TAG, "click btn_cancel position="+position2);
			CustomActivityDialog3 dialog1 = new CustomActivityDialog3(getActivity(), getString(R.string.title), getString(R.string.notice_cancel_order), 
					true, true, new CustomActivityDialog3.OnCustomDialogListener() {
				public void back(View v) {
					switch (v.getId()) {
					case R.id.btn_cancel:
						Log.i("", "btn_cancel");
						break;
					case R.id.btn_confirm:
						String orderID = list_map.get(position2).get("orderID").toString();
						Log.i(TAG, "click btn_cancel position="+position2);
						HashMap<String, String> param = new HashMap<String,String>();
						// A cancel sends orderState 0 and the orderID to the member order cancel
						// endpoint; the reply returns as Return_CancelOrder.
						param.put("orderState", "0");
						param.put("orderID", orderID);
						cancelOrder(position2, param);
						Log.i("", "btn_confirm");
						break;
					default:
						break;
					}
				}
			});
			dialog1.show();;
			break;
		default:
			break;
		}
	}
	
	/*
	 * 从后台获取详情数据
	 */
	private void getJSONList(final int position,final HashMap<String, String> map) {
		// Fetches an order's detail; the reply is handled as WorkDetail with the row position in
		// arg1.
		new Thread(){
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.putAll(map);
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),"/api/doctor/work/detail?", param, null);
				Map<String, Object> map1 = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = WorkDetail;
				msg.arg1 = position;
				msg.obj = map1;
				mhandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Sends the confirm request on a worker thread and tags the reply with the row position so the
	 * handler can remove or reopen that row.
	 */
	private void confirmOrder(final int position,final HashMap<String, String> map) {
		new Thread(){
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.putAll(map);
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),"/api/doctor/work/confirm?", param, null);
				Map<String, Object> map1 = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = Return_ConfirmOrder;
				msg.arg1 = position;
				msg.obj = map1;
				mhandler.sendMessage(msg);
			}
		}.start();
		
	}
	/**
	 * Works like confirmOrder but calls the cancel endpoint and posts Return_CancelOrder.
	 */
	private void cancelOrder(final int position,final HashMap<String, String> map) {
		new Thread(){
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.putAll(map);
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),"/api/member/order/cancelOrder?", param, null);
				Map<String, Object> map1 = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = Return_CancelOrder;
				msg.arg1 = position;
				msg.obj = map1;
				mhandler.sendMessage(msg);
			}
		}.start();
	}
	

	/**
	 * 列表显示 适配器
	 */
	class CustomAdapter extends BaseAdapter implements ListAdapter {

		/**
		 * Counts the list most recently passed to the constructor or to notifyDataSetChanged.
		 */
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
			// Uses the position itself as the row id, since the rows carry no separate numeric key
			// here.
			return position;
		}

		private Context context;
		private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		private int resource ;
		/**
		 * A single holder field is overwritten on every getView call, so it only refers to the row
		 * being drawn at that moment.
		 */
		private ViewHolder holder = null;
		/**
		 * Keeps the given list by reference rather than copying it, which is what lets the
		 * fragment's edits show up here.
		 */
		public CustomAdapter(Context activity, int R_layout_id,List<Map<String, Object>> list_map) {
			context = activity;
			list = list_map;
			resource = R_layout_id;
		}
		
		class ViewHolder {
			private TextView txt1;
			private ImageView imgview;
			private TextView txt2;
			private TextView txt3;
			private TextView txt4;
			private Button btn1;
			private Button btn2 ;
		}

		/**
		 * Swaps in the given list, shows the empty-content label when it has no rows and hides it
		 * otherwise, then redraws through BaseAdapter.
		 */
		public void notifyDataSetChanged(List<Map<String, Object>> list){
			this.list = list;
			if(list.isEmpty()){
				txt_null_content.setVisibility(View.VISIBLE);
			}else{
				txt_null_content.setVisibility(View.GONE);
			}
			super.notifyDataSetChanged();
		}
		
		public List<Map<String, Object>> getListSet(){
			return list;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflation and holder setup for a new row view are serialized on the fragment
				// instance.
				synchronized (ToBeConfromFragment.this) {

					convertView = getActivity().getLayoutInflater().inflate(resource, parent, false);
					holder = new ViewHolder();
					holder.txt1 = (TextView) convertView.findViewById(R.id.txt_item1);
					holder.imgview = (ImageView) convertView.findViewById(R.id.imgview_item2);
					holder.txt2 = (TextView) convertView.findViewById(R.id.txt_item2_1);
					holder.txt3 = (TextView) convertView.findViewById(R.id.txt_item2_2);
					holder.txt4 = (TextView) convertView.findViewById(R.id.txt_item2_3);
					holder.btn1 = (Button) convertView.findViewById(R.id.btn_listitem_style_work_sub_confirm);
					holder.btn2 = (Button) convertView.findViewById(R.id.btn_listitem_style_work_sub_cancel);
					convertView.setTag(holder);
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Prefixes the row's pictureUrl with HttpHelper.SURL and loads it with the shared
			// fade-in listener.
			ImageLoader.getInstance().displayImage(HttpHelper.SURL+list.get(position).get("pictureUrl").toString(), holder.imgview,ImageLoaderUtils.options3, animateFirstListener);
			int orderType = Integer.valueOf(list.get(position).get("orderType").toString());
			System.out.println(orderType);
			holder.txt1.setText(list.get(position).get("typeName").toString());
			holder.txt2.setText(list.get(position).get("nickName").toString());
			holder.txt3.setText(list.get(position).get("nameDes").toString());
			holder.txt4.setText(list.get(position).get("service").toString());
			holder.btn1.setText(getString(R.string.confirm));
			holder.btn1.setOnClickListener(ToBeConfromFragment.this);
			// The tag is refreshed on each bind, because recycled row views move between
			// positions.
			holder.btn1.setTag(position);
			holder.btn2.setOnClickListener(ToBeConfromFragment.this);
			holder.btn2.setTag(position);
			return convertView;
		}
	}

	/**
	 * Fades an image in the first time its URI finishes loading and skips the animation for later
	 * loads of the same URI.
	 */
	protected static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so the record of shown URIs is shared by every listener in the
		 * process and can be read from image loader callbacks.
		 */
		public static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// contains scans the linked list, so the check grows linearly with the number of
				// distinct images shown.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// Fades the image in over 500 ms, and the URI is recorded afterwards so the
					// next display of the same URI appears without animation.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
