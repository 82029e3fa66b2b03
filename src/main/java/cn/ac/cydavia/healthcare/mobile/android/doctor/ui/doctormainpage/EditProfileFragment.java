/*
 * Lets a doctor edit their profile text and save it to the server. The view starts with the
 * profile passed to the constructor, and the save button starts a worker thread. That thread sends
 * the token and the edited text in a GET request, parses the JSON reply into a map, and posts it
 * to mhandler. The handler closes the progress dialog and reports the outcome. On success it
 * leaves the screen and asks the calling MainFragment to reload the profile.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.doctormainpage;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.progressdialog.CustomProgress;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EditProfileFragment extends Fragment {

	RelativeLayout titlebar;
	ImageButton back;
	ImageButton add;
	TextView title;
	EditText profile;// 个人描述
	Button save;// 保存

	String str_profile;
	String memberID;

	MainFragment frag;

	/**
	 * The what code the worker thread puts on its message, so handleMessage can recognise the save
	 * reply.
	 */
	private final int SAVE_RESULT = 10000;

	public Handler mhandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Runs before the switch, so the dialog closes for every reply, including unmatched
			// codes or a detached fragment.
			hideProgressDialog();
			switch (msg.what) {
			
			case SAVE_RESULT:
				// The fragment may be detached by the time the reply arrives, and then there is no
				// activity for toasts or navigation.
				if (getActivity() == null) {
					break;
				}
				// equals compares against a boxed Integer, so a retCode parsed as another type,
				// such as a Long or a String, matches neither branch and nothing is shown.
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					Utils.showToast(getActivity(), "保存成功");
					getActivity().onBackPressed();
					// frag is null when the no-argument constructor was used, so no refresh
					// happens then.
					if (frag != null) {
						frag.getProfile();
					}
				}
				break;
			}
		}

	};
	
	public EditProfileFragment() {
	}

	EditProfileFragment(String str_profile,String memberID, MainFragment frag) {
		this.str_profile = str_profile;
		this.memberID = memberID;
		this.frag = frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.edit_profile, container, false);

		// 标题栏
		titlebar = (RelativeLayout) view.findViewById(R.id.titlebar);
		back = (ImageButton) titlebar.findViewById(R.id.title_img);
		add = (ImageButton) titlebar.findViewById(R.id.imgbtn_titlebar_home);
		title = (TextView) titlebar.findViewById(R.id.tv_acitvity_title);
		title.setText("个人简介");
		back.setImageResource(R.drawable.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		// 标题栏

		profile = (EditText) view.findViewById(R.id.profile);
		save = (Button) view.findViewById(R.id.save);
		
		// With the no-argument constructor str_profile is null, and the field keeps the layout's
		// own text.
		if (str_profile != null) {
			profile.setText(str_profile);
		}
		
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showProgressDialog("正在保存中……");
				new Thread() {
					public void run() {
						HashMap<String, String> param = new HashMap<String, String>();
						param.put("resultType", "json");
						param.put("token", PublicParams.Token);
						param.put("profile", profile.getText().toString());
						
						JSONObject result = HttpHelper.HttpGetConnHelp(getActivity(),
								"/api/doctor/my/docIntro/profileEdit?", param,
								null);
						Map<String, Object> resultMap = JSONUtil.getMap(result
								.toString());
						Message msg = mhandler.obtainMessage();
						msg.what = SAVE_RESULT;
						msg.obj = resultMap;
						mhandler.sendMessage(msg);
						
					};
				}.start();
			}
		});
		
		return view;
	}

	/**
	 * Each showProgressDialog replaces this reference, so hideProgressDialog stops only the most
	 * recent dialog.
	 */
	CustomProgress progressDialog = null;

	private void showProgressDialog(String message) {
		progressDialog = new CustomProgress(getActivity(), message, true);
		progressDialog.startProgressDialog();
	}

	private void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.stopProgressDialog();
		}
	}
}
