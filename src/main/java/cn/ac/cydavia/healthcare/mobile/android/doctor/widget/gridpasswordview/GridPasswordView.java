package cn.ac.cydavia.healthcare.mobile.android.doctor.widget.gridpasswordview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 6位密码输入框：一排6个格子显示圆点（或可见时显示字符），
 * 输入由一个看不见的 EditText 接收。全部在代码里创建，不需要自定义属性。
 */
public class GridPasswordView extends LinearLayout implements PasswordView {

	private static final int PASSWORD_LENGTH = 6;
	private static final String DOT = "\u25CF";

	private EditText inputView;
	private TextView[] cells = new TextView[PASSWORD_LENGTH];
	private OnPasswordChangedListener listener;
	private PasswordType passwordType = PasswordType.NUMBER;
	private boolean passwordVisible = false;

	public GridPasswordView(Context context) {
		super(context);
		initViews(context);
	}

	public GridPasswordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public GridPasswordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		// 接收输入的 EditText：1px 宽，文字和背景透明
		inputView = new EditText(context);
		inputView.setBackgroundColor(Color.TRANSPARENT);
		inputView.setTextColor(Color.TRANSPARENT);
		inputView.setCursorVisible(false);
		inputView.setPadding(0, 0, 0, 0);
		inputView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(PASSWORD_LENGTH) });
		applyInputType();
		addView(inputView, new LayoutParams(1, LayoutParams.MATCH_PARENT));

		int stroke = dp(1);
		for (int i = 0; i < PASSWORD_LENGTH; i++) {
			TextView cell = new TextView(context);
			cell.setGravity(Gravity.CENTER);
			cell.setTextColor(Color.parseColor("#333333"));
			cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			GradientDrawable border = new GradientDrawable();
			border.setColor(Color.WHITE);
			border.setStroke(stroke, Color.parseColor("#CCCCCC"));
			cell.setBackgroundDrawable(border);
			LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
			if (i > 0) {
				// 相邻格子共用一条边框
				lp.leftMargin = -stroke;
			}
			addView(cell, lp);
			cells[i] = cell;
		}

		inputView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String psw = s.toString();
				refreshCells(psw);
				if (listener != null) {
					listener.onChanged(psw);
					if (psw.length() == PASSWORD_LENGTH) {
						listener.onMaxLength(psw);
					}
				}
			}
		});

		// 点击任意格子：让 EditText 获得焦点并弹出键盘
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				inputView.requestFocus();
				InputMethodManager imm = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	private void refreshCells(String psw) {
		for (int i = 0; i < PASSWORD_LENGTH; i++) {
			if (i < psw.length()) {
				cells[i].setText(passwordVisible ? String.valueOf(psw.charAt(i)) : DOT);
			} else {
				cells[i].setText("");
			}
		}
	}

	private void applyInputType() {
		int type;
		switch (passwordType) {
		case TEXT:
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			break;
		case TEXTVISIBLE:
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
			break;
		case TEXTWEB:
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
			break;
		case NUMBER:
		default:
			type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
			break;
		}
		inputView.setInputType(type);
	}

	@Override
	public void clearPassword() {
		inputView.setText("");
	}

	@Override
	public String getPassWord() {
		return inputView.getText().toString();
	}

	@Override
	public void setOnPasswordChangedListener(OnPasswordChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public void setPassword(String str) {
		if (str == null) {
			str = "";
		}
		if (str.length() > PASSWORD_LENGTH) {
			str = str.substring(0, PASSWORD_LENGTH);
		}
		inputView.setText(str);
		// 监听器可能已在回调里清空了输入，所以按当前长度放光标
		inputView.setSelection(inputView.getText().length());
	}

	@Override
	public void setPasswordType(PasswordType passwordType) {
		this.passwordType = passwordType == null ? PasswordType.NUMBER : passwordType;
		applyInputType();
	}

	@Override
	public void setPasswordVisibility(boolean visible) {
		passwordVisible = visible;
		refreshCells(getPassWord());
	}

	@Override
	public void togglePasswordVisibility() {
		setPasswordVisibility(!passwordVisible);
	}

	/**
	 * 密码变化时回调；输满6位时另调 onMaxLength。
	 */
	public interface OnPasswordChangedListener {
		void onChanged(String psw);

		void onMaxLength(String psw);
	}
}
