/*
 * Shows a doctor's pending work orders (orderState 1) in a pull-to-refresh list that pages through
 * server results. Tapping a row opens that order's detail screen, and a row button lets the doctor
 * cancel an order after a confirm dialog. Every network call runs on a new background thread that
 * parses the JSON reply into a map and posts it to mhandler with a message code. The handler then
 * updates list_map, the paging fields and the adapter. The adapter reads the same list_map object,
 * so every change to it is followed by adapter.notifyDataSetChanged(list) to keep the rows and the
 * empty-state text in step.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.tobeexecute;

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

public class ToBeExecuteFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = ClassMethodFieldName.getCurrentClassName();
	private TextView txt_work_notice;
	private PullToRefreshListView mPullRefreshListView;
	private ListView lv_wardmate;
	private CustomAdapter adapter;
	/**
	 * Message codes read by mhandler; each background request tags its reply with one of these so
	 * the handler knows whether to replace the list, append a page, drop a row, or only stop the
	 * refresh spinner.
	 */
	private final int RefreshComplete = 14;
	private static final int GET_DOCTOR = 10;
	protected static final int LoadMore = 1090;
	private static final int Return_DEL_Item = 11;
	protected static final int Return_CancelOrder = 12;
	protected static final int Return_ConfirmOrder = 13;
	/**
	 * Rows currently shown, one map per order; the adapter holds this same list object, so rows
	 * appended here by load-more appear once the adapter is notified.
	 */
	private List<Map<String, Object>> list_map = new ArrayList<Map<String, Object>>();
	private Map<String, Object> map_obj = new HashMap<String, Object>();
	/**
	 * Page number last reported by the server; it starts at 0, so the first pull-up asks for page
	 * 1.
	 */
	private Integer pageNumber = 0;
	/**
	 * Set from each successful reply; lastPage stays null until the first reply, and loadMore
	 * treats null as not last, so the first pull-up still fetches.
	 */
	private Boolean firstPage, lastPage;
	private TextView txt_null_content;
	
	/**
	 * One listener shared by every row; its record of already-shown URIs is static, so the fade-in
	 * plays once per image URI across all instances.
	 */
	private AnimateFirstDisplayListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Builds the list view: wires both pull directions to server requests, points the adapter at
	 * list_map and opens the detail screen on row tap. No data is fetched here, so rows appear
	 * only after the first pull.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.work_sub_fragment, container, false);
		// UI
		txt_null_content = (TextView) view.findViewById(R.id.txt_null_content);
		txt_work_notice = (TextView) view.findViewById(R.id.txt_work_notice);
		txt_work_notice.setVisibility(View.VISIBLE);
		
		adapter = new CustomAdapter(getActivity(), R.layout.include_listitem_style_work_sub, list_map);
		mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.work_list);
		// BOTH enables pull-down (reload page 1) and pull-up (next page); the two loading layout
		// proxies below label the header and the footer separately.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setPullLabel(getString(R.string.pull_to_refresh));
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getString(R.string.refreshing));
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getString(R.string.release_to_refresh));
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.pull_to_load));
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_load));

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.i(TAG, "pull-to-refresh");
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("orderState", "1");
				param.put("pageNumber", "1");
				refreshList(param);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.i(TAG, "pull-to-load-more");
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("orderState", "1");
				// Evaluated left to right, so pageNumber + 1 is added as numbers before the string
				// join: with pageNumber 2 this sends "3", not "21".
				param.put("pageNumber", pageNumber + 1 + "");
				loadMore(param);
			}
		});
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
			}
		});

		lv_wardmate = mPullRefreshListView.getRefreshableView();

		lv_wardmate.setAdapter(adapter);
		lv_wardmate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 also maps to index 0; a tap at position 3 reads row index 2.
				int mPosition = (position > 0 ? position - 1 : 0);  // 刷新头部使 position 偏移 1
				Log.i(TAG, "onItemClick position-1 = mPosition = " + mPosition);
				// orderType and orderID are read as strings and parsed, so each row map must carry
				// both keys for the detail screen to open.
				int orderType = Integer.valueOf(list_map.get(mPosition).get("orderType").toString());
				Log.i(TAG, "click item orderType =" + orderType);
				String orderID = list_map.get(mPosition).get("orderID").toString();
				gotoDetailActivity(orderID, orderType);

			}
		});

		return view;
	}

	// Handler
	private Handler mhandler = new Handler() {
		// mhandler is built with the no-argument Handler constructor, so it is bound to the looper
		// of the thread that constructs the fragment, and every reply is handled there, where the
		// views may be updated.
		@SuppressWarnings({ "rawtypes", "unchecked" })
		public void handleMessage(android.os.Message msg) {
			// Any exception while reading a reply ends the message with no further change; because
			// onRefreshComplete runs before the parsing in the list cases, the spinner still stops
			// when a reply cannot be read.
			try {
				switch (msg.what) {
				case GET_DOCTOR:
					if (mPullRefreshListView != null) {
						mPullRefreshListView.onRefreshComplete();
						// retCode is compared with equals against Integer 0 and 1, so it matches
						// only when the parsed value is an Integer; 0 shows the server's retMsg, 1
						// carries the page under "data".
						if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
							// 拉取失败
							Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
						} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
							// 拉取成功
							map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data").toString());
							firstPage = Boolean.valueOf(map_obj.get("firstPage").toString());
							lastPage = Boolean.valueOf(map_obj.get("lastPage").toString());
							pageNumber = Integer.valueOf(map_obj.get("pageNumber").toString());
							// Replaces the list object outright, dropping rows loaded by earlier
							// pages, and hands the new object to the adapter so both keep
							// referring to the same list.
							list_map = JSONUtil.getList(map_obj.get("list").toString());
							adapter.notifyDataSetChanged(list_map);
							if (list_map.isEmpty()) {

							}

						}
					}
					break;
				case RefreshComplete:
					if (mPullRefreshListView != null) {
						mPullRefreshListView.onRefreshComplete();
					}
					break;
				case LoadMore:
					if (mPullRefreshListView != null) {
						mPullRefreshListView.onRefreshComplete();

						if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
							// 拉取失败
							Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
						} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
							// 拉取成功
							map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data").toString());
							firstPage = Boolean.valueOf(map_obj.get("firstPage").toString());
							lastPage = Boolean.valueOf(map_obj.get("lastPage").toString());
							pageNumber = Integer.valueOf(map_obj.get("pageNumber").toString());
							List<Map<String, Object>> tmp_list = new ArrayList<Map<String, Object>>();
							tmp_list = JSONUtil.getList(map_obj.get("list").toString());
							// New rows are appended to the shared list; an empty page leaves the
							// list and the adapter untouched.
							if (!tmp_list.isEmpty()) {
								list_map.addAll(tmp_list);
								adapter.notifyDataSetChanged(list_map);
							}
						}
					}
					break;
                case Return_CancelOrder:
                	if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
						// 撤销预约 失败
						Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());

					} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
						// 撤销预约 成功
						Utils.showToast(getActivity(), PublicParams.OptSucceed);
						// arg1 is the row index captured when the button was tapped; the row is
						// removed and the list scrolls to the row before it, so removing index 3
						// selects index 2.
						int position = msg.arg1;
						System.out.println("cancel-->"+position);
						list_map.remove(position);
						adapter.notifyDataSetChanged(list_map);
						if(adapter.getCount()>0)
							lv_wardmate.setSelection(position -1);

					}
					break;
                case Return_ConfirmOrder:
                	if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
						// 执行预约失败
						Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());

					} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
						// 执行预约成功
						Utils.showToast(getActivity(), PublicParams.OptSucceed);
						// A successful completion removes the row exactly as a successful cancel
						// does, since the order is no longer pending.
						int position = msg.arg1;
						System.out.println("confirm-->"+position);
						list_map.remove(position);
						adapter.notifyDataSetChanged(list_map);
						if(adapter.getCount()>0)
							lv_wardmate.setSelection(position -1);

					}
                	break;
				default:
					super.handleMessage(msg);
					break;
				}
			} catch (Exception e) {

			}
		};
	};

	// 重载数据
	@SuppressWarnings("unchecked")
	public void refreshList(final HashMap<String, String> map) {
		// Always run with the caller's params plus resultType and the global token; the reply is
		// posted as GET_DOCTOR, which replaces the whole list.
		new Thread() {
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.putAll(map);
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);

				// The JSON reply is turned back into a plain map so the handler can read retCode,
				// retMsg and data by key.
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/work/index?", param, null);
				@SuppressWarnings("rawtypes")
				Map<String, Object> resultMap = JSONUtil.getMap(json.toString());

				Message msg = mhandler.obtainMessage();
				msg.what = GET_DOCTOR;
				msg.obj = resultMap;
				mhandler.sendMessage(msg);
			}
		}.start();
	}

	// 加载更多
	private void loadMore(final HashMap<String, String> map) {

		// When the previous reply said this is the last page no request is made, but cancelRefresh
		// still posts a message so the footer spinner started by the pull is stopped.
		if (Boolean.TRUE.equals(lastPage)) {
			cancelRefresh();

		} else {
			new Thread() {
				@SuppressWarnings("unchecked")
				public void run() {
					HashMap<String, String> param = new HashMap<String, String>();
					param.putAll(map);
					param.put("resultType", "json");
					param.put("token", PublicParams.Token);

					// Same endpoint as refreshList, but the reply is tagged LoadMore so the
					// handler appends rows instead of replacing them.
					JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/work/index?", param,
							null);
					@SuppressWarnings("rawtypes")
					Map<String, Object> resultMap = JSONUtil.getMap(json.toString());

					Message msg = mhandler.obtainMessage();
					msg.what = LoadMore;
					msg.obj = resultMap;
					mhandler.sendMessage(msg);
				}
			}.start();

		}

	}

	private void cancelRefresh() {
		// Posting through the handler defers onRefreshComplete to a later message instead of
		// calling it inside the pull callback.
		Message msg = mhandler.obtainMessage();
		msg.what = RefreshComplete;
		mhandler.sendMessage(msg);
	}

	/**
	 * Fades an image in over 500 ms the first time its URI finishes loading; later loads of the
	 * same URI, for example when a recycled row is bound again, show it without the animation.
	 */
	protected static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		public static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// displayed is true only for a URI not yet recorded; the URI is then recorded, so
				// the same check is false next time.
				boolean displayed = !displayedImages.contains(imageUri);
				if (displayed) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Renders each order row with a picture, type, name, description and service text, and stores
	 * the row position on both buttons so onClick can find the order.
	 */
	class CustomAdapter extends BaseAdapter implements ListAdapter {
		private Context context;
		private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		private ViewHolder holder = null;
		private int resource;

		public CustomAdapter(Context activity, int R_layout_id, List<Map<String, Object>> list_map) {
			context = activity;
			list = list_map;
			resource = R_layout_id;
		}

		/**
		 * Overload that swaps in the given list, shows txt_null_content when it is empty and hides
		 * it otherwise, then triggers the normal redraw; the no-argument version would skip the
		 * empty-state update.
		 */
		public void notifyDataSetChanged(List<Map<String, Object>> list) {
			this.list = list;
			if (this.list.isEmpty()) {
				txt_null_content.setVisibility(View.VISIBLE);
			} else
				txt_null_content.setVisibility(View.GONE);
			super.notifyDataSetChanged();
		}

		public List<Map<String, Object>> getListSet() {
			return this.list;
		}

		@Override
		public int getCount() {
			return this.list.size();
		}

		@Override
		public Object getItem(int position) {
			return this.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A new row view is inflated and its child views looked up once, then the holder is
			// stored as the view's tag so recycled views skip the lookups.
			if (convertView == null) {
				synchronized (ToBeExecuteFragment.this) {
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

			// The picture path is appended to HttpHelper.SURL, so pictureUrl has to be a path
			// relative to that base.
			ImageLoader.getInstance().displayImage(HttpHelper.SURL + list.get(position).get("pictureUrl").toString(),
					holder.imgview, ImageLoaderUtils.options3, animateFirstListener);

			// get order type
			final int orderType = Integer.valueOf(list.get(position).get("orderType").toString());
			System.out.println(orderType);

			holder.txt1.setText(list.get(position).get("typeName").toString());
			holder.txt2.setText(list.get(position).get("nickName").toString());
			holder.txt3.setText(list.get(position).get("nameDes").toString());
			holder.txt4.setText(list.get(position).get("service").toString());

			// The confirm button is hidden for every row, though its label, listener and tag are
			// still set; of the two buttons, only the cancel button is shown here.
			holder.btn1.setVisibility(View.GONE);
			holder.btn1.setText(getString(R.string.execute));
			holder.btn1.setOnClickListener(ToBeExecuteFragment.this);
			// Tags are rewritten on every bind because a recycled view may have shown a different
			// position before.
			holder.btn1.setTag(position);
			holder.btn2.setOnClickListener(ToBeExecuteFragment.this);
			holder.btn2.setTag(position);

			return convertView;
		}

		class ViewHolder {
			private ImageView imgview;
			@SuppressWarnings("unused")
			private TextView txt1, txt2, txt3, txt4;
			private Button btn1, btn2;
		}

	}

	/**
	 * Passes the order ID and type to ServeDetailActivity as extras named orderID and orderType.
	 */
	private void gotoDetailActivity(String orderID, int orderType) {
		Bundle bundle = new Bundle();
		bundle.putString("orderID", orderID);
		bundle.putInt("orderType", orderType);
		startActivity(new Intent(getActivity(), ServeDetailActivity.class).putExtras(bundle));

	}

	// 删除item
	private void delItem(final int position, final HashMap<String, String> map) {
		new Thread() {
			@SuppressWarnings("unchecked")
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.putAll(map);
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);

				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/expsGift/delete?", param, null);
				@SuppressWarnings("rawtypes")
				Map<String, Object> resultMap = JSONUtil.getMap(json.toString());

				Message msg = mhandler.obtainMessage();
				msg.what = Return_DEL_Item;
				msg.arg1 = position;
				msg.obj = resultMap;
				mhandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		// The tag set in getView gives the row index; the dialog callback reads list_map at that
		// index when the user confirms, so tag 2 targets list_map.get(2).
		final int position = Integer.valueOf(v.getTag().toString());
		switch (v.getId()) {
		case R.id.btn_listitem_style_work_sub_confirm:
			final CustomActivityDialog3 dialog1 = new CustomActivityDialog3(getActivity(), getString(R.string.title),
					getString(R.string.notice_confirm_order), true, true, new CustomActivityDialog3.OnCustomDialogListener() {

						@Override
						public void back(View v) {
							switch (v.getId()) {
							case R.id.btn_cancel:
								Log.i("", "btn_cancel");
								break;
							case R.id.btn_confirm:
								// Completion sends the current service text as both the old and
								// the new visit time, so the visit time is passed on unchanged.
								String orderID = list_map.get(position).get("orderID").toString();

								String oldVisitTime = list_map.get(position).get("service").toString();
								int orderType = Integer.valueOf(list_map.get(position).get("orderType").toString());
								HashMap<String, String> param = new HashMap<String, String>();;
								
								param.put("orderType", orderType+"");
								param.put("orderID", orderID);
								param.put("oldVisitTime", oldVisitTime);
								param.put("newVisitTime", oldVisitTime);
								confirmOrder(position, param);
								Log.i("", "btn_confirm");
								break;

							default:
								break;
							}
						}
					});
			dialog1.show();

			break;

		case R.id.btn_listitem_style_work_sub_cancel:
			final CustomActivityDialog3 dialog = new CustomActivityDialog3(getActivity(), getString(R.string.title),
					getString(R.string.notice_cancel_order), true, true, new CustomActivityDialog3.OnCustomDialogListener() {

						@Override
						public void back(View v) {
							switch (v.getId()) {
							case R.id.btn_cancel:
								Log.i("", "btn_cancel");
								break;
							case R.id.btn_confirm:
								// Cancel sends orderState 1 with the order ID; the reply returns
								// as Return_CancelOrder with this position in arg1.
								String orderID = list_map.get(position).get("orderID").toString();

								Log.i(TAG, "click btn_cancel position="+position);
								
								HashMap<String, String> param = new HashMap<String, String>();;

								param.put("orderState", "1");
								param.put("orderID", orderID);
								
								cancelOrder(position, param);
								Log.i("", "btn_confirm");
								break;

							default:
								break;
							}
						}
					});
			dialog.show();

			break;
		default:
			break;
		}

	}

	/**
	 * Sends the completion request to the doctor work endpoint and returns the reply with the row
	 * position, so the handler can remove that row on success.
	 */
	@Deprecated
	private void confirmOrder(final int position, final HashMap<String, String> map) {
		new Thread() {
			@SuppressWarnings("unchecked")
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.putAll(map);
				param.put("resultType", "json");

				param.put("token", PublicParams.Token);

				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/work/complete?", param, null);
				@SuppressWarnings("rawtypes")
				Map<String, Object> resultMap = JSONUtil.getMap(json.toString());

				Message msg = mhandler.obtainMessage();
				msg.what = Return_ConfirmOrder;
				msg.arg1 = position;
				msg.obj = resultMap;
				mhandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Uses the member order endpoint, not the doctor one; like confirmOrder, it adds resultType
	 * and the token to a copy of the caller's params and returns the position in arg1.
	 */
	private void cancelOrder(final int position, final HashMap<String, String> map) {
		new Thread() {
			@SuppressWarnings("unchecked")
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.putAll(map);
				param.put("resultType", "json");

				param.put("token", PublicParams.Token);

				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/member/order/cancelOrder?", param, null);
				@SuppressWarnings("rawtypes")
				Map<String, Object> resultMap = JSONUtil.getMap(json.toString());

				Message msg = mhandler.obtainMessage();
				msg.what = Return_CancelOrder;
				msg.arg1 = position;
				msg.obj = resultMap;
				mhandler.sendMessage(msg);
			}
		}.start();
	}
    
}
