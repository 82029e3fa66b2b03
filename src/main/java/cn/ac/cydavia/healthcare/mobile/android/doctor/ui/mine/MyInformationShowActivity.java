/*
 * Shows the signed-in doctor's profile and lets the user pick, preview and upload a new avatar; it
 * also has dialogs that send a new nickname or sex. onCreate starts getData, whose worker thread
 * fetches the profile and posts a READ_INFO message to mhandler. The handler, running on the main
 * thread, fills the text views, stores the name and picture path in SharedPreferencesUtil and
 * PublicParams, and loads the avatar through ImageLoader. For the avatar, tapping the image opens
 * the DIALOG_5 sheet; the gallery or camera result reaches onActivityResult, which sets pathImage
 * and shows a preview. The upload button then reads pathImage, uploads a copy on a worker thread,
 * clears pathImage and reports through a CHAGE_IMG message.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.BitmapUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.CustomActivityDialog3;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.FileSizeUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.ImageUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.Log;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.SharedPreferencesUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.universalimageloader.ImageLoaderUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 个人信息展示界面
 */
@SuppressLint("SdCardPath")
public class MyInformationShowActivity extends Activity  {
	// 日志标记
		private String Tag = MyInformationShowActivity.class.getName();
		/**
		 * Dialog ids for CreatDialog; its switch has cases only for DIALOG_1, DIALOG_2 and
		 * DIALOG_5, so the other ids show nothing.
		 */
		private static final int DIALOG_1 = 1;
		private static final int DIALOG_2 = 2;
		private static final int DIALOG_3 = 3;
		private static final int DIALOG_4 = 4;
		private static final int DIALOG_5 = 5;
		// 用户修改头像的首选项的时候，产生的结果码
		private final int IMAGE_OPEN = 1;
		/**
		 * Path of the avatar chosen for upload. onActivityResult writes it and the upload thread
		 * reads it and then resets it to empty. The button's check treats null and empty alike as
		 * "nothing chosen".
		 */
		private String pathImage = "";
		/**
		 * Request code for the camera intent; it must differ from IMAGE_OPEN (1) so
		 * onActivityResult can tell the two results apart.
		 */
		private final int TAKE_PICTURE = 2;
		private Button ClickUpload; // 上传按钮
		/**
		 * Fixed folder used only by the deprecated initView and setPicToView.
		 */
		private static String path = "/sdcard/myHead/";// sd路径
		/**
		 * Message "what" codes that mhandler switches on. Their range is kept apart from the small
		 * activity request codes.
		 */
		private final int READ_INFO = 10000;
		private final int CHAGE_NICK_NAME = 10001;
		private final int CHAGE_SEX = 10002;
		private final int CHAGE_IMG = 10003;
		private RelativeLayout qRcode;
		private LinearLayout usr_nickname;
		private LinearLayout sex;
		private LinearLayout telephoneNumber;
		private LinearLayout invitenum;
		private Bitmap head;
		private TextView dialog_name;
		private TextView name_user;
		private TextView userSex;
		String userSex_str;
		private TextView userTelephoneNumber;
		String telephoneNumber_str;
		private TextView usr_invitenum;
		String invitenum_str;
		String nickName_str;
		/**
		 * Parsed "data" object of the last successful profile read; null until READ_INFO succeeds.
		 */
		private Map<String, Object> doc_data_map;
		private ImageView usr_img; // 图像
		private TextView doc_hos;
		private TextView doc_depart;
		private TextView doc_tittle;
		private TextView doc_cardid;
		
		/**
		 * One listener shared by every avatar load from this screen, so the fade-in follows the
		 * static displayedImages list.
		 */
		private AnimateFirstDisplayListener animateFirstListener = new AnimateFirstDisplayListener();
		/**
		 * 当前的Handler，用于更新异步请求回来的数据
		 * */
		private Handler mhandler = new Handler() {

			// The no-argument Handler binds to the looper of the thread that builds the activity,
			// the main thread, so view updates here are allowed. retCode is compared with boxed
			// Integer 0 and 1, so a branch is taken only when JSONUtil yields an Integer; any
			// other code or type changes nothing.
			public void handleMessage(Message msg) {
				String retMsg_Info="";
				String retMsg_Img="";

				switch (msg.what) {

				case READ_INFO:

					// Read before the branch so both outcomes can use it; an empty message falls
					// back to the PublicParams.ReadFailed text.
					retMsg_Info = new StringBuilder().append(((Map<String, Object>) msg.obj).get("retMsg").toString()).toString();
					if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
						Utils.showToast(MyInformationShowActivity.this,retMsg_Info.isEmpty()?PublicParams.ReadFailed:retMsg_Info);
					} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {

						//data
						doc_data_map = JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data").toString());
						
						// Name and picture path are copied to preferences and to the static
						// PublicParams so that other screens can use them without fetching the
						// profile again.
						String docName = doc_data_map.get("docName").toString();
						String docPicture = doc_data_map.get("docPicture").toString();
						//保存用户昵称和头像图片地址
						SharedPreferencesUtil.setdocName(docName);
						SharedPreferencesUtil.setdocPicture(docPicture);
						PublicParams.docName = docName;
						PublicParams.docPicture = docPicture;
						
						//填项
						name_user.setText(doc_data_map.get("docName").toString());
						userSex.setText(doc_data_map.get("sexName").toString());
						userTelephoneNumber.setText(doc_data_map.get("docPhone").toString());
						usr_invitenum.setText(doc_data_map.get("invitedID").toString());

						// docPicture holds a path that is appended to HttpHelper.SURL to form the
						// full image URL; options3 and the shared listener control how it is
						// displayed.
						ImageLoader.getInstance().displayImage(HttpHelper.SURL + doc_data_map.get("docPicture").toString(), usr_img,ImageLoaderUtils.options3,animateFirstListener);

						doc_hos.setText(doc_data_map.get("hosName").toString());
						doc_depart.setText(doc_data_map.get("deptName").toString());
						doc_tittle.setText(doc_data_map.get("title").toString());
						doc_cardid.setText(doc_data_map.get("personalID").toString());
					}

					break;
				// For a nickname change, only a failure (retCode 0) produces feedback. The name
				// text was already changed when the dialog closed, and it is not changed back
				// here.
				case CHAGE_NICK_NAME:
					if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
						
						Utils.showToast(MyInformationShowActivity.this, ((Map<String, Object>) msg.obj).get("retMsg").toString());
						
					} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
						
					}
					break;
				case CHAGE_SEX:
					if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
						
						Utils.showToast(MyInformationShowActivity.this, ((Map<String, Object>) msg.obj).get("retMsg").toString());
						
					} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
						
					}
					break;
				// Avatar upload result. An empty retMsg falls back to the SaveFailed or
				// SaveSucceed text, depending on the code.
				case CHAGE_IMG:
					
					retMsg_Img = new StringBuilder().append(((Map<String, Object>) msg.obj).get("retMsg").toString()).toString();
					
					if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
						Utils.showToast(MyInformationShowActivity.this, retMsg_Img.isEmpty() ? PublicParams.SaveFailed : retMsg_Img);
						
					} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
						Utils.showToast(MyInformationShowActivity.this, retMsg_Img.isEmpty() ? PublicParams.SaveSucceed : retMsg_Img);
					}
					
					break;
				default:
					break;
				}
			};
		};

		/**
		 * getData runs before the findViewById calls below. This is safe because its reply is
		 * queued to the main looper and handled only after onCreate returns, by which time every
		 * view field is set.
		 */
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// initTitle sets R.layout.my_information as the content, so findViewById can only work
			// after this call.
			CustomTitleBar.initTitle(this, R.layout.my_information, "个人信息", "back", "");
			getData();
		
			name_user = (TextView) findViewById(R.id.name_user);
			userSex=(TextView)findViewById(R.id.userSex);
			userTelephoneNumber=(TextView)findViewById(R.id.userTelephoneNumber);
			usr_invitenum = (TextView) findViewById(R.id.usr_invitenum);
			
			doc_hos = (TextView) findViewById(R.id.doc_hospital);
			doc_depart = (TextView) findViewById(R.id.doc_department);
			doc_tittle = (TextView) findViewById(R.id.doc_title);
			doc_cardid = (TextView) findViewById(R.id.doc_id_card);
			
			usr_img = (ImageView) findViewById(R.id.myphoto);
			ClickUpload = (Button) findViewById(R.id.clickUpload);
			

			usr_nickname = (LinearLayout) findViewById(R.id.usr_nickname);
			sex = (LinearLayout) findViewById(R.id.sex);
			telephoneNumber = (LinearLayout) findViewById(R.id.telephoneNumber);
			invitenum = (LinearLayout) findViewById(R.id.invitenum);

			ClickUpload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Upload needs a prior selection from the gallery or the camera, which is what
					// sets pathImage in onActivityResult.
					if (pathImage==null || pathImage.isEmpty()) {
						Utils.showToast(getApplicationContext(),"请先选择头像图片");
					} else{
						
						// 上传文件

						if (FileSizeUtil.getFileOrFilesSize(
								pathImage,
								3) > 2) {// 单位为M
							

							// The file is larger than the limit in the inline note (over 2 M), so
							// this notice is shown and nothing is uploaded. The dialog listener
							// does nothing, so the notice only informs.
							CustomActivityDialog3 dialog3 = new CustomActivityDialog3(
									MyInformationShowActivity.this,
									getString(R.string.title),
									getString(R.string.notice_file_limit_2M),
									false,
									true,
									new CustomActivityDialog3.OnCustomDialogListener() {// 自定义对话框的监听
										@Override
										public void back(View v) {
										}
									});

							dialog3.show();

						} else {
							
							
							// Network and file work are kept off the main thread; the result goes
							// back through mhandler.
							new Thread(){
								
								public void run(){
									
									HashMap<String, String> param = new HashMap<String, String>();
									
									param.put("resultType", "json");
									param.put("token", PublicParams.Token);
									
									
									//上传头像图片
									Bitmap btm = BitmapUtil.decodeBitmapInReqSize(pathImage, 240, 240);
									
								
									
									// 保存图片
									File fileDirCache=Utils.createFileDir(getApplicationContext(),"yimi/doctor");
									// The working copy keeps the source file's name but is written
									// into the app's yimi/doctor directory.
									String name = Utils.getFileName(pathImage);
									
									// 按照图片的旋转角度纠正方向
									int degree_Pic = ImageUtils.readPictureDegree(pathImage);
									// Bitmaps decoded from the file ignore the EXIF orientation,
									// so the pixels are rotated by the degree read from the file.
									// Then the saved copy is upright.
									btm = ImageUtils.rotaingImageView(degree_Pic, btm);
									
									
									// The copy written here, downscaled toward 240x240 and
									// rotated, is the file that gets uploaded, not the original at
									// pathImage.
									Utils.savaBitmap(null, fileDirCache, name,btm);
									
									// 关闭位图 （回收）
									if (btm != null
											&& btm.isRecycled() == false) {

										// The pixels are already on disk, so the bitmap's memory
										// can be freed before the slower upload starts.
										btm.recycle();// 回收
										
									}
									
									// 新的文件
									File fileLevel=new File(fileDirCache,name);
									Log.i(Tag, fileLevel.toString()+(fileLevel.exists()?" 存在":" 不存在"));
									
									// Cleared before the upload, so pressing the button again
									// needs a new image choice even if this upload fails.
									pathImage = "";
									
									
									// Posts the saved file as the "upfile" part, with resultType
									// and token as parameters.
									JSONObject jsonInfo_pic = HttpHelper.HttpPostConnHelp(
											
											fileLevel,"upfile",
											"/api/common/userSet/picUpdate?",param);
									
									Map<String, Object> retMap_pic = JSONUtil.getMap(jsonInfo_pic.toString());
									
									// obtainMessage reuses a pooled Message bound to mhandler;
									// what selects the CHAGE_IMG branch.
									Message msg = mhandler.obtainMessage();
									msg.obj = retMap_pic;
									msg.what = CHAGE_IMG;
									mhandler.sendMessage(msg);
								
								}
							}.start();
						}
					

					}
				}
			});
			usr_nickname.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					CreatDialog(DIALOG_1);
				}
			});
			// setOnClickListener makes a view clickable, so this call has to come after it for the
			// row to stay non-clickable; the same order holds for the sex row.
			usr_nickname.setClickable(false);
			sex.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					CreatDialog(DIALOG_2);
				}
			});
			sex.setClickable(false);
			usr_img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CreatDialog(DIALOG_5);
				}

			});
		}

		/**
		 * Builds and shows a dialog for the id given: a nickname text entry, a single choice for
		 * sex, or the bottom sheet for choosing where the avatar comes from.
		 */
		public void CreatDialog(int id) {
			// 初始化AlertDialog的Builder
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			switch (id) {
			// 设置进行的修改昵称的对话框
			case DIALOG_1:
				LayoutInflater inflater = getLayoutInflater();
				// 用于修改昵称的对话框的布局文件
				View layout = inflater.inflate(R.layout.dialog_name,
						(ViewGroup) findViewById(R.id.dialog));

				// The inflated layout is shown in this dialog, and the save handler looks up its
				// EditText only when clicked, so it reads the text typed by then.
				new AlertDialog.Builder(this)
						.setTitle("请输入新的昵称").setView(layout)
						.setPositiveButton("保存",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										 EditText nickName = ((EditText) layout
												.findViewById(R.id.newnickname));
										 // name_user is updated at once, before the server
										 // replies; a failure reply only shows a toast.
										 String nickName_str = nickName.getText()
												.toString();
									
											
											//设置UI的显示
											name_user.setText(nickName_str);
											
											//异步实现昵称修改
											new Thread() {
												public void run() {
													HashMap<String, String> param = new HashMap<String, String>();
													param.put("resultType", "json");
													param.put("token", PublicParams.Token);
													param.put("nickName", nickName_str);

													JSONObject jsonInfo_docNum = HttpHelper.HttpGetConnHelp(MyInformationShowActivity.this,
																														"/api/common/userSet/nickNameUpdate?", param, null);
													Map<String, Object> retMap_createInfo_docNum = JSONUtil.getMap(jsonInfo_docNum.toString());

													Message msg = mhandler.obtainMessage();
													System.out.println(msg+"这是昵称昵称~~~~~~");
													msg.obj = retMap_createInfo_docNum;
													msg.what = CHAGE_NICK_NAME;
													mhandler.sendMessage(msg);

												}
											}.start();
										}
								
								}).setNegativeButton("取消", null).show();
				break;
			// 设置性别的Dialog
			case DIALOG_2:
				// Captured before the choice is made, so the worker thread below sends this
				// earlier text, not the newly picked one.
				userSex_str=userSex.getText().toString();
				
				// Preselected index: 0 when the current text is "男", and 1 otherwise, including
				// when the text is empty.
				int sex=0;
				if(userSex.getText().toString().equals("男")){
					sex=0;
				}else{
					sex=1;
				}
				new AlertDialog.Builder(this)
						.setTitle("请选择性别")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setSingleChoiceItems(new String[] { "男", "女" },
						sex
						// which表示选的是第几个选项，在下面的switch语句中可以得到
								, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										switch (which) {
										case 0:// 设置性别为男性;
											userSex.setText("男");
											break;
										case 1:// 设置进性别为女性;
											userSex.setText("女");
											break;
										}
										// Selecting any item closes the dialog and starts the
										// request at once; there is no separate confirm button.
										dialog.dismiss();
										
										//异步实现性别修改
										new Thread() {
											public void run() {
												HashMap<String, String> param = new HashMap<String, String>();
												param.put("resultType", "json");
												param.put("token", PublicParams.Token);
												param.put("sex", userSex_str);

												JSONObject jsonInfo_docNum = HttpHelper.HttpGetConnHelp(MyInformationShowActivity.this,
																													"/api/member/info/sexUpdate?", param, null);
												Map<String, Object> retMap_createInfo_docNum = JSONUtil.getMap(jsonInfo_docNum.toString());

												Message msg = mhandler.obtainMessage();
												System.out.println(msg+"这是性别~！~~~~~~~");
												msg.obj = retMap_createInfo_docNum;
												msg.what = CHAGE_SEX;
												mhandler.sendMessage(msg);

											}
										}.start();
										
									}
								}).show();
				break;

			

			
			case DIALOG_5:// 初始化自定义样式Dialog
				
						// 自定义的样式
				View view = getLayoutInflater().inflate(R.layout.photo_choose_dialog, null);

				Button tuku = (Button)view.findViewById(R.id.tuku);
				Button paizhao = (Button)view.findViewById(R.id.paizhao);
				Button quxiao = (Button)view.findViewById(R.id.quxiao);

				// A plain Dialog with a transparent frame style serves as the bottom sheet of the
				// three buttons.
				final Dialog dialog1 = new Dialog(this, R.style.transparentFrameWindowStyle);
				dialog1.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT));

				tuku.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// ACTION_PICK on the external images URI opens the gallery; its result
						// comes back to onActivityResult under IMAGE_OPEN.
						Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(intent, IMAGE_OPEN);
						dialog1.dismiss();
					}
				});
				paizhao.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						photo();
						dialog1.dismiss();
					}
				});
				quxiao.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog1.dismiss();
					}
				});

				Window window = dialog1.getWindow();
				window.setWindowAnimations(R.style.main_menu_animstyle);  //添加动画
				WindowManager.LayoutParams wl = window.getAttributes();
				wl.x = 0;
				// A y offset equal to the display height pushes the window toward the bottom edge;
				// with full width, it sits as a bottom sheet.
				wl.y = getWindowManager().getDefaultDisplay().getHeight();
				wl.width = WindowManager.LayoutParams.FILL_PARENT ;
				wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
				
				// Applies the changed attributes to the window before it is shown.
				dialog1.onWindowAttributesChanged(wl);
				dialog1.setCanceledOnTouchOutside(true);
				dialog1.show(); 
				
				break;

				
				
			}

		}

		/**
		 * 过期的方法，从本地读取头像并显示
		 */
		@Deprecated
		private void initView() {
			// 获取头像
			Bitmap bt = BitmapFactory.decodeFile(path + "head.jpg");
			// decodeFile returns null when the file is missing or unreadable, so the current image
			// is then left in place.
			if (bt != null) {
				@SuppressWarnings("deprecation")
				Drawable drawable = new BitmapDrawable(bt);
				usr_img.setImageDrawable(drawable);
			}
		}

		//开始拍照
		public void photo(){
			// No EXTRA_OUTPUT is given, so the camera returns only a small thumbnail in the "data"
			// extra, which onActivityResult saves.
			Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(openCameraIntent, TAKE_PICTURE);
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
			// Gallery result. The content URI is resolved to a file path through the MediaStore
			// DATA column, because the resize, rotate and upload helpers work on paths.
			if (resultCode == RESULT_OK && requestCode == IMAGE_OPEN) { // 从文件系统中选择图片
				
				Uri uri = data.getData();
				
				// 获得图片文件
				if (!TextUtils.isEmpty(uri.getAuthority())) {
					//查询选择图片
					Cursor cursor = getContentResolver().query(uri,
							new String[] { android.provider.MediaStore.Images.Media.DATA }, null,
							null, null);
					//返回 没找到选择图片
					if (null == cursor) {
						// Leaving here keeps pathImage unchanged, so no new selection is recorded.
						return;
					}
					//光标移动至开头 获取图片路径
					if (!cursor.moveToFirst()) {
						return;
					}
					// pathImage is set before the empty check, so an empty DATA value still
					// overwrites an earlier selection.
					pathImage = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					
					if (!TextUtils.isEmpty(pathImage)) {

						// 按照图片的旋转角度纠正方向
						int degree_Pic = ImageUtils.readPictureDegree(pathImage);
			
						// Decodes at about the ImageView's size for the preview; the full file is
						// handled later, at upload.
						Bitmap btm = BitmapUtil.decodeBitmapInViewSize(usr_img, pathImage);
						
						// 旋转图转方向
						btm = ImageUtils.rotaingImageView(degree_Pic, btm);
						
						// If decoding or rotating fails, a placeholder is shown, but pathImage
						// still holds the path for upload.
						if (null == btm) {
							// 解析失败的方式
							usr_img.setImageResource(R.drawable.ic_stub);
						} else {
							usr_img.setImageBitmap(btm);
						}
					}
				}
			} 
			// 如果是直接从相机获取
			else if (resultCode == RESULT_OK && requestCode == TAKE_PICTURE) { 
				
				// The current milliseconds make the name, so each capture gets a new file; for
				// example, 123456 becomes "123456.jpg".
				String fileName = String.valueOf(System.currentTimeMillis());
				fileName += ".jpg";
				
				Bitmap bm = (Bitmap) data.getExtras().get("data");
				
				File fileDirCache=Utils.createFileDir(getApplicationContext(),"yimi/doctor");
				
				Utils.savaBitmap(null, fileDirCache, fileName,bm);
				// Points pathImage at the saved thumbnail file, so the upload button uploads this
				// capture.
				pathImage = fileDirCache + File.separator + fileName;

				
				// 关闭位图 （回收）
				if (bm != null
						&& bm.isRecycled() == false) {

					// Freed after saving; the preview below is decoded again from the file rather
					// than taken from this bitmap.
					bm.recycle();// 回收
					
				}
				// 按照图片的旋转角度纠正方向
				int degree_Pic = ImageUtils.readPictureDegree(pathImage);
	
				Bitmap btm = BitmapUtil.decodeBitmapInViewSize(usr_img, pathImage);
				
				// 旋转图转方向
				btm = ImageUtils.rotaingImageView(degree_Pic, btm);
				
				if (null == btm) {
					// 解析失败的方式
					usr_img.setImageResource(R.drawable.ic_stub);
				} else {
					usr_img.setImageBitmap(btm);
				}
				
			}
		}
		
		/**
		 * 剪切图片<br/>
		 * */
		public void cropPhoto(Uri uri) {
			// Requests a square crop at 150x150 pixels; return-data asks for the bitmap in the
			// result extras. Request code 3 matches neither branch of onActivityResult.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 150);
			intent.putExtra("outputY", 150);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 3);
		}
		
		/**
		 * 过期的方法，用于将位图保存到本地<br/>
		 * */
		@Deprecated
		  private void  setPicToView(Bitmap mBitmap) {
			 // Writing to the fixed /sdcard path needs mounted external storage; otherwise the
			 // method returns without saving.
			 String sdStatus = Environment.getExternalStorageState();   
		        if(!sdStatus.equals(Environment.MEDIA_MOUNTED)) {   
		            return;   
		        }   
		        FileOutputStream b = null;   
		        File file = new File(path);   
		        file.mkdirs();// 创建文件夹
		        String fileName =path+"head.jpg";  
		        try {   
		            b = new FileOutputStream(fileName);   
		            // JPEG at quality 100 (the highest), written into head.jpg in path, replacing
		            // any earlier file.
		            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);// 把数据写入文件   
		        } catch (FileNotFoundException e) {   
		            e.printStackTrace();   
		        } finally {   
		            try {   
		                if (b != null) {
		                    b.flush();    
		                    b.close();   
		                }
		            } catch (IOException e) {   
		                e.printStackTrace();   
		            }   
		        }   
		    }   

		/**
		 * 在回调时添加FadeIn动画，只有当图片是首次加载时才显示这个动画。
		 */
		protected static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

			/**
			 * Static, so it lasts beyond one activity instance: an image fades in only the first
			 * time its URI loads in the process. It is synchronized because loader callbacks can
			 * add to it, and contains() is a linear scan of the list.
			 */
			public static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// A failed load passes null, which is neither animated nor recorded, so a later
				// successful load still fades in.
				if (loadedImage != null) {
					ImageView imageView = (ImageView) view;
					boolean firstDisplay = !displayedImages.contains(imageUri);
					if (firstDisplay) {
						// Fades the image in over 500 ms, then records the URI so reloads appear
						// without the animation.
						FadeInBitmapDisplayer.animate(imageView, 500);
						displayedImages.add(imageUri);
					}
				}
			}
		} 
		

		/**
		 * Fetches the profile with the current token on a worker thread; mhandler applies the
		 * result under READ_INFO.
		 */
		private void getData(){
			new Thread(){
				
				public void run(){
					
					HashMap<String, String> param = new HashMap<String, String>();
				
					param.put("resultType", "json");
					param.put("token", PublicParams.Token);
					
					JSONObject jsonInfo = HttpHelper.HttpGetConnHelp(MyInformationShowActivity.this, "/api/doctor/my/docInfo/infoList?",
							param, null);
					
					Map<String, Object> retMap_releaseInfo = JSONUtil.getMap(jsonInfo.toString());
					
					Message msg = mhandler.obtainMessage();
					msg.obj = retMap_releaseInfo;
					msg.what = READ_INFO;
					mhandler.sendMessage(msg);
					
				
				}
				
			}.start();
		}
	}
