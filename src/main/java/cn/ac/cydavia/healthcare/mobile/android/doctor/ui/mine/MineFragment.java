/*
 * Shows the doctor's "mine" tab. It inflates the profile layout, sets this fragment as click
 * listener on the head image and each menu row, and sends row clicks to other activities. Tapping
 * the head image fetches the doctor's info on a worker thread. The reply comes back through
 * mHandler on the main thread, where updateView caches the profile and fills the views. Tapping
 * the QR-code row fetches e-card data the same way; on success the data goes to ECardActivity.
 * Both requests read PublicParams.Token, so it must be set first.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.doctormainpage.DoctorMainPageActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.aboutus.AboutUsActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.helpcenter.HelpCenterActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.serversetting.ServerSettingActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.Log;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.SharedPreferencesUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.universalimageloader.ImageLoaderUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MineFragment extends Fragment implements View.OnClickListener {

	/**
	 * Root view returned by onCreateView; the child views below are looked up inside it.
	 */
	private View view;
	private String rank, hospital;
	private CharSequence department;

	private TextView txt_mine_nickname, txt_mine_rank, txt_mine_hospital,
			txt_mine_department;
	private ImageView imgview_mine_head;
	private RelativeLayout relativelayout_personinfo, relativelayout_qrcode,
			relativelayout_roder, relativelayout_wallet,
			relativelayout_thanksletter, relativelayout_helpcenter,
			relativelayout_aboutus;

	/**
	 * The "data" object of the last successful doctor-info reply; updateView reads its keys.
	 */
	protected Map<String, Object> map_obj;
	/**
	 * The "data" object of the last successful e-card reply, passed on to ECardActivity.
	 */
	protected Map<String, Object> map_obj1;

	/**
	 * Message.what code for doctor-info replies; it must differ from ECard so the handler can tell
	 * the two replies apart.
	 */
	private static final int Return_DoctorInfo = 0xd2;

	private static final int SLIDE_TIME = 5000;

	static int NUM_PAGES_WITH_2_EXTRAS = 7;

	private List<Map<String, Object>> ad_extra_list = new ArrayList<Map<String, Object>>();

	private int num = (NUM_PAGES_WITH_2_EXTRAS - 2) / 2;
	private final int AD_MSG = 10000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and so fields such as isProcessingECard and the maps, across
		// activity re-creation. onCreateView still runs again and binds fresh views.
		this.setRetainInstance(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.tab_mine, container, false);

		imgview_mine_head = (ImageView) view
				.findViewById(R.id.imgview_mine_head);
		imgview_mine_head.setOnClickListener(this);
		txt_mine_nickname = (TextView) view
				.findViewById(R.id.txt_mine_nickname);
		txt_mine_rank = (TextView) view.findViewById(R.id.txt_mine_rank);
		txt_mine_hospital = (TextView) view
				.findViewById(R.id.txt_mine_hospital);
		txt_mine_department = (TextView) view
				.findViewById(R.id.txt_mine_department);

		relativelayout_personinfo = (RelativeLayout) view
				.findViewById(R.id.relativelayout_personinfo);
		relativelayout_personinfo.setOnClickListener(this);
		relativelayout_qrcode = (RelativeLayout) view
				.findViewById(R.id.relativelayout_qrcode);
		relativelayout_qrcode.setOnClickListener(this);
		// Bound to the introduction row. onClick dispatches by view id, so the field's name has no
		// effect on routing.
		relativelayout_roder = (RelativeLayout) view
				.findViewById(R.id.relativelayout_introduction);
		relativelayout_roder.setOnClickListener(this);
		relativelayout_wallet = (RelativeLayout) view
				.findViewById(R.id.relativelayout_wallet);
		relativelayout_wallet.setOnClickListener(this);
		relativelayout_thanksletter = (RelativeLayout) view
				.findViewById(R.id.relativelayout_servicesetting);
		relativelayout_thanksletter.setOnClickListener(this);
		relativelayout_helpcenter = (RelativeLayout) view
				.findViewById(R.id.relativelayout_helpcenter);
		relativelayout_helpcenter.setOnClickListener(this);
		relativelayout_aboutus = (RelativeLayout) view
				.findViewById(R.id.relativelayout_aboutus);
		relativelayout_aboutus.setOnClickListener(this);
		Log.i("", "onCreateView();");
		return view;
	}

	/**
	 * The request runs on a new thread, so no network I/O happens on the main thread. The result
	 * goes out as a Message so that view updates happen in mHandler on the main thread.
	 */
	public void getDoctorInfo() {

		new Thread() {
			@Override
			public void run() {

				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);

				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/doctor/my/docInfo/infoList?", param, null);

				// The whole response becomes a map; the handler expects the keys retCode, retMsg
				// and, on success, data.
				@SuppressWarnings("unchecked")
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mHandler.obtainMessage();
				msg.what = Return_DoctorInfo;
				msg.obj = map;
				mHandler.sendMessage(msg);
			}

		}.start();

	}

	private static final int ECard = 0x3e9;
	/**
	 * Set to true in onClick just before getECard and back to false when the ECard reply is
	 * handled. Taps in between get a wait toast instead of a second request.
	 */
	private boolean isProcessingECard = false;

	private void getECard(final String memberID) {

		new Thread() {

			@Override
			public void run() {

				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("memberID", memberID);

				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/common/eCard/doctor?", param, null);

				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mHandler.obtainMessage();
				msg.what = ECard;
				msg.obj = map;
				mHandler.sendMessage(msg);
			}

		}.start();

	}

	private void gotoECard() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ECardActivity.class);
		Bundle bundle = new Bundle();
		// ECardActivity receives the e-card data under the bundle key "map".
		bundle.putSerializable("map", (HashMap<String, Object>) map_obj1);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the fragment, so
	 * replies posted from the worker threads are handled there.
	 */
	@SuppressWarnings("unchecked")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case Return_DoctorInfo:

				String retMsg = ((Map<String, Object>) msg.obj).get("retMsg")
						.toString();

				// A retCode of 0 means failure and shows a toast; 1 means success. Any other value
				// leaves the screen unchanged. Example: {"retCode":1,"data":{...}} stores data in
				// map_obj and calls updateView.
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					// A missing or empty server message is replaced by the generic
					// PublicParams.GetFailed text.
					if (null == retMsg || retMsg.isEmpty()) {
						retMsg = PublicParams.GetFailed;
					}
					Utils.showToast(getActivity(), retMsg);
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					map_obj = JSONUtil.getMap(((Map<String, Object>) msg.obj)
							.get("data").toString());
					updateView();
				}

				break;

			case ECard:

				// Cleared before the result is checked, so the row can be tapped again after a
				// failure too.
				isProcessingECard = false;

				retMsg = ((Map<String, Object>) msg.obj).get("retMsg")
						.toString();

				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					if (null == retMsg || retMsg.isEmpty()) {
						retMsg = PublicParams.GetFailed;
					}
					Utils.showToast(getActivity(), retMsg);
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					map_obj1 = JSONUtil.getMap(((Map<String, Object>) msg.obj)
							.get("data").toString());
					gotoECard();
				}

				break;
			default:
				super.sendMessage(msg);
				break;
			}
		};
	};

	/**
	 * Precondition: map_obj holds docName, docPicture, title, hosName and deptName; the views are
	 * filled from the PublicParams copies.
	 */
	private void updateView() {

		String docName = map_obj.get("docName").toString();
		String docPicture = map_obj.get("docPicture").toString();

		// save the docname and docpicture
		SharedPreferencesUtil.setdocName(docName);
		SharedPreferencesUtil.setdocPicture(docPicture);
		// The static PublicParams copies let other screens read the profile without a new request.
		PublicParams.docName = docName;
		PublicParams.docPicture = docPicture;
		
		PublicParams.title = map_obj.get("title").toString();
		PublicParams.hosName = map_obj.get("hosName").toString();
		PublicParams.deptName = map_obj.get("deptName").toString();
		// docPicture is a path that is appended to HttpHelper.SURL to form the image URL; the
		// loader fills the head ImageView asynchronously.
		ImageLoader.getInstance().displayImage(HttpHelper.SURL + PublicParams.docPicture, imgview_mine_head,
				ImageLoaderUtils.options3,
				ImageLoaderUtils.animateFirstListener);
		txt_mine_nickname.setText(PublicParams.docName);
		txt_mine_rank.setText(PublicParams.title);
		txt_mine_hospital.setText(PublicParams.hosName);
		txt_mine_department.setText(PublicParams.deptName);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// Each id opens one destination. The head image instead refreshes the profile, and unknown
		// ids are ignored.
		switch (v.getId()) {
		case R.id.imgview_mine_head:
			Log.i("", "click 我的 -头像");
			getDoctorInfo();
			break;
		case R.id.relativelayout_personinfo:
			intent.setClass(getActivity(), MyInformationShowActivity.class);
			startActivity(intent);

			Log.i("", "click relativelayout_personinfo");
			break;
		case R.id.relativelayout_qrcode:
			// Blocks a second e-card request while one is in flight.
			if (isProcessingECard) {
				Utils.showToast(getActivity(),
						getString(R.string.loaddinginfo_waitplease));
			} else {
				isProcessingECard = true;
				// memberID is read at tap time, so the request uses the value current then.
				final String memberID = PublicParams.memberID;
				getECard(memberID);
			}
			Log.i("", "click relativelayout_qrcode");
			break;
		case R.id.relativelayout_introduction:
			Log.i("", "click relativelayout_roder");
			startActivity(new Intent(getActivity(),
					DoctorMainPageActivity.class));
			break;
		case R.id.relativelayout_wallet:
			Log.i("", "click relativelayout_wallet");
			startActivity(new Intent(getActivity(),
					AccountPasswordActivity.class));
			break;
		case R.id.relativelayout_servicesetting:
			Log.i("", "click relativelayout_thanksletter");
			startActivity(new Intent(getActivity(),
					ServerSettingActivity.class));
			break;
		case R.id.relativelayout_helpcenter:
			Log.i("", "click relativelayout_helpcenter");
			startActivity(new Intent(getActivity(), HelpCenterActivity.class));
			break;
		case R.id.relativelayout_aboutus:
			Log.i("", "click relativelayout_aboutus");
			startActivity(new Intent(getActivity(), AboutUsActivity.class));
			break;

		default:
			break;
		}
	}
}
