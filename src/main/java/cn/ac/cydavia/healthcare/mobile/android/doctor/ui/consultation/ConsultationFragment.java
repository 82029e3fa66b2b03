/*
 * Shows the recent-contacts list in a pull-to-refresh ListView and keeps it in step with the
 * server. refreshList, loadMore and recentDelete each run on a new thread and fetch JSON through
 * HttpHelper with the stored token. Each posts the parsed map to mhandler, which checks retCode
 * and updates the list and adapter on the thread that built the fragment. wardmate_list is the
 * shared state: the handler replaces or extends it, and the click handlers index into it after
 * shifting for the header row. onResume starts a refresh every time the fragment becomes visible,
 * and a successful delete starts another.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.consultation;

import android.app.AlertDialog;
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
import android.widget.ListView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.chat.ChatActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.ClassMethodFieldName;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.Log;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ConsultationFragment extends Fragment {
	protected static final String TAG = ClassMethodFieldName.getCurrentClassName();
	/**
	 * These what codes tell mhandler which request a reply answers.
	 */
	protected static final int LoadMore = 1090;
	private final int RefreshList = 10000;
	protected static final int RecentDelete = 10003;
	private PullToRefreshListView mPullRefreshListView;
	private ListView lv_wardmate;
	protected ConsultationListAdapter adapter;
	private View view;
	/**
	 * Zero-based row index of the last tap; after each refresh the list scrolls back to it if it
	 * is still in range.
	 */
	protected int cur_select_position = 0;
	/**
	 * Rows from getRecents, each a map read for friendsID, friendsName and pictureUrl; a refresh
	 * assigns a new list object, which is why the handler passes the list to the adapter every
	 * time.
	 */
	List<Map<String, Object>> wardmate_list = new ArrayList<Map<String, Object>>();

	public static final int GET_RenameTxt = 10001;
	protected static final int Return_SetNickName = 10002;
	/**
	 * Reread from the arguments on each tap; while false, a tap records the row but opens nothing.
	 */
	private boolean consultationFlag = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.tab_friend_wardmate, container, false);
		// The adapter starts with the empty list; rows arrive later through mhandler.
		adapter = new ConsultationListAdapter(getActivity(), wardmate_list);

		// 下拉刷新控件实现
		mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.tab_casehistory_caselist_lv);

		// 设置下啦刷新模式（PULL_FROM_START是下拉刷新，PULL_FROM_END是加载更多）
		// 设置为BOTH时，支持下拉和加载更多
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		// 设置下拉提示信息
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setPullLabel(
				getString(R.string.pull_to_refresh));
		mPullRefreshListView.getLoadingLayoutProxy(true, false)
				.setRefreshingLabel(getString(R.string.refreshing));
		mPullRefreshListView.getLoadingLayoutProxy(true, false)
				.setReleaseLabel(getString(R.string.release_to_refresh));

		// 设置加载更多提示信息
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(
				getString(R.string.pull_to_load));
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel(getString(R.string.loading));
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setReleaseLabel(getString(R.string.release_to_load));

		// 下拉刷新监听
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						Log.i(TAG, "pull-to-refresh");
                            refreshList();

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						Log.i(TAG, "pull-to-load-more");
                            loadMore();

					}
				});

		// Shown each time the last row scrolls into view, not only when the server has no more
		// rows.
		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
                        Utils.showToast(getActivity(),
								getString(R.string.end_of_list));
					}
				});
		// 调用getRefreshableView()方法来获取ListView对象
		lv_wardmate = mPullRefreshListView.getRefreshableView();
		lv_wardmate.setAdapter(adapter);
		lv_wardmate.setAdapter(adapter);
		lv_wardmate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//有可能会多加1，因为上下拉刷新lst的时候，会把头部也自动算到位置1里面（position0是header），并且减去footer
				int mPosition = (position>0)? (position-1): 0;
				// For example, tapped position 3 gives row 2, and position 0, the header, is
				// clamped to row 0.
				Log.i(TAG, "onItemClick position-1 = mPosition = " + mPosition);
				cur_select_position = mPosition;
				// With no arguments the flag keeps its previous value, false at first, so a host
				// that passes none gets a list without chat navigation.
				if(getArguments()!=null){
					consultationFlag = getArguments().getBoolean("consultationFlag");
				}
				if(consultationFlag){
					gotoChat(cur_select_position);
				}
			}
		});

		// 长按删除最近联系人
		lv_wardmate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				//有可能会多加1，因为上下拉刷新lst的时候，会把头部也自动算到位置1里面（position0是header），并且减去footer
				int mPosition = (position>0)? (position-1): 0;
				Log.i(TAG, "onItemClick position-1 = mPosition = " + mPosition);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("确认删除");
				builder.setTitle("提示");
				builder.setPositiveButton("确认",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								HashMap<String, String> param = new HashMap<String, String>();
								// friendsID is read only when Confirm is pressed, and together
								// with resultType and token it forms the delete request.
								param.put("friendsID", wardmate_list.get(mPosition).get("friendsID").toString());
								recentDelete(param);
								dialog.dismiss();
							}
						});
				builder.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
                // Returning true consumes the long press so the item click does not also fire.
                return true;
			}
		});
		Log.i("", "onCreateView();");
		return view;
	}

	/**
	 * Fragment显示在Activity时被调用，刷新数据.
	 */
	@Override
	public void onResume() {
		// Runs on every return to the screen, including the first display, so the list is reloaded
		// each time.
		refreshList();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}


	/**
	 * Opens ChatActivity for the row with the same three extras keys the push receiver uses.
	 */
	private void gotoChat(int position) {
        Bundle bundle = new Bundle();
        bundle.putString("receiveMemberID", wardmate_list.get(position).get("friendsID").toString());
		bundle.putString("receiveMemberName", wardmate_list.get(position).get("friendsName").toString());
		bundle.putString("receiveMemberAvator", wardmate_list.get(position).get("pictureUrl").toString());
        startActivity(new Intent(getActivity(), ChatActivity.class).putExtras(bundle));
	}

	/**
	 * Created without a Looper argument, so replies are handled on the thread that built the
	 * fragment. Each reply map is expected to hold retCode, with retMsg when it is 0 and data when
	 * it is 1. retCode is compared with equals against Integer 0 and 1, so any other value or type
	 * falls through both branches.
	 */
	private final Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// a reply after the screen was left: no activity for toasts, no resources for getString
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case RefreshList:
				// 下拉刷新处理完成后，一定要调这个，否则不会更新数据
				mPullRefreshListView.onRefreshComplete();
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					// 未获取登录层 - 数据不存在
					Utils.showToast(getActivity(), ((Map) msg.obj).get("retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
					// 成功获取登陆层
					wardmate_list = JSONUtil.getList(((Map) msg.obj).get("data")
							.toString());
					if (wardmate_list.isEmpty()) {
						// 最后一个联系人删除后也要清空列表
						adapter.notifyDataSetChanged(wardmate_list);
						Utils.showToast(getActivity(), getString(R.string.end_of_list));
					} else {
						adapter.notifyDataSetChanged(wardmate_list);
						// Restores the last tapped row only when it still exists; with 5 rows and
						// index 7 the list stays where it is.
						if (adapter.getCount() > cur_select_position)
							lv_wardmate.setSelection(cur_select_position);
					}
				}
				break;

			case LoadMore:
				mPullRefreshListView.onRefreshComplete();
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					// 未获取登录层 - 数据不存在
					Utils.showToast(getActivity(), ((Map) msg.obj).get("retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
					// 成功获取登陆层
					List<Map<String, Object>> tmp_list = new ArrayList<Map<String, Object>>();
					tmp_list = JSONUtil.getList(((Map) msg.obj).get("data")
							.toString());
					if (tmp_list.isEmpty()) {
						Utils.showToast(getActivity(), getString(R.string.end_of_list));
					} else {
						// New rows go after the existing ones, and the grown list is handed back
						// to the adapter.
						wardmate_list.addAll(tmp_list);
						adapter.notifyDataSetChanged(wardmate_list);
					}
				}
				break;
			// A delete reply does not call onRefreshComplete, since no pull gesture started it;
			// success reloads the whole list rather than removing the row locally.
			case RecentDelete:
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					// 未获取登录层 - 数据不存在
					Utils.showToast(getActivity(), ((Map) msg.obj).get("retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
					// 成功获取登陆层
					refreshList();
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};


	/**
	 * 刷新数据
	 */
	private void refreshList() {
		// Does the network call on a new thread and leaves all view work to mhandler; resultType
		// and token are the only parameters.
		new Thread() {
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				// The token comes from the shared static PublicParams.Token at the moment the
				// thread runs.
				param.put("token", PublicParams.Token);

				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/common/chat/getRecents?", param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());

				// obtainMessage takes a pooled Message already targeted at mhandler.
				Message msg = mhandler.obtainMessage();
				msg.what = RefreshList;
				msg.obj = map;
				
				mhandler.sendMessage(msg);
			};
		}.start();

	}

	/**
	 * 加载更多
	 */
	private void loadMore() {
		// Sends the same getRecents request as refreshList; only the LoadMore code differs, which
		// makes the handler append the result instead of replacing the list.
		new Thread() {
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);

				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/common/chat/getRecents?", param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				
				Message msg = mhandler.obtainMessage();
				msg.what = LoadMore;
				msg.obj = map;
				
				mhandler.sendMessage(msg);
				
			};
		}.start();
	}
	
	/**
	 * 删除最近联系人
	 * @param map
	 */
	private void recentDelete(HashMap<String, String> map) {
		new Thread() {
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				// The caller's entries go in first, so resultType and token set below override any
				// keys of the same name.
				param.putAll(map);

				param.put("resultType", "json");
				param.put("token", PublicParams.Token);

				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/common/chat/recentDelete?", param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				
				Message msg = mhandler.obtainMessage();
				msg.what = RecentDelete;
				msg.obj = map;
				
				mhandler.sendMessage(msg);
			};
		}.start();
	}
}
