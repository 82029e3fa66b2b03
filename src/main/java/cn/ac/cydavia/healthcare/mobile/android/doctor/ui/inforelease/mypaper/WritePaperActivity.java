/*
 * Screen for a doctor's article, in one of two modes. With no intent extras it composes a new
 * article: the user types a title and body, may pick a cover image from the gallery or camera, and
 * publishes. With extras it fetches the article named by the "id" extra and shows it read-only.
 * Every network call runs on a worker thread and posts a Message to mhandler, whose what code says
 * which result arrived. The handler updates views, dismisses progress dialogs, and chains a
 * finished image upload into the article save.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.inforelease.mypaper;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.BitmapUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.ClassMethodFieldName;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.CustomActivityDialog3;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.CustomActivityDialog3.OnCustomDialogListener;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.FileSizeUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.Log;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.imageshower.ImageLoadingDialog;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.MaxLengthWatcher;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xml.sax.XMLReader;

public class WritePaperActivity extends Activity {
	private String Tag = ClassMethodFieldName.getCurrentClassName();
	/**
	 * These four values are Message what codes that mhandler switches on, so they must stay
	 * distinct from each other; the request codes below are matched separately in
	 * onActivityResult.
	 */
	private final int SaveArticle = 3489;
	private final int Return_PaperDetail = 1241;
	private final int Return_ImageGetter = 3410;
	private final int UploadImage = 10000;
	//文章摘要的最大长度
	private int maxLen = 200;
	//相册中选择图片
	private final int IMAGE_OPEN = 10008;
	//拍摄照片
	private final int TAKE_PICTURE = 10009;
	//拍摄清晰的原图
	private final int TAKE_PICTURE_ORIGINAL = 10011;
	/**
	 * An empty string means no cover was chosen, so publishing skips the upload; onActivityResult
	 * sets it from the gallery or the camera.
	 */
	private String pathImage = "";
	
	private Button rightButton;
	private ImageButton leftButton;
	private EditText item1;
	private EditText item2;
	private EditText item3;
	private ImageView add_certificate;//添加图片

	private List<String> picuploaded_url_list;
    private ImageLoadingDialog pg_uploadImage;
    private ImageLoadingDialog pg_saveArticle;
	
	/**
	 * The mode depends only on whether extras exist: any extras at all make the screen read-only.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This sets the content view, so it must run before any findViewById and before
		// updateTitle looks up the title bar.
		beforeupdateTitle(this, R.layout.writepaper_activity);
		
		bundle = getIntent().getExtras();
		if(bundle == null){
			updateTitle(WritePaperActivity.this,"编辑文章","back","release_paper");
			editable = true;
		}else{
			updateTitle(WritePaperActivity.this,"我的文章","back","");
			editable = false;
			bitmap_ = BitmapFactory.decodeResource(getResources(), R.drawable.no_head);

			id =  bundle.getString("id");
			// The fetch is asynchronous, and its result is handled on the main looper after
			// onCreate returns, so item1 to item3 below are assigned before updateView can touch
			// them.
			getPaperDetail(this.id);
		}

		item1 = (EditText)findViewById(R.id.edt_paper_item1);
		item2 = (EditText)findViewById(R.id.edt_paper_item2);
		item3 = (EditText)findViewById(R.id.edt_paper_item3);
		
		add_certificate = (ImageView)findViewById(R.id.imageview_preView);
		
		this.picuploaded_url_list = new ArrayList<String>();
		
		if(editable){
			externalCacheDir = this.getExternalCacheDir().toString();
	        caseshootfile = new File(externalCacheDir, String.valueOf(System.currentTimeMillis()) + ".jpg");
	        desUri = Uri.fromFile(caseshootfile);

			item1.setEnabled(true);
			item2.setEnabled(true);
			// The summary field is hidden in both modes, yet saveArticle still sends its text.
			item2.setVisibility(View.GONE);
			item3.setEnabled(true);
			
			add_certificate.setVisibility(View.VISIBLE);
			add_certificate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {						
					photoChooseDialog();									
				}
			});
		}else{
			item1.setEnabled(false);
			item2.setEnabled(false);
			item2.setVisibility(View.GONE);
			item3.setEnabled(false);
			
			add_certificate.setVisibility(View.GONE);
		}
		
		//文章摘要的输入字数限制
		item2.addTextChangedListener(new MaxLengthWatcher(this, maxLen,  item2));
		
	}

	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}

	/**设置标题栏风格*/
	public void beforeupdateTitle(Activity activity, int R_layout_id_activity) {
		// requestWindowFeature has to come before setContentView, and the custom title layout can
		// only be installed once the content view exists.
		activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		activity.setContentView(R_layout_id_activity);
		activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar_release);
	}
	
	/**
	 * An empty function string hides that button; "back" makes the left button call onBackPressed;
	 * "release_paper" shows the right publish button. Any other value leaves the button's
	 * visibility as the layout set it, and its click does nothing.
	 */
	public void updateTitle(final Activity activity
			, String title
			, final String function_left
			, final String function_right) {
		
		TextView tv_title = (TextView) activity.findViewById(R.id.tv_acitvity_title);
		tv_title.setText(title);
		//取控件
		leftButton = ((ImageButton) activity
				.findViewById(R.id.imgbtn_left_inforrelease));
		rightButton = (Button) activity
				.findViewById(R.id.imgbtn_right_inforrelease);
    	//针对左面的button进行的操作
		if(function_left.equals(""))
			this.leftButton.setVisibility(View.GONE);
		else if(function_left.equals("back")){
			this.leftButton.setVisibility(View.VISIBLE);
			this.leftButton.setBackgroundResource(R.drawable.back);
		}
		//对右面的button进行的操作
		if(function_right.equals(""))
			this.rightButton.setVisibility(View.GONE);
		else if(function_right.equals("release_paper"))
			this.rightButton.setVisibility(View.VISIBLE);
		//相应左面的button点击效果
		leftButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {				
				if(function_left.equals("back")){
					activity.onBackPressed();//只要调用onBackPressed()方法,按钮就会退出到先前的activity
				}
			}
		});
		//相应右面的button的点击效果
		rightButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {				
				if(function_right.equals("release_paper")){
					System.out.println("release_paper----------------");
					String articleName = item1.getText().toString();
					String articleInfo = item3.getText().toString();
					// Title and body are both required; the hidden summary is not checked.
					if(articleName.isEmpty() || articleInfo.isEmpty()){
						Utils.showToast(WritePaperActivity.this, getString(R.string.required_content_must_not_be_null));
					}else if(pathImage.isEmpty()){
						HashMap<String, String> param = new HashMap<String, String>();
						saveArticle(param);
					}else{
						uploadImage();
					}
				}
			}
		});
	}
	
    /**bundle*/
	private Bundle bundle;
	/**是否可编辑*/
    private boolean editable;
    /**不可编辑时使用的文章id*/
    protected String id = "";

	private Map<String,Object> map_obj;//封装返回的文章详情

	/**
	 * Sends a GET with the token and article id, converts the JSON reply to a map, and hands it to
	 * mhandler as Return_PaperDetail, so the views are filled on the main thread.
	 */
	private void getPaperDetail(final String id) {
		new Thread() {
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("id", id);//文章的id
				JSONObject json = HttpHelper.HttpGetConnHelp(
						WritePaperActivity.this,
						"/api/doctor/my/docDynamic/detailArticle?", param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = Return_PaperDetail;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();

	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread. Every reply map uses the same convention: retCode 0 means failure and 1 means
	 * success, with retMsg as the text to show; any other retCode is ignored.
	 */
	private Handler mhandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// On success the nested "data" value is parsed again from its string form into map_obj
			// before the views are filled.
			case Return_PaperDetail:
				String retMsg = ((Map<String, Object>) msg.obj).get("retMsg")
						.toString();
				if (((Map<String, Object>) msg.obj).get(
						"retCode").equals(
						Integer.valueOf(0))) {
					if (retMsg == null || retMsg.isEmpty()) {
						// An empty server message falls back to a generic failure text, so the
						// toast is never blank.
						retMsg = PublicParams.GetFailed;
					}
					Utils.showToast(WritePaperActivity.this, retMsg);
				} else if (((Map<String, Object>) msg.obj).get(
						"retCode").equals(
						Integer.valueOf(1))) {
					map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj)
							.get("data").toString());
					updateView();
				}
				break;
			// This result replaces the first, image-less rendering of the body with one that holds
			// the downloaded images.
			case Return_ImageGetter:
				//必须把加工后的字符串在UI界面显示，否则加不加工有一样，html效果都出不来。
				item3.setText((CharSequence)msg.obj);
				break;
			// The progress dialog is dismissed before retCode is checked, so it also closes for an
			// unexpected retCode.
			case SaveArticle:
				if (pg_saveArticle != null && pg_saveArticle.isShowing()) {
					pg_saveArticle.dismiss();
				}
				retMsg = ((Map<String, Object>) msg.obj).get("retMsg")
						.toString();
				if (((Map<String, Object>) msg.obj).get(
						"retCode").equals(
						Integer.valueOf(0))) {
					if (retMsg == null || retMsg.isEmpty()) {
						retMsg = PublicParams.SaveFailed;
					}
					Utils.showToast(WritePaperActivity.this, retMsg);
				} else if (((Map<String, Object>) msg.obj).get(
						"retCode").equals(
						Integer.valueOf(1))) {
					if (retMsg == null || retMsg.isEmpty()) {
						retMsg = PublicParams.SaveSucceed;
					}
					Utils.showToast(WritePaperActivity.this, retMsg);
					// The screen closes only on a successful save; after a failure it stays open
					// so the user can try again.
					WritePaperActivity.this.finish();
				}
				break;
				
			// If the 20-second watchdog in uploadImage has already closed the dialog, a late reply
			// still lands here and still leads to a save.
			case UploadImage:
                //  dismiss掉正在显示的进度条
                if (pg_uploadImage != null && pg_uploadImage.isShowing()) {
                	pg_uploadImage.dismiss();
                }

                if (((Map<String, Object>) msg.obj).get("retCode").equals(Integer.valueOf(0))){//上传失败
                    Utils.showToast(WritePaperActivity.this, ((Map<String, Object>)msg.obj).get("retMsg").toString());
                }else if (((Map<String, Object>) msg.obj).get("retCode").equals(Integer.valueOf(1))) {//上传成功
                	
                	Map<String, Object> map = JSONUtil.getMap(((Map<String,Object>)msg.obj).get("data").toString());
                	// The server's image URL is passed to saveArticle as geArticle.preView, which
                	// merges it into the article request.
                	String preViewUrl = map.get("url").toString();//封面的地址

                	HashMap<String, String> param = new HashMap<String, String>();
                	param.put("geArticle.preView", preViewUrl);
                	//发送请求用服务器返回的封面图片的URL地址
                	saveArticle(param);
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};
	
	/**
	 * The body is first rendered with Html.fromHtml without images, so the text appears at once.
	 * In read-only mode it is parsed again on a worker thread, because the ImageGetter opens each
	 * image URL, which is network I/O that must stay off the main thread.
	 */
	private void updateView() {	
		item1.setText(new StringBuilder().append(map_obj.get("articleName").toString()));
		item2.setText(new StringBuilder().append(map_obj.get("articleSummary").toString()));
		final String html = new StringBuilder().append(map_obj.get("articleInfo").toString()).toString();
		//解析html文件
		item3.setText(Html.fromHtml(html));
		if(editable == false){
			//只有在查看的时候才需要此操作
			new Thread(){
				@Override
				public void run() {
					Html.ImageGetter imageGetter = 
						new Html.ImageGetter() {
							@Override
							public Drawable getDrawable(String source) {
								// Any failure to build the URL or read the stream returns null for
								// that image instead of stopping the whole parse.
								Drawable drawable = null;
								URL url;
								try {
									url = new URL(source);
									drawable = Drawable.createFromStream(url.openStream(), "");
								} catch (Exception e) {
									e.printStackTrace();
									return null;
								}
								// A Drawable's bounds start empty, so without setting them to the
								// intrinsic size the image would take no space in the rendered
								// text.
								drawable.setBounds(0, 0,
										drawable.getIntrinsicWidth(),
										drawable.getIntrinsicHeight());
								return drawable;
							}
						};
					// This tag handler leaves unknown tags unhandled, so they add nothing to the
					// output.
					Html.TagHandler tagHandler = 
						new Html.TagHandler() {
							@Override
							public void handleTag(boolean opening, String tag,
									Editable output, XMLReader xmlReader) {
								
							}
						};
					CharSequence test = Html.fromHtml(html, imageGetter, tagHandler);
					Message msg = mhandler.obtainMessage();
					msg.what = Return_ImageGetter;
					msg.obj = test;
					mhandler.sendMessage(msg);
				}		
			}.start();
		}
	}
	
	/**
	 * There are three outcomes. A missing file gives a toast. A size above 2, in the unit
	 * FileSizeUtil uses for argument 3, opens the limit dialog and sends nothing. Otherwise a
	 * progress dialog opens and the file is posted.
	 */
	private void uploadImage() {
		File file = new File(pathImage);
        Log.i(Tag, new StringBuilder().append(file.toString())
        		.append(file.exists()?" 存在":" 不存在").toString());
        if (!file.exists()) {
        	Utils.showToast(WritePaperActivity.this, "图片不存在了");
        }else if (FileSizeUtil.getFileOrFilesSize(pathImage,3) > 2) {
			CustomActivityDialog3 dialog = new CustomActivityDialog3
					(WritePaperActivity.this, 
							getString(R.string.title), 
							getString(R.string.notice_file_limit_2M), 
							false, 
							true,
							new OnCustomDialogListener() {
								
								@Override
								public void back(View v) {}
							});
			dialog.show();
		}else {
			pg_uploadImage = new ImageLoadingDialog(WritePaperActivity.this);
			pg_uploadImage.setCanceledOnTouchOutside(false);
			pg_uploadImage.show();
        	
			/**发送进度条，如果进度条发起了20秒还没有被取消掉，说明超时了 
			 * 同意一些耗时的处理都可以使用这种方法*/
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (pg_uploadImage != null && pg_uploadImage.isShowing()) {
						pg_uploadImage.dismiss();
						//只在网速慢或者不稳定的时候提示
						Utils.showToast(WritePaperActivity.this, getString(R.string.notice_net_slow));
					}
				}
			}, 20000);

	        new Thread(){
	            public void run(){
	                HashMap<String, String> param = new HashMap<String, String>();
	                param.put("resultType", "json");
	                param.put("token", PublicParams.Token);
	                JSONObject json = null;
	                //上传这张图片  返回的是图片的地址
	                json = HttpHelper.HttpPostConnHelp(new File(pathImage),"upfile","/api/common/file/uploadImage?" , param);
	                Map<String, Object> map = JSONUtil.getMap(json.toString());
	                Message msg = mhandler.obtainMessage();
	                msg.obj = map;
	                msg.what = UploadImage;
	                mhandler.sendMessage(msg);
	            }
	        }.start();			
		}
	}

	/**
	 * Builds the base article parameters from the three text fields, then adds the caller's map. A
	 * caller key equal to a base key would replace it; here that map is either empty or holds only
	 * geArticle.preView.
	 */
	private void saveArticle(final HashMap<String, String> map){
		pg_saveArticle = new ImageLoadingDialog(WritePaperActivity.this);
		pg_saveArticle.setCanceledOnTouchOutside(false);
		pg_saveArticle.show();

		new Thread(){
			public void run(){
			    HashMap<String, String> param = new HashMap<String, String>();
		        param.put("resultType", "json");
		        param.put("token", PublicParams.Token);
		        // The text is read when the worker thread runs, not when the button was pressed.
		        param.put("geArticle.articleName", item1.getText().toString());
		        param.put("geArticle.articleSummary", item2.getText().toString());
		        param.put("geArticle.articleInfo", item3.getText().toString());
		        //把封面的URL地址也要装入param
		        param.putAll(map);
		        JSONObject json = null;
		        json = HttpHelper.HttpGetConnHelp(WritePaperActivity.this, 
		        		 "/api/doctor/my/docDynamic/saveArticle?", param, null);
		        // The reply is posted as SaveArticle; the handler closes pg_saveArticle and
		        // finishes the activity on success.
		        Map<String, Object> map = JSONUtil.getMap(json.toString());
		        Message msg = mhandler.obtainMessage();
		        msg.what = SaveArticle;
		        msg.obj = map;
		        mhandler.sendMessage(msg);
			}
		}.start();
	}
	
    /**
     * 弹下方对话框显示拍照或图片库选择
     */
    private void  photoChooseDialog(){
        // Builds a bottom dialog with three buttons. The gallery button starts ACTION_PICK with
        // IMAGE_OPEN, the camera button calls photo(), and cancel only closes the dialog; each
        // button closes the dialog after acting.
        LayoutInflater inflater =getLayoutInflater();
        View view = inflater.inflate(R.layout.photo_choose_dialog, null);
        Button tuku = (Button)view.findViewById(R.id.tuku);
        Button paizhao = (Button)view.findViewById(R.id.paizhao);
        Button quxiao = (Button)view.findViewById(R.id.quxiao);
        final Dialog dialog = new Dialog(this, R.style.transparentFrameWindowStyle);
        dialog.setContentView(view,
                new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
        tuku.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
                startActivityForResult(intent, IMAGE_OPEN);
                dialog.dismiss();
            }
        });


        paizhao.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	photo();
                dialog.dismiss();
            }
        });
        quxiao.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        // A y offset of the full display height pushes the window down to the bottom edge of the
        // screen, where the slide animation style shows it.
        wl.y = getWindowManager().getDefaultDisplay().getHeight();
        wl.width = LayoutParams.MATCH_PARENT;
        wl.height = LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    
    /**
	 * 相册暂存
	 */
	private  File caseshootfile; 
	private String externalCacheDir;
	private Uri desUri;
	private Bitmap bitmap_ = null;
	
	/**
	 * Runs only when external storage is mounted. It makes a subfolder of the external cache and a
	 * file name from the current time, then passes that file's Uri as EXTRA_OUTPUT, so the camera
	 * writes the full image there instead of returning a thumbnail.
	 */
	private void photo() { 
		String status=Environment.getExternalStorageState(); 
		if (status.equals(Environment.MEDIA_MOUNTED)) { 
			try {
				localTempImgDir = "yimi/doctor";
				File tempFile = new File(getExternalCacheDir() + "/" +this.localTempImgDir);
				if(!tempFile.exists()){
				    tempFile.mkdirs();
				}
				//启动拍照的action
				Intent i_1 = new Intent("android.media.action.IMAGE_CAPTURE");
				// The folder and file name are kept in fields because onActivityResult rebuilds
				// the same path from them once the camera returns.
				localTempImgFileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
				File file = new File(tempFile,localTempImgFileName);
				Uri uri = Uri.fromFile(file);
				i_1.putExtra( "orientation", 0);
				i_1.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(i_1, TAKE_PICTURE_ORIGINAL);
			} catch (ActivityNotFoundException e) {
				// This toast covers the case where no app can handle the capture intent.
				Utils.showToast(WritePaperActivity.this,"没有找到储存目录");
			}
		}	else { 
			Utils.showToast(WritePaperActivity.this,"没有储存卡");
		} 
	}       

	private File orgFile;//暂存拍照的文件
	private String localTempImgDir;//暂存目录  文件夹的位置
	private String localTempImgFileName;//暂存文件名
	
	
    /**
     * Results that are not RESULT_OK are ignored, so a cancelled pick keeps the earlier cover.
     * Both branches set pathImage and show a preview scaled to the ImageView.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if(resultCode == Activity.RESULT_OK && requestCode == IMAGE_OPEN) {
			Uri uri = data.getData();  //获取图片路径的URI 
			String pathA;
			// Only a URI with an authority is resolved, by querying its DATA column for a file
			// path. A null cursor or an empty result returns early and leaves pathImage unchanged.
			if (!TextUtils.isEmpty(uri.getAuthority())) {
                //查询选择图片
                Cursor cursor = getContentResolver().query(uri,
                        new String[] { MediaStore.Images.Media.DATA },
                        null,
                        null,
                        null);
                //返回 没找到选择图片
                if (null == cursor) {
                    return;
                }
                //光标移动至开头 获取图片路径
                if (!cursor.moveToFirst()) {
                	return;
                }
                pathA =  cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                //pathA就是找到的图片的路径
                pathImage = pathA;
                if (!TextUtils.isEmpty(pathA)) {
                	Bitmap bitmap = BitmapUtil.decodeBitmapInViewSize(add_certificate, pathA);
                	if(bitmap == null){
                		add_certificate.setImageResource(R.drawable.add_certificate);
                	}else{
                		add_certificate.setImageBitmap(bitmap);
                	}
                    
                }
			}		
    	} else if(resultCode == Activity.RESULT_OK && requestCode == TAKE_PICTURE_ORIGINAL) {
    		//拍摄清晰的原图
				orgFile = new File(getExternalCacheDir() + "/" + this.localTempImgDir + "/" + this.localTempImgFileName);
                pathImage = orgFile.getPath();
                if (!TextUtils.isEmpty(pathImage)) {
                if(orgFile.exists()){ 
                // The preview is only decoded when the file exists; otherwise the ImageView keeps
                // what it showed before.
                Bitmap bitmap = BitmapUtil.decodeBitmapInViewSize(add_certificate, pathImage);
                	if(bitmap == null){
                		add_certificate.setImageResource(R.drawable.add_certificate);
                	}else{
                		add_certificate.setImageBitmap(bitmap);
                	}
                
                    
                }
			}  
    	}

}
}
