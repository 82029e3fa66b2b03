/*
 * Turns JSON text into plain Java maps and lists. Top-level objects become HashMaps whose values
 * pass through one shared converter; nested objects and arrays stay as JSONObject and JSONArray.
 * The methods differ on failure: getMap returns null, the two list readers log and return what
 * they built so far, and the string-array reader throws.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 转换: 对象转 HashMap, 数组转 List; 嵌套的对象和数组保留 JSONObject/JSONArray,
 * 其 toString() 仍是 JSON, 可再次解析; JSON null 转为 null.
 */
public class JSONUtil {

	public static Map<String, Object> getMap(String jsonString) {
		try {
			return toMap(new JSONObject(jsonString));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static List<Map<String, Object>> getList(String jsonString) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			JSONArray array = new JSONArray(jsonString);
			for (int i = 0; i < array.length(); i++) {
				// An element that is not an object throws here, so the list keeps only the objects
				// before it.
				list.add(toMap(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	public static List<Object> getJSONArrayToArrayList(String jsonString) {
		List<Object> list = new ArrayList<Object>();
		try {
			JSONArray array = new JSONArray(jsonString);
			for (int i = 0; i < array.length(); i++) {
				list.add(value(array.get(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	public static String[] getJSONArrayToStringArray(String jsonString) throws JSONException {
		JSONArray array = new JSONArray(jsonString);
		String[] strs = new String[array.length()];
		for (int i = 0; i < array.length(); i++) {
			strs[i] = array.getString(i);
		}
		return strs;
	}

	private static HashMap<String, Object> toMap(JSONObject json) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, value(json.get(key)));
		}
		return map;
	}

	private static Object value(Object obj) {
		if (obj == JSONObject.NULL) {
			return null;
		}
		// JSON null becomes Java null, and a Long within int range is narrowed: 5L becomes Integer
		// 5, while 3000000000L stays a Long; Double and nested JSON pass through.
		if (obj instanceof Long && ((Long) obj).longValue() == ((Long) obj).intValue()) {
			return Integer.valueOf(((Long) obj).intValue());
		}
		return obj;
	}
}
