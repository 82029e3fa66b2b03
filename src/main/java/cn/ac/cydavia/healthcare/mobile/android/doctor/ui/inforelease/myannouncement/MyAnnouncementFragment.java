/*
 * Lists the doctor's own announcements in a pull-to-refresh list backed by mMessageItems. Network
 * requests run on background threads and post their parsed replies to mhandler, which alone
 * changes the list and views on the main thread. Pulling down or resuming reloads page 1 and
 * replaces the list, while pulling up fetches the next page and appends it until the server
 * returns an empty page. A long press with confirmation, or a tap on a row's holder view, sends a
 * delete request, and a successful reply removes the row with that id. The server's isDeleted flag
 * hides any item that is not 0.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.inforelease.myannouncement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListViewCompat;
import com.handmark.pulltorefresh.library.widget.listslidedelete.AnnouncementMessageItem;
import com.handmark.pulltorefresh.library.widget.listslidedelete.ListViewCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyAnnouncementFragment extends Fragment implements
		MyAnnouncementAdapter.ListOnClickListener {

	private static final String TAG = null;

	private View view;
	private Context viewcontext;

	/**
	 * This code only closes the refresh indicator; cancelRefresh sends it when no more pages
	 * remain to load.
	 */
	private final int RefreshComplete = 10;
	private static final int Return_DeleteMedical = 11;
	private PullToRefreshListViewCompat mPullRefreshListView;
	private ListViewCompat mListView;
	private MyAnnouncementAdapter adapter;

	/**
	 * The adapter gets this same list at construction and again on every notifyDataSetChanged, so
	 * each change must happen on the main thread before the adapter is notified.
	 */
	private ArrayList<AnnouncementMessageItem> mMessageItems = new ArrayList<AnnouncementMessageItem>();

	private Map<String, Object> map_obj = new HashMap<String, Object>();
	private List<Map<String, Object>> list_diagnosistreatment = new ArrayList<Map<String, Object>>();
	private final int UpdateList = 10000;
	private final int LoadMore = 10001;
	/**
	 * The Handler is created with the fragment on the main thread and binds to that thread's
	 * looper, so handleMessage runs where views may be touched.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// a reply after the screen was left: no activity for toasts, no resources for getString
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case RefreshComplete:
				mPullRefreshListView.onRefreshComplete();
				break;
			case Return_DeleteMedical:
				String Return_msg = (String) ((Map<?, ?>) msg.obj).get("retMsg")
						.toString();
				// retCode 0 means failure: show retMsg, or DelFailed if it is empty. retCode 1
				// removes the row of the deleted id, wherever earlier deletes have moved it.
				if (((Map<?, ?>) msg.obj).get("retCode").equals(0)) {
					if (Return_msg == null || Return_msg.isEmpty()) {
						Return_msg = PublicParams.DelFailed;
					}
					Utils.showToast(getActivity(), Return_msg);
				} else if (((Map<?, ?>) msg.obj).get("retCode").equals(1)) {
					for (int i = 0; i < mMessageItems.size(); i++) {
						if (mMessageItems.get(i).id.equals(msg.getData().getString("id"))) {
							mMessageItems.remove(i);
							break;
						}
					}
					adapter.notifyDataSetChanged(mMessageItems);
				}
				break;
			case UpdateList:
				mPullRefreshListView.onRefreshComplete();
				pageEnd = false;
				// pageEnd is reset before the reply is checked, so even a failed refresh lets a
				// later pull-up try again. Any retCode other than 0 or 1 only closes the refresh
				// indicator.
				if (((Map<?, ?>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), (String) ((Map<?, ?>) msg.obj)
							.get("retMsg").toString());
				} else if (((Map<?, ?>) msg.obj).get("retCode").equals(1)) {

					map_obj = JSONUtil.getMap(((Map<?, ?>) msg.obj).get("data")
							.toString());
					// The next page comes from the server's reply. For example, a reply with
					// pageNumber 1 makes the next loadMore ask for page 2.
					pageNumber = Integer.valueOf(map_obj.get("pageNumber")
							.toString());
					list_diagnosistreatment = JSONUtil.getList(map_obj.get(
							"geArticles").toString());

					// The list is cleared before refilling, so a refresh replaces the rows rather
					// than appending page 1 after what was loaded.
					mMessageItems.clear();
					AnnouncementMessageItem item;
					for (Map<String, Object> map : list_diagnosistreatment) {
						item = new AnnouncementMessageItem();
						item.notesContent = map.get("notesContent").toString();
						item.createTime = map.get("createTime").toString();
						item.id =map.get("notesID").toString();
						item.isDeleted = Integer.valueOf(map.get("isDeleted").toString());

						if (item.isDeleted == 0)// 只显示未被逻辑删除的
							mMessageItems.add(item);
					}
					adapter.notifyDataSetChanged(mMessageItems);
					// An empty first page sets pageEnd and resets pageNumber to 0, so later
					// pull-ups show the end message without sending a request.
					if (list_diagnosistreatment.isEmpty()) {
						pageEnd = true;
						pageNumber = 0;
						Utils.showToast(getActivity(),
								getString(R.string.end_of_list));
					} else {
						pageEnd = false;
						list_diagnosistreatment.clear();
					}
				}
				break;
			case LoadMore:
				mPullRefreshListView.onRefreshComplete();
				// A failed load leaves pageEnd and pageNumber unchanged, so the same page is
				// requested again on the next pull-up.
				if (((Map<?, ?>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), (String) ((Map<?, ?>) msg.obj)
							.get("retMsg").toString());
				} else if (((Map<?, ?>) msg.obj).get("retCode").equals(1)) {

					map_obj = JSONUtil.getMap(((Map<?, ?>) msg.obj).get("data")
							.toString());
					pageNumber = Integer.valueOf(map_obj.get("pageNumber")
							.toString());
					list_diagnosistreatment = JSONUtil.getList(map_obj.get(
							"geArticles").toString());

					// An empty page marks the end but keeps the pageNumber from the reply. Only a
					// pull-down refresh clears pageEnd again.
					if (list_diagnosistreatment.isEmpty()) {
						pageEnd = true;
						Utils.showToast(getActivity(),
								getString(R.string.end_of_list));
					} else {
						pageEnd = false;
						AnnouncementMessageItem item;
						for (Map<String, Object> map : list_diagnosistreatment) {
							item = new AnnouncementMessageItem();
							item.notesContent = map.get("notesContent").toString();
							item.createTime = map.get("createTime").toString();
							item.id = map.get("notesID").toString();
							item.isDeleted = Integer.valueOf(map.get("isDeleted").toString());

							if (item.isDeleted == 0)// 只显示未被逻辑删除的
								mMessageItems.add(item);
						}
						list_diagnosistreatment.clear();
						adapter.notifyDataSetChanged(mMessageItems);
						// This scrolls to the last row so the appended items come into view; the
						// count check avoids selecting position -1 on an empty list.
						if (adapter.getCount() > 0)
							mListView.setSelection(adapter.getCount() - 1);// 移动到最后
					}
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.tab_casehistory_caselist, container,
				false);
		viewcontext = view.getContext();

		adapter = new MyAnnouncementAdapter(viewcontext, mMessageItems);
		mPullRefreshListView = (PullToRefreshListViewCompat) view
				.findViewById(R.id.tab_casehistory_caselist_lv);

		// BOTH enables pull-down (refresh) and pull-up (load more). The (false, true) proxy
		// changes only the labels of the bottom, load-more indicator.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(
				getString(R.string.pull_to_load));
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel(getString(R.string.loading));
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setReleaseLabel(getString(R.string.release_to_load));
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListViewCompat>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListViewCompat> refreshView) {
						Log.i(TAG, "pull-to-refresh");
						updateList();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListViewCompat> refreshView) {
						Log.i(TAG, "pull-to-load-more");
						loadMore();
					}
				});
		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() { // 监听：移到最后一个
					}
				});

		mListView = mPullRefreshListView.getRefreshableView();
		mListView.setAdapter(adapter);
		adapter.setListOnClickListener(this);

		// ListView点击事件：
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The reported position is treated as one past the item index. For example,
				// position 3 opens mMessageItems[2], and position 0 also maps to 0.
				int mPosition;
				if (position > 0) {
					mPosition = position - 1;
				} else {
					mPosition = 0;
				}
				
				Log.i("", "onItemClick position-1 = mPosition = "
						+ mPosition);

				Bundle bundle = new Bundle();
				// Passing the content and id makes WriteAnnouncementActivity work on this existing
				// announcement instead of a new one.
				bundle.putString("notesContent", mMessageItems.get(mPosition).notesContent);
				bundle.putString("id", mMessageItems.get(mPosition).id);
				startActivity(new Intent(getActivity(),
						WriteAnnouncementActivity.class).putExtras(bundle));
			}
		});

		// ListView长按事件：删除
		mListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						int mPosition;
						if (position > 0) {
							mPosition = position - 1;
						} else {
							mPosition = 0;
						}
						Log.i("", "OnItemLongClick position-1 = mPosition = "
								+ mPosition);

						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity()); // 此处为android.app.AlertDialog.Builder
						builder.setMessage("确认删除");
						builder.setTitle("提示");
						// The index is copied into a final local so the confirm listener can use
						// it. The row is looked up only when the user confirms.
						final int mPosition2 = mPosition;
						builder.setPositiveButton("确认",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										String ID = mMessageItems
												.get(mPosition2).id;
										deleteMedical(ID);

										dialog.dismiss();
									}
								});
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

						builder.create().show();
						// Returning true consumes the long press, so onItemClick does not also
						// open the editor.
						return true;
					}
				});

		Log.i("", "onCreateView(); ");
		return view;
	}

	/**
	 * This always requests page 1; the UpdateList case then replaces the whole list and sets
	 * pageNumber from the reply. The request runs on a separate thread because network I/O is not
	 * allowed on the main thread.
	 */
	private void updateList() {
		new Thread() {
			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("pageNumber", "1");

				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/doctor/my/docDynamic/listNotice?", param, null);

				Map<?, ?> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = UpdateList;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * These fields are written in the handler and read by loadMore and its thread. Together they
	 * decide whether a pull-up sends a request and which page it asks for.
	 */
	boolean pageEnd = false;
	int pageNumber = 0;

	private void loadMore() {
		if (pageEnd) {
			// Even with no request, the pull-up has already started the loading indicator, so a
			// RefreshComplete message is posted to close it.
			cancelRefresh();

			Utils.showToast(getActivity(), getString(R.string.end_of_list));
		} else {
			new Thread() {
				@Override
				public void run() {
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("resultType", "json");
					param.put("token", PublicParams.Token);
					// The arithmetic is done before the string is built. For example, pageNumber 2
					// gives 2 + 1 = 3, which is sent as "3".
					param.put("pageNumber", pageNumber + 1 + "");

					JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
							"/api/doctor/my/docDynamic/listNotice?", param,
							null);

					Map<?, ?> map = JSONUtil.getMap(json.toString());
					Message msg = mhandler.obtainMessage();
					msg.what = LoadMore;
					msg.obj = map;
					mhandler.sendMessage(msg);
				}
			}.start();
		}
	}

	private void cancelRefresh() {
		Message msg = mhandler.obtainMessage();
		msg.what = RefreshComplete;
		mhandler.sendMessage(msg);
	}

	private void deleteMedical(final String ID) {
		new Thread() {
			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("id", ID);

				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/doctor/my/docDynamic/deleteNotice?", param, null);
				Map<?, ?> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = Return_DeleteMedical;
				// The id goes into the message's data Bundle so the handler can find the row by
				// id, not by a position that may have shifted.
				msg.getData().putString("id", ID);
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i("", "onActivityCreated();");
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public boolean getUserVisibleHint() {
		return super.getUserVisibleHint();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onResume() {
		// This reloads the list on every resume, including the return from
		// WriteAnnouncementActivity, so new or edited announcements appear.
		updateList();// 刷新列表

		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * This callback from MyAnnouncementAdapter fires when a row's holder view is clicked. It
	 * deletes right away, without the confirmation dialog used by the long press.
	 */
	@Override
	public void onClickListener(View v) {
		switch (v.getId()) {
		case R.id.holder:
			int position;
			String ID;
			Log.e(TAG, "onClick v=" + v);
			// The holder's tag is read as the row's index in mMessageItems, with no header offset,
			// unlike the item-click positions.
			position = (Integer) v.getTag();
			ID = mMessageItems.get(position).id;

			deleteMedical(ID);
			Log.e(TAG, "delete position=" + position);
			break;
		default:
			break;
		}
	}
}
