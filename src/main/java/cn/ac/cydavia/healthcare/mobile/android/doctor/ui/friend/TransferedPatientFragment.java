/*
 * Shows the doctor's transferred patients in a pull-to-refresh list and lets the doctor act on one
 * row through a popup, a long-press delete dialog or a chat icon. Each network action runs on a
 * new worker thread. The thread sends a token-bearing request through HttpHelper and posts the
 * parsed response map to mhandler under its own message code. The handler then updates
 * wardmate_list, the adapter or a toast. Tapping a row stores its index in cur_select_position,
 * which every popup action reads. initPopWindow runs in onCreate, so pop exists before
 * onCreateView attaches the listeners that use it.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.friend;

import android.annotation.SuppressLint;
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

public class TransferedPatientFragment extends Fragment implements PatientListAdapter.ListOnClickListener, View.OnClickListener{
	private View view;
	/**
	 * Message code the handler treats as a rename request, with arg1 as the row position and obj
	 * as the new name; popNicknameWindow gives the dialog mhandler so it can post this.
	 */
	public static final int GET_RenameTxt = 10001;
	protected static final int DeleteFriend = 10003;
	protected static final String TAG = ClassMethodFieldName.getCurrentClassName();
	private ListView lv_wardmate;
	/**
	 * Index into wardmate_list of the last tapped row, after the header offset is removed; the
	 * popup actions read it, and a refresh uses it to restore the scroll position.
	 */
	protected int cur_select_position = 0;
	private LinearLayout ll_popup;
	private PullToRefreshListView mPullRefreshListView;
	protected PatientListAdapter adapter;
	private TextView txt_popwindows_friend_title;
	protected static final int Return_SetNickName = 10002;
	protected static final int LoadMore = 1090;
	protected static final int SendMessage = 1091;
	/**
	 * Rows keyed by friendsID, friendsName and pictureUrl. A refresh replaces the whole reference,
	 * load-more appends to it and a delete removes one row, so the adapter is always passed the
	 * current list again.
	 */
	List<Map<String,Object>>wardmate_list = new ArrayList<Map<String,Object>>();
	private final int RefreshList = 10000;
	protected final int DoctorCallUser = 10004;

	/**
	 * The no-argument Handler delivers on the looper of the thread that builds the fragment, so
	 * worker results reach the list and toasts on that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			List<Map<String,Object>> tmp_list = null;
			// A missing key, a bad cast or an out-of-range position in any branch ends in the
			// empty catch below, and the message then has no visible effect.
			try{
				switch(msg.what){
					case RefreshList:
						if(mPullRefreshListView!=null){
							mPullRefreshListView.onRefreshComplete();
							// retCode is compared with boxed Integer 0 and 1, so it matches only
							// if JSONUtil stores it as an Integer; any other value or type changes
							// nothing.
							if(((Map<String,Object>)msg.obj).get("retCode").equals(0)){
								Utils.showToast(TransferedPatientFragment.this.getActivity(), ((Map<String,Object>)msg.obj).get("retMsg").toString());
							}else if(((Map<String,Object>)msg.obj).get("retCode").equals(1)){
								// Swaps in a new list built from the response's data field instead
								// of changing the old one.
								wardmate_list = JSONUtil.getList(((Map<String,Object>)msg.obj).get("data").toString());
								adapter.notifyDataSetChanged(wardmate_list);
								// Restores the previous selection only while it is still in range;
								// with 3 rows, a saved position of 5 is skipped.
								if(adapter.getCount()>cur_select_position)
									lv_wardmate.setSelection(cur_select_position);
								if(wardmate_list.isEmpty()){
								}
							}
						}
						break;
					case GET_RenameTxt:
						int position = msg.arg1;
						// Reads the row id from its string form; a non-numeric id throws and the
						// catch drops the rename.
						int friendID = Integer.valueOf(wardmate_list.get(position).get("friendsID").toString());
						String newNackName = (String) msg.obj;
						setNickName(friendID,newNackName);
						break;
					case Return_SetNickName:
						if(((Map<String,Object>)msg.obj).get("retCode").equals(0)){
							Utils.showToast(TransferedPatientFragment.this.getActivity(), ((Map<String,Object>)msg.obj).get("retMsg").toString());
						}else if(((Map<String,Object>)msg.obj).get("retCode").equals(1)){
							// A successful rename refetches the whole list to show the new name,
							// rather than editing the row in place.
							refreshList();
						}
						break;
					case DeleteFriend:
						if(((Map<String,Object>)msg.obj).get("retCode").equals(0)){
							Utils.showToast(TransferedPatientFragment.this.getActivity(), ((Map<String,Object>)msg.obj).get("retMsg").toString());
						}else if(((Map<String,Object>)msg.obj).get("retCode").equals(1)){
							// arg1 holds the row index captured when the delete was confirmed, so
							// the row is removed locally without a refetch.
							position = msg.arg1;
							wardmate_list.remove(position);
							adapter.notifyDataSetChanged(wardmate_list);
						}
						break;
					case LoadMore:
						if(mPullRefreshListView!=null){
							mPullRefreshListView.onRefreshComplete();
							if(((Map<String,Object>)msg.obj).get("retCode").equals(0)){
								Utils.showToast(TransferedPatientFragment.this.getActivity(), ((Map<String,Object>)msg.obj).get("retMsg").toString());
							}else if(((Map<String,Object>)msg.obj).get("retCode").equals(1)){
								tmp_list = new ArrayList<Map<String,Object>>();
								// Appends the fetched rows; 10 existing rows plus 10 returned
								// gives 20. An empty response leaves the list and adapter as they
								// were.
								tmp_list = JSONUtil.getList(((Map<String,Object>)msg.obj).get("data").toString());
								if(!tmp_list.isEmpty()){
									wardmate_list.addAll(tmp_list);
									adapter.notifyDataSetChanged(wardmate_list);
								}
							}
						}
						break;
					case SendMessage:
						if(((Map<String,Object>)msg.obj).get("retCode").equals(0)){
							Utils.showToast(TransferedPatientFragment.this.getActivity(), ((Map<String,Object>)msg.obj).get("retMsg").toString());
						}else if(((Map<String,Object>)msg.obj).get("retCode").equals(1)){
							// Both outcomes show the server's retMsg.
							Utils.showToast(TransferedPatientFragment.this.getActivity(), ((Map<String,Object>)msg.obj).get("retMsg").toString());
						}
						break;
					case DoctorCallUser:
						if(((Map<String,Object>)msg.obj).get("retCode").equals(0)){
							// Fixed failure text for retCode 0; retCode 1 shows the fixed success
							// text.
							Utils.showToast(TransferedPatientFragment.this.getActivity(), "呼叫失败");
						}else if(((Map<String,Object>)msg.obj).get("retCode").equals(1)){
							Utils.showToast(TransferedPatientFragment.this.getActivity(), "呼叫成功");
						}
						break;
					default:
						// Codes not listed above fall through to the base Handler.
						super.handleMessage(msg);
						break;
				}
			}catch(Exception e){}
		}
	};

	public TransferedPatientFragment() {
		super();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getActivity() and getResources() are already usable here, and pop must exist before
		// onCreateView's listeners or onPause touch it.
		initPopWindow();
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.tab_friend_wardmate, container, false);
		adapter = new PatientListAdapter(getActivity(), wardmate_list);
		mPullRefreshListView = (PullToRefreshListView)view.findViewById(R.id.tab_casehistory_caselist_lv);
		// Only the pull-down gesture is enabled; the end labels below and onPullUpToRefresh take
		// effect only if the mode also includes pulling from the end.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		// getLoadingLayoutProxy(true, false) addresses the start layout, and (false, true)
		// addresses the end layout.
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setPullLabel(getString(R.string.pull_to_refresh));
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getString(R.string.refreshing));
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getString(R.string.release_to_refresh));
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.pull_to_load));
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_load));
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.i(TAG , "pull-to-refresh");
				refreshList();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.i(TAG , "pull-to-load-more");
				loadMore();
			}
		});
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
			}
		});
		// The adapter goes on the inner ListView, whose positions include the header row.
		lv_wardmate = mPullRefreshListView.getRefreshableView();
		lv_wardmate.setAdapter(adapter);
		lv_wardmate.setAdapter(adapter);
		// The adapter reports taps on a row's chat icon through onClickListener.
		adapter.setListOnClickListener(this);
		lv_wardmate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// the list's header row shifts item positions by one
				int mPosition = position>0?(position-1):0;
				Log.i(TAG , "onItemClick position-1 = mPosition = " +mPosition);
				// Saved before the popup opens so its actions apply to this row; tapping position
				// 3 stores 2, and the header (0) stores 0.
				cur_select_position = mPosition;
				// Prevents reopening while the popup is already shown.
				if(!pop.isShowing()){
					txt_popwindows_friend_title.setText(wardmate_list.get(mPosition).get("friendsName").toString());
					pop.showAtLocation(parent, Gravity.CENTER, 0, 0);
				}
			}
		});
		lv_wardmate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
				// Same header offset as the tap handler; long-pressing position 4 targets row 3.
				int mPosition = position>0?(position-1):0;
				Log.i("", "OnItemLongClick position-1 = mPosition = " +mPosition);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("删除: "+wardmate_list.get(mPosition).get("friendsName").toString());
				builder.setTitle("提示");
				// Final copy so the confirm listener can reach the index.
				final int tmp_mPosition = mPosition;
				builder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						String ID = wardmate_list.get(tmp_mPosition).get("friendsID").toString();
						// The position travels with the request so the handler removes the same
						// row once the server confirms.
						deleteFriend(tmp_mPosition, ID);
						dialog.dismiss();
					}
				});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				// Returning true consumes the long press, so onItemClick does not also fire for
				// it.
				return true;
			}
		});
		Log.i("", "onCreateView();");
		return view;
	}
	/**
	 * Passes the row's id, name and picture URL as string extras; a row lacking any of these keys
	 * throws on toString.
	 */
	private void gotoChat(final int position) {
		Bundle bundle = new Bundle();
		bundle.putString("receiveMemberID", wardmate_list.get(position).get("friendsID").toString());
		bundle.putString("receiveMemberName", wardmate_list.get(position).get("friendsName").toString());
		bundle.putString("receiveMemberAvator", wardmate_list.get(position).get("pictureUrl").toString());
		startActivity(new Intent(getActivity(), ChatActivity.class).putExtras(bundle));
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.patient_menu, menu);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		System.out.println("clicked "+item.getTitle()+item.getItemId()+" "+this.getId());
		// No menu item is handled here, so every selection goes to the base class.
		switch (item.getItemId()) {
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Network calls run off the main thread; the response goes back as RefreshList, which replaces
	 * the list. Also called after a successful rename.
	 */
	public void refreshList(){
		new Thread(){
			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				JSONObject json = HttpHelper.HttpGetConnHelp(TransferedPatientFragment.this.getActivity(), "/api/doctor/friend/getTransfers?", param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = RefreshList;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();

	}
	/**
	 * Sends the same endpoint and parameters as refreshList and differs only in the LoadMore code,
	 * which makes the handler append the returned rows instead of replacing them.
	 */
	private void loadMore(){
		new Thread(){
			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				JSONObject json = HttpHelper.HttpGetConnHelp(TransferedPatientFragment.this.getActivity(), "/api/doctor/friend/getTransfers?", param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = LoadMore;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Sends the row id as memberID to removeTransfer; the handler drops the row at position only
	 * when retCode is 1.
	 */
	private void deleteFriend(final int position,final String ID) {
		new Thread(){
			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("memberID", ID);
				JSONObject json = HttpHelper.HttpGetConnHelp(TransferedPatientFragment.this.getActivity(), "/api/doctor/friend/removeTransfer?", param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = DeleteFriend;
				// Carries the row index through to the handler's DeleteFriend branch.
				msg.arg1 = position;
				msg.obj = map;
				mhandler.sendMessage(msg);
			};
		}.start();

	}

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		Log.i(ClassMethodFieldName.getCurrentMethodName(), isVisibleToUser?"true":"false");
	}
	@Override
	public void onPause() {
		// Closes the popup so it does not stay on screen after the fragment pauses.
		if(pop.isShowing()){
			pop.dismiss();
		}
		super.onPause();
	}
	/**
	 * Callback from PatientListAdapter; the icon's tag must hold the row position as an Integer,
	 * or the cast fails.
	 */
	@Override
	public void onClickListener(View v) {
		switch(v.getId()){
			case R.id.iv_right:
				int position = (Integer) v.getTag();
				gotoChat(position);
				break;
		}
	}
	private PopupWindow pop = null;
	/**
	 * Builds one full-screen, half-transparent popup that is reused for every row, with only its
	 * title text changing. Focus and outside touch let it close on back or on an outside tap.
	 * Because it fills the screen, taps on its parent view close it through onClick.
	 */
	private void initPopWindow() {
		pop = new PopupWindow(getActivity());
		View popview = getActivity().getLayoutInflater().inflate(R.layout.items_popupwindows_friend, null);
		ll_popup = (LinearLayout) popview.findViewById(R.id.ll_popup);
		pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		pop.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		pop.setBackgroundDrawable(getResources().getDrawable(R.color.half_transparent));
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setContentView(popview);
		txt_popwindows_friend_title  = (TextView) popview.findViewById(R.id.txt_popwindows_friend_title);
		RelativeLayout parent = (RelativeLayout) popview.findViewById(R.id.parent);
		LinearLayout ly1 = (LinearLayout) popview.findViewById(R.id.ly_popupwindows_mybalance_item1);
		RelativeLayout ry1 = (RelativeLayout) popview.findViewById(R.id.ry_popupwindows_mybalance_item1);
		RelativeLayout ry2 = (RelativeLayout) popview.findViewById(R.id.ry_popupwindows_mybalance_item2);
		RelativeLayout ry3 = (RelativeLayout) popview.findViewById(R.id.ry_popupwindows_mybalance_item3);
		RelativeLayout ry4 = (RelativeLayout) popview.findViewById(R.id.ry_popupwindows_mybalance_item4);
		RelativeLayout ry5 = (RelativeLayout) popview.findViewById(R.id.ry_popupwindows_mybalance_item5);
		parent.setOnClickListener(this);
		// The first item group stays hidden; only the five rows below take actions.
		ly1.setVisibility(View.GONE);
		ry1.setOnClickListener(this);
		ry2.setOnClickListener(this);
		ry3.setOnClickListener(this);
		ry4.setOnClickListener(this);
		ry5.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		int position = 0;
		switch(v.getId()){
			case R.id.parent:
				pop.dismiss();
				ll_popup.clearAnimation();
				break;
			case R.id.ry_popupwindows_mybalance_item1:
				pop.dismiss();
				ll_popup.clearAnimation();
				position = cur_select_position;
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
		}
	}
	/**
	 * Passes the row position and its current name, under the key job, to the dialog. The dialog
	 * also gets mhandler, whose GET_RenameTxt branch reads arg1 as the position.
	 */
	private void popNicknameWindow(int position) {
		Bundle info = new Bundle();
		info.putInt("position", position);
		info.putString("job", wardmate_list.get(position).get("friendsName").toString());
		CustomDialogFragment dialog = new CustomDialogFragment(this, info, mhandler);
		dialog.show(getActivity().getFragmentManager(), "changeNicknameDialog");
	}
	/**
	 * The id is sent as its decimal string; success leads to Return_SetNickName and a full
	 * refresh.
	 */
	private void setNickName(int friendID,String newNackName) {
		final int tmp_friendID = friendID;
		final String tmp_newNickName = newNackName;
		new Thread(){
			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("friendID", tmp_friendID+"");
				param.put("nickName", tmp_newNickName);
				JSONObject json = HttpHelper.HttpGetConnHelp(TransferedPatientFragment.this.getActivity(), "/api/doctor/friend/setNickName?", param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = Return_SetNickName;
				msg.obj = map;
				mhandler.sendMessage(msg);
			};
		}.start();
	}
	/**
	 * Opens TranferPatientActivity with the row's id and name as extras.
	 */
	private void gotoTranferPatientActivity(final int position) {
		Bundle bundle = new Bundle();
		bundle.putString("otherMemberID", wardmate_list.get(position).get("friendsID").toString());
		bundle.putString("friendsName", wardmate_list.get(position).get("friendsName").toString());
		startActivity(new Intent(getActivity(), TranferPatientActivity.class).putExtras(bundle));
	}
	private void gotoSendMsg(int position) {
		final String otherMemberID = wardmate_list.get(position).get("friendsID").toString();
		String msgFrom = PublicParams.docName;
		String msgTo = wardmate_list.get(position).get("friendsName").toString();
		CustomActivityDialog2 dialog = new CustomActivityDialog2(getActivity(), msgFrom, new CustomActivityDialog2.OnCustomDialogListener() {
			@Override
			public void back(String content) {
				// Messages over 240 characters are refused with a toast; exactly 240 are sent.
				if(content.length()>240){
					Utils.showToast(getActivity(), getString(R.string.out_of_msg_max_length));
				}else{
					sendMsg(otherMemberID,content);
				}
			}
		});
		dialog.show();
	}
	/**
	 * Sends the message to the row's member id; the handler shows the server's retMsg whether or
	 * not it succeeds.
	 */
	private void sendMsg(final String otherMemberID, final String content) {
		new Thread(){
			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("otherMemberID", otherMemberID);
				param.put("message", content);
				JSONObject json = HttpHelper.HttpGetConnHelp(TransferedPatientFragment.this.getActivity(), "/api/doctor/friend/sendMessage?", param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = SendMessage;
				msg.obj = map;
				mhandler.sendMessage(msg);
			};
		}.start();
	}
	/**
	 * Unlike the other workers, this one looks up the row inside run(), so it uses whatever
	 * wardmate_list holds when the thread executes.
	 */
	private void doctorCallUser( final int position) {
		new Thread(){
			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				// The caller's own member id comes from SharedPreferencesUtil, and the patient id
				// comes from the row.
				param.put("doctorID", SharedPreferencesUtil.getmemberID());
				param.put("userID", wardmate_list.get(position).get("friendsID").toString()+"");
				JSONObject json = HttpHelper.HttpGetConnHelp(TransferedPatientFragment.this.getActivity(), "/common/callCenter/doctorCallUser?", param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = DoctorCallUser;
				msg.obj = map;
				mhandler.sendMessage(msg);
			};
		}.start();
	}
}
