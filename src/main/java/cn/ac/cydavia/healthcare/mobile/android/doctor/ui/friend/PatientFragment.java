/*
 * Shows the signed-in doctor's patients in a pull-to-refresh list and runs per-patient actions:
 * transfer, rename, send a message, place a call, chat, or delete. Each network action runs
 * HttpHelper on a new background thread, turns the JSON reply into a map with JSONUtil, and posts
 * it to mhandler tagged with a request code. mhandler then updates wardmate_list and the adapter,
 * or shows a toast, on the thread that created the fragment. A tap stores the row index in
 * cur_select_position and opens a popup. The popup's buttons read that index later, so the tap
 * must come before any popup action.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.friend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.chat.ChatActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.ClassMethodFieldName;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.CustomActivityDialog2;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.CustomDialogFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.Log;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.SharedPreferencesUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the click listener for two sources: the adapter's per-row icon, through onClickListener,
 * and the popup's rows, through onClick.
 */
public class PatientFragment extends Fragment implements
		PatientListAdapter.ListOnClickListener, View.OnClickListener {
	
	/**
	 * Request code that the rename dialog sends back through mhandler. The handler expects arg1 to
	 * hold the list position and obj to hold the new name as a String.
	 */
	public static final int GET_RenameTxt = 10001;

	protected static final String TAG = ClassMethodFieldName
			.getCurrentClassName();
	protected PatientListAdapter adapter;
	private View view;
	/**
	 * Index into wardmate_list of the row last tapped. The popup actions use it, and a refresh
	 * restores the list's scroll position to it.
	 */
	protected int cur_select_position = 0;
	/**
	 * Backing data for the adapter, one map per patient with keys such as friendsID, friendsName
	 * and pictureUrl. The handler replaces or changes it only on the handler thread.
	 */
	List<Map<String, Object>> wardmate_list = new ArrayList<Map<String, Object>>();
	private PullToRefreshListView mPullRefreshListView;
	private ListView lv_wardmate;
	private final int RefreshList = 10000;
	protected final int Return_SetNickName = 10002;
	protected final int LoadMore = 1090;
	protected final int DeleteFriend = 10003;
	protected final int SendMessage = 1091;
	protected final int DoctorCallUser=10004;

	/**
	 * 处理各网络请求返回的结果,并更新界面或提示用户
	 */
	private Handler mhandler = new Handler() {
		// Each case reads retCode from the reply map: 0 means failure and shows retMsg, 1 means
		// success. Any other value matches neither branch and does nothing.
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Any exception here, such as a reply map without retCode, is caught and dropped, so
			// the user sees no toast for it.
			try {
				switch (msg.what) {
				case DoctorCallUser:
					// retCode is compared with the boxed Integer values 0 and 1, so it only
					// matches when JSONUtil produced an Integer.
					if(((Map<String, Object>) msg.obj).get("retCode").equals(
							0)){
						Utils.showToast(getActivity(),"呼叫失败");
					}else if(((Map<String, Object>) msg.obj).get("retCode").equals(
							1)){
						Utils.showToast(getActivity(),"呼叫成功");
					}
					break;
				case SendMessage:
					if (((Map<String, Object>) msg.obj).get("retCode").equals(
							0)) {
						Utils.showToast(getActivity(), ((Map<String, Object>) msg
								.obj).get("retMsg").toString());
					} else if (((Map<String, Object>) msg.obj).get("retCode")
							.equals(1)) {
						Utils.showToast(getActivity(), "发送成功");
					}
					break;
				case RefreshList:
					if (mPullRefreshListView != null) {
						// The pull gesture is ended first so the refresh spinner stops whether the
						// request failed or succeeded.
						mPullRefreshListView.onRefreshComplete();
						if (((Map<String, Object>) msg.obj).get("retCode")
								.equals(0)) {// 失败
							Utils.showToast(getActivity(),
									((Map<String, Object>) msg.obj).get(
											"retMsg").toString());
						} else if (((Map<String, Object>) msg.obj).get(
								"retCode").equals(1)) {// 更新成功
							// A refresh replaces the whole list rather than merging it, and the
							// adapter is handed the new list reference.
							wardmate_list = JSONUtil
									.getList(((Map<String, Object>) msg.obj)
											.get("data").toString());
							adapter.notifyDataSetChanged(wardmate_list);
							// The scroll position is restored only if the saved index still
							// exists. For example, an index of 5 is skipped when only 3 rows come
							// back.
							if (adapter.getCount() > cur_select_position) {
								lv_wardmate
										.setSelection(cur_select_position);
							}
							if (wardmate_list.isEmpty()) {
							}
						}

					}
					break;
				case LoadMore:
					if (mPullRefreshListView != null) {
						mPullRefreshListView.onRefreshComplete();
						if (((Map<String, Object>) msg.obj).get("retCode")
								.equals(0)) {// 失败
							Utils.showToast(getActivity(),
									((Map<String, Object>) msg.obj).get(
											"retMsg").toString());
						} else if (((Map<String, Object>) msg.obj).get(
								"retCode").equals(1)) {// 更新成功
							// The initial empty list is overwritten right away by the parsed page.
							// Only a non-empty page is appended and shown.
							List<Map<String, Object>> tmp_list = new ArrayList<Map<String, Object>>();
							tmp_list = JSONUtil
									.getList(((Map<String, Object>) msg.obj)
											.get("data").toString());
							if (!tmp_list.isEmpty()) {
								wardmate_list.addAll(tmp_list);
								adapter.notifyDataSetChanged(wardmate_list);
							}
						}

					}
					break;
				case DeleteFriend:
					if (((Map<String, Object>) msg.obj).get("retCode").equals(
							0)) {// 失败
						Utils.showToast(getActivity(), ((Map<String, Object>) msg
								.obj).get("retMsg").toString());
					} else if (((Map<String, Object>) msg.obj).get("retCode")
							.equals(1)) {
						// arg1 carries the row index captured when the delete was confirmed. That
						// row is removed locally only after the server reports success.
						int position = msg.arg1;
						wardmate_list.remove(position);
						adapter.notifyDataSetChanged(wardmate_list);
					}
					break;
				case GET_RenameTxt:{
					int position = msg.arg1;
					// Turns the row's friendsID into an int for the rename request. A non-numeric
					// ID throws here and the outer catch swallows it.
					int friendID=Integer.valueOf(wardmate_list.get(position).get("friendsID").toString());
					String newNackName=(String) msg.obj;
					setNickName(friendID,newNackName);
				}break;
				case Return_SetNickName:
					if (((Map<String, Object>) msg.obj).get("retCode").equals(
							0)) {// 失败
						Utils.showToast(getActivity(), ((Map<String, Object>) msg
								.obj).get("retMsg").toString());
					} else if (((Map<String, Object>) msg.obj).get("retCode")
							.equals(1)) {
						// After a successful rename the whole list is fetched again, so the new
						// nickname comes from the server.
						refreshList();
					}
					break;
				default:
					super.handleMessage(msg);
				}
			} catch (Exception e) {
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the popup before the view exists. This works because the fragment is already
		// attached in onCreate, so getActivity() and getResources() are available.
		initPopWindow();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The adapter wraps the same wardmate_list object that the field holds at this moment.
		// Later refreshes pass the new list through notifyDataSetChanged.
		view = inflater.inflate(R.layout.tab_friend_wardmate, container,
				false);
		// load data
		adapter = new PatientListAdapter(getActivity(), wardmate_list);
		
		mPullRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.tab_casehistory_caselist_lv);
		// 设置PullRefreshListView下拉加载刷新
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		// Only PULL_FROM_START is enabled, so the start labels matter most. The end labels are set
		// for the load-more gesture, which this mode does not offer.
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setPullLabel(
				getString(R.string.pull_to_refresh));
		mPullRefreshListView.getLoadingLayoutProxy(true, false)
				.setRefreshingLabel(getString(R.string.refreshing));// 刷新时
		mPullRefreshListView.getLoadingLayoutProxy(true, false)
				.setReleaseLabel(getString(R.string.release_to_refresh));
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(
				getString(R.string.pull_to_load));
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel(getString(R.string.loading));// 刷新时
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setReleaseLabel(getString(R.string.release_to_load));
		// A pull-down calls refreshList and a pull-up calls loadMore. Both finish in mhandler,
		// which calls onRefreshComplete.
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
		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
					}
				});

		// The inner ListView is the one that reports item clicks. Its positions are offset from
		// wardmate_list indexes, as handled below.
		lv_wardmate = mPullRefreshListView.getRefreshableView();
		lv_wardmate.setAdapter(adapter);
		lv_wardmate.setAdapter(adapter);
		adapter.setListOnClickListener(this);

		lv_wardmate.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Treats the click position as one past the data index, so position 1 maps to
				// index 0, and clamps 0 to 0.
				int mPosition = (position > 0) ? (position - 1) : 0;
				Log.i(TAG, "onItemClick position-1 = mPosition = "
						+ mPosition);
				cur_select_position = mPosition;
				// Fills in the popup's title and shows it only when it is not already open, so a
				// second tap cannot retarget an open popup.
				if (!pop.isShowing()) {
					txt_popwindows_friend_title.setText(wardmate_list.get(mPosition)
							.get("friendsName").toString());
					pop.showAtLocation(parent, Gravity.CENTER, 0, 0);

				}
			}

		});
		lv_wardmate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				// Uses the same position offset as a normal click. This index is captured by the
				// dialog's confirm button.
				int mPosition = (position > 0) ? (position - 1) : 0;
				Log.i("", "OnItemLongClick position-1 = mPosition = "
						+ mPosition);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage("删除: "
						+ wardmate_list.get(mPosition).get("friendsName")
								.toString());
				builder.setTitle("提示");
				builder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String ID = wardmate_list.get(mPosition)
										.get("friendsID").toString();
								// Sends the row index along with the ID, so that after the server
								// replies the handler can remove that row.
								deleteFriend(mPosition, ID);
								dialog.dismiss();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
				// Returning true consumes the long press, so the normal item click does not also
				// fire.
				return true;
			}
		});

		Log.i("", "onCreateView();");
		return view;
	}

	/**
	 * Opens ChatActivity with the patient's ID, name and avatar URL taken from the row. Any of
	 * those keys missing throws a NullPointerException at toString.
	 */
	private void gotoChat(int position) {
		Bundle bundle = new Bundle();
		bundle.putString("receiveMemberID", wardmate_list.get(position)
				.get("friendsID").toString());
		bundle.putString("receiveMemberName", wardmate_list.get(position)
				.get("friendsName").toString());
		bundle.putString("receiveMemberAvator",
				wardmate_list.get(position).get("pictureUrl").toString());
		startActivity(new Intent(getActivity(), ChatActivity.class)
				.putExtras(bundle));
	}

	// 设置菜单
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Inflates the patient context menu. onContextItemSelected only logs the choice and hands
		// it to the superclass.
		this.getActivity().getMenuInflater()
				.inflate(R.menu.patient_menu, menu);
	}

	// 选择菜单项
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		System.out.println("clicked " + item.getTitle() + item.getItemId()
				+ " " + this.getId());
		switch (item.getItemId()) {
		}
		return super.onContextItemSelected(item);
	}

	public void refreshList() {
		// The request runs off the main thread. The result reaches the UI only through mhandler,
		// never by touching views here.
		new Thread() {
			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				// Calls getPatients with the session token. The whole reply is turned into a map
				// and handled under RefreshList.
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/doctor/friend/getPatients?", param, null);
				@SuppressWarnings("unchecked")
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				// obtainMessage reuses a pooled Message that is already targeted at mhandler.
				Message msg = mhandler.obtainMessage();
				msg.what = RefreshList;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();

	}

	/**
	 * Sends the same getPatients request with the same parameters as refreshList. Its result is
	 * appended to the list instead of replacing it.
	 */
	private void loadMore() {
		new Thread() {
			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/doctor/friend/getPatients?", param, null);
				@SuppressWarnings("unchecked")
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = LoadMore;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Asks the server to remove the patient. The position travels along in arg1 so that the
	 * handler deletes the matching local row.
	 */
	private void deleteFriend(final int position, final String ID) {
		new Thread() {
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("memberID", ID);
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/doctor/friend/removePatient?", param, null);
				@SuppressWarnings("unchecked")
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = DeleteFriend;
				msg.arg1 = position;
				msg.obj = map;
				mhandler.sendMessage(msg);
			};
		}.start();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i("", "onActivityCreated();");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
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
		super.onResume();

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		Log.i(ClassMethodFieldName.getCurrentMethodName(),
				isVisibleToUser ? "true" : "false");
	}

	@Override
	public void onPause() {
		// Closes the popup when the fragment pauses, so it does not stay attached to a window that
		// is going away.
		if (pop.isShowing()) {
			pop.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onClickListener(View v) {
		switch (v.getId()) {
		case R.id.iv_right:
			// The adapter stores the row position in the icon's tag, which is read back here to
			// open the chat.
			int position = ((Integer) v.getTag()).intValue();
			gotoChat(position);
			break;
		default:
			break;
		}
	}

	private PopupWindow pop = null;
	private LinearLayout ll_popup;
	private TextView txt_popwindows_friend_title;

	private void initPopWindow() {
		// Full-screen, focusable and outside-touchable, with a half-transparent background, so the
		// popup covers the list and takes input.
		pop = new PopupWindow(getActivity());
		View popview = getActivity().getLayoutInflater().inflate(
				R.layout.items_popupwindows_friend, null);
		ll_popup = (LinearLayout) popview.findViewById(R.id.ll_popup);
		pop.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		pop.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
		pop.setBackgroundDrawable(getResources().getDrawable(
				R.color.half_transparent));
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setContentView(popview);

		txt_popwindows_friend_title = (TextView) popview
				.findViewById(R.id.txt_popwindows_friend_title);
		RelativeLayout parent = (RelativeLayout) popview
				.findViewById(R.id.parent);
		// 五个选项
		RelativeLayout ry1 = (RelativeLayout) popview
				.findViewById(R.id.ry_popupwindows_mybalance_item1);
		RelativeLayout ry2 = (RelativeLayout) popview
				.findViewById(R.id.ry_popupwindows_mybalance_item2);
		RelativeLayout ry3 = (RelativeLayout) popview
				.findViewById(R.id.ry_popupwindows_mybalance_item3);
		RelativeLayout ry4 = (RelativeLayout) popview
				.findViewById(R.id.ry_popupwindows_mybalance_item4);
		RelativeLayout ry5 = (RelativeLayout) popview
				.findViewById(R.id.ry_popupwindows_mybalance_item5);

		// The root and all five option rows route to onClick. Tapping the background root only
		// dismisses the popup.
		parent.setOnClickListener(this);
		ry1.setOnClickListener(this);
		ry2.setOnClickListener(this);
		ry3.setOnClickListener(this);
		ry4.setOnClickListener(this);
		ry5.setOnClickListener(this);
	}

	/**
	 * Every option first dismisses the popup and clears the animation on its content. It then acts
	 * on cur_select_position, set by the last item click.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.parent:
			pop.dismiss();
			ll_popup.clearAnimation();
			break;
		case R.id.ry_popupwindows_mybalance_item1:
			pop.dismiss();
			ll_popup.clearAnimation();
			// Item 1 opens the transfer screen, 2 opens rename, 3 sends a message, 4 places a
			// call, and 5 opens chat.
			int position = cur_select_position;
			gotoTranferPatientActivity(position);
			break;
		case R.id.ry_popupwindows_mybalance_item2:
			pop.dismiss();
			ll_popup.clearAnimation();
			position = cur_select_position;
			popNicknameWindow(position);
			break;
		case R.id.ry_popupwindows_mybalance_item3:
			pop.dismiss();
			ll_popup.clearAnimation();
			position = cur_select_position;
			gotoSendMsg(position);
			break;
		case R.id.ry_popupwindows_mybalance_item4:
			pop.dismiss();
			ll_popup.clearAnimation();
			position = cur_select_position;
			doctorCallUser(position);
			break;
		case R.id.ry_popupwindows_mybalance_item5:
			pop.dismiss();
			ll_popup.clearAnimation();
			position = cur_select_position;
			gotoChat(position);
			break;
		default:
			break;
		}

	}


	
	/**
	 * Passes the position and current name in a Bundle, plus mhandler. The dialog reports the new
	 * name back as GET_RenameTxt with the position in arg1.
	 */
	private void popNicknameWindow(int position) {
		Bundle info = new Bundle();
		info.putInt("position", position);
		info.putString("job", wardmate_list.get(position).get("friendsName")
				.toString());
		CustomDialogFragment dialog = new CustomDialogFragment(this, info,
				mhandler);
		dialog.show(getActivity().getFragmentManager(), "changeNicknameDialog");
	}

	/**
	 * Sends the new nickname for friendID. The reply arrives as Return_SetNickName, which triggers
	 * a full refresh on success.
	 */
	private void setNickName(final int friendID, final String newNackName) {
		new Thread() {
			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("friendID", friendID+"");
				param.put("nickName", newNackName);
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/doctor/friend/setNickName?", param, null);
				@SuppressWarnings("unchecked")
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = Return_SetNickName;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}


	/**
	 * Starts TranferPatientActivity with the patient's ID as otherMemberID and their name.
	 */
	private void gotoTranferPatientActivity(int pos) {
		Bundle bundle = new Bundle();
		bundle.putString("otherMemberID", wardmate_list.get(pos).get("friendsID").toString());
		bundle.putString("friendsName", wardmate_list.get(pos).get("friendsName").toString());
		startActivity(new Intent(getActivity(),
				TranferPatientActivity.class).putExtras(bundle));
	}
	/**
	 * The patient ID is read when the dialog opens, so later changes to the list do not change who
	 * receives the message.
	 */
	private void gotoSendMsg(int pos){
		final String otherMemberID=wardmate_list.get(pos).get("friendsID").toString();
		String msgFrom=PublicParams.docName;
		CustomActivityDialog2 dialog = new CustomActivityDialog2(
				getActivity(), msgFrom,
				new CustomActivityDialog2.OnCustomDialogListener() {
					@Override
					public void back(String content) {
						
						// Rejects messages longer than 240 characters: 241 characters shows a
						// toast, while 240 is sent.
						if(content.length()>240){
							Utils.showToast(getActivity(),getString(R.string.out_of_msg_max_length));
						}else{
							sendMsg(otherMemberID,content);
						}
					}
				});
		dialog.show();
	}
	
	/**
	 * Posts the text to sendMessage for otherMemberID. The handler shows retMsg on failure and a
	 * success toast otherwise.
	 */
	private void sendMsg(final  String otherMemberID, final String content) {
		new Thread() {
			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("otherMemberID", otherMemberID);
				param.put("message", content);
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/doctor/friend/sendMessage?", param, null);
				@SuppressWarnings("unchecked")
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = SendMessage;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}
	/**
	 * Asks the call center to connect the stored doctor ID with the patient at position. The row
	 * is read on the background thread.
	 */
	private void doctorCallUser(final int position) {
		new Thread() {
			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("doctorID", SharedPreferencesUtil.getmemberID());
				// The row lookup happens when the thread runs, not when the popup was tapped.
				// Appending an empty string leaves the ID text unchanged.
				param.put("userID", wardmate_list.get(position).get("friendsID").toString()+"");
				
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/common/callCenter/doctorCallUser?", param, null);
				@SuppressWarnings("unchecked")
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = DoctorCallUser;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}
}
