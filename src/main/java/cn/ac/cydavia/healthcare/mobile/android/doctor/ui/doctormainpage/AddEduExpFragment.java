/*
 * Lets the doctor add, edit or delete one education-history entry. Built with an eduID, the
 * fragment loads that entry on a worker thread to fill the form, shows the delete button, and
 * saves through the edit endpoint. Without one, it saves through the add endpoint. Every network
 * call runs on its own Thread and posts the parsed response map to mhandler under a what code, and
 * the handler updates the views. On a successful save or delete it pops back and asks the owning
 * MainFragment to reload its list.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.doctormainpage;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.TimeCompareUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.progressdialog.CustomProgress;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.GetTxtDate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddEduExpFragment extends Fragment {
	RelativeLayout titlebar;
	ImageButton back;
	ImageButton add;
	TextView title;
	EditText edu_name, notes;
	Button save, delete;
	TextView edu_result, start_time, end_time;
	/**
	 * Parallel to eduresultsID: a popup position selects the label here and the ID at the same
	 * index there, so both arrays must keep the same length and order.
	 */
	String[] eduresults = new String[] { "大专", "学士", "硕士", "博士", "其他" };
	String[] eduresultsID = new String[] { "381", "382", "383", "384", "385" };
	/**
	 * Stays empty until a degree is picked in the popup or restored from loaded data; save refuses
	 * to send while either this or eduresultID is empty.
	 */
	String eduresult = "";
	String eduresultID = "";
	Map<String, Object> datamap;
	/**
	 * What codes that worker threads put on messages so mhandler can tell load, save and delete
	 * responses apart.
	 */
	private final int GET_DATA = 10000;
	private final int SAVE = 10001;
	private final int DELETE = 10002;
	CustomProgress progressDialog = null;
	/**
	 * Null means a new entry is being added; non-null switches onCreateView to edit mode (load
	 * detail, show delete, call eduEdit).
	 */
	String eduID;
	/**
	 * Optional owner whose getEduList is called after a successful save or delete; left null by
	 * the no-arg constructor.
	 */
	MainFragment frag;

	/**
	 * Public no-arg form needed for the framework to recreate the fragment; such an instance has
	 * no eduID and acts as an add form.
	 */
	public AddEduExpFragment() {
	}

	AddEduExpFragment(MainFragment frag) {
		this.frag = frag;
	}

	AddEduExpFragment(String eduID, MainFragment frag) {
		this.eduID = eduID;
		this.frag = frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.add_edu_experience, container,
				false);
		titlebar = (RelativeLayout) view.findViewById(R.id.titlebar);
		back = (ImageButton) titlebar.findViewById(R.id.title_img);
		add = (ImageButton) titlebar.findViewById(R.id.imgbtn_titlebar_home);
		title = (TextView) titlebar.findViewById(R.id.tv_acitvity_title);

		title.setText("教育经历");
		back.setImageResource(R.drawable.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		edu_name = (EditText) view.findViewById(R.id.edu_name);
		edu_result = (TextView) view.findViewById(R.id.edu_result);
		notes = (EditText) view.findViewById(R.id.notes);
		start_time = (TextView) view.findViewById(R.id.start_time);
		end_time = (TextView) view.findViewById(R.id.end_time);
		save = (Button) view.findViewById(R.id.save);
		delete = (Button) view.findViewById(R.id.delete);

		// Hidden for the add case; shown again further down only when eduID is set.
		delete.setVisibility(View.GONE);

		edu_result.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new MyPopupWindow().show(v, eduresults);

			}
		});

		start_time.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hands the tapped TextView to GetTxtDate; save later reads the chosen date back
				// from this view's text.
				new GetTxtDate(getActivity(), (TextView) v);

			}
		});
		end_time.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new GetTxtDate(getActivity(), (TextView) v);

			}
		});
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showProgressDialog("正在删除中……");
				new Thread() {
					@Override
					public void run() {
						HashMap<String, String> param = new HashMap<String, String>();
						param.put("resultType", "json");
						param.put("token", PublicParams.Token);
						param.put("eduID", eduID);
						// The response is turned into a map and posted as DELETE; the handler
						// reads retCode and retMsg from it.
						JSONObject json = HttpHelper.HttpGetConnHelp(
								getActivity(),
								"/api/doctor/my/docIntro/eduDelete?", param,
								null);
						Map<String, Object> map = JSONUtil.getMap(json
								.toString());
						Message msg = mhandler.obtainMessage();
						msg.what = DELETE;
						msg.obj = map;
						mhandler.sendMessage(msg);
					}
				}.start();
			}
		});
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String starttime = start_time.getText().toString();
				String endtime = end_time.getText().toString();
				String eduname = edu_name.getText().toString();
				// Start date, end date, name and degree are required; notes may be empty.
				if (starttime.equals("") || endtime.equals("")
						|| eduname.equals("") || eduresult.equals("")
						|| eduresultID.equals("")) {
					Utils.showToast(getActivity(), "请输入您的信息");
				} else {
					// A false result from TimeCompareUtil.CompareData shows a toast and sends
					// nothing.
					if (!TimeCompareUtil.CompareData(starttime, endtime)) {
						Utils.showToast(getActivity(), "您选择的时间不满足条件");
					} else {
						// Edit branch: same fields as the add branch plus eduID, sent to eduEdit.
						if (!(eduID == null)) {
							showProgressDialog("正在保存中……");
							new Thread() {
								@Override
								public void run() {
									// Field values are read from the views inside the worker
									// thread at send time, not from the locals checked above.
									HashMap<String, String> param = new HashMap<String, String>();
									param.put("resultType", "json");
									param.put("token",
											PublicParams.Token);
									param.put(
											"docEduExperience.eduStartDate",
											start_time.getText().toString());
									param.put(
											"docEduExperience.eduEndDate",
											end_time.getText().toString());
									param.put(
											"docEduExperience.eduName",
											edu_name.getText().toString());
									param.put("docEduExperience.eduResult",
											eduresult);
									param.put("docEduExperience.eduResultID",
											eduresultID);
									param.put("docEduExperience.eduIntroduction",
											notes.getText().toString());
									param.put("eduID", eduID);
									JSONObject json = HttpHelper
											.HttpGetConnHelp(
													AddEduExpFragment.this
															.getActivity(),
													"/api/doctor/my/docIntro/eduEdit?",
													param, null);
									Map<String, Object> map = JSONUtil
											.getMap(json.toString());
									Message msg = mhandler.obtainMessage();
									msg.what = SAVE;
									msg.obj = map;
									mhandler.sendMessage(msg);
								}
							}.start();

						} else {
							// Add branch: no eduID is sent and the request goes to eduAdd.
							showProgressDialog("正在保存中……");
							new Thread() {
								@Override
								public void run() {
									HashMap<String, String> param = new HashMap<String, String>();
									param.put("resultType", "json");
									param.put("token",
											PublicParams.Token);
									param.put("docEduExperience.eduStartDate",
											start_time.getText().toString());
									param.put("docEduExperience.eduEndDate",
											end_time.getText().toString());
									param.put("docEduExperience.eduName",
											edu_name.getText().toString());
									param.put("docEduExperience.eduResult",
											eduresult);
									param.put("docEduExperience.eduResultID",
											eduresultID);
									param.put("docEduExperience.eduIntroduction",
											notes.getText().toString());
									JSONObject json = HttpHelper
											.HttpGetConnHelp(
													getActivity(),
													"/api/doctor/my/docIntro/eduAdd?",
													param, null);
									Map<String, Object> map = JSONUtil
											.getMap(json.toString());
									Message msg = mhandler.obtainMessage();
									msg.what = SAVE;
									msg.obj = map;
									mhandler.sendMessage(msg);
								}
							}.start();

						}
					}
				}
			}
		});
		// 展示历史教育经历信息
		if (eduID != null) {
			// Edit mode: the stored entry is fetched and posted as GET_DATA so the handler can
			// fill the form.
			delete.setVisibility(View.VISIBLE);
			new Thread() {
				@Override
				public void run() {
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("resultType", "json");
					param.put("token", PublicParams.Token);
					param.put("eduID", eduID);
					JSONObject json = HttpHelper
							.HttpGetConnHelp(
									getActivity(),
									"/api/doctor/my/docIntro/eduDetail?", param,
									null);
					Map<String, Object> map = JSONUtil.getMap(json.toString());
					Message msg = mhandler.obtainMessage();
					msg.what = GET_DATA;
					msg.obj = map;
					mhandler.sendMessage(msg);
				}
			}.start();
		}
		return view;
	}

	private class MyPopupWindow extends PopupWindow {
		ListView listview;
		PopupWindow myPW;

		/**
		 * Builds a fresh PopupWindow on each call, sized to the tapped view's width with
		 * wrap-content height. It is focusable and touchable outside, with an opaque white
		 * background, so a tap outside it dismisses it.
		 */
		public void show(final View v, final String[] list) {
			LayoutInflater mLayoutInflater = LayoutInflater
					.from(getActivity());
			View layout = mLayoutInflater.inflate(
					R.layout.list_activity_whitebg, null);
			myPW = new PopupWindow(layout, v.getWidth(),
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			myPW.setFocusable(true);
			myPW.setBackgroundDrawable(new ColorDrawable(Color.argb(255, 255,
					255, 255)));
			/** 设置点击窗口外边窗口消失 */
			myPW.setOutsideTouchable(true);
			listview = (ListView) layout.findViewById(R.id.listView1);
			listview.setAdapter(new ArrayAdapter<String>(getActivity(),
					R.layout.spinner_itme, list));
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					((TextView) v).setText(list[position]);
					// The list passed in from the degree field is eduresults, so position indexes
					// both parallel arrays directly; for example position 2 stores eduresults[2]
					// and eduresultsID[2].
					eduresult = eduresults[position];
					eduresultID = eduresultsID[position];

					myPW.dismiss();
				}

			});
			/** 显示窗口的位置 */
			if (!myPW.isShowing()) {
				// Drops the list down directly below the tapped field.
				myPW.showAsDropDown(v);
			}
		}
	}

	/**
	 * Creates a new CustomProgress on each call and keeps only the latest, which is the one
	 * hideProgressDialog stops.
	 */
	private void showProgressDialog(String title) {
		progressDialog = new CustomProgress(getActivity(), title, true);
		progressDialog.startProgressDialog();
	}

	private void hideProgressDialog() {
		if (progressDialog != null)
			progressDialog.stopProgressDialog();
	}

	/**
	 * Handles the maps posted by worker threads. A retCode of 0 shows the server's retMsg, 1 means
	 * success, and any other value produces no visible reaction.
	 */
	public Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_DATA:
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					// The data entry is itself re-parsed from its string form. Restoring eduresult
					// and eduresultID lets save pass validation without reopening the degree
					// popup.
					datamap = JSONUtil.getMap(((Map<String, Object>) msg.obj)
							.get("data").toString());
					edu_name.setText(datamap.get("eduName").toString());
					edu_result.setText(datamap.get("eduResult").toString());
					notes.setText(datamap.get("eduIntroduction").toString());
					start_time.setText(datamap.get("eduStartDate").toString());
					end_time.setText(datamap.get("eduEndDate").toString());

					eduresult = datamap.get("eduResult").toString();
					eduresultID = datamap.get("eduResultID").toString();
				}

				break;
			case SAVE:
				// Loading shows no progress dialog, so only SAVE and DELETE hide one.
				hideProgressDialog();
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					Utils.showToast(getActivity(), "保存成功");
					// The fragment may have been detached before the response arrived; in that
					// case the back navigation and the list refresh are skipped.
					if (getActivity() != null) {
						getActivity().onBackPressed();
						if (frag != null) {
							// The list refresh runs after popping back, so MainFragment reloads
							// entries that include this change.
							frag.getEduList();
						}
					}
				}

				break;
			case DELETE:
				hideProgressDialog();
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					Utils.showToast(getActivity(), "删除成功");
					if (getActivity() != null) {
						getActivity().onBackPressed();
						if (frag != null) {
							frag.getEduList();
						}
					}
				}

			// DELETE has no break of its own and falls through to here, which only breaks.
			default:
				break;
			}
		}
	};
}
