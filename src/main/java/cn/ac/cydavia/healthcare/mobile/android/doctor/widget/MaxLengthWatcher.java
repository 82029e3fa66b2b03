package cn.ac.cydavia.healthcare.mobile.android.doctor.widget;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

/**
 * 输入字数限制：超过 maxLen 时截掉多出的部分并提示。
 */
public class MaxLengthWatcher implements TextWatcher {

	private Activity activity;
	private int maxLen;
	private EditText editText;

	public MaxLengthWatcher(Activity activity, int maxLen, EditText editText) {
		this.activity = activity;
		this.maxLen = maxLen;
		this.editText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (s.length() > maxLen) {
			// delete 会再次触发本方法，那时长度已不超限
			s.delete(maxLen, s.length());
			editText.setSelection(s.length());
			Utils.showToast(activity, "最多只能输入" + maxLen + "个字");
		}
	}
}
