/*
 * Shows one case record read-only: with arguments present, onCreate downloads the record by id and
 * orderID on a worker thread and posts the parsed reply to mhandler. On retCode 1, mhandler fills
 * the disabled text fields through updateView and gives the image URLs to the grid adapter; on
 * retCode 0 it shows retMsg. The adapter reports failed image loads back through the same handler,
 * and tapping a cell opens GalleryActivity on the full URL list. The static beforeupdateTitle has
 * to run on the host activity before its content is set, so that updateTitle can later find the
 * title bar views.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.caseshoot;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.caseshoot.viewphoto.GalleryActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.inforelease.mypaper.ImageDownLoader;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.DateUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.progressdialog.MainFrameTask;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CaseShootMainFragment extends Fragment {

	private MainFrameTask mMainFrameTask0;
	private Bundle bundle;

	private GridView noScrollgridview;
	public ImageGridViewAdapter adapter;

	// 拍照保存地址
	private String externalCacheDir;
	private File caseshootfile;
	private Uri desUri;

	private String localTempImgDir;
	private String localTempImgFileName;

	// 图片下载
	private ImageDownLoader loader;

	private EditText edt_caseshoot_casename;
	private EditText edt_time;
	private EditText edt_caseshoot_casetype;
	private EditText edt_caseshoot_remarks;
	private final int Returnt_DiagnosisInputInfo = 10007;
	private final int Hand_PicDownload_Failed = 10010;
	/**
	 * Limits the load-failed toast to once per batch of URLs; updateView resets it each time a new
	 * list is handed to the adapter.
	 */
	private boolean picDownloadFailed = false;
	private final int IMAGE_OPEN = 10008;
	private String dictID = "";
	private Map<String, Object> casetype_map;
	private Map<String, Object> casetype_secondary_map;
	private Map<String, Object> map_obj = new HashMap<String, Object>();
	private Map<String, Object> map_caseInfo = new HashMap<String, Object>();
	private final String Split = "-";
	public List<Map<String, Object>> upload_photo_list;
	public Map<String, Object> disease_map;
	public List<Map<String, Object>> disease_list;
	public Map<String, Object> chosen_disease_map;
	private List<String> picuploaded_url_list;
	private String[] picuploadstate_array;

	/**
	 * Built on the thread that creates the fragment (the UI thread), so handleMessage may touch
	 * views; any exception, such as a missing key in the reply, is swallowed and leaves the screen
	 * partly filled.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				switch (msg.what) {
				case Hand_PicDownload_Failed:
					Utils.showToast(getActivity(), "点击加载图片");
					adapter.notifyDataSetChanged();
					break;
				case ImageGridViewAdapter.LOAD_FAILED:
					if (!picDownloadFailed) {
						Utils.showToast(getActivity(), "点击加载图片");
						picDownloadFailed = true;
					}
					adapter.notifyDataSetChanged();
					break;
				case Returnt_DiagnosisInputInfo:
					if (mMainFrameTask0 != null) {
						mMainFrameTask0.stopProgressDialog();
					}
					if (((Map<String, Object>) msg.obj).get("retCode")
							.equals(0)) {
						Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj)
								.get("retMsg").toString());
					} else if (((Map<String, Object>) msg.obj).get("retCode")
							.equals(1)) {
						// map_obj is replaced by the reply's data object, from which updateView
						// reads caseInfo, caseType, caseType2 and _img_list_load.
						map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj)
								.get("data").toString());
						updateView();
					}
					break;
				}

			} catch (Exception e) {
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These lists are created before the download starts, so the handler and the click
		// listener never see them null.
		upload_photo_list = new ArrayList<Map<String, Object>>();
		chosen_disease_map = new HashMap<String, Object>();
		picuploaded_url_list = new ArrayList<String>();

		// Both branches set the same title; the arguments only decide whether a record is
		// downloaded.
		bundle = getArguments();
		if (bundle != null) {
			updateTitle(getActivity(),
					getString(R.string.item5_home), "back", "");
			loader = new ImageDownLoader(getActivity());

			String caseInfoID = bundle.getString("id");
			String orderID = bundle.getString("orderID");
			getDiagnosisInputInfo(caseInfoID, orderID);
		} else {
			updateTitle(getActivity(),
					getString(R.string.item5_home), "back", "");
		}
		/************* 拍照设置 *****************/
		externalCacheDir = getActivity().getExternalCacheDir().toString();
		// The name comes from the current time in milliseconds, for example 12345.jpg, so every
		// fragment creation gets a fresh file in the external cache directory.
		caseshootfile = new File(externalCacheDir, System
				.currentTimeMillis() + ".jpg");
		desUri = Uri.fromFile(caseshootfile);
		super.onCreate(savedInstanceState);
	}

	private void updateView() {
		// Fields are filled in order, and a missing key throws out of updateView into the
		// handler's catch, so every field after the failing one stays empty.
		map_caseInfo = JSONUtil.getMap(map_obj.get("caseInfo").toString());
		// 编辑病历标题
		edt_caseshoot_casename.setText(map_caseInfo.get("caseName").toString());
		// 编辑病历录入时间
		try {
			// If the date cannot be parsed, the raw server string is shown instead.
			edt_time.setText(DateUtils.TrimTimeToDate(map_caseInfo.get(
					"medicalHistoryDate").toString()));
		} catch (ParseException e) {
			edt_time.setText(map_caseInfo.get("medicalHistoryDate").toString());
			e.printStackTrace();
		}

		// 录入病例类型
		casetype_map = JSONUtil.getMap(map_obj.get("caseType").toString());
		casetype_secondary_map = JSONUtil
				.getMap(map_obj.get("caseType2").toString());
		// Shows the two dictionary names joined by a hyphen, for example "A" and "B" give "A-B".
		edt_caseshoot_casetype.setText(casetype_map.get("dictName").toString()
				+ "-" + casetype_secondary_map.get("dictName").toString());
		Integer.valueOf(map_caseInfo.get("caseAuth").toString())
				.intValue();
		// 已拍病历图片下载
		picuploaded_url_list.clear();
		try {
			picuploadstate_array = JSONUtil.getJSONArrayToStringArray(map_obj
					.get("_img_list_load").toString());
			// Each relative path from the server is prefixed with HttpHelper.SURL; its own try
			// block keeps a bad image list from stopping the remarks field below.
			for (String url : picuploadstate_array) {
				url = HttpHelper.SURL + url;
				picuploaded_url_list.add(url.toString());
			}
			picDownloadFailed = false;
			adapter.notifyDataSetChanged(picuploaded_url_list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 编辑病情简介及要求
		edt_caseshoot_remarks.setText(map_caseInfo.get("remarks").toString());
	}

	/**
	 * The progress dialog starts on the calling thread before the request; it is stopped either
	 * when the handler receives the reply or in onDestroy.
	 */
	private void getDiagnosisInputInfo(final String id, final String orderID) {
		mMainFrameTask0 = new MainFrameTask(getActivity(),
				"下载病历...");
		mMainFrameTask0.execute();

		new Thread() {
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("id", id);
				param.put("orderID", orderID);
				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/member/caseHistory/findInfo?", param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				// The reply crosses from the worker thread to the UI thread only through mhandler.
				Message msg = mhandler.obtainMessage();
				msg.what = Returnt_DiagnosisInputInfo;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// updateView writes into these fields, so they must be bound before the download reply is
		// handled.
		View rootview = inflater.inflate(R.layout.ly_caseshoot_mainfragment,
				container, false);

		// 初始化
		edt_caseshoot_casename = (EditText) rootview
				.findViewById(R.id.edt_caseshoot_casename);
		edt_time = (EditText) rootview
				.findViewById(R.id.edt_caseshoot_time);
		edt_caseshoot_casetype = (EditText) rootview
				.findViewById(R.id.edt_caseshoot_casetype);
		edt_caseshoot_remarks = (EditText) rootview
				.findViewById(R.id.edt_caseshoot_remarks);
		// 禁用输入
		edt_time.setFocusable(false);
		edt_caseshoot_casetype.setFocusable(false);
		edt_caseshoot_casename.setEnabled(false);
		edt_time.setEnabled(false);
		edt_caseshoot_casetype.setEnabled(false);
		edt_caseshoot_remarks.setEnabled(false);
		initView(rootview);
		return rootview;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// Cancels the image downloads and the progress task so that neither outlives the fragment.
		if (loader != null) {
			loader.cancelTasks();
		}
		if (mMainFrameTask0 != null) {
			mMainFrameTask0.stopProgressDialog();
		}
		if (mMainFrameTask0 != null && !mMainFrameTask0.isCancelled()) {
			mMainFrameTask0.cancel(true);
		}
		super.onDestroy();
	}

	public void initView(View rootview) {
		noScrollgridview = (GridView) rootview
				.findViewById(R.id.noScrollgridview);
		// The adapter gets mhandler so that it can post LOAD_FAILED messages, which show the toast
		// and refresh the grid.
		adapter = new ImageGridViewAdapter(getActivity(), mhandler,
				noScrollgridview);
		noScrollgridview.setAdapter(adapter);
		noScrollgridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// 查看大图
				Intent intent = new Intent(getActivity(), GalleryActivity.class);
				// The whole URL list is sent, and position indexes into it, so the gallery opens
				// on the tapped image.
				intent.putExtra(PublicParams.ImgUrl, (Serializable) picuploaded_url_list);
				intent.putExtra("position", position);
				startActivity(intent);
			}
		});
	}

	// 设置自定义标题栏并加载布局
	public static void beforeupdateTitle(Activity activity,
			int R_layout_id_activity) {
		// Android requires the window feature request before setContentView, which in turn must
		// come before the title layout is set.
		activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); // 显示自定义标题
		activity.setContentView(R_layout_id_activity);
		activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);
	}

	/**
	 * Looks up the title views through the given activity, so that activity's content must already
	 * contain the title bar; an empty function_left hides the left button, "back" shows it with
	 * the back icon, and other values leave its visibility unchanged.
	 */
	public void updateTitle(final Activity activity, String title,
			final String function_left, String function_right) {
		TextView tv_title = (TextView) activity
				.findViewById(R.id.tv_acitvity_title);
		tv_title.setText(title);
		ImageButton leftButton = (ImageButton) activity
				.findViewById(R.id.title_img);
		ImageButton rightButton = (ImageButton) activity
				.findViewById(R.id.imgbtn_titlebar_home);
		if (function_left.equals("")) {
			leftButton.setVisibility(View.GONE);
		} else if (function_left.equals("back")) {
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setBackgroundResource(R.drawable.back);
		}
		// Only an empty function_right is handled, and it hides the right button; any other value
		// leaves the button as the layout defines it.
		if (function_right.equals("")) {
			rightButton.setVisibility(View.GONE);
		}

		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The click finishes the host activity only in "back" mode; otherwise the button
				// does nothing.
				if (function_left.equals("back")) {
					getActivity().finish();
				}
			}
		});
	}
}
