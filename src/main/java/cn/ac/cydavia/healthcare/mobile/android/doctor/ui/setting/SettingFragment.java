/*
 * Settings screen of the doctor app: it builds the option rows, sends each tap to another screen
 * or action, toggles the push-message preference and shows and clears the app cache size. The
 * security-info and version checks run an HTTP GET on a new worker thread. That thread wraps the
 * parsed JSON map in a Message tagged with GET_SECURITY_DATA or CheckVersion and posts it to
 * mhandler, which does all the UI work. The GoToUpdate flag is shared by onClick and the handler:
 * a tap sets it before checkVersion, and every CheckVersion message clears it.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.setting;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.login.LoginActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.setting.security.SecuritySettingActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.CustomActivityDialog3;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.DataCleanManager;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.Log;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.SharedPreferencesUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.version.update.services.DownloadServices;
import cn.ac.cydavia.healthcare.mobile.android.doctor.version.update.utils.VersionUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SettingFragment extends Fragment implements View.OnClickListener {
	private RelativeLayout security_setting,change_password,change_pay_password,advice,ry_version_update,exit,rl_clearcache;
	private View ry_invitation_link;
	private Button receiver_message;
	private TextView txt_clearcache,txt_version,txt_version_new;
	/**
	 * True only while a version check started from the version row is still waiting for its reply.
	 * It blocks repeated taps and tells the handler to show the update dialog or toast, not just
	 * the badge.
	 */
	private boolean GoToUpdate = false;
	/**
	 * Values for msg.what, so one handler can tell which request a result belongs to.
	 */
	private final int GET_SECURITY_DATA=10001,CheckVersion=10006;
	/**
	 * Created without an explicit Looper, so it is bound to the thread that creates the fragment
	 * and handleMessage runs there rather than on the worker threads that send to it.
	 */
	private Handler mhandler =new Handler(){  
		public void handleMessage(android.os.Message msg) {  
			switch (msg.what) {
			case GET_SECURITY_DATA:
				 // retCode is compared by equals against boxed 0 and 1. 0 shows an error toast, 1
				 // opens the security screen, and any other value does nothing.
				 if(((Map<String, Object>)msg.obj).get("retCode").equals(0)){
					  // Uses PublicParams.ReadFailed when the server sends no retMsg.
					  Utils.showToast(getActivity(), ((Map<String, Object>)msg.obj).get("retMsg")==null?PublicParams.ReadFailed:((Map<String, Object>)msg.obj).get("retMsg").toString());
				 }else if(((Map<String, Object>)msg.obj).get("retCode").equals(1)){
					// The "data" entry is turned back into a string and parsed again into its own
					// map.
					Map<String, Object> mapData = JSONUtil.getMap(((Map<String, Object>)msg.obj).get("data").toString());
					String userName =mapData.get("userName").toString() ;
					// Stores the user name in preferences before the security screen is opened
					// with the same value.
					SharedPreferencesUtil.setuserName(userName);
					Intent i =new Intent();
					Bundle b =new Bundle();
					i.setClass(getActivity(), SecuritySettingActivity.class);
					b.putString("userName", mapData.get("userName").toString());
					b.putString("phoneNumber", mapData.get("userPhone").toString());
					b.putString("emailAddress", mapData.get("userEmail").toString());
					b.putString("webReservation",mapData.get("webReservation").toString());
					b.putString("bankCard",mapData.get("bankCard").toString());
					// A hasSet value of exactly "true" becomes the "set" label; anything else
					// becomes "not set".
					b.putString("question", mapData.get("hasSet").toString().equals("true")? "已设置":"未设置");
					i.putExtras(b);
					// FLAG_ACTIVITY_CLEAR_TOP reuses an existing SecuritySettingActivity in the
					// task instead of stacking another copy.
					startActivity(i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				 }
				break;
			case CheckVersion:
				if (((Map<String, Object>)msg.obj).get("retCode").equals(0)){
					Utils.showToast(getActivity(), ((Map<String, Object>)msg.obj).get("retMsg")==null?"版本"+PublicParams.ReadFailed:((Map<String, Object>)msg.obj).get("retMsg").toString());
				}else if (((Map<String, Object>)msg.obj).get("retCode").equals(1)){
					Map<String, Object> mapData = JSONUtil.getMap(((Map<String, Object>)msg.obj).get("data").toString());
					final String versionName =mapData.get("clientVersion").toString() ;
					final String clientIntro =mapData.get("clientIntro").toString() ;
					final String clientDownUrl =mapData.get("clientDownUrl").toString() ;
					String loadVersionName = VersionUtils.getVerName(getActivity());
					// Plain string inequality, not version ordering: a local "1.2" against a
					// server "1.10", or against an older server version, still shows the
					// new-version badge.
					if(!loadVersionName.equals(versionName)){
						txt_version_new.setVisibility(View.VISIBLE);
					}
					else{
						txt_version_new.setVisibility(View.INVISIBLE);
					}
					// The dialog or toast appears only for a check started by a tap. Any other
					// call to checkVersion only updates the badge.
					if(GoToUpdate){
						if(!loadVersionName.equals(versionName)){
							CustomActivityDialog3 dialog= new CustomActivityDialog3(getActivity(), getString(R.string.title_new_version)+versionName,clientIntro,true, true,getString(R.string.cancel_update), getString(R.string.update), new CustomActivityDialog3.OnCustomDialogListener() {
								@Override
								public void back(View v) {
									switch (v.getId()) {
										case R.id.btn_cancel:
											Log.i("", "btn_cancel");
											break;
										case R.id.btn_confirm:
											// Confirming starts DownloadServices with notification
											// id 1 and the download URL the server returned.
											startDownloadService(1,clientDownUrl);	
											Log.i("", "btn_confirm");
											break;
										default:
											break;				
									}
		
								}
							});
							dialog.show();
						}
						else {
							// Already current: the toast repeats the installed version name.
							Utils.showToast(getActivity(), getString(R.string.str_version_updated)+VersionUtils.getVerName(getActivity()));
						}
					}
				}
				// Runs after every CheckVersion message, including failures, so the next tap on
				// the version row can start a new check.
				GoToUpdate = false;
				break;
			default:
				break;
			
			}
		}  
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment returns the view and the framework attaches
		// it.
		View view = inflater.inflate(R.layout.setting_main_fragment, container, false);
		change_password = (RelativeLayout) view.findViewById(R.id.change_password);
		change_pay_password = (RelativeLayout) view.findViewById(R.id.change_pay_password);
		security_setting = (RelativeLayout) view.findViewById(R.id.security_setting);
		advice = (RelativeLayout) view.findViewById(R.id.advice);
		ry_version_update = (RelativeLayout) view.findViewById(R.id.ry_version_update);
		ry_invitation_link = (RelativeLayout) view.findViewById(R.id.ry_invitation_link);
		exit = (RelativeLayout) view.findViewById(R.id.exit);
		receiver_message = (Button) view.findViewById(R.id.receiver_message);
		rl_clearcache = (RelativeLayout) view.findViewById(R.id.rl_clearcache);
		txt_clearcache = (TextView) view.findViewById(R.id.txt_clearcache);
		txt_version_new = (TextView) view.findViewById(R.id.txt_version_new);
		txt_version = (TextView) view.findViewById(R.id.txt_version);
		txt_version.setText("当前版本:"+VersionUtils.getVerName(getActivity()));
		// The switch image follows the stored preference each time the view is built.
		if(SharedPreferencesUtil.getReceiverMsg()){
			receiver_message.setBackgroundResource(R.drawable.switch_on);
		}
		else{
			receiver_message.setBackgroundResource(R.drawable.switch_off);
		}
		// Cache size is computed on the calling thread every time the view is created.
		String cache = getAppCacheSize();
		txt_clearcache.setText(cache);
		
		change_password.setOnClickListener(this);
		change_pay_password.setOnClickListener(this);
		security_setting.setOnClickListener(this);
		advice.setOnClickListener(this);
		ry_version_update.setOnClickListener(this);
		ry_invitation_link.setOnClickListener(this);
		exit.setOnClickListener(this);
		rl_clearcache.setOnClickListener(this);
		receiver_message.setOnClickListener(this);
		return view;
		}

	/**
	 * 检查版本更新
	 */
	public void checkVersion() {
		// The HTTP call runs on its own thread because Android does not allow network access on
		// the main thread. The result returns to the UI only through mhandler.
		Thread sentThread = new Thread() {  
	        public void run() { 
	        	HashMap<String,String> param= new HashMap<String,String>();
	        	param.put("resultType", "json");
	        	param.put("token",PublicParams.Token);
				// Query parameters are resultType=json and the session token from PublicParams.
				JSONObject json= HttpHelper.HttpGetConnHelp(getActivity(),"/api/common/checkVersion?",param,null);
				Map<String, Object> map = JSONUtil. getMap(json.toString());
				// obtainMessage takes a Message from the shared pool instead of allocating a new
				// one.
				Message msg = mhandler.obtainMessage();
				msg.what=CheckVersion;
				msg.obj=map;
				mhandler.sendMessage(msg);
	        }  
	    };  
	    sentThread.start();  

	}
		
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.security_setting:
				// Only starts the request; the security screen opens later, in the
				// GET_SECURITY_DATA branch of mhandler.
				getData();
				break;
				
			case R.id.change_password:   //设置账户密码 
				FragmentManager fm = this.getFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				ChangePassword frag = new ChangePassword();
				// Replaces the content of the setting_main_fragment container and adds the change
				// to the back stack, so Back returns to this list.
				transaction.replace(R.id.setting_main_fragment, frag);
				transaction.addToBackStack(null);
				transaction.commit();
				break;
				
			case R.id.change_pay_password:  //支付密码修改
				
				getActivity().startActivity(new Intent(getActivity(),
						ChangePayPasswordActivity.class));
				
				break;
											
			case R.id.receiver_message: //接受消息推送
				// Flips the stored flag, then reads it back so the switch image matches what was
				// actually stored.
				SharedPreferencesUtil.setReceiverMsg(SharedPreferencesUtil.getReceiverMsg()?false:true);
				if(SharedPreferencesUtil.getReceiverMsg()){
					receiver_message.setBackgroundResource(R.drawable.switch_on);
				}
				else{
					receiver_message.setBackgroundResource(R.drawable.switch_off);
				}
				break;
				
			case R.id.rl_clearcache: //清除缓存
				// Clears first and then measures again, so the label shows what is left after
				// cleaning.
				clearAppCache();
				String cache = getAppCacheSize();
				txt_clearcache.setText(cache);
				break;
			
			case R.id.advice://意见反馈
				getActivity().startActivity(new Intent(getActivity(),
						FeedbackActivity.class));
				break;
				
			case R.id.ry_version_update://版本更新
				// While a check is outstanding, further taps are ignored until the handler resets
				// GoToUpdate.
				if (!GoToUpdate) {
					GoToUpdate = true;
					checkVersion();
				}
				break;
				
			case R.id.ry_invitation_link:  //医护邀请链接
				getActivity().startActivity(new Intent(getActivity(),
						InvitationLinkActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

				break;
				
			case R.id.exit:  //退出登录
				// Logging out only happens after confirmation; Cancel just closes the dialog.
				CustomActivityDialog3 dialog = new CustomActivityDialog3(getActivity(), getString(R.string.title), "确认"+getString(R.string.log_out_cur_login)+"?",true, true, new CustomActivityDialog3.OnCustomDialogListener() {
					@Override
					public void back(View v) {
						switch (v.getId()) {
							case R.id.btn_cancel:
								Log.i("", "btn_cancel");
								break;
							case R.id.btn_confirm:
								// Clears the stored login before opening LoginActivity with
								// CLEAR_TOP.
								HttpHelper.clearLoggedInfo();
								getActivity().startActivity(new Intent(getActivity(),LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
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
	 * Adds up the folder sizes of the internal and external cache directories and formats the
	 * total. If anything in the try block throws, the placeholder "--B" is returned.
	 */
	private String getAppCacheSize() {  
	    String cacheSize = "--B";  
	    try {  
	        long size = 0;  
	        // Logs each directory's size as reported by getCacheSize; this does not affect the
	        // returned value.
	        Log.i("InternalCacheDir; ExternalCacheDir",DataCleanManager.getCacheSize(getActivity().getApplicationContext().getCacheDir())+"; "+DataCleanManager.getCacheSize(getActivity().getApplicationContext().getExternalCacheDir()));
	       size = DataCleanManager.getFolderSize(getActivity().getApplicationContext().getCacheDir()) + DataCleanManager.getFolderSize(getActivity().getApplicationContext().getExternalCacheDir());  
	        cacheSize = DataCleanManager.getFormatSize(size);  
	    } catch (Exception e) {  
	        e.printStackTrace();  
	    }  
		return cacheSize;  
	}  
	private void clearAppCache() {  
        // Cleans the external cache, then the internal one, both through the application context.
        DataCleanManager.cleanExternalCache(getActivity().getApplicationContext());  
        DataCleanManager.cleanInternalCache(getActivity().getApplicationContext());  
    }  
	/******************************获取数据*********************************/
	private void getData() {
		// Same worker-thread pattern as checkVersion, but calls the userInfo endpoint and tags the
		// result GET_SECURITY_DATA.
		Thread sentThread = new Thread() {  
	        public void run() { 
	        	HashMap<String,String> param= new HashMap<String,String>();
	        	param.put("resultType", "json");
	        	param.put("token",PublicParams.Token);
				JSONObject json= HttpHelper.HttpGetConnHelp(getActivity(),"/api/common/userSet/userInfo",param,null);
				Map<String, Object> map = JSONUtil. getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what=GET_SECURITY_DATA;
				msg.obj=map;
				mhandler.sendMessage(msg);
	        }  
	    };  
	    sentThread.start();   
	}
	private void startDownloadService(int notifyId, String url) {
		// DownloadServices receives the notification id and URL as the "notifyId" and "url"
		// extras.
		Intent i = new Intent(getActivity(), DownloadServices.class);
		i.putExtra("notifyId",notifyId);
		i.putExtra("url",url);
		getActivity().startService(i);
	}
}
