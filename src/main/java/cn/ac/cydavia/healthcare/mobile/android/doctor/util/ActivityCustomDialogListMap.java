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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;

/**
 * 列表选择框：标题 + 一列 Map，每项显示 map.get(key) 的文字，点中一项即关闭，
 * 并把所选位置（即 items 中的下标）交给 OnCustomDialogListener.back(position)。
 */
public class ActivityCustomDialogListMap extends Dialog {

	private String title;
	private List<Map<String, Object>> items;
	private String key;
	private OnCustomDialogListener customDialogListener;

	public interface OnCustomDialogListener {
		public void back(int position);
	}

	public ActivityCustomDialogListMap(Context context, String title,
			List<Map<String, Object>> items, String key,
			OnCustomDialogListener customDialogListener) {
		super(context);
		this.title = title;
		this.items = items;
		this.key = key;
		this.customDialogListener = customDialogListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_custom_dialog_list_map);

		// 标题
		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText(title);

		// 每项显示的文字，与 items 一一对应
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < items.size(); i++) {
			Object value = items.get(i).get(key);
			labels.add(value == null ? "" : value.toString());
		}

		ListView listView = (ListView) findViewById(R.id.lv_dialog_list);
		listView.setAdapter(new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_1, labels) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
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
				customDialogListener.back(position);
			}
		});
	}

}
