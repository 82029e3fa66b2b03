/*
 * Fits a list of Maps to the string-list dialog by turning each row's key value into a label
 * before the parent constructor runs. The positions passed to back() therefore index items
 * directly.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.content.Context;

/**
 * 列表选择框：标题 + 一列 Map，每项显示 map.get(key) 的文字，点中一项即关闭，
 * 并把所选位置（即 items 中的下标）交给 OnCustomDialogListener.back(position)。
 */
public class ActivityCustomDialogListMap extends ActivityCustomDialogStrList {

	public ActivityCustomDialogListMap(Context context, String title,
			List<Map<String, Object>> items, String key,
			OnCustomDialogListener customDialogListener) {
		// labels must be static because it runs before the superclass constructor.
		super(context, title, labels(items, key), customDialogListener);
	}

	// 每项显示的文字，与 items 一一对应
	private static List<Object> labels(List<Map<String, Object>> items, String key) {
		List<Object> labels = new ArrayList<Object>();
		for (int i = 0; i < items.size(); i++) {
			// A row without the key gets an empty label, keeping exactly one label per row.
			Object value = items.get(i).get(key);
			labels.add(value == null ? "" : value.toString());
		}
		return labels;
	}
}
