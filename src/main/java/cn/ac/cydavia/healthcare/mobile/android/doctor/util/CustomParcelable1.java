/*
 * Wraps one row Map so it can travel in an Intent. Writing turns values a Parcel cannot write into
 * strings through CustomParcelable2.toParcelRow. Reading rebuilds a HashMap using this class's
 * loader.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * 在 Intent/Bundle 中传递一行数据(一个 Map，如一封感谢信)。取回时是 HashMap。
 */
public class CustomParcelable1 implements Parcelable {

	private Map<String, Object> map;

	public CustomParcelable1(Map<String, Object> map) {
		// Null becomes an empty map, so getMap never returns null.
		this.map = map != null ? map : new HashMap<String, Object>();
	}

	public Map<String, Object> getMap() {
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeMap(CustomParcelable2.toParcelRow(map));
	}

	public static final Parcelable.Creator<CustomParcelable1> CREATOR = new Parcelable.Creator<CustomParcelable1>() {
		@SuppressWarnings("unchecked")
		@Override
		public CustomParcelable1 createFromParcel(Parcel source) {
			// Uses this class's loader so Parcelable values stored in the map can be re-created.
			HashMap<String, Object> map = source.readHashMap(CustomParcelable1.class.getClassLoader());
			return new CustomParcelable1(map);
		}

		@Override
		public CustomParcelable1[] newArray(int size) {
			return new CustomParcelable1[size];
		}
	};
}
