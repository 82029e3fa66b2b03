/*
 * Sends HTTP requests to a base address read once when the class loads, and parses each response
 * body as a JSONObject. The GET helper puts url-encoded parameters in the query. The form POST
 * sends the same encoding as its body, and the multipart POST sends each parameter as a text part
 * followed by one file part. All three share open() and read(), and any exception becomes
 * failed()'s object with retCode 0.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

import android.content.Context;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;

/**
 * 网络请求: 服务器地址 SURL 取自设置 R.string.server_url (不以 "/" 结尾).
 * 请求失败时返回 {retCode:0, retMsg:...}, 从不返回 null.
 */
public class HttpHelper {

	/**
	 * Set by the static initializer, so ThisAPP.getAppContext() must already return a context when
	 * this class is first used. Because the field is public and not final, reassigning it
	 * redirects every later request.
	 */
	public static String SURL = ThisAPP.getAppContext().getString(R.string.server_url);

	private static final String BOUNDARY = "----ClinicFormBoundary7MA4YWxkTrZu0gW";

	public static JSONObject HttpGetConnHelp(Context context, String path, Map<String, String> params, Object obj) {
		try {
			StringBuilder url = new StringBuilder(SURL).append(path);
			if (params != null && !params.isEmpty()) {
				char last = url.charAt(url.length() - 1);
				// Adds a separator only when the URL does not already end in one. With path
				// "/list?type=4" and params {page=2}, the last character is '4' and the path holds
				// '?', so '&' is used, giving "/list?type=4&page=2".
				if (last != '?' && last != '&') {
					url.append(path.contains("?") ? '&' : '?');
				}
				url.append(form(params));
			}
			HttpURLConnection conn = open(url.toString());
			return read(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return failed(e);
		}
	}

	/** 与 HttpGetConnHelp 相同的参数, 但放在 POST 请求体中: 密码等不进 URL (及服务器/代理日志) */
	public static JSONObject HttpPostConnHelp(Context context, String path, Map<String, String> params, Object obj) {
		try {
			HttpURLConnection conn = open(SURL + path);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// Headers and setDoOutput must be set before getOutputStream, which connects. A null
			// params map makes form() throw, which ends in failed().
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form(params).getBytes("UTF-8"));
			out.close();
			return read(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return failed(e);
		}
	}

	public static JSONObject HttpPostConnHelp(File file, String fileField, String path, Map<String, String> params) {
		try {
			HttpURLConnection conn = open(SURL + path);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
							+ "\"\r\n\r\n" + (entry.getValue() == null ? "" : entry.getValue()) + "\r\n").getBytes("UTF-8"));
				}
			}
			// The file part comes last, so the closing delimiter written after the copy loop ends
			// the body.
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			FileInputStream in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.flush();
			out.close();
			return read(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return failed(e);
		}
	}

	/** 清除保存的登录信息, 登录页不再自动登录 */
	public static void clearLoggedInfo() {
		SharedPreferencesUtil.setToken("");
		PublicParams.Token = "";
	}

	private static String form(Map<String, String> params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Pairs follow the map's iteration order. An empty map gives "", and {name=a b,
			// note=null} gives "name=a+b&note=", since spaces encode as '+' and a null value
			// becomes empty.
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
		}
		return form.toString();
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(PublicParams.LoadingWatingTime);
		conn.setReadTimeout(PublicParams.LoadingWatingTime);
		return conn;
	}

	private static JSONObject read(HttpURLConnection conn) throws Exception {
		// getResponseCode sends the request. Codes of 400 and up are read from the error stream,
		// which may be null; that leaves an empty body, JSONObject rejects it, and the caller
		// returns failed().
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while (in != null && (len = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, len);
		}
		conn.disconnect();
		return new JSONObject(bytes.toString("UTF-8"));
	}

	private static JSONObject failed(Exception e) {
		JSONObject json = new JSONObject();
		try {
			json.put("retCode", 0);
			json.put("retMsg", "网络连接失败");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return json;
	}
}
