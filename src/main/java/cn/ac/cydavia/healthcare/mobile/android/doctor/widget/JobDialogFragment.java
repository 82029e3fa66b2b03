/*
 * Shows a title-less dialog with one edit field for a job title, prefilled from the "job"
 * argument. On confirm it hands the typed text back through JobInputListener to the
 * ToBeConfromFragment passed at construction, then closes.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.widget;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.tobeconfirm.ToBeConfromFragment;

/**
 * 输入"职务"的Dialog
 */
public class JobDialogFragment extends DialogFragment {

	private EditText edt_jobdialogFragment_job;// 职务编辑框
	/**
	 * Receives the result; it must implement JobInputListener, or the cast on confirm throws
	 * ClassCastException.
	 */
	private ToBeConfromFragment momfragment;

	public JobDialogFragment() {
	}

	/**
	 * momfragment is set only here, so a recreated dialog has none; info is kept as the
	 * arguments.
	 */
	public JobDialogFragment(ToBeConfromFragment baseInfoFragment, Bundle info) {
		momfragment = baseInfoFragment;
		setArguments(info);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Done here, before the dialog's content is set, so its window is built without a title
		// area.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置无标题

		View view = inflater.inflate(R.layout.ly_jobdialogfragment, container,false);
		Button btn_sure_edit = (Button) view.findViewById(R.id.btn_jobdialogFragment_sure);
		edt_jobdialogFragment_job = (EditText) view.findViewById(R.id.edt_jobdialogFragment_job);
		// The arguments (info) must be non-null. Their "job" value prefills the field.
		edt_jobdialogFragment_job.setText(getArguments().getString("job"));
		btn_sure_edit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				JobInputListener listener = (JobInputListener) momfragment;
				// The text is passed as typed, possibly empty; dismiss runs only after the
				// listener returns.
				listener.onJobInputComplete(edt_jobdialogFragment_job.getText().toString());
				dismiss();
			}
		});
		return view;

	}

	/**
	 * 向调用的Fragment传递消息的回调函数
	 */
	public interface JobInputListener {
		public void onJobInputComplete(String job);
	}

}
