/*
 * Shows the doctor's thanks letters in a pull-to-refresh list and lets each row be published,
 * unpublished or deleted. Pulling down loads page 1 and replaces the list; pulling up asks for the
 * next page and appends it. Every request runs on its own worker thread, turns the JSON reply into
 * a map and posts it to mhandler, which updates the UI on the handler's thread. list_map is the
 * one list shared by the adapter, the item-click handler and the row-button handler, so a row
 * position indexes the same entry in all three. Publish, unpublish and delete each reload the list
 * when they succeed.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.thanksletter;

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
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.ClassMethodFieldName;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.CustomActivityDialog3;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.CustomParcelable1;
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

/**
 * Acts as the click listener for the two buttons in every row; each button carries its row
 * position as its tag.
 */
public class ThanksLetterFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = ClassMethodFieldName.getCurrentClassName();

	/**
	 * Codes in msg.what that tell mhandler which reply it holds; the worker threads post
	 * RefreshList, LoadMore, DeleteMessage, CancelPublish or PublishMessage, and cancelRefresh
	 * posts RefreshComplete.
	 */
	private static final int RefreshList = 10;
	private static final int DeleteMessage = 11;
	private static final int CancelPublish = 12;
	protected static final int PublishMessage = 13;
	private final int RefreshComplete = 14;
	protected static final int LoadMore = 1090;

	private ListView lv_wardmate;
	private CustomAdapter adapter;
	private TextView txt_null_content;

	/**
	 * Paging state taken from the last reply with retCode 1; pageNumber starts at 0, so the first
	 * pull-up asks for page 1.
	 */
	private Integer pageNumber = 0;
	private Boolean firstPage;
	private Boolean lastPage = false;

	/**
	 * The adapter is built with and later handed this same list, so appending to it also changes
	 * what the adapter shows. map_obj keeps the "data" object of the last paged reply.
	 */
	private List<Map<String, Object>> list_map = new ArrayList<Map<String, Object>>();
	private Map<String, Object> map_obj = new HashMap<String, Object>();

	private PullToRefreshListView mPullRefreshListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.work_sub_fragment, container,
				false);

		txt_null_content = (TextView) view.findViewById(R.id.txt_null_content);

		adapter = new CustomAdapter(getActivity(),
				R.layout.include_listitem_style_work_thanksletter, list_map);

		mPullRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.work_list);

		// BOTH turns on pull-down in the header and pull-up in the footer; the labels below are
		// set for each end separately.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

		// The (true, false) proxy covers only the header; the (false, true) calls further down
		// cover only the footer.
		mPullRefreshListView
				.getLoadingLayoutProxy(true, false)
				.setPullLabel(
						getString(R.string.pull_to_refresh));
		mPullRefreshListView.getLoadingLayoutProxy(true, false)
				.setRefreshingLabel(getString(R.string.refreshing));
		mPullRefreshListView.getLoadingLayoutProxy(true, false)
				.setReleaseLabel(
						getString(R.string.release_to_refresh));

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
						// Do work to refresh the list here.
						Log.i(TAG, "pull-to-refresh");

						// Pulling down always asks for page 1, and its reply replaces the whole
						// list.
						HashMap<String, String> param = new HashMap<String, String>();
						param.put("memberID", PublicParams.memberID);
						param.put("pageNumber", "1");

						refreshList(param);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Do work to call more data here.
						Log.i(TAG, "pull-to-load-more");

						HashMap<String, String> param = new HashMap<String, String>();
						param.put("memberID", PublicParams.memberID);
						// Asks for the page after the last one loaded; after a reply with
						// pageNumber 2 this sends "3".
						param.put("pageNumber",
								String.valueOf(pageNumber + 1));

						loadMore(param);
					}
				});

		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					// 在列表底部时执行
					@Override
					public void onLastItemVisible() {
					}
				});

		lv_wardmate = mPullRefreshListView.getRefreshableView();
		// 绑定adapter
		lv_wardmate.setAdapter(adapter);
		lv_wardmate.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Takes list positions as one ahead of list_map indexes, so position 3 opens entry
				// 2; position 0 is clamped to entry 0.
				int mPosition = position > 0 ? position - 1 : 0;

				Log.i(TAG, "onItemClick position-1 = mPosition = " + mPosition);
				Map<String, Object> map = new HashMap<String, Object>();
				map = list_map.get(mPosition);
				gotoDetailActivity(map);
			}

		});

		return view;
	}

	/**
	 * Fetches a page of letters on a new thread and posts the reply as RefreshList. The caller's
	 * map is copied before resultType and token are added, so the caller's map is not changed.
	 */
	public void refreshList(final HashMap<String, String> map) {
		new Thread() {
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.putAll(map);

				param.put("resultType", "json");
				param.put("token", PublicParams.Token);

				JSONObject json = HttpHelper
						.HttpGetConnHelp(getActivity(),
								"/api/doctor/publish/thanksList?",
								param, null);

				// The reply is turned into a map here and handed over in msg.obj, so the UI is
				// changed only inside mhandler and never on this worker thread.
				Map<String, Object> map = JSONUtil.getMap(json.toString());

				Message msg = mhandler.obtainMessage();
				msg.what = RefreshList;
				msg.obj = map;
				mhandler.sendMessage(msg);
			};
		}.start();
	}

	private void loadMore(final HashMap<String, String> map) {
		// lastPage and pageNumber are only set by a response with retCode 1. Before that, a pull-up
		// requests the first page.
		if (lastPage) {
			// No request is sent after the last page, but the footer indicator still has to be
			// told to stop, or it keeps spinning.
			cancelRefresh();
		} else {

			new Thread() {
				public void run() {
					HashMap<String, String> param = new HashMap<String, String>();
					param.putAll(map);

					param.put("resultType", "json");
					param.put("token", PublicParams.Token);

					JSONObject json = HttpHelper
							.HttpGetConnHelp(getActivity(),
									"/api/member/doctor/thanksList?",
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
	 * Stops the pull indicator by posting a message, not by a direct call, so the stop runs on the
	 * handler's thread after the current callback has returned.
	 */
	private void cancelRefresh() {
		Message msg = mhandler.obtainMessage();
		msg.what = RefreshComplete;
		mhandler.sendMessage(msg);
	}

	/**
	 * Created as a field with the no-argument constructor, so it runs messages on the looper of
	 * the thread that builds the fragment. msg.obj is the reply map for every code except
	 * RefreshComplete.
	 */
	private Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Any exception in any case, such as a missing key in the reply or a failed cast, ends
			// the handling of that message and is ignored.
			try {
				switch (msg.what) {

				case RefreshList:
					if (mPullRefreshListView != null) {
						// The indicator is stopped before the reply is checked, so it also stops
						// when the reply is an error.
						mPullRefreshListView.onRefreshComplete();

						// A retCode of 0 shows the server's retMsg. A retCode that is neither the
						// Integer 0 nor 1 changes nothing beyond stopping the indicator.
						if (((Map<String, Object>) msg.obj).get("retCode")
								.equals(0)) {
							Utils.showToast(
									getActivity(),
									((Map<String, Object>) msg.obj).get(
											"retMsg").toString());
						} else if (((Map<String, Object>) msg.obj).get(
								"retCode").equals(1)) {

							// "data" is itself parsed from its string form, and firstPage,
							// lastPage, pageNumber and list are read from it. If any of these is
							// missing, the catch below ends handling before the list is changed.
							map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj)
									.get("data").toString());

							firstPage = Boolean.valueOf(map_obj.get("firstPage")
									.toString());
							lastPage = Boolean.valueOf(map_obj.get("lastPage")
									.toString());
							pageNumber = Integer.valueOf(map_obj.get("pageNumber")
									.toString());

							// Replaces the list reference and passes the new list to the adapter,
							// so list_map and the adapter's list stay the same object.
							list_map = JSONUtil.getList(map_obj.get("list")
									.toString());

							adapter.notifyDataSetChanged(list_map);

							if (list_map.isEmpty()) {
							}
						}
					}

					break;
				case LoadMore:

					if (mPullRefreshListView != null) {
						mPullRefreshListView.onRefreshComplete();

						if (((Map<String, Object>) msg.obj).get("retCode")
								.equals(0)) {
							Utils.showToast(
									getActivity(),
									((Map<String, Object>) msg.obj).get(
											"retMsg").toString());
						} else if (((Map<String, Object>) msg.obj).get(
								"retCode").equals(1)) {

							map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj)
									.get("data").toString());

							firstPage = Boolean.valueOf(map_obj.get("firstPage")
									.toString());
							lastPage = Boolean.valueOf(map_obj.get("lastPage")
									.toString());
							pageNumber = Integer.valueOf(map_obj.get("pageNumber")
									.toString());

							List<Map<String, Object>> tmp_list = new ArrayList<Map<String, Object>>();
							tmp_list = JSONUtil
									.getList(map_obj.get("list").toString());

							// An empty page leaves the list and the empty-content text as they
							// are. A page of 10 rows on top of 20 gives 30.
							if (!tmp_list.isEmpty()) {

								list_map.addAll(tmp_list);

								adapter.notifyDataSetChanged(list_map);

							}
						}
					}

					break;

				case DeleteMessage:

					// On failure this shows the fixed failure text, not retMsg. On success it
					// reloads the list, sending only memberID and no pageNumber.
					if (((Map<String, Object>) msg.obj).get("retCode").equals(
							0)) {

						Utils.showToast(getActivity(), PublicParams.OptFailed);

					} else if (((Map<String, Object>) msg.obj).get("retCode")
							.equals(1)) {

						Utils.showToast(getActivity(),
								PublicParams.OptSucceed);

						HashMap<String, String> param = new HashMap<String, String>();
						param.put("memberID", PublicParams.memberID);
						refreshList(param);
					}
					break;
				case CancelPublish:
					if (((Map<String, Object>) msg.obj).get("retCode").equals(
							0)) {

						Utils.showToast(
								getActivity(),
								((Map<String, Object>) msg.obj).get("retMsg")
										.toString());
					} else if (((Map<String, Object>) msg.obj).get("retCode")
							.equals(1)) {

						Utils.showToast(getActivity(),
								PublicParams.OptSucceed);

						HashMap<String, String> param = new HashMap<String, String>();
						param.put("memberID", PublicParams.memberID);
						refreshList(param);
					}

					break;
				case PublishMessage:

					if (((Map<String, Object>) msg.obj).get("retCode").equals(
							0)) {

						Utils.showToast(
								getActivity(),
								((Map<String, Object>) msg.obj).get("retMsg")
										.toString());
					} else if (((Map<String, Object>) msg.obj).get("retCode")
							.equals(1)) {

						Utils.showToast(getActivity(),
								PublicParams.OptSucceed);

						HashMap<String, String> param = new HashMap<String, String>();
						param.put("memberID", PublicParams.memberID);
						refreshList(param);
					}

					break;

				// Posted only by cancelRefresh, when loadMore finds that the last page has already
				// been loaded.
				case RefreshComplete:
					if (mPullRefreshListView != null) {
						mPullRefreshListView.onRefreshComplete();
					}
					break;

				default:
					super.handleMessage(msg);
				}

			} catch (Exception e) {
			}
		}

	};

	/**
	 * Wraps the whole row map in CustomParcelable1 under the key "myParcelable" for the detail
	 * screen.
	 */
	private void gotoDetailActivity(Map<String, Object> map) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("myParcelable", new CustomParcelable1(map));

		startActivity(new Intent(getActivity(), ThanksLetterDetailActivity.class)
				.putExtras(bundle));
	}

	/**
	 * Holds its own reference to the list it shows. Only the notifyDataSetChanged(List) overload
	 * below replaces that reference; the base notifyDataSetChanged only redraws.
	 */
	class CustomAdapter extends BaseAdapter implements ListAdapter {

		private ViewHolder holder = null;
		private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		private Context context;
		private int resource;

		public CustomAdapter(Context activity, int R_layout_id,
				List<Map<String, Object>> list_map) {
			super();
			this.context = activity;
			this.list = list_map;
			this.resource = R_layout_id;
		}

		/**
		 * Swaps in the list, shows txt_null_content only when the list is empty, and then has the
		 * base class redraw the rows.
		 */
		public void notifyDataSetChanged(List<Map<String, Object>> list) {
			this.list = list;

			if (list.isEmpty()) {
				txt_null_content.setVisibility(View.VISIBLE);
			} else {
				txt_null_content.setVisibility(View.GONE);
			}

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
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row view is inflated only when there is no recycled view; a recycled view gets
			// its ViewHolder back from its tag.
			if (convertView == null) {

				synchronized (ThanksLetterFragment.this) {
					convertView = getActivity().getLayoutInflater().inflate(
							resource, parent, false);

					holder = new ViewHolder();
					holder.txt1 = (TextView) convertView
							.findViewById(R.id.txt_item1);
					holder.txt2 = (TextView) convertView
							.findViewById(R.id.txt_item2);
					holder.txt3 = (TextView) convertView
							.findViewById(R.id.txt_item3);
					holder.btn1 = (Button) convertView
							.findViewById(R.id.btn_listitem_style_work_sub_cancel);
					holder.btn2 = (Button) convertView
							.findViewById(R.id.btn_listitem_style_work_sub_confirm);

					convertView.setTag(holder);
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Each field is read with toString, so a row missing msgTitle, createTime, msgContent
			// or msgState throws here.
			holder.txt1.setText(list.get(position).get("msgTitle").toString());

			String time = null;
			try {
				// Reformats createTime as "yyyy-MM-dd HH:mm"; if it cannot be parsed, the raw
				// string is shown instead.
				time = DateUtils.FormatTime(
						list.get(position).get(
								"createTime").toString(),
						"yyyy-MM-dd HH:mm");

			} catch (ParseException e) {
				e.printStackTrace();
				time = list.get(position)
						.get("createTime").toString();
			}
			holder.txt2.setText(time);

			holder.txt3.setText(list.get(position).get("msgContent").toString());

			holder.btn1.setOnClickListener(ThanksLetterFragment.this);
			// The position is set again on every bind because recycled views move between rows;
			// onClick reads it back to index list_map.
			holder.btn1.setTag(position);

			holder.btn2.setText("删除");
			holder.btn2.setOnClickListener(ThanksLetterFragment.this);
			holder.btn2.setTag(position);

			// An empty msgState counts as 0. State 1 gives btn2 the label for cancelling a
			// publish; any other state gives it the publish label.
			Integer msgState = Integer
					.valueOf((list.get(position).get("msgState").toString()
							.isEmpty()) ? "0" : list.get(position)
							.get("msgState").toString());
			if (msgState != null) {
				if (msgState == 1) {
					holder.btn2.setText("取消发布");
				} else {
					holder.btn2.setText("发布");
				}
			}

			return convertView;
		}

		class ViewHolder {
			private TextView txt1;
			private TextView txt2;
			private TextView txt3;
			private Button btn1;
			private Button btn2;
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btn_listitem_style_work_sub_confirm:
			// Uses the same msgState rule as getView, so the action matches the button's label:
			// state 1 calls cancelPublish, and anything else calls publishMessage.
			final int position_0 = Integer.valueOf(v.getTag().toString());

			final String messageID_0 = list_map.get(position_0)
					.get("messageID").toString();
			System.out.println("click publishMessage position=" + position_0);

			HashMap<String, String> param_0 = new HashMap<String, String>();
			param_0.put("id", messageID_0);

			Integer msgState = Integer
					.valueOf((list_map.get(position_0).get("msgState")
							.toString().isEmpty()) ? "0" : list_map
							.get(position_0).get("msgState").toString());

			if (msgState != null) {
				if (msgState == 1) {
					cancelPublish(position_0, param_0);
				} else {
					publishMessage(position_0, param_0);
				}
			} else {
				publishMessage(position_0, param_0);
			}

			break;

		case R.id.btn_listitem_style_work_sub_cancel:
			// Deleting needs confirmation first; the request is sent only from the btn_confirm
			// branch of the dialog callback.
			final int position = Integer.valueOf(v.getTag().toString());

			CustomActivityDialog3 customDialog = new CustomActivityDialog3(
					getActivity(), getString(R.string.title),
					getString(R.string.notice_delete), true, true,
					new CustomActivityDialog3.OnCustomDialogListener() {

						@Override
						public void back(View v) {

							switch (v.getId()) {
							case R.id.btn_cancel:

								Log.i("", "btn_cancel");

								break;
							case R.id.btn_confirm:

								// The position was taken when the button was clicked but is read
								// from list_map only when the user confirms. If the list was
								// reloaded in between, the position may point to another entry or
								// be out of range.
								final String messageID = list_map.get(position).get("messageID").toString();
								System.out.println("click btn_delete position=" + position);

								HashMap<String, String> param = new HashMap<String, String>();
								param.put("id", messageID);

								deleteMessage(position, param);

								Log.i("", "btn_confirm");

								break;

							default:
								break;
							}

						}
					});
			customDialog.show();

			break;

		default:
			break;
		}

	}

	/**
	 * Sends the delete on a new thread and posts the reply as DeleteMessage, with the row position
	 * in arg1.
	 */
	private void deleteMessage(final int position, final HashMap<String, String> map) {

		new Thread() {
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.putAll(map);

				param.put("resultType", "json");
				param.put("token", PublicParams.Token);

				JSONObject json = HttpHelper
						.HttpGetConnHelp(getActivity(),
								"/api/doctor/publish/deleteMessage?",
								param, null);

				Map<String, Object> map = JSONUtil.getMap(json.toString());

				Message msg = mhandler.obtainMessage();
				msg.what = DeleteMessage;
				msg.arg1 = position;
				msg.obj = map;
				mhandler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * Same pattern as deleteMessage, but calls the cancelPublish endpoint and posts CancelPublish,
	 * whose error path shows retMsg.
	 */
	private void cancelPublish(final int position, final HashMap<String, String> map) {

		new Thread() {
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.putAll(map);

				param.put("resultType", "json");
				param.put("token", PublicParams.Token);

				JSONObject json = HttpHelper
						.HttpGetConnHelp(getActivity(),
								"/api/doctor/publish/cancelPublish?",
								param, null);

				Map<String, Object> map = JSONUtil.getMap(json.toString());

				Message msg = mhandler.obtainMessage();
				msg.what = CancelPublish;
				msg.arg1 = position;
				msg.obj = map;
				mhandler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * Same pattern again for publishMessage; a reply with retCode 1 reloads the list, which
	 * redraws the button labels from the new msgState.
	 */
	private void publishMessage(final int position, final HashMap<String, String> map) {

		new Thread() {
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.putAll(map);

				param.put("resultType", "json");
				param.put("token", PublicParams.Token);

				JSONObject json = HttpHelper
						.HttpGetConnHelp(getActivity(),
								"/api/doctor/publish/publishMessage?",
								param, null);

				Map<String, Object> map = JSONUtil.getMap(json.toString());

				Message msg = mhandler.obtainMessage();
				msg.what = PublishMessage;
				msg.arg1 = position;
				msg.obj = map;
				mhandler.sendMessage(msg);
			};
		}.start();
	}

}
