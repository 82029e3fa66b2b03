/*
 * Stand-in for the clinic backend, which can't be had: a small working replacement on the JDK's
 * HttpServer. It keeps an in-memory store seeded from stubs/server/seed.json, listens on
 * 127.0.0.1 at the port of the app's setting (R.string.server_url in
 * src/main/res/values/config.xml) and answers {"retCode":1,"retMsg":"","data":...} (retMsg is the
 * action's message where a screen shows it) or {"retCode":0,"retMsg":"<reason>"}. Verification codes stand in for the SMS/mail gateway: they are
 * printed on the console and kept in codes. Each area's endpoints live in an *Api class.
 * Run alone: java -cp ... stubserver.ClinicServer
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ClinicServer {

	/** One endpoint: reads the request, returns the reply's data (or throws Fail). */
	public interface Handler {
		Object handle(Req req) throws Exception;
	}

	/** A refused request: its message becomes retMsg. */
	public static class Fail extends Exception {
		public Fail(String msg) {
			super(msg);
		}
	}

	public final JSONObject db;
	public final Map<String, String> codes = new HashMap<String, String>();
	public final Map<String, Integer> tokens = new HashMap<String, Integer>();
	public final File uploads;
	/** How many API requests have been answered. */
	public volatile int requests;
	/** Each API request's path and query, as sent. */
	public final List<String> urls = new CopyOnWriteArrayList<String>();
	private final Map<String, Handler> handlers = new HashMap<String, Handler>();
	private final Random random = new Random();
	private HttpServer http;
	private int nextId = 100000;

	public ClinicServer() throws Exception {
		db = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()), StandardCharsets.UTF_8));
		uploads = Files.createTempDirectory("clinic-uploads").toFile();
		// the seeded members' picture
		Files.copy(new File("src/main/res/drawable/no_head.png").toPath(), new File(uploads, "none.png").toPath());
		LoginApi.register(this);
		WorkApi.register(this);
		MineApi.register(this);
		BedApi.register(this);
		FriendApi.register(this);
		SettingApi.register(this);
		HomeApi.register(this);
		InfoApi.register(this);
	}

	public static int port() throws IOException {
		String config = new String(Files.readAllBytes(new File("src/main/res/values/config.xml").toPath()), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("server_url\"[^>]*>http://127\\.0\\.0\\.1:(\\d+)<").matcher(config);
		if (!m.find()) {
			throw new IOException("server_url not found in config.xml");
		}
		return Integer.parseInt(m.group(1));
	}

	public ClinicServer start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
		http.createContext("/", this::serve);
		http.start();
		return this;
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
		}
	}

	public void on(String path, Handler handler) {
		handlers.put(path, handler);
	}

	public synchronized int newId() {
		return ++nextId;
	}

	/** Makes a verification code for a phone or e-mail address and hands it to the gateway stand-in. */
	public String sendCode(String target) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(target, code);
		System.out.println("[sms/mail gateway] code for " + target + ": " + code);
		return code;
	}

	/** Checks a code and uses it up; a wrong or stale code is refused. */
	public void checkCode(String target, String code) throws Fail {
		if (code == null || !code.equals(codes.get(target))) {
			throw new Fail("验证码错误或已过期");
		}
		codes.remove(target);
	}

	public String issueToken(int memberID) {
		String token = Long.toHexString(random.nextLong()) + memberID;
		tokens.put(token, memberID);
		return token;
	}

	public JSONArray table(String name) throws JSONException {
		JSONArray t = db.optJSONArray(name);
		if (t == null) {
			t = new JSONArray();
			db.put(name, t);
		}
		return t;
	}

	/** First row of a table whose field equals the value (compared as text), or null. */
	public JSONObject find(String table, String field, Object value) throws JSONException {
		JSONArray t = table(table);
		for (int i = 0; i < t.length(); i++) {
			JSONObject row = t.getJSONObject(i);
			if (row.has(field) && String.valueOf(row.get(field)).equals(String.valueOf(value))) {
				return row;
			}
		}
		return null;
	}

	/** All rows of a table whose field equals the value (compared as text). */
	public JSONArray filter(String table, String field, Object value) throws JSONException {
		JSONArray out = new JSONArray();
		JSONArray t = table(table);
		for (int i = 0; i < t.length(); i++) {
			JSONObject row = t.getJSONObject(i);
			if (row.has(field) && String.valueOf(row.get(field)).equals(String.valueOf(value))) {
				out.put(row);
			}
		}
		return out;
	}

	public boolean remove(String table, String field, Object value) throws JSONException {
		JSONArray t = table(table);
		for (int i = t.length() - 1; i >= 0; i--) {
			if (String.valueOf(t.getJSONObject(i).opt(field)).equals(String.valueOf(value))) {
				t.remove(i);
				return true;
			}
		}
		return false;
	}

	public JSONObject member(int memberID) throws JSONException {
		return find("members", "memberID", memberID);
	}

	/** One page of rows: {list, pageNumber, pageSize, totalRow, totalPage, firstPage, lastPage}. */
	public static JSONObject page(JSONArray rows, int pageNumber, int pageSize) throws JSONException {
		int total = rows.length();
		int pages = Math.max(1, (total + pageSize - 1) / pageSize);
		if (pageNumber < 1) {
			pageNumber = 1;
		}
		JSONArray list = new JSONArray();
		for (int i = (pageNumber - 1) * pageSize; i < Math.min(total, pageNumber * pageSize); i++) {
			list.put(rows.get(i));
		}
		JSONObject page = new JSONObject();
		page.put("list", list);
		page.put("pageNumber", pageNumber);
		page.put("pageSize", pageSize);
		page.put("totalRow", total);
		page.put("totalPage", pages);
		page.put("firstPage", pageNumber == 1);
		page.put("lastPage", pageNumber >= pages);
		return page;
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			serveJson(ex);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private void serveJson(HttpExchange ex) throws IOException, JSONException {
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/upload/")) {
			File f = new File(uploads, path.substring("/upload/".length()));
			byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
			ex.sendResponseHeaders(f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			if (body.length > 0) {
				ex.getResponseBody().write(body);
			}
			ex.close();
			return;
		}
		requests++;
		urls.add(ex.getRequestURI().toString());
		JSONObject reply = new JSONObject();
		try {
			Req req = new Req(this, ex);
			Handler h = handlers.get(path);
			if (h == null) {
				throw new Fail("接口不存在: " + path);
			}
			Object data;
			synchronized (this) {
				data = h.handle(req);
			}
			reply.put("retCode", 1);
			reply.put("retMsg", req.done);
			reply.put("data", data == null ? JSONObject.NULL : data);
		} catch (Fail e) {
			reply.put("retCode", 0);
			reply.put("retMsg", e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			reply.put("retCode", 0);
			reply.put("retMsg", "服务器错误: " + e);
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** A request's parameters (query, urlencoded or multipart form) and uploaded files. */
	public static class Req {
		public final ClinicServer server;
		public final Map<String, String> params = new HashMap<String, String>();
		public final Map<String, File> files = new HashMap<String, File>();
		/** The success reply's retMsg, for the actions whose screens show it. */
		public String done = "";

		Req(ClinicServer server, HttpExchange ex) throws IOException {
			this.server = server;
			parseQuery(ex.getRequestURI().getRawQuery());
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(bytes.toByteArray(), type.substring(type.indexOf("boundary=") + 9));
			} else if (bytes.size() > 0) {
				parseQuery(bytes.toString(StandardCharsets.UTF_8));
			}
		}

		private void parseQuery(String query) {
			if (query == null) {
				return;
			}
			for (String pair : query.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}

		private void parseMultipart(byte[] body, String boundary) throws IOException {
			String text = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : text.split("--" + Pattern.quote(boundary))) {
				int head = part.indexOf("\r\n\r\n");
				if (head < 0) {
					continue;
				}
				String headers = part.substring(0, head);
				String content = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
				if (!name.find()) {
					continue;
				}
				Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
				if (file.find()) {
					File f = new File(server.uploads, server.newId() + "_" + file.group(1).replaceAll("[^A-Za-z0-9._-]", "_"));
					Files.write(f.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
					files.put(name.group(1), f);
				} else {
					params.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				}
			}
		}

		public String get(String name) {
			return params.get(name);
		}

		/** A parameter that must be given and not empty. */
		public String need(String name) throws Fail {
			String v = params.get(name);
			if (v == null || v.trim().isEmpty()) {
				throw new Fail("缺少参数 " + name);
			}
			return v;
		}

		public int num(String name, int def) {
			try {
				return Integer.parseInt(params.get(name).trim());
			} catch (Exception e) {
				return def;
			}
		}

		/** The member that the token names; refused without a valid token. */
		public JSONObject me() throws Fail, JSONException {
			Integer id = server.tokens.get(params.get("token"));
			if (id == null) {
				throw new Fail("登录已失效，请重新登录");
			}
			return server.member(id);
		}

		public int myID() throws Fail, JSONException {
			return me().getInt("memberID");
		}

		/** Stores an uploaded file and returns its url (relative to the server root). */
		public String saveUpload(String field) throws Fail {
			File f = files.get(field);
			if (f == null) {
				throw new Fail("没有上传文件");
			}
			return "/upload/" + f.getName();
		}
	}

	public static void main(String[] args) throws Exception {
		new ClinicServer().start();
		System.out.println("clinic backend stand-in on 127.0.0.1:" + port());
	}
}
