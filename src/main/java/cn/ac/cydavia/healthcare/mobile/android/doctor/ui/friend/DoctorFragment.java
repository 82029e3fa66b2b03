/*
 * Shows the doctor's friend list, fetched from the getDoctors endpoint, in a pull-to-refresh list,
 * and lets the user act on one entry through a popup menu, a long-press delete dialog or a chat
 * button in each row. Each server call starts a new Thread that does an HTTP GET through
 * HttpHelper, parses the JSON reply into a map and posts it to mhandler under a what code. The
 * handler then updates wardmate_list and the adapter, or shows the server's retMsg. Positions flow
 * from list taps into cur_select_position and message arg1, and all of them index wardmate_list,
 * so that list is the shared state every action reads.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.friend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DoctorFragment extends Fragment implements DoctorListAdapter.ListOnClickListener,View.OnClickListener{
	
	/**
	 * Message what codes used by mhandler; the values must stay distinct from RefreshList,
	 * DeleteFriend and GET_RenameTxt so that each case in the switch is reached only by its own
	 * request.
	 */
	protected static final int LoadMore = 1090;
	protected static final int SendMessage = 1091;
	protected static final int Return_SetNickName = 10002;

    private static final String TAG = ClassMethodFieldName.getCurrentClassName();
    protected DoctorListAdapter adapter;
    private PullToRefreshListView mPullRefreshListView;
    private ListView lv_wardmate;
    
    /**
     * The what codes for a full reload and a delete reply; both are private because only this
     * fragment's threads post them.
     */
    private final int RefreshList = 10000;
    private final int DeleteFriend = 10;
    
    /**
     * Rows as parsed from the server's "data" array; each map is read by key ("friendsID",
     * "friendsName", "pictureUrl", "phone"), and a missing key makes toString() throw.
     */
    List<Map<String, Object>> wardmate_list = new ArrayList<Map<String, Object>>();
    
    private View view;
    
    private LinearLayout ll_popup;
    private TextView txt_popwindows_friend_title;
    
    /**
     * Public so that code handed mhandler, such as the nickname dialog, can post a rename under
     * this code. The handler expects arg1 to hold the list position and obj to hold the new name
     * as a String.
     */
    public static final int GET_RenameTxt = 10001;
	
	/**
	 * Built with no Looper argument, so it binds to the thread that constructs the fragment. The
	 * worker threads below post their results here, and all list and adapter changes happen inside
	 * this handler. For replies, retCode 0 shows retMsg as a toast and retCode 1 applies the
	 * result; other codes do nothing. Any exception in a case, such as a null map or a missing
	 * key, is caught and dropped.
	 */
	private Handler mhandler = new Handler(){
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			try {
				switch (msg.what) {
				case DeleteFriend:
					if(((Map<String, Object>) msg.obj).get("retCode").equals(0)){
		            	Utils.showToast(getActivity(),((Map<String, Object>)msg.obj).get("retMsg").toString());
					}
		            else if(((Map<String, Object>) msg.obj).get("retCode").equals(1)){
		            	// arg1 is the index captured when the delete was confirmed. It is removed
		            	// here only once the server reports success, so a failed delete leaves the
		            	// row in place.
		            	int position = msg.arg1;
		            	wardmate_list.remove(position);
		            	adapter.notifyDataSetChanged(wardmate_list);
		            }
					break;
				case SendMessage:
					if(((Map<String, Object>) msg.obj).get("retCode").equals(0)){
		            	Utils.showToast(getActivity(),((Map<String, Object>)msg.obj).get("retMsg").toString());
					}
					 else if(((Map<String, Object>) msg.obj).get("retCode").equals(1)){
		            	Utils.showToast(getActivity(),"发送成功");
		            }
					break;
				// Turns the dialog's rename into a server call: the position is mapped back to the
				// row's friendsID, and the reply comes back as Return_SetNickName.
				case GET_RenameTxt:
					int position = msg.arg1;
					int friendID = Integer.valueOf(wardmate_list.get(position).get("friendsID").toString());
					String newNackName = (String)msg.obj;
					setNickName(friendID,newNackName);
					break;
				// On success the whole list is reloaded rather than the one row edited, so the new
				// nickname comes from the server.
				case Return_SetNickName:
					if(((Map<String, Object>) msg.obj).get("retCode").equals(0)){
		            	Utils.showToast(getActivity(),((Map<String, Object>)msg.obj).get("retMsg").toString());
					}
		            else if(((Map<String, Object>) msg.obj).get("retCode").equals(1)){
		            	refreshList();
		            }
					break;
				case RefreshList:
					if (mPullRefreshListView != null) {
						mPullRefreshListView.onRefreshComplete();
		                // onRefreshComplete is called before retCode is checked, so the pull
		                // spinner stops even when the server reports an error.
		                if(((Map<String, Object>) msg.obj).get("retCode").equals(0)){
			            	Utils.showToast(getActivity(),((Map<String, Object>)msg.obj).get("retMsg").toString());
			            }
			            else if(((Map<String, Object>) msg.obj).get("retCode").equals(1)){
			            	// The field is replaced by a new list, and the adapter is given the
			            	// new reference, because the old list object is no longer updated.
			            	wardmate_list = JSONUtil.getList(((Map<String, Object>)msg.obj).get("data").toString());
			            	adapter.notifyDataSetChanged(wardmate_list);
			            	// Restores the row the user last tapped only if it still exists; with
			            	// 5 rows, index 3 is selected again, while index 5 is skipped.
			            	if(adapter.getCount()>cur_select_position)
				            	lv_wardmate.setSelection(cur_select_position);
			            	if(wardmate_list.isEmpty());
		                }
					}
					break;
				case LoadMore:
					if (mPullRefreshListView != null) {
						mPullRefreshListView.onRefreshComplete();
		                if(((Map<String, Object>) msg.obj).get("retCode").equals(0)){
			            	Utils.showToast(getActivity(),((Map<String, Object>)msg.obj).get("retMsg").toString());
			            }
			            else if(((Map<String, Object>) msg.obj).get("retCode").equals(1)){
			            	// New rows are appended to the current list rather than replacing it,
			            	// and an empty page leaves the list and adapter untouched.
			            	List<Map<String, Object>> tmp_list = new ArrayList<Map<String,Object>>();
			            	tmp_list = JSONUtil.getList(((Map<String, Object>)msg.obj).get("data").toString());
			            	if(!tmp_list.isEmpty()){
			            		wardmate_list.addAll(tmp_list);
				            	adapter.notifyDataSetChanged(wardmate_list);	
			            	}
		                }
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
	
	/**
	 * Index into wardmate_list of the last tapped row. It is set by onItemClick, read by every
	 * popup action and reused after a reload to restore the scroll position.
	 */
	protected int cur_select_position = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// initPopWindow runs first because the popup must exist before any tap or onPause touches
    	// pop; getActivity() is already set by the time onCreate is called.
    	initPopWindow();
        Log.i(TAG, ClassMethodFieldName.getCurrentMethodName());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	view = inflater.inflate(R.layout.tab_friend_wardmate, container, false);
    	// The adapter starts with the empty list; rows appear only after a refresh reply, since
    	// nothing here starts the first load.
    	adapter = new DoctorListAdapter(getActivity(),wardmate_list);
    	mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.tab_casehistory_caselist_lv);
    	
    	// Only the pull-down gesture from the top is enabled in this mode, so a pull only triggers
    	// onPullDownToRefresh while the mode stays PULL_FROM_START.
    	mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    
        // The proxy with (true, false) sets the labels of the top loading layout, and the proxy
        // with (false, true) below sets the bottom one.
        mPullRefreshListView.getLoadingLayoutProxy(true, false).setPullLabel(getString(R.string.pull_to_refresh));
        mPullRefreshListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getString(R.string.refreshing));
        mPullRefreshListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getString(R.string.release_to_refresh));

        mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.pull_to_load));
        mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
        mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_load));
        
        // OnRefreshListener2 splits the two gestures: a pull down reloads the list and a pull up
        // appends to it.
        mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						Log.i(TAG,"pull-to-refresh");
						refreshList();
					}

					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						Log.i(TAG,"pull-to-load-more");
						loadMore();
					}

				});
        
        mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible() {
				
			}
		});

        // The inner ListView is the one that gets the adapter and the click listeners; the
        // pull-to-refresh wrapper only hosts it.
        lv_wardmate = mPullRefreshListView.getRefreshableView();
        lv_wardmate.setAdapter(adapter);
        lv_wardmate.setAdapter(adapter);
        adapter.setListOnClickListener(this);
        
        lv_wardmate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position is shifted down by one to index wardmate_list, so position 1
				// maps to row 0, and position 0 is clamped to row 0.
				int mPosition = 0;
				if(position>0)
					mPosition = position - 1;
				else
					mPosition = 0;
				Log.i(TAG, "onItemClick position-1 = mPosition = "+mPosition);
				// The tapped row is stored before the popup opens because the popup's buttons
				// carry no position of their own.
				cur_select_position = mPosition;
				// A tap while the popup is showing is ignored, so the title and
				// cur_select_position are not changed under an open menu.
				if(!pop.isShowing()){
					txt_popwindows_friend_title.setText(wardmate_list.get(mPosition).get("friendsName").toString());
					pop.showAtLocation(parent, Gravity.CENTER, 0, 0);
				}
			}
		});
        
        // The long press asks for confirmation before deleting and returns true, so the press is
        // consumed and no item click follows.
        lv_wardmate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				int mPosition = 0;
				if(position>0)
					mPosition = position - 1;
				else
					mPosition = 0;
				Log.i("", "OnItemLongClick position-1 = mPosition = "+mPosition);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("删除: "+wardmate_list.get(mPosition).get("friendsName").toString());
				builder.setTitle("提示");
				// A final copy is needed so that the dialog's click listener can capture the
				// index.
				final int mPPosition = mPosition;
				builder.setPositiveButton("确认",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								// The friend ID is read when the user confirms, and the same index
								// then travels as arg1 to the DeleteFriend case.
								String ID = wardmate_list.get(mPPosition).get("friendsID").toString();
								deleteFriend(mPPosition,ID);
								dialog.dismiss();
							}
						});
				
				builder.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
				return true;
			}
		});
        
        Log.i(TAG, ClassMethodFieldName.getCurrentMethodName());
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, ClassMethodFieldName.getCurrentMethodName());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        Log.i(TAG, ClassMethodFieldName.getCurrentMethodName());
        super.onStart();
    }

	/**
	 * Opens ChatActivity for one row, passing the friend's ID, name and picture URL as string
	 * extras.
	 */
	private void gotoChat(int position) {
    	Bundle bundle = new Bundle();
    	bundle.putString("receiveMemberID", wardmate_list.get(position).get("friendsID").toString());
		bundle.putString("receiveMemberName", wardmate_list.get(position).get("friendsName").toString());
		bundle.putString("receiveMemberAvator", wardmate_list.get(position).get("pictureUrl").toString());
		startActivity(new Intent(getActivity(),ChatActivity.class).putExtras(bundle));
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.patient_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The switch has only a default branch, so every context menu choice goes to the
        // superclass.
        System.out.println("clicked "+item.getTitle()+item.getItemId()+" "+getId());
        switch (item.getItemId()) {
        default:
            return super.onContextItemSelected(item);
        }
    }
    
	/**
	 * Public, so callers outside the network flow, such as the rename reply, can reload; the reply
	 * arrives in the RefreshList case.
	 */
	public void refreshList() {

        new Thread() {
            public void run() {
            	HashMap<String, String> param = new HashMap<String, String>();
                param.put("resultType", "json");
                param.put("token", PublicParams.Token);
                // getActivity() is called on the worker thread, and the reply is converted to a
                // map before the post, so the handler gets only plain maps.
                JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/friend/getDoctors?", param ,null);
                @SuppressWarnings("unchecked")
				Map<String, Object> map = JSONUtil.getMap(json.toString());
                
                // obtainMessage reuses a pooled Message that is already tied to mhandler.
                Message msg = mhandler.obtainMessage();
                msg.what = RefreshList;
                msg.obj = map;
                mhandler.sendMessage(msg);
            }
        }.start();
	}
	
	/**
	 * Sends the same request and parameters as refreshList; only the what code differs, so the
	 * reply is appended instead of replacing the list.
	 */
	private void loadMore() {
        new Thread() {
            public void run() {
            	HashMap<String, String> param = new HashMap<String, String>();
                param.put("resultType", "json");
                param.put("token", PublicParams.Token);
                JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/friend/getDoctors?", param ,null);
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
     * position is carried through to the reply so the handler knows which row to remove, and ID is
     * sent to the server as memberID.
     */
    private void deleteFriend(final int position,final String ID) {
        new Thread() {
            public void run() {
            	HashMap<String, String> param = new HashMap<String, String>();
                param.put("resultType", "json");
                param.put("token", PublicParams.Token);
                param.put("memberID", ID);
                JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/friend/removeDoctor?", param ,null);
                @SuppressWarnings("unchecked")
				Map<String, Object> map = JSONUtil.getMap(json.toString());
                
                Message msg = mhandler.obtainMessage();
                msg.what = DeleteFriend;
                msg.arg1 = position;
                msg.obj = map;
                mhandler.sendMessage(msg);
            }
        }.start();
	}
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	super.setUserVisibleHint(isVisibleToUser);
        Log.i(ClassMethodFieldName.getCurrentMethodName(),isVisibleToUser ? "true" : "false");
    }

    @Override
    public void onPause() {
    	// Closes the popup when the fragment pauses, so it does not stay on screen after the host
    	// leaves the foreground.
    	if(pop.isShowing())
    		pop.dismiss();
        super.onPause();
    }

	@Override
	public void onClickListener(View v) {
		switch(v.getId()){
		case R.id.iv_right:
			int position = (Integer)v.getTag();
			gotoChat(position);
			break;
		}
	}
	
	private PopupWindow pop = null;

	/**
	 * Builds the full-screen popup once and uses it for every row; only the title text changes per
	 * tap.
	 */
	private void initPopWindow() {
		pop = new PopupWindow(getActivity());
		View popview = getActivity().getLayoutInflater().inflate(R.layout.items_popupwindows_friend, null);
		ll_popup = (LinearLayout) popview.findViewById(R.id.ll_popup);
		pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		pop.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		pop.setBackgroundDrawable(getResources().getDrawable(
				R.color.half_transparent2));
		// Focusable plus outside-touchable lets the popup take input and close on touches outside
		// it, and the half-transparent background fills the rest of the screen.
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setContentView(popview);

		txt_popwindows_friend_title = (TextView) popview
				.findViewById(R.id.txt_popwindows_friend_title);
		
		RelativeLayout parent = (RelativeLayout) popview
				.findViewById(R.id.parent);
		
		LinearLayout ly1 = (LinearLayout) popview
				.findViewById(R.id.ly_popupwindows_mybalance_item1);
		LinearLayout ly4 = (LinearLayout) popview
				.findViewById(R.id.ly_popupwindows_mybalance_item4);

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


		// The backdrop and all five rows route to onClick below, which tells them apart by view
		// id.
		parent.setOnClickListener(this);

		// These two sections are hidden, so they never appear in this popup.
		ly1.setVisibility(View.GONE);
		ly4.setVisibility(View.GONE);
		
		ry1.setOnClickListener(this);
		ry2.setOnClickListener(this);
		ry3.setOnClickListener(this);
		ry4.setOnClickListener(this);
		ry5.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.parent:
				pop.dismiss();
				ll_popup.clearAnimation();
				break;
			// The inline comments name each action: 转诊 is transfer, 设置备注名 set nickname, 发送留言 send
			// message, 拨打电话 dial and 发起聊天 start chat.
			case R.id.ry_popupwindows_mybalance_item1://转诊
				pop.dismiss();
				ll_popup.clearAnimation();
				{
					int position = cur_select_position;
					gotoTranferPatientActivity(position);
					 
				}
				break;
			case R.id.ry_popupwindows_mybalance_item2://设置备注名
				pop.dismiss();
				ll_popup.clearAnimation();
				{
					int position = cur_select_position;
					popNicknameWindow(position);
				}
				break;
			case R.id.ry_popupwindows_mybalance_item3://发送留言
				pop.dismiss();
				ll_popup.clearAnimation();
				{
					int position = cur_select_position;
					gotoSendMsg(position);
				}
				break;
			case R.id.ry_popupwindows_mybalance_item4://拨打电话
				pop.dismiss();
				ll_popup.clearAnimation();
				{
					int position = cur_select_position;
					gotoDial(position);
				}
				break;
			case R.id.ry_popupwindows_mybalance_item5://发起聊天
				pop.dismiss();
				ll_popup.clearAnimation();
				{
					int position = cur_select_position;
					gotoChat(position);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The dialog gets the row position, the current friendsName and mhandler. The rename returns
	 * to the handler under GET_RenameTxt, with the position in arg1.
	 */
	private void popNicknameWindow(int position) {
		Bundle info = new Bundle();
		info.putInt("position", position);
		info.putString("job", wardmate_list.get(position).get("friendsName").toString());
		CustomDialogFragment dialog = new CustomDialogFragment(this,info,mhandler);
		dialog.show(getActivity().getFragmentManager(),"changeNicknameDialog");
	}
	
	/**
	 * friendID is sent as its decimal string, for example 42 becomes "42"; the reply is handled as
	 * Return_SetNickName.
	 */
	private void setNickName(final int friendID ,final String newNackName) {
        new Thread() {
            public void run() {
            	HashMap<String, String> param = new HashMap<String, String>();
            	
                param.put("resultType", "json");
                param.put("token", PublicParams.Token);
                param.put("friendID", friendID +"");
                param.put("nickName", newNackName);
                JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),"/api/doctor/friend/setNickName?",param, null);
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
	 * Passes the friend's ID as otherMemberID and the name to TranferPatientActivity.
	 */
	private void gotoTranferPatientActivity(int position) {
		Bundle bundle = new Bundle();
    	bundle.putString("otherMemberID", wardmate_list.get(position).get("friendsID").toString());
		bundle.putString("friendsName", wardmate_list.get(position).get("friendsName").toString());
		startActivity(new Intent(getActivity(),TranferPatientActivity.class).putExtras(bundle));
	}

	/**
	 * The friend ID is read before the dialog opens, so the message goes to the row tapped even if
	 * the list changes while the dialog is up.
	 */
	private void gotoSendMsg(int position) {
		final String otherMemberID = wardmate_list.get(position).get("friendsID").toString();
		String msgFrom = PublicParams.docName;
		CustomActivityDialog2 dialog = new CustomActivityDialog2(getActivity(),msgFrom, new CustomActivityDialog2.OnCustomDialogListener() {
				@Override
				public void back(String content) {
					// Messages longer than 240 characters are refused with a toast and nothing is
					// sent; 240 characters pass and 241 are rejected.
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
     * The reply is handled in the SendMessage case, where retCode 1 shows a success toast (发送成功,
     * "sent successfully").
     */
    private void sendMsg(final String otherMemberID,final String content) {
        new Thread() {
            public void run() {
            	HashMap<String, String> param = new HashMap<String, String>();
            	
                param.put("resultType", "json");
                param.put("token", PublicParams.Token);
                param.put("otherMemberID", otherMemberID);
                param.put("message", content);
                JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),"/api/doctor/friend/sendMessage?",param, null);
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
	 * Reads the row's "phone" value and builds a tel: URI for it.
	 */
	private void gotoDial(int position) {
		String phoneNum = wardmate_list.get(position).get("phone").toString();
		// ACTION_DIAL only opens the dialer with the number filled in; the user must still place
		// the call, so no call permission is needed.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phoneNum));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
