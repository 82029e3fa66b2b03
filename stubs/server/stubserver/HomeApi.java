/*
 * Stand-in for the clinic backend (see ClinicServer): the endpoints of this area, the home tab:
 * ads (seed table "ads"; their pictures are drawn at start into the upload folder, which the
 * server serves), the online service member, the recent chat contacts (from the shared "chats"
 * table; a deleted contact is kept in "recentHidden" until a newer message) and adding a friend
 * from a scanned QR code (shared "friends" table).
 */
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeApi {

	private static final Color[] AD_COLORS = { new Color(0x3F88C5), new Color(0x44AF69), new Color(0xF4A259) };

	static void register(final ClinicServer s) {
		drawAdPictures(s);

		s.on("/api/member/ad", req -> {
			String position = req.get("adPosition");
			int num = req.num("num", 0);
			JSONArray out = new JSONArray();
			JSONArray ads = s.table("ads");
			for (int i = 0; i < ads.length() && (num <= 0 || out.length() < num); i++) {
				JSONObject ad = ads.getJSONObject(i);
				if (position == null || position.equals(ad.optString("adPosition"))) {
					out.put(ad);
				}
			}
			return out;
		});

		s.on("/api/common/chat/onlineService", req -> {
			req.me();
			JSONObject m = s.find("members", "roleIDs", "9");
			if (m == null) {
				throw new ClinicServer.Fail("暂无在线客服");
			}
			JSONObject data = new JSONObject();
			data.put("memberID", m.get("memberID"));
			data.put("nickName", m.optString("nickName"));
			data.put("pictureUrl", m.optString("pictureUrl"));
			return data;
		});

		s.on("/api/common/chat/getRecents", req -> {
			int me = req.myID();
			final Map<Integer, JSONObject> last = lastMessages(s, me);
			List<Integer> partners = new ArrayList<Integer>(last.keySet());
			partners.sort((a, b) -> newer(last.get(b), last.get(a)) ? 1 : newer(last.get(a), last.get(b)) ? -1 : 0);
			JSONArray out = new JSONArray();
			for (int other : partners) {
				JSONObject hidden = hiddenRow(s, me, other);
				JSONObject m = s.member(other);
				if (m == null || (hidden != null && last.get(other).optLong("contentID") <= hidden.optLong("contentID"))) {
					continue;
				}
				JSONObject row = new JSONObject();
				row.put("friendsID", other);
				row.put("friendsName", m.optString("nickName"));
				row.put("pictureUrl", m.optString("pictureUrl"));
				out.put(row);
			}
			return out;
		});

		s.on("/api/common/chat/recentDelete", req -> {
			int me = req.myID();
			int other = Integer.parseInt(req.need("friendsID").trim());
			JSONObject msg = lastMessages(s, me).get(other);
			JSONObject hidden = hiddenRow(s, me, other);
			if (hidden == null) {
				hidden = new JSONObject();
				hidden.put("doctorID", me);
				hidden.put("friendsID", other);
				s.table("recentHidden").put(hidden);
			}
			hidden.put("contentID", msg == null ? 0 : msg.optLong("contentID"));
			return null;
		});

		s.on("/api/doctor/friend/addFriendForceAsDoctor", req -> {
			int me = req.myID();
			String cmd = req.need("cmd");
			JSONObject m = s.member(req.num("memberID", 0));
			if (m == null) {
				throw new ClinicServer.Fail("用户不存在");
			}
			int id = m.getInt("memberID");
			if (id == me) {
				throw new ClinicServer.Fail("不能添加自己为好友");
			}
			List<String> roles = Arrays.asList(m.optString("roleIDs").split(","));
			String type;
			if (cmd.equals("doctorPage") && roles.contains("5")) {
				type = "doctor";
			} else if (cmd.equals("userPage") && roles.contains("1")) {
				type = "patient";
			} else {
				throw new ClinicServer.Fail("二维码与用户不符");
			}
			if (friendRow(s, me, id) != null) {
				throw new ClinicServer.Fail("对方已经是您的好友");
			}
			addFriend(s, me, id, type);
			if (type.equals("doctor") && friendRow(s, id, me) == null) {
				addFriend(s, id, me, type);
			}
			return null;
		});
	}

	/** The newest message with each member this one chatted with. */
	private static Map<Integer, JSONObject> lastMessages(ClinicServer s, int me) throws JSONException {
		Map<Integer, JSONObject> last = new HashMap<Integer, JSONObject>();
		JSONArray chats = s.table("chats");
		for (int i = 0; i < chats.length(); i++) {
			JSONObject c = chats.getJSONObject(i);
			int from = c.optInt("sendMemberID"), to = c.optInt("receiveMemberID");
			if (from != me && to != me) {
				continue;
			}
			int other = from == me ? to : from;
			if (!last.containsKey(other) || newer(c, last.get(other))) {
				last.put(other, c);
			}
		}
		return last;
	}

	private static boolean newer(JSONObject a, JSONObject b) {
		int t = a.optString("createTime").compareTo(b.optString("createTime"));
		return t > 0 || (t == 0 && a.optLong("contentID") > b.optLong("contentID"));
	}

	private static JSONObject hiddenRow(ClinicServer s, int me, int other) throws JSONException {
		for (Object o : iterate(s.filter("recentHidden", "doctorID", me))) {
			if (((JSONObject) o).optInt("friendsID") == other) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	private static JSONObject friendRow(ClinicServer s, int doctorID, int friendsID) throws JSONException {
		for (Object o : iterate(s.filter("friends", "doctorID", doctorID))) {
			if (((JSONObject) o).optInt("friendsID") == friendsID) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	private static void addFriend(ClinicServer s, int doctorID, int friendsID, String type) throws JSONException {
		JSONObject row = new JSONObject();
		row.put("doctorID", doctorID);
		row.put("friendsID", friendsID);
		row.put("type", type);
		row.put("nickName", "");
		s.table("friends").put(row);
	}

	private static List<Object> iterate(JSONArray a) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < a.length(); i++) {
			list.add(a.get(i));
		}
		return list;
	}

	/** Draws a plain picture for each seeded ad whose address is in the upload folder. */
	private static void drawAdPictures(ClinicServer s) {
		try {
			JSONArray ads = s.table("ads");
			for (int i = 0; i < ads.length(); i++) {
				String addr = ads.getJSONObject(i).optString("adAddr");
				if (!addr.startsWith("/upload/")) {
					continue;
				}
				BufferedImage img = new BufferedImage(320, 150, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setColor(AD_COLORS[i % AD_COLORS.length]);
				g.fillRect(0, 0, 320, 150);
				g.setColor(Color.WHITE);
				g.fillOval(120, 35, 80, 80);
				g.dispose();
				ImageIO.write(img, "png", new File(s.uploads, addr.substring("/upload/".length())));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
