/*
 * Final step of doctor registration: the user attaches a practising-certificate image, which is
 * uploaded before the registration request is sent. A bottom dialog offers gallery or camera, and
 * onActivityResult records the chosen file in pathImage and previews it. Pressing register checks
 * pathImage and uploads the file on a background thread, which posts UPFILE to mhandler. If that
 * succeeds, the returned url is added to param and Register() sends the whole map, whose
 * REGISTER_MSG reply opens LoginActivity. The two MainFrameTask progress dialogs are stopped in
 * the handler and again in onDestroy.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.agreement.AgreementDetailActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.ClassMethodFieldName;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.FileSizeUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.Log;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.progressdialog.MainFrameTask;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.universalimageloader.ImageLoaderUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Uploadcertificate extends Activity {
	
	private String Tag = ClassMethodFieldName.getCurrentClassName();

	/**
	 * Registration fields from the previous screen, read from the "param" extra; the upload step
	 * adds "capUserPersonal.certificate" before Register() sends the map.
	 */
	private HashMap<String, String> param;

	private Button login_return,login_register,user_license_agreement;
	private ImageView add_certificate;
	

	private CheckBox checkBox1;

	/**
	 * Progress task for the registration request; stopped in the REGISTER_MSG case.
	 */
	private MainFrameTask mMainFrameTask1;
	/**
	 * Progress task for the image upload; stopped in the UPFILE case.
	 */
	private MainFrameTask mMainFrameTask3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CustomTitleBar.initTitle(this, R.layout.upload_certificate, "注册",
				"back", "");
		
		// Must run before any displayImage call in onActivityResult, since it configures the
		// shared ImageLoader.
		initImageLoader();
		
		Log.i(Tag, "initImageLoader");
		
		
		externalCacheDir = getExternalCacheDir().toString();

		caseshootfile = new File(externalCacheDir, System.currentTimeMillis()
				+ ".jpg");

		desUri = Uri.fromFile(caseshootfile);

		param = (HashMap<String, String>) getIntent().getExtras()
				.getSerializable("param");

		add_certificate = (ImageView) findViewById(R.id.add_certificate);
		add_certificate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				photoChooseDialog();
			}

		});

		login_return = (Button) findViewById(R.id.login_return);
		login_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Uploadcertificate.this.finish();
			}

		});

		login_register = (Button) findViewById(R.id.login_register);
		login_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fails while pathImage is still "", which holds until onActivityResult stores a
				// picked or shot image.
				if (!essentialCheck()) {
					Utils.showToast(Uploadcertificate.this, "请上传医师执业证书");
				} else {
					
					File file = new File(pathImage);
					
					Log.i(Tag, file.toString() + (file.exists()?" 存在":" 不存在"));
					// The file is rechecked here because it can disappear between selection and
					// submit, and camera results set pathImage without requiring the file.
					if (!file.exists() ) {
						Utils.showToast(Uploadcertificate.this, "图片不存在了");
					} else {
						// the size is measured but no limit is enforced
						if (FileSizeUtil.getFileOrFilesSize(pathImage, 3) > 2) {
						}

						// The dialog is shown before the thread starts and dismissed only when
						// mhandler receives UPFILE.
						mMainFrameTask3 = new MainFrameTask(Uploadcertificate.this, "上传图片...");// 异步任务
						mMainFrameTask3.execute();
						
						new Thread() {
							public void run() {
								
								// This local map hides the field of the same name, so the upload
								// sends only the result type and token, not the registration data.
								HashMap<String,String> param=new HashMap<String, String>();
 				            	param.put("resultType", "json");
 				            	param.put("token", PublicParams.Token);


								// Network call stays off the main thread; its JSON reply is turned
								// into a map and handed to mhandler so toasts and later steps run
								// on the UI thread.
								JSONObject response = HttpHelper.HttpPostConnHelp(new File(pathImage), "upfile", "/api/common/file/uploadImage?",param);
								Map<String, Object> maps = JSONUtil.getMap(response.toString());
								Message msg = mhandler.obtainMessage();
								msg.obj = maps;
								msg.what = UPFILE;
								mhandler.sendMessage(msg);

							}

						}.start();
					}
				}
			}

		});

		checkBox1 = (CheckBox) findViewById(R.id.checkBox1);
		checkBox1
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Register is usable only while the agreement box is ticked.
						login_register.setEnabled(isChecked);
					}
				});

		user_license_agreement = (Button) findViewById(R.id.user_license_agreement);
		user_license_agreement.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("item", 212);
				Uploadcertificate.this.startActivity(new Intent(
						Uploadcertificate.this, AgreementDetailActivity.class)
						.putExtras(bundle));
			}

		});

	}

	/**
	 * Returns true only for a non-null, non-empty path; the default "" gives false.
	 */
	private boolean essentialCheck() {
		return (null != pathImage && !pathImage.isEmpty());
	}

	/**
	 * Reached only from the UPFILE success branch, so param already holds the certificate url when
	 * it is sent.
	 */
	private void Register() {
		mMainFrameTask1 = new MainFrameTask(Uploadcertificate.this, "注册...");// 异步任务
		mMainFrameTask1.execute();
		new Thread() {
			public void run() {

				JSONObject response = HttpHelper.HttpGetConnHelp(
						Uploadcertificate.this,
						"/api/doctor/register?", param, null);

				Map<String, Object> maps = JSONUtil.getMap(response.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = REGISTER_MSG;
				msg.obj = maps;
				mhandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Message codes that tell handleMessage which background request produced msg.obj.
	 */
	private final int UPFILE = 10000;
	private final int REGISTER_MSG = 10001;

	/**
	 * Created at field initialisation on the main thread, so handleMessage runs on the UI thread.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPFILE:
				if (mMainFrameTask3 != null) {
					mMainFrameTask3.stopProgressDialog();
				}
				// A retCode of 0 shows the server's retMsg; 1 continues. equals compares with an
				// Integer, so any other value or numeric type matches neither branch and nothing
				// follows.
				if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(0)) {
					Utils.showToast(Uploadcertificate.this,
							((Map<String, Object>) msg.obj).get(
									"retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get(
						"retCode").equals(1)) {

					// The "data" entry is parsed again as its own map, and its "url" becomes the
					// certificate field for registration.
					Map<String, Object> urldata = JSONUtil
							.getMap(((Map<String, Object>) msg.obj).get(
									"data").toString());
					param.put("capUserPersonal.certificate", urldata.get("url")
							.toString());
					// Starts the second request, which chains upload then register.
					Register();
				}
				break;
			case REGISTER_MSG:
				if (mMainFrameTask1 != null) {
					mMainFrameTask1.stopProgressDialog();
				}
				if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(0)) {
					Utils.showToast(Uploadcertificate.this,
							((Map<String, Object>) msg.obj).get(
									"retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get(
						"retCode").equals(1)) {
					Utils.showToast(Uploadcertificate.this,
							Uploadcertificate.this
									.getString(R.string.doctor_register));
					// On success the login screen is opened; this activity itself is not finished.
					Uploadcertificate.this.startActivity(new Intent(
							Uploadcertificate.this, LoginActivity.class));
				}
				break;
			}
		};
	};

	
	@Override
	public void onDestroy() {

		// Dismisses dialogs and cancels tasks that may still be pending so they do not outlive the
		// activity.
		if (mMainFrameTask1 != null) {
			mMainFrameTask1.stopProgressDialog();
		}

		if (mMainFrameTask1 != null && !mMainFrameTask1.isCancelled()) {
			mMainFrameTask1.cancel(true);
		}

		if (mMainFrameTask3 != null) {
			mMainFrameTask3.stopProgressDialog();
		}

		if (mMainFrameTask3 != null && !mMainFrameTask3.isCancelled()) {
			mMainFrameTask3.cancel(true);
		}

		super.onDestroy();
	}

	
	//拍照、图库常量定义

	private final int IMAGE_OPEN = 10008;
	private final int TAKE_PICTURE = 10009;
	/**
	 * Request code for the camera capture, matched in onActivityResult.
	 */
	private final int TAKE_PICTURE_ORIGINAL = 10011;
	
	// 拍照及其压缩之后文件的存放路径
	private String externalCacheDir;
	private File caseshootfile;
	private Uri desUri;
	/**
	 * Empty until an image is chosen; the upload thread reads it when submit is pressed.
	 */
	private String pathImage = "";

	private File orgFile;
	/**
	 * Kept so onActivityResult can rebuild the camera output path, since the capture result
	 * carries no path here.
	 */
	private String tmpFileName;

	/**
	 * Builds a full-width dialog with gallery, camera and cancel buttons; each button dismisses
	 * it.
	 */
	private void photoChooseDialog() {
		View longinDialog = getLayoutInflater().inflate(
				R.layout.photo_choose_dialog, null);


			Button tuku, paizhao, quxiao;
			tuku = (Button) longinDialog.findViewById(R.id.tuku);
			paizhao = (Button) longinDialog.findViewById(R.id.paizhao);
			quxiao = (Button) longinDialog.findViewById(R.id.quxiao);

			final Dialog dialog = new Dialog(this, R.style.transparentFrameWindowStyle);
			dialog.setContentView(longinDialog, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			tuku.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the system gallery; the picked item comes back under IMAGE_OPEN.
					Intent oIntent2 = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(oIntent2, IMAGE_OPEN);
					dialog.dismiss();
				}
			});

			paizhao.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					takePhoto();

					dialog.dismiss();
				}
			});

			quxiao.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			Window window = dialog.getWindow();
			window.setWindowAnimations(R.style.main_menu_animstyle);
			WindowManager.LayoutParams wl = window
					.getAttributes();

			wl.x = 0;
			// The y offset is set to the full display height, and width and height are then fixed
			// to full width and wrap content.
			wl.y = getWindowManager().getDefaultDisplay().getHeight();

			wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
			wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

			// Applies the edited window attributes before the dialog is shown.
			dialog.onWindowAttributesChanged(wl);
			dialog.setCanceledOnTouchOutside(true);

			dialog.show();
	}

	private void takePhoto() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED; without external storage no camera
		// file can be written.
		if (Environment.getExternalStorageState().equals("mounted")) {
			try {

				// Camera images go into this subfolder of the external cache dir, created on first
				// use.
				File dir = new File(getExternalCacheDir() + "/yimi/doctor");

				if (!dir.exists()) {
					dir.mkdirs();
				}

				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);

				// A millisecond timestamp name gives each shot its own file, and onActivityResult
				// reuses this exact name.
				tmpFileName = System.currentTimeMillis() + ".jpg";

				File f = new File(dir, tmpFileName);

				Uri u = Uri.fromFile(f);

				

				intent.putExtra(MediaStore.Images.Media.ORIENTATION, 0);

				// EXTRA_OUTPUT makes the camera write the full-size image to this file instead of
				// returning only a thumbnail.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, u);

				startActivityForResult(intent, TAKE_PICTURE_ORIGINAL);
				
			} catch (ActivityNotFoundException e) {
				Utils.showToast(this, "没有找到储存目录");
			}
		} else {
			Utils.showToast(this, "没有储存卡");
		}
		
	}
	
	/**
	 * Reads the screen size, first with getWidth/getHeight and then with getSize, which overwrites
	 * it, and passes it to ImageLoaderUtils for the app-wide loader.
	 */
	public void initImageLoader(){
		Display display = getWindowManager().getDefaultDisplay();
        int nWidth = display.getWidth();
        int nHeight = display.getHeight();
        Log.i("device screen dimensions  ", nWidth+"; "+nHeight);
        Point outSize = new Point();
        display.getSize(outSize);
        nWidth = outSize.x;
        nHeight = outSize.y;
        Log.i("device screen dimensions  ", nWidth+"; "+nHeight);
		ImageLoaderUtils.initImageLoader(this.getApplicationContext(), nWidth,nHeight);		
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == IMAGE_OPEN) {
			Uri uri = data.getData();
			// Only URIs with an authority, such as content URIs, are queried; otherwise pathImage
			// keeps its previous value.
			if (!TextUtils.isEmpty(uri.getAuthority())) {
				// 查询选择图片
				Cursor cursor = getContentResolver().query(uri,
						new String[] { MediaStore.Images.Media.DATA }, null,
						null, null);
				// 返回 没找到选择图片
				if (null == cursor) {
					// With no cursor or no row, pathImage is left unchanged and no preview is
					// shown.
					return;
				}
				// 光标移动至开头 获取图片路径
				if (!cursor.moveToFirst()) {
					return;
				}
				// The DATA column supplies the file-system path that the upload uses, while the
				// preview loads from the content URI.
				pathImage = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.Media.DATA));
				cursor.close();
				if (!TextUtils.isEmpty(pathImage)) {
					
					ImageLoader.getInstance().displayImage(uri.toString(),
							add_certificate, ImageLoaderUtils.optionsCertificate, ImageLoaderUtils.animateFirstListener);
				}
			}
		} else if (resultCode == -1 && requestCode == TAKE_PICTURE_ORIGINAL) {

			// -1 is Activity.RESULT_OK; the path is rebuilt from tmpFileName saved in takePhoto().
			orgFile = new File(getExternalCacheDir() + "/yimi/doctor/"
					+ tmpFileName);
			// Set even if the file is missing; the register click rechecks existence before
			// uploading.
			pathImage = orgFile.getPath();

			if (!TextUtils.isEmpty(pathImage) && orgFile.exists()) {
				
				Uri uri = Uri.fromFile(orgFile);
				ImageLoader.getInstance().displayImage(
						uri.toString(), add_certificate,
						ImageLoaderUtils.optionsCertificate,
						ImageLoaderUtils.animateFirstListener);
				
			}

		}

	}

}
