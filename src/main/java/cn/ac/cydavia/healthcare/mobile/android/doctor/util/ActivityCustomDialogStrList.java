/*
 * A titled dialog that lists items through a plain ArrayAdapter. The constructor only stores the
 * title, items and listener; onCreate builds the views when the dialog is first shown. A row click
 * dismisses the dialog before calling back, so the listener may open another dialog or screen.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;

/**
 * 列表选择框：标题 + 一列文字（每项显示 toString()），点中一项即关闭，
 * 并把所选位置交给 OnCustomDialogListener.back(position)。
 */
public class ActivityCustomDialogStrList extends Dialog {

	private String title;
	/**
	 * Each element is shown through its toString().
	 */
	private List<Object> items;
	/**
	 * Must be non-null, since a row click calls it without a check.
	 */
	private OnCustomDialogListener customDialogListener;

	public interface OnCustomDialogListener {
		public void back(int position);
	}

	public ActivityCustomDialogStrList(Context context, String title,
			List<Object> items, OnCustomDialogListener customDialogListener) {
		super(context);
		this.title = title;
		this.items = items;
		this.customDialogListener = customDialogListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android only accepts window feature requests
		// before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_custom_dialog_str_list);

		// 标题
		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText(title);

		// 列表
		ListView listView = (ListView) findViewById(R.id.lv_dialog_list);
		listView.setAdapter(new ArrayAdapter<Object>(getContext(),
				android.R.layout.simple_list_item_1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The stock simple_list_item_1 row is a TextView, so the cast holds. Colour and
				// size are reapplied on every call, recycled rows included.
				TextView tv = (TextView) super.getView(position, convertView, parent);
				tv.setTextColor(Color.parseColor("#333333"));
				tv.setTextSize(16);
				return tv;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dismiss();
				// The list has no header, so position is the index into items.
				customDialogListener.back(position);
			}
		});
	}

}
