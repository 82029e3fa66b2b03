/*
 * Parcels a list of row Maps as a count followed by one map per row. Each row is first copied
 * through toParcelRow, and reading builds HashMaps back in the same order. The two sides must stay
 * in step, because the count written first is what createFromParcel loops over.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 在 Intent/Bundle 中传递一个列表，每行一个 Map(如医院、科室列表)。取回时每行都是 HashMap。
 */
public class CustomParcelable2 implements Parcelable {

	private List<Map<String, Object>> list;

	public CustomParcelable2(List<Map<String, Object>> list) {
		// Null becomes an empty list, so writeToParcel always has a size to write.
		this.list = list != null ? list : new ArrayList<Map<String, Object>>();
	}

	public List<Map<String, Object>> getList() {
		return list;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(list.size());
		for (Map<String, Object> row : list) {
			dest.writeMap(toParcelRow(row));
		}
	}

	/**
	 * Parcel 只能写可序列化的值：JSONObject/JSONArray 等写成其 JSON 文本。
	 */
	static Map<String, Object> toParcelRow(Map<String, Object> row) {
		// Works on a copy, so the caller's row keeps its original objects. For example, a
		// JSONObject value arrives on the other side as its JSON string.
		HashMap<String, Object> copy = new HashMap<String, Object>();
		if (row == null) {
			return copy;
		}
		for (Map.Entry<String, Object> e : row.entrySet()) {
			Object v = e.getValue();
			// Nulls and Serializable or Parcelable values are kept as they are.
			if (v == null || v instanceof java.io.Serializable || v instanceof Parcelable) {
				copy.put(e.getKey(), v);
			} else {
				copy.put(e.getKey(), v.toString());
			}
		}
		return copy;
	}

	public static final Parcelable.Creator<CustomParcelable2> CREATOR = new Parcelable.Creator<CustomParcelable2>() {
		@SuppressWarnings("unchecked")
		@Override
		public CustomParcelable2 createFromParcel(Parcel source) {
			// Reads the count written first; a mismatch would shift every later row.
			int size = source.readInt();
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < size; i++) {
				HashMap<String, Object> row = source.readHashMap(CustomParcelable2.class.getClassLoader());
				rows.add(row);
			}
			return new CustomParcelable2(rows);
		}

		@Override
		public CustomParcelable2[] newArray(int size) {
			return new CustomParcelable2[size];
		}
	};
}
