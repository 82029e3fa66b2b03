/*
 * Runs a one-to-one chat screen between the logged-in doctor and one partner, whose ID, name and
 * avatar come from intent extras. Each network call runs on its own Thread and posts the parsed
 * JSON map to mhandler, which applies it on the UI thread: retCode 0 shows retMsg and 1 applies
 * data. mDataArrays, shared with ChatMsgViewAdapter, is rebuilt from history, prepended with older
 * pages, appended after sends and trimmed by deletes. An image goes out in two steps: upload, then
 * sendImage with the returned URL. Lifecycle callbacks publish the open chat and its state in
 * PublicParams.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.CustomActivityDialog3;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.FileSizeUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.Log;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.imageshower.ImageLoadingDialog;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChatActivity extends Activity  implements View.OnClickListener, ChatMsgViewAdapter.onLongClickListener {

	private static final String TAG = ChatActivity.class.getName();
	
	private Button mBtnBack;//返回
	private ImageButton mBtnAdd;
	private LinearLayout mGridLayout;//添加按钮布局
	private Button mBtnSend;//发送按钮
	private LinearLayout mBtnAddImage, mBtnAddDiagnosis, mBtnAddCase;

	private EditText mEditTextContent;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mListView;
	private ChatMsgViewAdapter mAdapter;
	/**
	 * Backing list handed to mAdapter; every change is followed by
	 * notifyDataSetChanged(mDataArrays) so the list view matches it.
	 */
	private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
	/**
	 * Raw rows of the last page received, replaced by each history or load-more reply and then
	 * converted into entities.
	 */
	private List<Map<String, Object>> list_chathistory = new ArrayList<Map<String,Object>>();
	private Map<String, Object> map_return = new HashMap<String, Object>();
	/**
	 * Content IDs of the newest and oldest shown messages, both taken from mDataArrays in
	 * loadMore; only minID goes into the request.
	 */
	private long maxID = 0;
	private long minID = 0;

	private String chatObjectID; 
	private String chatObjectName;
	private String chatObjectAvator;
	/**
	 * Locks that stop a second text or image send while one is in flight; they are set before the
	 * worker thread starts and cleared only by the handler or on an early exit.
	 */
	private boolean isSending = false;
	private boolean isSendingImg = false;

	private ImageLoadingDialog dialog, dialogImg;
	/**
	 * Text of the message being sent; the handler reuses it to build the local entity, so it must
	 * not change until Return_SendChatMsg arrives, which isSending ensures.
	 */
	private String contString;
	/**
	 * Held statically, so shared by every instance of this activity; imageUrl carries the uploaded
	 * URL from Return_UploadImage into sendImage and then into the new entity.
	 */
	private static File uploadFile;
	private static String imageUrl;
	
	/**
	 * Message.what codes that route each worker thread's reply to its branch in mhandler.
	 */
	private static final int Get_ChatHistory = 10;
	private static final int LoadMore = 13;
	private static final int Return_SendChatMsg = 11;
	private static final int Return_DeleteSingleChatMsg = 12;
	private static final int Image_Choose = 14;
	private static final int Return_SendImageMsg = 15;
	private static final int Return_UploadImage = 16;
	
	/**
	 * Type codes for updateSetAndList that choose between a text entity and an image entity.
	 */
	private static final int Type_String = 101;
	private static final int Type_Image = 102;

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views; msg.obj is
	 * always the Map built by JSONUtil.getMap from the server reply.
	 */
	private Handler mhandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what){
			case Get_ChatHistory:
				mPullRefreshListView.onRefreshComplete(); 
				// retCode is compared with the boxed Integer 0 or 1, so any other value or a
				// non-Integer type falls through and only the refresh spinner is stopped.
				if(((Map)msg.obj).get("retCode").equals(0)){
					Utils.showToast(ChatActivity.this, ((Map)msg.obj).get("retMsg").toString());
				}else if(((Map)msg.obj).get("retCode").equals(1)){
					// A fresh history page replaces the whole shown list.
					list_chathistory = JSONUtil.getList(((Map)msg.obj).get("data").toString());
					refreshChatListView();
				}
				break;
			case LoadMore:
				mPullRefreshListView.onRefreshComplete();
				if(((Map)msg.obj).get("retCode").equals(0)){
					Utils.showToast(ChatActivity.this, ((Map)msg.obj).get("retMsg").toString());
				}else if(((Map)msg.obj).get("retCode").equals(1)){
					// An older page is put in front of the messages already shown, not in place of
					// them.
					list_chathistory = JSONUtil.getList(((Map)msg.obj).get("data").toString());
					loadMoreChatList();
				}
				break;
			case Return_SendChatMsg:
				if(((Map)msg.obj).get("retCode").equals(0)){
					Utils.showToast(ChatActivity.this, ((Map)msg.obj).get("retMsg").toString());
				}else if(((Map)msg.obj).get("retCode").equals(1)){
					mEditTextContent.setText("");
					map_return = JSONUtil.getMap(((Map)msg.obj).get("data").toString());
					// The cast needs contentID to be parsed as an Integer; the value is then
					// widened to long for the entity.
					long contentID = ((Integer) map_return.get("contentID")).intValue();
					updateSetAndList(contString, contentID, Type_String);
				}
				//开始控制再次发送的函数
				isSending = false;
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
				break;
			case Return_DeleteSingleChatMsg:
				if(((Map)msg.obj).get("retCode").equals(0)){
					Utils.showToast(ChatActivity.this, ((Map)msg.obj).get("retMsg").toString());
				}else if(((Map)msg.obj).get("retCode").equals(1)){
					// arg1 is the list index that deleteSingleChatMsg read the content ID from, so
					// the same index is removed here.
					int position = msg.arg1;
					System.out.println("delete-->"+position);
					mDataArrays.remove(position);
					mAdapter.notifyDataSetChanged(mDataArrays);
				}
				break;
			case Return_UploadImage:
				// On failure the image lock and dialog are released here; on success they stay
				// held because the chain continues in sendImage and ends at Return_SendImageMsg.
				if(((Map) msg.obj).get("retCode").equals(0)){
					Utils.showToast(ChatActivity.this, ((Map)msg.obj).get("retMsg").toString());
					isSendingImg = false;
					if(dialogImg != null && dialogImg.isShowing()){
						dialogImg.dismiss();
					}
				}else if(((Map) msg.obj).get("retCode").equals(1)){
					map_return = JSONUtil.getMap(((Map) msg.obj).get("data").toString());
					imageUrl = (String) map_return.get("url");
					sendImage();
				}
				break;
			case Return_SendImageMsg:
				if(((Map) msg.obj).get("retCode").equals(0)){
					Utils.showToast(ChatActivity.this, ((Map) msg.obj).get("retMsg").toString());
				}else  if(((Map)msg.obj).get("retCode").equals(1)){
					map_return = JSONUtil.getMap(((Map)msg.obj).get("data").toString());
					long contentID = ((Integer)map_return.get("contentID")).intValue();
					// Appends the image using the URL saved from the upload step, not anything
					// returned by sendMsg.
					updateSetAndList(imageUrl, contentID, Type_Image);
				}
				// Final step of the image chain, so the lock and dialog are released whatever the
				// outcome.
				isSendingImg = false;
				if(dialogImg != null && dialogImg.isShowing()){
					dialogImg.dismiss();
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
        // Extras must be present; the three partner fields feed the title, every request and the
        // incoming-message names.
        Bundle bundle = getIntent().getExtras();
        chatObjectID = bundle.getString("receiveMemberID");
        chatObjectName = bundle.getString("receiveMemberName");
        chatObjectAvator = bundle.getString("receiveMemberAvator");
        CustomTitleBar.beforeupdateTitle(ChatActivity.this, R.layout.main); 
        CustomTitleBar.updateTitle(this, chatObjectName,"back","");
        initView();
        refreshChatHistory();
    }
	
	@Override
	protected void onResume() {
		// Long.valueOf needs chatObjectID to be a decimal string, or it throws
		// NumberFormatException.
		PublicParams.curChatObjectID = Long.valueOf(chatObjectID);
		PublicParams.curChatStatus = PublicParams.ChatStatus.onResume;
		super.onResume();
	}
	
	@Override  
	public void onWindowFocusChanged(boolean hasFocus) { 
		// When this window gains focus while its chat is the current one, the notification whose
		// ID equals the partner ID is cancelled; Integer.valueOf needs the ID to fit in an int.
		if (hasFocus && PublicParams.curChatObjectID == Integer.valueOf(chatObjectID).intValue()) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.cancel(Integer.valueOf(chatObjectID));
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override  
    protected void onNewIntent(Intent intent) { 
        super.onNewIntent(intent); 
        // setIntent makes getIntent return the new intent, so a reused instance switches to the
        // new partner and reloads its history.
        setIntent(intent); 
        Bundle bundle = getIntent().getExtras();
        chatObjectID = bundle.getString("receiveMemberID");
        chatObjectName = bundle.getString("receiveMemberName");
        chatObjectAvator = bundle.getString("receiveMemberAvator");
        CustomTitleBar.updateTitle(this, chatObjectName,"back","");
        refreshChatHistory();
    } 
	
	@Override
	protected void onPause() {
		PublicParams.curChatStatus = PublicParams.ChatStatus.onPause;
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// displayedImages is static, so it is cleared here to keep it from outliving the screen.
		ChatMsgViewAdapter.AnimateFirstDisplayListener.displayedImages.clear();
		// Resets the shared current chat ID to 0 and marks the state as destroyed.
		PublicParams.curChatObjectID = Long.valueOf(0);
		PublicParams.curChatStatus = PublicParams.ChatStatus.onDistory;
		super.onDestroy();
	}

	public void initView() {
		
		mBtnSend = (Button) findViewById(R.id.btn_send);
		mBtnSend.setOnClickListener(this);
		mBtnSend.setVisibility(View.INVISIBLE);
		//back button
		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		//add button
		mBtnAdd = (ImageButton) findViewById(R.id.btn_add);
		mBtnAdd.setOnClickListener(this);
		//add grid layout
		mGridLayout = (LinearLayout) findViewById(R.id.add_grid);
		mGridLayout.setVisibility(View.GONE);
		//add grid item
		mBtnAddImage = (LinearLayout) findViewById(R.id.add_image);
		mBtnAddDiagnosis = (LinearLayout) findViewById(R.id.add_diagnosis);
		mBtnAddCase = (LinearLayout) findViewById(R.id.add_case);
		mBtnAddImage.setOnClickListener(this);
		mBtnAddDiagnosis.setOnClickListener(this);
		mBtnAddCase.setOnClickListener(this);
		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
		mEditTextContent.setOnClickListener(this);
		//监控输入事件
		mEditTextContent.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Non-empty input swaps the add button for send; clearing the input restores the
				// add button with its plus icon.
				if(mEditTextContent.getText().toString().length() != 0){
					mBtnAdd.setVisibility(View.GONE);
					mBtnSend.setVisibility(View.VISIBLE);
				}else{
					mBtnAdd.setVisibility(View.VISIBLE);
					mBtnAdd.setImageResource(R.drawable.ic_add);
					mBtnSend.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
			
		});
		mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listview);
		mPullRefreshListView.setOnClickListener(this);
		// BOTH enables pulls at either end: the start end loads older messages and the end end
		// reloads the newest page, matching the two label sets below.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setPullLabel(getString(R.string.pull_to_load));
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getString(R.string.loading));
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getString(R.string.release_to_load));

		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.pull_to_refresh));
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.refreshing));
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_refresh));

		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.i(TAG, "pull-to-load-more");
				loadMore();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.i(TAG, "pull-to-refresh");
				refreshChatHistory();
			}	
		});
		
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
			}	
		});
		
		mListView = mPullRefreshListView.getRefreshableView();
		mListView.setAdapter(mAdapter);
		mBtnSend.setVisibility(View.GONE);
		mAdapter.setLongClickListener(this);
	}

	/**
	 * Converts list_chathistory into entities and replaces mDataArrays, then scrolls to the last
	 * message; an empty page leaves the list unchanged and shows a toast.
	 */
	public void refreshChatListView(){
		if(!list_chathistory.isEmpty()){
			Log.i(TAG, PublicParams.memberID);
			Map<String, Object> map_chatitem = new HashMap<String, Object>();
			
			map_chatitem = list_chathistory.get(0);
			mDataArrays.clear();
			for(int i=0;i<list_chathistory.size();i++){
				map_chatitem = list_chathistory.get(i);
				final ChatMsgEntity entity = new ChatMsgEntity();
				long contetnID = ((Integer) map_chatitem.get("contentID")).intValue();
				entity.setContentID(contetnID);
				entity.setDate(map_chatitem.get("createTime").toString());
				// A row is incoming when its sendMemberID differs from the logged-in memberID: it
				// gets the partner name, the row's avatar and msgType true; own rows get the
				// doctor's name and picture and msgType false.
				if(!PublicParams.memberID.equals(map_chatitem.get("sendMemberID").toString())){
					entity.setName(chatObjectName);
					entity.setUrl(map_chatitem.get("sendMemberAvator").toString());
					entity.setMsgType(true);
				}else{
					entity.setName(PublicParams.docName);
					entity.setUrl(PublicParams.docPicture);
					entity.setMsgType(false);
				}
				// contentType and contentID must arrive as Integer, or these casts throw
				// ClassCastException.
				int contentType = (Integer)map_chatitem.get("contentType");
				String content = map_chatitem.get("content").toString();
				entity.setcontentType(contentType);
				entity.setMessage(content);
				mDataArrays.add(entity);
			}
			mAdapter.notifyDataSetChanged(mDataArrays);
			if(mAdapter.getCount() > 0) {
				mListView.setSelection(mAdapter.getCount()-1);
			}
		} else {
			Utils.showToast(getApplicationContext(), "无更多聊天内容");
		}
	}
	
	/**
	 * Like refreshChatListView, but the new rows go first and the old entities are appended after
	 * them, so older history appears above what was shown.
	 */
	public void loadMoreChatList(){
		if(!list_chathistory.isEmpty()){
			Log.i(TAG, PublicParams.memberID);
			Map<String, Object> map_chatitem = new HashMap<String, Object>();
			
			map_chatitem = list_chathistory.get(0);
			List<ChatMsgEntity> tmpDataArrays = new ArrayList<ChatMsgEntity>();
			// Copies the shown entities before clearing mDataArrays, which the adapter also holds,
			// so they can be put back after the new page.
			tmpDataArrays.addAll(mDataArrays);
			mDataArrays.clear();
			for(int i=0;i<list_chathistory.size();i++){
				map_chatitem = list_chathistory.get(i);
				final ChatMsgEntity entity = new ChatMsgEntity();
				long contetnID = ((Integer) map_chatitem.get("contentID")).intValue();
				entity.setContentID(contetnID);
				entity.setDate(map_chatitem.get("createTime").toString());
				if(!PublicParams.memberID.equals(map_chatitem.get("sendMemberID").toString())){
					entity.setName(chatObjectName);
					entity.setUrl(map_chatitem.get("sendMemberAvator").toString());
					entity.setMsgType(true);
				}else{
					entity.setName(PublicParams.docName);
					entity.setUrl(PublicParams.docPicture);
					entity.setMsgType(false);
				}
				int contentType = (Integer)map_chatitem.get("contentType");
				String content = map_chatitem.get("content").toString();
				entity.setcontentType(contentType);
				entity.setMessage(content);
				mDataArrays.add(entity);
			}
			mDataArrays.addAll(tmpDataArrays);
			mAdapter.notifyDataSetChanged(mDataArrays);
			if(list_chathistory.size() > 0) {
				// Selects the last row of the new page; with a 20-row page before 3 old rows the
				// list becomes 23 long and index 19 is selected, which keeps the view near where
				// the pages meet.
				mListView.setSelection(list_chathistory.size()-1);
			}
		} else {
			Utils.showToast(getApplicationContext(), "无更多聊天内容");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			ChatActivity.this.finish();
			break;
		case R.id.btn_send:
			send();
			break;
		case R.id.btn_add:
			// Toggles the attachment grid and its icon between plus and minus, and hides send in
			// both cases.
			if(mGridLayout.getVisibility() == View.VISIBLE){
				mBtnAdd.setImageResource(R.drawable.ic_add); 
				mGridLayout.setVisibility(View.GONE);
			}else{
				mBtnAdd.setImageResource(R.drawable.ic_reduce);
				mGridLayout.setVisibility(View.VISIBLE);
			}
			mBtnSend.setVisibility(View.GONE);
			break;
		case R.id.add_image:
			// Opens the image picker; the result comes back to onActivityResult under
			// Image_Choose.
			Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(i, Image_Choose);
			break;
		case R.id.et_sendmessage:
			// Tapping the input hides the attachment grid, while tapping the list shows it.
			mGridLayout.setVisibility(View.GONE);
			break;
		case R.id.listview:
			mGridLayout.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a completed pick is handled; cancel leaves everything as it was.
		if(resultCode == Activity.RESULT_OK){

			switch (requestCode) {
			case Image_Choose:
				Uri uri = data.getData();
				uploadFile = null;
				// Resolves the picked content URI to a file path so the file can be measured and
				// uploaded.
				String pathString = cn.ac.cydavia.healthcare.mobile.android.doctor.util.Utils.getRealPathFromUri(getApplicationContext(), uri);
				uploadFile = new File(pathString);
				System.out.println(uploadFile.getAbsolutePath());
				if (uploadFile != null) {
					uploadFile();
				}
				break;
			}
		}
	}
	
	private void uploadFile() {
		// Ignored while an image is already uploading or sending.
		if(isSendingImg == false){
			// size type 3 means megabytes
			if(FileSizeUtil.getFileOrFilesSize(uploadFile.getPath(), 3) > 10){
				CustomActivityDialog3 dialog = new CustomActivityDialog3(ChatActivity.this,
						getString(R.string.title), getString(R.string.notice_file_limit_10M), false, true,
						new CustomActivityDialog3.OnCustomDialogListener(){
					@Override
					public void back(View view){
						
					}
				});
				dialog.show();
			}else{
			isSendingImg = true;
			dialogImg = new ImageLoadingDialog(this);
			dialogImg.setCanceledOnTouchOutside(false);
			dialogImg.show();

			new Thread(){
				public void run(){
					HashMap<String, String> param = new HashMap<String, String>();
					
					// Posts the file under the form field "upfile" with the login token in the
					// query; the reply goes to Return_UploadImage.
					JSONObject json = HttpHelper.HttpPostConnHelp(uploadFile,"upfile", "/api/common/file/uploadImage?resultType=json&token="+PublicParams.Token, param);
					Map<String, Object> map = JSONUtil.getMap(json.toString());
					System.out.println("uploadImageUrl = " );
					System.out.println(map.toString());
					Message msg = mhandler.obtainMessage();
					msg.what = Return_UploadImage;
					msg.obj = map;
					mhandler.sendMessage(msg);
				}
			}.start();
			
			}
		}
	}
	
	private void sendImage() {
		// An empty URL ends the image chain here: the lock and dialog are released and a toast is
		// shown.
		if(imageUrl.length() > 0){
			new Thread() {
				public void run() {
					HashMap<String, String> params = new HashMap<String, String>();
					
					params.put("receiveMemberID", chatObjectID);
					params.put("receiveMemberName", chatObjectName);
					params.put("receiveMemberAvator", chatObjectAvator);
					
					params.put("sendMemberID", PublicParams.memberID);
					params.put("sendMemberName", PublicParams.docName);
					params.put("sendMemberAvator", PublicParams.docPicture);
					
					params.put("content", imageUrl);
					// contentType "1" marks an image message, matching the 1 that updateSetAndList
					// sets on image entities; text uses "0".
					params.put("contentType", "1");
					
					JSONObject json = HttpHelper.HttpGetConnHelp(ChatActivity.this, "/api/doctor/chat/sendMsg?resultType=json&token="+PublicParams.Token, params, null);
					Map<String, Object> map = JSONUtil.getMap(json.toString());
					
					Message msg = mhandler.obtainMessage();
					msg.what = Return_SendImageMsg;
					msg.obj = map;
					mhandler.sendMessage(msg);
				}
			}.start();
		} else {
			isSendingImg = false;
			if(dialogImg != null && dialogImg.isShowing()){
				dialogImg.dismiss();
			}
			Utils.showToast(ChatActivity.this, getString(R.string.imgisnull));
		}
	}
	/**
	 * Sends the typed text once per lock: empty input only shows a toast, and no thread starts.
	 */
	private void send() {

		if(isSending == false){
			contString = mEditTextContent.getText().toString();
			if (contString.length() > 0) {
				isSending = true;
				dialog = new ImageLoadingDialog(ChatActivity.this);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				new Thread(){
					public void run(){ 
						HashMap<String, String> param = new HashMap<String, String>();
						param.put("receiveMemberID", chatObjectID);
						param.put("receiveMemberName", chatObjectName);
						param.put("receiveMemberAvator", chatObjectAvator);
						
						param.put("sendMemberID", PublicParams.memberID);
						param.put("sendMemberName", PublicParams.docName);
						param.put("sendMemberAvator", PublicParams.docPicture);
						
						param.put("content", contString);
						param.put("contentType", "0");
						
						JSONObject json = HttpHelper.HttpGetConnHelp(ChatActivity.this, "/api/doctor/chat/sendMsg?resultType=json&token="+PublicParams.Token, param, null);
						Map<String, Object> map = JSONUtil.getMap(json.toString());
						
						Message msg = mhandler.obtainMessage();
						msg.what = Return_SendChatMsg;
						msg.obj = map;
						mhandler.sendMessage(msg);
					}
				}.start();
			}else{
				Utils.showToast(ChatActivity.this, getString(R.string.msgisnull));
			}
		}
	}

	/**
	 * Timestamp for messages appended locally after a send, since the send reply is only read for
	 * contentID.
	 */
	private String getDate() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 设置时间格式
		return format.format(new Date());
	}
	
	/**
	 * Requests the newest 20 messages for this partner with no minID; the reply replaces the list
	 * through Get_ChatHistory.
	 */
	private void refreshChatHistory(){
		new Thread(){
			public void run(){
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("receiveMemberID", chatObjectID);
				param.put("pageSize", "20");
				JSONObject json = HttpHelper.HttpGetConnHelp(ChatActivity.this, "/api/common/chat/list?resultType=json&token="+PublicParams.Token+"&", param,null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				
				Message msg = mhandler.obtainMessage();
				msg.what = Get_ChatHistory;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}
	
	private void loadMore(){
		new Thread(){
			public void run(){
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("receiveMemberID", chatObjectID);
				param.put("pageSize", "20");
				// minID is the content ID of the first (oldest) shown message, so the server is
				// asked for messages older than it; with an empty list no minID is sent.
				if( !mDataArrays.isEmpty()){
					minID = mDataArrays.get(0).getContentID();
					maxID = mDataArrays.get(mDataArrays.size() - 1).getContentID();
					param.put("minID", (minID +""));
				}
				JSONObject json = HttpHelper.HttpGetConnHelp(ChatActivity.this, "/api/common/chat/list?resultType=json&token="+PublicParams.Token+"&", param,null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				
				Message msg = mhandler.obtainMessage();
				msg.what = LoadMore;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Appends an own message after a successful send and scrolls to it; typeCode chooses image or
	 * text, and other codes add nothing.
	 */
	private void updateSetAndList(String contString, long contentID, int typeCode) {

		switch(typeCode) {
		case Type_Image: 
			final ChatMsgEntity imgEntity = new ChatMsgEntity();
			imgEntity.setName(PublicParams.docName);
			imgEntity.setDate(getDate());
			// Only image entities get contentType 1 here; text entities keep the entity's default.
			imgEntity.setcontentType(1);
			imgEntity.setMessage(contString);
			imgEntity.setMsgType(false);
			imgEntity.setContentID(contentID);
			imgEntity.setUrl(PublicParams.docPicture);
			mDataArrays.add(imgEntity);
			mAdapter.notifyDataSetChanged(mDataArrays);
			if(mAdapter.getCount() > 0) {
				mListView.setSelection(mAdapter.getCount()-1);
			}
			break;
		case Type_String:
			final ChatMsgEntity strEntity = new ChatMsgEntity();
			strEntity.setName(PublicParams.docName);
			strEntity.setDate(getDate());
			strEntity.setMessage(contString);
			strEntity.setMsgType(false);
			strEntity.setContentID(contentID);
			strEntity.setUrl(PublicParams.docPicture);
			mDataArrays.add(strEntity);
			mAdapter.notifyDataSetChanged(mDataArrays);
			if(mAdapter.getCount() > 0) {
				mListView.setSelection(mAdapter.getCount()-1);
			}
			break;
		}
	}
	
	/**
	 * The content ID is read on the worker thread from the current list at position, and the same
	 * position goes back through arg1 so the handler removes that entry.
	 */
	private void deleteSingleChatMsg(final int position){
		new Thread(){
			public void run(){
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("id", (((Long) mDataArrays.get(position).getContentID()).toString()));
				JSONObject json = HttpHelper.HttpGetConnHelp(ChatActivity.this, "/api/common/chat/delete?resultType=json&token="+PublicParams.Token, param,null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				
				Message msg = mhandler.obtainMessage();
				msg.what = Return_DeleteSingleChatMsg;
				msg.arg1 = position;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public boolean onLongClick(final View v) {
		switch(v.getId()){
		case R.id.tv_chatcontent:
		case R.id.iv_chatcontent:
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
			builder.setMessage("删除消息");
			builder.setPositiveButton("确认",new android.content.DialogInterface.OnClickListener(){
				
				public void onClick(DialogInterface dialog, int which) {
					int del_position = (Integer) v.getTag();
					System.out.println("choose to delete-->"+del_position);
					deleteSingleChatMsg(del_position);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener(){
				
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
				}
			});
			builder.create().show();
			break;

		}
		return true;
	}

}
