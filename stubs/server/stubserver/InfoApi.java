/*
 * Stand-in for the clinic backend (see ClinicServer): the endpoints of this area, the doctor's
 * information release (docDynamic): announcements (table docNotes) and papers (table geArticles),
 * each per doctor, newest first, 10 to a page. Covers go through /api/common/file/uploadImage
 * (LoginApi). The seeded papers' pictures are written into the upload folder at start.
 */
package stubserver;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoApi {

	static final int PAGE_SIZE = 10;

	/** A small PNG: the seeded covers and the picture in the seeded papers' bodies. */
	static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";

	static void register(final ClinicServer s) throws Exception {
		for (String name : new String[] { "info_cover.png", "info_figure.png" }) {
			Files.write(new File(s.uploads, name).toPath(), Base64.getDecoder().decode(PNG));
		}

		s.on("/api/doctor/my/docDynamic/listNotice", req -> {
			return listPage(s, "docNotes", "notesID", req.myID(), req.num("pageNumber", 1));
		});
		s.on("/api/doctor/my/docDynamic/saveNotice", req -> {
			int me = req.myID();
			String content = req.need("docNotes.notesContent");
			if (content.length() > 200) {
				throw new ClinicServer.Fail("公告内容不能超过200字");
			}
			JSONObject row = new JSONObject();
			row.put("notesID", s.newId());
			row.put("doctorID", me);
			row.put("notesContent", content);
			row.put("createTime", now());
			row.put("isDeleted", 0);
			s.table("docNotes").put(row);
			return row;
		});
		s.on("/api/doctor/my/docDynamic/deleteNotice", req -> {
			mine(s, "docNotes", "notesID", req.need("id"), req.myID(), "公告不存在");
			s.remove("docNotes", "notesID", req.get("id"));
			return null;
		});

		s.on("/api/doctor/my/docDynamic/listArticle", req -> {
			JSONObject page = listPage(s, "geArticles", "articleID", req.myID(), req.num("pageNumber", 1));
			JSONArray rows = page.getJSONArray("geArticles");
			JSONArray out = new JSONArray();
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				JSONObject item = new JSONObject();
				for (String key : new String[] { "articleID", "articleName", "createTime", "articleSummary", "preView" }) {
					item.put(key, row.get(key));
				}
				out.put(item);
			}
			page.put("geArticles", out);
			return page;
		});
		s.on("/api/doctor/my/docDynamic/saveArticle", req -> {
			JSONObject row = new JSONObject();
			row.put("articleID", s.newId());
			row.put("doctorID", req.myID());
			row.put("articleName", req.need("geArticle.articleName"));
			row.put("articleInfo", req.need("geArticle.articleInfo"));
			row.put("articleSummary", req.get("geArticle.articleSummary") == null ? "" : req.get("geArticle.articleSummary"));
			row.put("preView", req.get("geArticle.preView") == null ? "" : req.get("geArticle.preView"));
			row.put("createTime", now());
			s.table("geArticles").put(row);
			return row;
		});
		s.on("/api/doctor/my/docDynamic/detailArticle", req -> {
			JSONObject row = mine(s, "geArticles", "articleID", req.need("id"), req.myID(), "文章不存在");
			JSONObject data = new JSONObject(row.toString());
			// The client fetches the body's pictures with new URL(src): give them the full address.
			data.put("articleInfo", row.getString("articleInfo").replace("src=\"/", "src=\"http://127.0.0.1:" + ClinicServer.port() + "/"));
			return data;
		});
		s.on("/api/doctor/my/docDynamic/deleteArticle", req -> {
			mine(s, "geArticles", "articleID", req.need("id"), req.myID(), "文章不存在");
			s.remove("geArticles", "articleID", req.get("id"));
			return null;
		});
	}

	/** The doctor's rows, newest (highest id) first, one page; the rows go under geArticles. */
	static JSONObject listPage(ClinicServer s, String table, String idField, int me, int pageNumber) throws JSONException {
		JSONArray rows = s.filter(table, "doctorID", me);
		List<JSONObject> sorted = new ArrayList<JSONObject>();
		for (int i = 0; i < rows.length(); i++) {
			sorted.add(rows.getJSONObject(i));
		}
		sorted.sort((a, b) -> Long.compare(b.optLong(idField), a.optLong(idField)));
		JSONObject page = ClinicServer.page(new JSONArray(sorted), pageNumber, PAGE_SIZE);
		page.put("geArticles", page.remove("list"));
		return page;
	}

	/** The row with that id, refused when it is missing or another doctor's. */
	static JSONObject mine(ClinicServer s, String table, String idField, String id, int me, String missing) throws Exception {
		JSONObject row = s.find(table, idField, id);
		if (row == null || row.optInt("doctorID") != me) {
			throw new ClinicServer.Fail(missing);
		}
		return row;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
