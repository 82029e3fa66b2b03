/*
 * Shows the doctor's own articles in a pull-to-refresh list, fetched one page at a time from the
 * server. Each request, whether a page or a delete, runs on its own background thread. The thread
 * posts the parsed JSON reply to mhandler, which runs on the thread that built the fragment. The
 * handler replaces or extends mMessageItems, the same list the adapter was given, and then
 * notifies the adapter. pageNumber and pageEnd carry the paging state from one reply to the next
 * load-more. onResume reloads the first page each time, and deletes remove their row by id when
 * the reply arrives.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.inforelease.mypaper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.Log;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListViewCompatMyPaper;
import com.handmark.pulltorefresh.library.widget.listslidedelete.ListViewCompatMyPaper;
import com.handmark.pulltorefresh.library.widget.listslidedelete.MyPaperItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyPaperFragment extends Fragment  implements MyPaperAdapter.ListOnClickListener {

	private final String TAG = MyPaperFragment.class.getName();
	private View view;
	private Context viewcontext;
	private MyPaperAdapter adapter;
	private ListViewCompatMyPaper mListView;
	private PullToRefreshListViewCompatMyPaper mPullRefreshListView;
	/**
	 * Message codes for mhandler's switch, so each must differ from the other three codes.
	 */
	private final int Return_DeleteMedical = 10;
	private final int RefreshComplete = 11;
	/**
	 * Passed to the adapter in onCreateView and changed only inside mhandler, so the rows the
	 * adapter shows always match this list.
	 */
	private ArrayList<MyPaperItem> mMessageItems = new ArrayList<MyPaperItem>();
	private Map<String, Object> map_obj = new HashMap<String, Object>();
	private List<Map<String, Object>> list_diagnosistreatment = new ArrayList<Map<String, Object>>();
	private final int UpdateList = 10000;	
	private final int LoadMore = 10001;	
	
	/**
	 * Page number from the most recent successful reply; 0 after an empty first page.
	 */
	private int pageNumber = 0;
	/**
	 * Set when the server returns an empty page, so a later pull-up shows the end-of-list toast
	 * instead of sending a request.
	 */
	boolean pageEnd = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment's container adds the returned view itself.
		view = inflater.inflate(R.layout.tab_mypaper, container, false);

		viewcontext = view.getContext();

		adapter = new MyPaperAdapter(viewcontext, mMessageItems);

		mPullRefreshListView = (PullToRefreshListViewCompatMyPaper) view
				.findViewById(R.id.tab_mypaper_lv);

		// BOTH turns on pull-down, which calls updateList, and pull-up, which calls loadMore.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// The arguments (false, true) pick only the bottom loading layout, so only the pull-up
		// labels are changed.
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setPullLabel(getString(R.string.pull_to_load));
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel(getString(R.string.loading));
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setReleaseLabel(getString(R.string.release_to_load));

		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListViewCompatMyPaper>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListViewCompatMyPaper> refreshView) {
						Log.i(TAG, "pull-to-refresh");
						
						updateList();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListViewCompatMyPaper> refreshView) {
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

		adapter.setListOnClickListener(this);
		

		// A tap opens WritePaperActivity with the tapped article's id in the "id" extra.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is taken by the pull-to-refresh header
				int mPosition = 0;
				if (position > 0)
					mPosition = position - 1;

				Log.i("", "onItemClick position-1 = mPosition = " + mPosition);

				Bundle bundle = new Bundle();
				bundle.putString("id", mMessageItems.get(mPosition).id);
				startActivity(new Intent(getActivity(), WritePaperActivity.class).putExtras(bundle));
			}
		}

		);
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Applies the same header offset as the tap listener.
				int mPosition = 0;
				if (position > 0)
					mPosition = position - 1;

				Log.i("", "OnItemLongClick position-1 = mPosition = " + mPosition);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage("确认删除");
				builder.setTitle("提示");
				
				
				// Copied into a final local because the dialog's anonymous listener can only
				// capture final locals.
				final int mPosition_tmp = mPosition;
				builder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The id is read when Confirm is tapped, not when the dialog
								// opens.
								String ID = mMessageItems.get(mPosition_tmp).id;
								deleteMedical(ID);
								dialog.dismiss();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
				// Returning true consumes the long press, so the item-click listener does not also
				// open the editor.
				return true;
			}
			
		});
		
		Log.i("", "onCreateView(); ");

		return view;
	}

	/**
	 * Always asks for page 1, so the handler replaces every row and does not append.
	 */
	private void updateList() {
		new Thread() {
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("pageNumber", "1");

				// The network call runs on this worker thread because Android forbids network
				// access on the main thread.
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/my/docDynamic/listArticle?", param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());

				// The reply is handed to mhandler so the list and the adapter are touched only on
				// the handler's thread.
				Message msg = mhandler.obtainMessage();
				msg.what = UpdateList;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}

		}.start();
	}
	
	private void loadMore() {

		// Runs on the UI thread inside the pull-up callback. At the end of the list it only closes
		// the spinner and shows a toast.
		if (pageEnd) {
			// Call onRefreshComplete when the list has been refreshed.
			cancelRefresh();

			Utils.showToast(getActivity(),
					getString(R.string.end_of_list));
		} else {

			new Thread() {
				public void run() {
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("resultType", "json");
					param.put("token", PublicParams.Token);
					// Evaluated left to right, so the integer is added before the string: with
					// pageNumber 3 the request asks for "4".
					param.put("pageNumber", pageNumber + 1 + "");

					JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
							"/api/doctor/my/docDynamic/listArticle?", param,
							null);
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
	 * Every reply is handled by a single rule for the status code: an Integer retCode of 0 means
	 * failure and its retMsg is shown; 1 means success; any other value changes nothing.
	 */
	private Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// a reply after the screen was left: no activity for toasts, no resources for getString
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case Return_DeleteMedical:
				String retMsg = ((Map<String, Object>) msg.obj)
						.get("retMsg").toString();

				// A failed delete falls back to PublicParams.DelFailed when the server sends an
				// empty message.
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					if (retMsg == null || retMsg.isEmpty())
						retMsg = PublicParams.DelFailed;

					Utils.showToast(getActivity(), retMsg);
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {

					// the row of the deleted id, wherever earlier deletes have moved it
					for (int i = 0; i < mMessageItems.size(); i++) {
						// Matches on the id that deleteMedical stored in the message's Bundle, so
						// the row is found even if positions have changed.
						if (mMessageItems.get(i).id.equals(msg.getData().getString("id"))) {
							mMessageItems.remove(i);
							break;
						}
					}

					adapter.notifyDataSetChanged(mMessageItems);
				}
				break;
			case RefreshComplete:
				// Reached through cancelRefresh, so the spinner stops on a later pass of the
				// message loop, after the pull-up callback has returned.
				mPullRefreshListView.onRefreshComplete();
				break;
			case UpdateList:
				// Whatever retCode is, the spinner is stopped first.
				mPullRefreshListView.onRefreshComplete();
				// A fresh first page re-enables load-more after an earlier end-of-list.
				pageEnd = false;
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(),
							((Map<String, Object>) msg.obj).get("retMsg")
									.toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					// "data" holds nested JSON, which is parsed again into its own map.
					map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj)
							.get("data").toString());
					pageNumber = Integer.valueOf(map_obj.get("pageNumber").toString());
					list_diagnosistreatment = JSONUtil.getList(map_obj.get(
							"geArticles").toString());
					// The old rows are cleared before page 1's rows are added, so a refresh never
					// duplicates entries.
					mMessageItems.clear();

					for (Map<String, Object> map : list_diagnosistreatment) {
						MyPaperItem item = new MyPaperItem();
						item.id = map.get("articleID").toString();
						item.articleName = map.get("articleName").toString();
						item.createTime = map.get("createTime").toString();
						item.articleSummary = map.get("articleSummary").toString();
						item.preView = map.get("preView").toString();
						mMessageItems.add(item);
					}
					adapter.notifyDataSetChanged(mMessageItems);
					
					// If the first page is empty, the list stays empty, pageNumber drops to 0 and
					// load-more is blocked.
					if (list_diagnosistreatment.isEmpty()) {
						pageEnd = true;
						pageNumber = 0;

						Utils.showToast(getActivity(),
								getString(R.string.end_of_list));
					} else {
						pageEnd = false;
						// The parsed page is only a staging list; its items now live in
						// mMessageItems.
						list_diagnosistreatment.clear();
					}
					

				}
				break;
			case LoadMore:
				mPullRefreshListView.onRefreshComplete();
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(),
							((Map<String, Object>) msg.obj).get("retMsg")
									.toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj)
							.get("data").toString());
					
					// pageNumber is taken from the reply even when the page is empty.
					pageNumber = Integer.valueOf(map_obj.get("pageNumber").toString());
					list_diagnosistreatment = JSONUtil.getList(map_obj.get(
							"geArticles").toString());
					
					
					
					if (list_diagnosistreatment.isEmpty()) {
						pageEnd = true;

						Utils.showToast(getActivity(),
								getString(R.string.end_of_list));
					} else {
						pageEnd = false;

						// Rows are appended after the existing ones. For example, 20 rows plus a
						// page of 10 gives 30.
						for (Map<String, Object> map : list_diagnosistreatment) {
							MyPaperItem item = new MyPaperItem();
							item.id = map.get("articleID").toString();
							item.articleName = map.get("articleName").toString();
							item.createTime = map.get("createTime").toString();
							item.articleSummary = map.get("articleSummary").toString();
							item.preView = map.get("preView").toString();
							mMessageItems.add(item);
						}
						list_diagnosistreatment.clear();
						adapter.notifyDataSetChanged(mMessageItems);

						// Scrolls to the last row after appending: with 30 rows, the selection is
						// 29.
						int last_position_of_original_array = adapter.getCount();
						if (last_position_of_original_array > 0)
							mListView
									.setSelection(last_position_of_original_array - 1);
					}
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}

	};

	/**
	 * Posts the message instead of calling onRefreshComplete directly, which defers it until the
	 * current callback finishes.
	 */
	private void cancelRefresh() {
		Message msg = mhandler.obtainMessage();
		msg.what = RefreshComplete;
		mhandler.sendMessage(msg);
	}

	/**
	 * Sends the delete on a worker thread. The id travels in the message's Bundle alongside the
	 * reply map, so the handler can find the row by id.
	 */
	private void deleteMedical(final String ID) {

		new Thread() {
			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("id", ID);

				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/my/docDynamic/deleteArticle?", param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());

				Message msg = mhandler.obtainMessage();
				msg.what = Return_DeleteMedical;
				msg.getData().putString("id", ID);
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();

	}

	@Override
	public void onResume() {
		
		// Called on every resume, including the return from WritePaperActivity, so edits appear
		// without a manual pull.
		updateList();
		
		super.onResume();

	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	

	/**
	 * Adapter callback for views inside a row. Only R.id.holder acts; the other cases only log.
	 */
	@Override
	public void onClickListener(View v) {
		switch (v.getId()) {
		case R.id.iv_right:

			Log.e(TAG, " iv_right" + v.getTag());

			break;
		case R.id.iv_head:

			Log.i(TAG, "iv_head ");
			break;

		case R.id.holder:
			Log.i(TAG, "onClick v=" + v);
			// The holder's tag must be the row index stored as an Integer. This path deletes
			// without the confirm dialog.
			int mPosition = (Integer) v.getTag();

			String ID = mMessageItems.get(mPosition).id;

			deleteMedical(ID);

			Log.d(TAG, "delete position=" + mPosition);

			break;
		}
	}

}
