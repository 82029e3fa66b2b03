/*
 * Shows a patient's basic case-history information read-only. findBaseInfo reads otherMemberID,
 * orderID and orderType from the fragment arguments, which onCreate stored, and requests
 * homePageForDoctor with caseHis "0" on a background thread. The reply is posted as FIND_BASIC to
 * mhandler, which keeps the data map and calls notifyDataSetChanged to fill the fields. The fields
 * are filled only if onCreateView has already built them, and any exception while handling the
 * reply is swallowed, leaving the screen unchanged.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.Log;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 基本信息
 * 
 */
public class BaseInfoFragment extends Fragment {
	private Bundle bundle;

	private String otherMemberID;
	private String orderID;
	private String orderType;
	private View view;

	private List<Map<String, Object>> area_list;

	/**
	 * Holds the parsed native-area map from the latest reply.
	 */
	private Map<String, Object> area_map;

	/**
	 * The raw birth date string from caseBasicInfo; it is parsed and reformatted only for display.
	 */
	private String birthdate = "";

	private Map<String, Object> data = new HashMap<String, Object>();

	private TextView txt_birthday;
	private EditText edt_operationHis;
	/**
	 * Being static, this field is shared by every instance and points at the EditText from the
	 * latest onCreateView.
	 */
	private static EditText edt_job;
	private TextView txt_fatherAreaName;
	private TextView txt_nativeAreaName;
	private EditText edt_infectionHis;
	private EditText edt_allergicHis;
	private EditText edt_bloodHis;
	private EditText edt_smokingHis;
	private EditText edt_drinkingHis;
	private EditText edt_marriageHis;
	private EditText edt_menstrualHis;
	private EditText edt_familyHis;
	private EditText edt_remarks;
	/**
	 * Empty until a reply has been handled, then set from caseBasicInfo even if the date fails to
	 * parse.
	 */
	private String basicID="";
	private String caseHis;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bundle = getArguments();
	}

	/**
	 * Reads from the field this.data rather than the parameter; the handler assigns that field to
	 * the same map just before calling.
	 */
	protected void notifyDataSetChanged(Map<String, Object> data) {
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Object> niuve_map = new HashMap<String, Object>();
		Map<String, Object> father_map = new HashMap<String, Object>();
		// The reply's data holds caseBasicInfo, native and fatherArea as nested JSON, and each is
		// parsed into its own map.
		Map<String, Object> baseinfo = JSONUtil.getMap(this.data.get("caseBasicInfo").toString());
		Map<String, Object> nativeArea = JSONUtil.getMap(this.data.get("native").toString());
		this.area_map = nativeArea;
		Map<String, Object> fatherArea = JSONUtil.getMap(this.data.get("fatherArea").toString());
		birthdate = baseinfo.get("birthdate").toString();
		try {
			basicID = baseinfo.get("basicID").toString();
			// Pattern "yy" takes a four-digit year literally, so "1985-03-07 08:00:00" becomes
			// "1985-03-07". A ParseException skips filling every field below.
			Date date = new SimpleDateFormat("yy-MM-dd HH:mm:ss").parse(birthdate);
			String date_str = new SimpleDateFormat("yyyy-MM-dd").format(date);
			// txt_birthday is null until onCreateView runs, and then nothing is displayed.
			if(txt_birthday != null){
				txt_birthday.setText(date_str);
				edt_operationHis.setText(baseinfo.get("operationHis").toString());
				txt_fatherAreaName.setText(fatherArea.get("areaName").toString());
				txt_nativeAreaName.setText(nativeArea.get("areaName").toString());
				edt_job.setText(baseinfo.get("job").toString());
				edt_infectionHis.setText(baseinfo.get("infectionHis").toString());
				edt_allergicHis.setText(baseinfo.get("allergicHis").toString());
				edt_bloodHis.setText(baseinfo.get("bloodHis").toString());
				edt_smokingHis.setText(baseinfo.get("smokingHis").toString());
				edt_drinkingHis.setText(baseinfo.get("drinkingHis").toString());
				edt_marriageHis.setText(baseinfo.get("marriageHis").toString());
				edt_menstrualHis.setText(baseinfo.get("menstrualHis").toString());
				edt_familyHis.setText(baseinfo.get("familyHis").toString());
				edt_remarks.setText(baseinfo.get("remarks").toString());
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.ly_baseinfo, container, false);
		txt_birthday = (TextView) view.findViewById(R.id.txt_birthday);
		edt_operationHis = (EditText) view.findViewById(R.id.edt_operationHis);
		edt_job = (EditText) view.findViewById(R.id.edt_job);
		txt_fatherAreaName = (TextView) view.findViewById(R.id.txt_fatherAreaName);
		txt_nativeAreaName = (TextView) view.findViewById(R.id.txt_nativeAreaName);
		edt_infectionHis = (EditText) view.findViewById(R.id.edt_infectionHis);
		edt_allergicHis = (EditText) view.findViewById(R.id.edt_allergicHis);
		edt_bloodHis = (EditText) view.findViewById(R.id.edt_bloodHis);
		edt_smokingHis = (EditText) view.findViewById(R.id.edt_smokingHis);
		edt_drinkingHis = (EditText) view.findViewById(R.id.edt_drinkingHis);
		edt_marriageHis = (EditText) view.findViewById(R.id.edt_marriageHis);
		edt_menstrualHis = (EditText) view.findViewById(R.id.edt_menstrualHis);
		edt_familyHis = (EditText) view.findViewById(R.id.edt_familyHis);
		edt_remarks = (EditText) view.findViewById(R.id.edt_remarks);
		// All editable fields are disabled, so the fragment only shows data and never edits it.
		edt_infectionHis.setEnabled(false);
		edt_operationHis.setEnabled(false);
		edt_allergicHis.setEnabled(false);
		edt_bloodHis.setEnabled(false);
		edt_smokingHis.setEnabled(false);
		edt_drinkingHis.setEnabled(false);
		edt_marriageHis.setEnabled(false);
		edt_menstrualHis.setEnabled(false);
		edt_familyHis.setEnabled(false);
		edt_remarks.setEnabled(false);
		edt_job.setEnabled(false);

		
		Log.i("", "onCreateView();");
		return view;
	}

	private final int FIND_BASIC=10000;

	private Handler mhandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				switch (msg.what) {
				case FIND_BASIC:
					// The two tests together reduce to retCode equal to the Integer 1.
					if (!((Map<String, Object>) msg.obj).get("retCode").equals(0)
							&& ((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
						data = JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data").toString());
						notifyDataSetChanged(data);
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
	public void findBaseInfo(){
		// bundle is set in onCreate, so this must be called after onCreate; CaseHistoryActivity
		// calls it from onResume.
		otherMemberID = bundle.getString("otherMemberID");
		orderID = bundle.getString("orderID");
		orderType = bundle.getString("orderType");
		new Thread() {
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("otherMemberID", otherMemberID);
				param.put("orderID",orderID);
				param.put("orderType",orderType );
				param.put("caseHis", "0");

				JSONObject json = HttpHelper
						.HttpGetConnHelp(getActivity(),
								"/api/doctor/caseHistory/homePageForDoctor?",
								param, null);

				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = FIND_BASIC;
				msg.obj = map;
				mhandler.sendMessage(msg);
			};
		}.start();
	}

}
