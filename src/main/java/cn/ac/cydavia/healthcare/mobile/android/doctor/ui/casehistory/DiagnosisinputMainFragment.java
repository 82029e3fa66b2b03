/*
 * Shows one medical case record as a read-only diagnosis screen. onActivityCreated takes the
 * record id from the fragment arguments, and getDiagnosisInputInfo fetches the record on a worker
 * thread and hands the parsed reply to mhandler. On the main thread, mhandler either toasts the
 * server message or stores the data and calls updateView. updateView fills widgets that
 * onCreateView has already disabled and joins the distinct disease names into sbBuilder.
 * addClickablePart turns that text into red tappable names; confirming a name's dialog removes it
 * from sbBuilder and chosen_disease_list and rebuilds the text.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.DateUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 诊断录入一级页面
 */
public class DiagnosisinputMainFragment extends Fragment {
	protected static final int GET_DISEASE = 10005;
	private Bundle bundle;

	private EditText edt_time;// 就诊日期
	private EditText edt_diagnosisinput_hospital;// 就诊医院
	private EditText edt_diagnosisinput_department;//就诊科室
	private RadioButton rbtn_hospitalized_yes;
	private RadioButton rbtn_hospitalized_no;
	private RadioButton rbtn_operation_yes;
	private RadioButton rbtn_operation_no;
	private RadioGroup rgs_hospitalized;
	private RadioGroup rgs_operation;

	private EditText edt_operationname;
	private LinearLayout ly_operationname;// 手术名称
	private EditText edt_diagnosisinput_diagnosischoice;// 诊断选择
	private TextView txt_diagnosisinput_diagnosis; // 诊断
	private EditText edt_diagnosisinput_remarks;// 备注
	private Button btn_diagnosisinput_save;// 保存
	private CheckBox cb;
	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that builds
	 * the fragment; that is how the worker thread's reply reaches widget code.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Return_tDiagnosisInputInfo:
				// retCode 0 means the server refused, so only its retMsg is shown; any other code
				// besides 1 leaves the screen unchanged.
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj)
							.get("retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					// The record arrives nested as a JSON string under "data", so it is parsed
					// again before updateView reads caseMedical, caseICD10s, hospital and
					// department1 from it.
					map_obj = JSONUtil.getMap(((Map<?, ?>) msg.obj)
							.get("data").toString());
					updateView();
				}

				break;
			default:
				break;
			}
		}
	};
	public List<Map<String, Object>> disease_list;
	public Map<String, Object> disease_map;
	private Map<String, Object> department_map;
	private Map<String, Object> hospital_map;
	private Map<String, Object> map_obj;
	private Map<String, Object> map_caseMedical;
	private List<Map<String, Object>> caseICD10s;

	private boolean operation;
	private boolean hospitalized;
	private List<Map<String, Object>> hospital_list;
	private List<Map<String, Object>> department_list;
	private Map<String, Object> department_secondary_map;
	/**
	 * Holds each chosen disease name followed by SPLIT, for example "A;  BB;  ". The delete dialog
	 * removes character ranges from it by offset, so it must match the text passed to
	 * addClickablePart.
	 */
	private StringBuilder sbBuilder;
	/**
	 * Keeps one id and name entry per distinct disease, in the same order as the names in
	 * sbBuilder.
	 */
	public List<Map<String, Object>> chosen_disease_list;
	public Map<String, Object> chosen_disease_map;;
	/**
	 * Separator placed after every name; split treats it as a regex, which is harmless here
	 * because it holds only a semicolon and two spaces.
	 */
	private final String SPLIT = ";  ";
	protected static final int Return_tDiagnosisInputInfo = 10007;
	private String hosID = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ly_diagnosisinput_mainfragment,
				container, false);

		edt_time = (EditText) view.findViewById(R.id.edt_diagnosisinput_time);
		edt_time.setFocusable(false);
		edt_diagnosisinput_hospital = (EditText) view
				.findViewById(R.id.edt_diagnosisinput_hospital);
		edt_diagnosisinput_department = (EditText) view
				.findViewById(R.id.edt_diagnosisinput_department);
		edt_diagnosisinput_hospital.setFocusable(false);
		edt_diagnosisinput_department.setFocusable(false);

		rbtn_hospitalized_yes = (RadioButton) view
				.findViewById(R.id.rbtn_diagnosisinput_hospitalized_yes);
		rbtn_hospitalized_no = (RadioButton) view
				.findViewById(R.id.rbtn_diagnosisinput_hospitalized_no);
		rbtn_operation_yes = (RadioButton) view
				.findViewById(R.id.rbtn_diagnosisinput_operation_yes);
		rbtn_operation_no = (RadioButton) view
				.findViewById(R.id.rbtn_diagnosisinput_operation_no);
		rgs_hospitalized = (RadioGroup) view
				.findViewById(R.id.rgs_diagnosisinput_hospitalized);
		rgs_operation = (RadioGroup) view
				.findViewById(R.id.rgs_diagnosisinput_operation);
		edt_operationname = (EditText) view
				.findViewById(R.id.edt_diagnosisinput_operationname);
		ly_operationname = (LinearLayout) view
				.findViewById(R.id.ly_diagnosisinput_operationname);
		edt_diagnosisinput_diagnosischoice = (EditText) view
				.findViewById(R.id.edt_diagnosisinput_diagnosischoice);
		edt_diagnosisinput_diagnosischoice.setFocusable(false);
		txt_diagnosisinput_diagnosis = (TextView) view
				.findViewById(R.id.txt_diagnosisinput_diagnosis);

		edt_diagnosisinput_remarks = (EditText) view
				.findViewById(R.id.edt_diagnosisinput_remarks);
		btn_diagnosisinput_save = (Button) view
				.findViewById(R.id.btn_diagnosisinput_save);
		// Every input is disabled and the save button hidden, so the fields only ever show what
		// updateView writes into them.
		btn_diagnosisinput_save.setEnabled(false);
		edt_time.setEnabled(false);
		edt_diagnosisinput_hospital.setEnabled(false);
		edt_diagnosisinput_department.setEnabled(false);
		edt_operationname.setEnabled(false);
		edt_diagnosisinput_diagnosischoice.setEnabled(false);
		txt_diagnosisinput_diagnosis.setEnabled(false);
		edt_diagnosisinput_remarks.setEnabled(false);
		rgs_hospitalized.setClickable(false);
		rgs_operation.setClickable(false);
		cb = (CheckBox) view.findViewById(R.id.checkBox1);
		cb.setClickable(false);
		// Button 隐藏
		btn_diagnosisinput_save.setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// These are created before the fetch starts, because updateView clears chosen_disease_list
		// and would fail if it were still null.
		sbBuilder = new StringBuilder();
		chosen_disease_list = new ArrayList<Map<String, Object>>();
		chosen_disease_map = new HashMap<String, Object>();
		CustomTitleBar.updateTitle(getActivity(), "诊治录入", "back", "");
		bundle = getArguments();
		// Without arguments, no request is made and the widgets stay empty.
		if (bundle != null) {
			String id = bundle.getString("id");
			getDiagnosisInputInfo(id);
		}
		super.onActivityCreated(savedInstanceState);
	}

	private void updateView() {
		map_caseMedical = JSONUtil.getMap(map_obj.get("caseMedical")
				.toString());
		edt_diagnosisinput_remarks.setText(map_caseMedical.get("remarks") == null ? ""
				: map_caseMedical.get("remarks").toString());
		try {
			// If DateUtils cannot parse diagnoseDate, the ParseException branch shows the raw
			// server string instead.
			edt_time.setText(DateUtils.TrimTimeToDate(map_caseMedical.get(
					"diagnoseDate").toString()));
		} catch (ParseException e) {
			edt_time.setText(map_caseMedical.get("diagnoseDate").toString());
			e.printStackTrace();
		}
		// Integer.valueOf throws on a non-numeric value. Any value other than 0 or 1 matches no
		// case and leaves the radio buttons as they were.
		int isOperation = Integer.valueOf(map_caseMedical.get("isOperation")
				.toString());
		switch (isOperation) {
		case 0:
			rbtn_operation_no.setChecked(true);
			edt_operationname.setText("");
			break;
		case 1:
			rbtn_operation_yes.setChecked(true);
			edt_operationname.setText(map_caseMedical.get("operationName")
					.toString());
			break;
		}
		int isHospitalized = Integer.valueOf(map_caseMedical.get(
				"isHospitalized").toString());
		switch (isHospitalized) {
		case 0:
			rbtn_hospitalized_no.setChecked(true);
			break;
		case 1:
			rbtn_hospitalized_yes.setChecked(true);
			break;
		}
		// caseAuth only drives the checkbox, which the user cannot click.
		int caseAuth = Integer.valueOf(map_caseMedical.get("caseAuth")
				.toString());
		switch (caseAuth) {
		case 0:
			cb.setChecked(false);
			break;
		case 1:
			cb.setChecked(true);
			break;
		}
		// Both the diagnosis text and the chosen list are reset first, so a second reply does not
		// stack names on top of the earlier ones.
		txt_diagnosisinput_diagnosis.setText("");
		sbBuilder = new StringBuilder();
		chosen_disease_list.clear();
		caseICD10s = JSONUtil.getList(map_obj.get("caseICD10s").toString());
		for (Map<String, Object> caseICD10 : caseICD10s) {
			String dieaseName = caseICD10.get("dieaseName").toString();
			String id = caseICD10.get("id").toString();
			txt_diagnosisinput_diagnosis.append(dieaseName + SPLIT);
			// A duplicate name is appended to the TextView but not to sbBuilder. For example,
			// entries A, BB, A give sbBuilder "A;  BB;  " and two list entries.
			if (includedDiease(sbBuilder, dieaseName) == false) {
				sbBuilder.append(dieaseName + SPLIT);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", id);
				map.put("dieaseName", dieaseName);
				chosen_disease_list.add(map);
			}
		}
		txt_diagnosisinput_diagnosis
				.setMovementMethod(LinkMovementMethod.getInstance());
		// This replaces the plain text appended in the loop with the deduplicated, clickable
		// version; the movement method set just before is what lets the spans receive taps.
		txt_diagnosisinput_diagnosis.setText(
				addClickablePart(sbBuilder.toString()),
				TextView.BufferType.SPANNABLE);
		// 就诊医院 就诊科室
		department_map = null;
		// The hospital and department1 values are nested JSON strings, so each is parsed
		// separately before hosName or deptName is read.
		hospital_map = JSONUtil.getMap(map_obj.get("hospital").toString());
		edt_diagnosisinput_hospital.setText(hospital_map.get("hosName")
				.toString());
		department_map = JSONUtil.getMap(map_obj.get("department1").toString());
		edt_diagnosisinput_department.setText(department_map.get("deptName")
				.toString());
	}

	private void getDiagnosisInputInfo(final String id) {
		new Thread() {

			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				param.put("id", id);
				// The blocking HTTP call runs off the main thread. The reply is converted to a Map
				// here so the handler only deals with maps.
				JSONObject json = HttpHelper.HttpGetConnHelp(
						getActivity(), "/api/member/caseHistory/findMedical?",
						param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				// obtainMessage reuses a pooled Message, and what tells handleMessage which branch
				// to take.
				Message msg = mhandler.obtainMessage();
				msg.what = Return_tDiagnosisInputInfo;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * @return 记录为true包含，未记录 false
	 */
	private boolean includedDiease(StringBuilder sbBuilder, String dieaseName) {
		boolean b = false;
		// The name must equal a whole segment exactly. "A" does not match "AB;  ", because split
		// yields "AB".
		String[] likeUsers = sbBuilder.toString().split(SPLIT);
		for (String user : likeUsers) {
			if (user.equals(dieaseName)) {
				b = true;
				break;
			}
		}
		return b;
	}

	/**
	 * Each span covers only the name, not the separator after it. The inner classes capture
	 * likeUsers and dieaseName, so each dialog deletes the name its span was built for.
	 */
	private SpannableStringBuilder addClickablePart(String str) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(str);
		final String[] likeUsers = str.split(SPLIT);
		for (int i = 0; i < likeUsers.length; i++) {
			final String dieaseName = likeUsers[i];
			// Make the keyword clickable.
			int start_ = 0;
			// The offset is the summed length of every earlier segment plus one SPLIT each,
			// stopping at the first equal name. For "A;  BB;  " this gives BB a start of 1+3=4, so
			// its span is 4..6.
			for (String user : likeUsers) {
				if (user.equals(dieaseName)) {
					break;
				}
				start_ += user.length() + SPLIT.length();
			}
			final int start = start_;
			ssb.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setMessage("删除: " + dieaseName);
					builder.setTitle("提示");
					builder.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The offset is recomputed from the same likeUsers array, so
									// it matches the text this span was built from.
									int start_ = 0;
									for (String user : likeUsers) {
										if (user.equals(dieaseName)) {
											break;
										}
										start_ += user.length()
												+ SPLIT.length();
									}
									final int start = start_;
									final int end = start
											+ (dieaseName + SPLIT).length();

									// The deleted range includes the trailing separator. For BB it
									// is 4..4+5=9, leaving "A;  ".
									sbBuilder = sbBuilder.delete(start, end);
									System.out.println(dieaseName + SPLIT
											+ " deleted; remains:" + sbBuilder);
									// The loop breaks right after remove, which keeps the iterator
									// from being used on the changed list; only the first entry
									// with that name is dropped.
									for (Map<String, Object> map : chosen_disease_list) {
										if (map.get("dieaseName").equals(
												dieaseName)) {
											chosen_disease_list.remove(map);
											System.out.println(map
													.get("dieaseName")
													.toString()
													+ " deleted; remains:"
													+ chosen_disease_list
															.size());
											break;
										}
									}

									// The whole span text is rebuilt from the shortened sbBuilder,
									// so the offsets of the names that remain are computed again.
									txt_diagnosisinput_diagnosis
											.setMovementMethod(LinkMovementMethod
													.getInstance());
									txt_diagnosisinput_diagnosis
											.setText(
													addClickablePart(sbBuilder
															.toString()),
													TextView.BufferType.SPANNABLE);
									dialog.dismiss();
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}

				@Override
				public void updateDrawState(TextPaint ds) {// 设置文字颜色
					super.updateDrawState(ds);
					ds.setColor(Color.RED);
					ds.setUnderlineText(false);
				}
			}, start, start + dieaseName.length(), 0);
		}
		return ssb;
	}
}
