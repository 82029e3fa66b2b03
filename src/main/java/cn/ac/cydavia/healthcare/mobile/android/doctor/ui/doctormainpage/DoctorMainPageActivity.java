/*
 * Hosts MainFragment and uploads an image picked by the user as an honor record. onCreate adds the
 * fragment under the tag "main" only on first creation and looks it up by that tag after
 * recreation, so mainFragment always refers to the live instance. onActivityResult resolves the
 * returned content URI to a file path through MediaStore, posts the file on a worker thread, and
 * mhandler reports the server reply and reloads the fragment's honor list on success.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.doctormainpage;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Window;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.progressdialog.CustomProgress;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DoctorMainPageActivity extends Activity {
    
    
    MainFragment mainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.doctor_main_act);
        // After recreation the fragment manager has already restored the fragment, so adding
        // another one here would duplicate it.
        if (savedInstanceState == null) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            mainFragment = new MainFragment();
            transaction.add(R.id.doctor_main_page_main_fragment, mainFragment, "main");
            transaction.commit();
        } else {
            mainFragment = (MainFragment) getFragmentManager().findFragmentByTag("main");
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if (resultCode == RESULT_OK) {
    		System.out.println("requestCode"+requestCode);
			// Only request code 2 is acted on; every other result is ignored.
			if (requestCode == 2) {
				Uri uri = data.getData();
				if (uri != null) {
					System.out.println(uri.getPath());
					// The DATA column gives a file-system path, which is needed because the upload
					// helper takes a File, not a URI.
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor actualimagecursor = managedQuery(uri, proj, null,
							null, null);
					int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					// An empty cursor or a missing path ends the method quietly, before any dialog
					// is shown or upload is started.
					if (!actualimagecursor.moveToFirst()) {
						return;
					}
					final String img_path = actualimagecursor.getString(actual_image_column_index);
					if (img_path == null) {
						return;
					}
					mhandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							
						}
					}, 10);
					showProgressDialog("正在上传……");
					new Thread(){
						
						public void run() {
							HashMap<String, String> param = new HashMap<String, String>();
							param.put("resultType", "json");
							param.put("token", PublicParams.Token);
							// Sends the image as the multipart part "upfile", with the token and
							// result type as extra parameters.
							JSONObject json = HttpHelper.HttpPostConnHelp(new File(img_path), "upfile", "/api/doctor/my/docIntro/honorAdd?", param);
							Map<String, Object> map = JSONUtil.getMap(json.toString());
							// msg.what is left unset because this handler treats every message as
							// an upload reply.
							Message msg = mhandler.obtainMessage();
							msg.obj = map;
							mhandler.sendMessage(msg);
						};
					}.start();
				}
			}
    	}
    }
    
    public Handler mhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			hideProgressDialog();
			// retCode 0 shows the server's message, 1 shows success and reloads the honor list,
			// and any other value only hides the dialog.
			if(((Map<String,Object>)msg.obj).get("retCode").equals(0)){
		   		Utils.showToast(DoctorMainPageActivity.this, ((Map<String,Object>)msg.obj).get("retMsg").toString());
		   	}else if(((Map<String,Object>)msg.obj).get("retCode").equals(1)){
		   		Utils.showToast(DoctorMainPageActivity.this, "上传成功");
		   		mainFragment.getHonorList();
		   	}
		}
	};
	
	/**
	 * Holds the latest dialog only; showProgressDialog replaces it on each call.
	 */
	CustomProgress progressDialog = null;
	private void showProgressDialog(String title) {
		progressDialog = new CustomProgress(this, title, true);
		progressDialog.startProgressDialog();
	}

	private void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.stopProgressDialog();
		}
	}
}
