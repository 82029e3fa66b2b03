/*
 * Stand-in for the clinic backend (see ClinicServer): the endpoints of this area, the friends
 * (my patients, transferred patients, doctor friends), chat, the mailbox, transfer requests and
 * the call centre.
 *
 * Tables: "friends" {doctorID, friendsID, type: patient|transfer|doctor, nickName} (one row per
 * side), "chats" {contentID, sendMemberID, receiveMemberID, content, contentType, createTime, read},
 * "letters" {messageID, msgFrom, msgTo, msgTitle, msgFromName, sendTime, msgContent, handleType,
 * handle (Base64), readState}, "transfers" {messageID, sendMemberID, receiveMemberID,
 * otherMemberID, comment, state: wait|allowed|refused, reason} and "calls" {doctorID, userID,
 * callTime} (the call centre's phone call is only recorded). A doctor friend's title is the
 * member's (MineApi.docInfo).
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendApi {

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** My row for a friend of any type, or null. */
	static JSONObject friend(ClinicServer s, int me, Object friendID) throws JSONException {
		JSONArray mine = s.filter("friends", "doctorID", me);
		for (int i = 0; i < mine.length(); i++) {
			if (String.valueOf(mine.getJSONObject(i).get("friendsID")).equals(String.valueOf(friendID))) {
				return mine.getJSONObject(i);
			}
		}
		return null;
	}

	static String name(ClinicServer s, Object memberID) throws JSONException {
		JSONObject m = s.find("members", "memberID", memberID);
		return m == null ? "" : m.optString("nickName");
	}

	/** My friends of one type as list rows. */
	static JSONArray friends(ClinicServer s, int me, String type) throws JSONException {
		JSONArray out = new JSONArray();
		JSONArray mine = s.filter("friends", "doctorID", me);
		for (int i = 0; i < mine.length(); i++) {
			JSONObject f = mine.getJSONObject(i);
			JSONObject m = s.member(f.getInt("friendsID"));
			if (!type.equals(f.optString("type")) || m == null) {
				continue;
			}
			int unread = 0;
			JSONArray from = s.filter("chats", "sendMemberID", f.get("friendsID"));
			for (int j = 0; j < from.length(); j++) {
				if (from.getJSONObject(j).optInt("receiveMemberID") == me && from.getJSONObject(j).optInt("read") == 0) {
					unread++;
				}
			}
			JSONObject row = new JSONObject();
			row.put("friendsID", f.getInt("friendsID"));
			row.put("friendsName", f.optString("nickName").isEmpty() ? m.optString("nickName") : f.getString("nickName"));
			row.put("pictureUrl", m.optString("pictureUrl"));
			row.put("newMsgCount", unread);
			row.put("phone", m.optString("phone"));
			row.put("title", MineApi.docInfo(s, m).getString("title"));
			out.put(row);
		}
		return out;
	}

	static void removeFriend(ClinicServer s, int me, String memberID, String type) throws Exception {
		JSONArray t = s.table("friends");
		for (int i = 0; i < t.length(); i++) {
			JSONObject f = t.getJSONObject(i);
			if (f.optInt("doctorID") == me && String.valueOf(f.get("friendsID")).equals(memberID) && type.equals(f.optString("type"))) {
				t.remove(i);
				return;
			}
		}
		throw new ClinicServer.Fail("好友不存在");
	}

	/** Puts a letter in the receiver's inbox and the sender's outbox. */
	static JSONObject letter(ClinicServer s, int from, Object to, String title, String content, String handleType,
			String handle) throws JSONException {
		JSONObject l = new JSONObject();
		l.put("messageID", s.newId());
		l.put("msgFrom", from);
		l.put("msgTo", Integer.parseInt(String.valueOf(to)));
		l.put("msgTitle", title);
		l.put("msgFromName", name(s, from));
		l.put("sendTime", now());
		l.put("msgContent", content);
		l.put("handleType", handleType);
		l.put("handle", handle == null ? "" : Base64.getEncoder().encodeToString(handle.getBytes(StandardCharsets.UTF_8)));
		l.put("readState", 0);
		s.table("letters").put(l);
		return l;
	}

	/** One page of letters, newest first; minID is the last messageID already shown. */
	static JSONArray box(ClinicServer s, String field, int me, String minID) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray all = s.filter("letters", field, me);
		for (int i = 0; i < all.length(); i++) {
			JSONObject l = all.getJSONObject(i);
			if (minID == null || minID.isEmpty() || l.getLong("messageID") < Long.parseLong(minID)) {
				rows.add(l);
			}
		}
		rows.sort((a, b) -> Long.compare(b.optLong("messageID"), a.optLong("messageID")));
		JSONArray out = new JSONArray();
		for (int i = 0; i < rows.size() && i < 20; i++) {
			JSONObject l = rows.get(i);
			JSONObject row = new JSONObject();
			for (String key : new String[] { "messageID", "msgTitle", "msgFromName", "sendTime", "msgContent",
					"handleType", "handle", "readState" }) {
				row.put(key, l.get(key));
			}
			out.put(row);
		}
		return out;
	}

	/** A transfer request sent to me and not yet answered. */
	static JSONObject waitingTransfer(ClinicServer s, int me, String messageID) throws Exception {
		JSONObject t = s.find("transfers", "messageID", messageID);
		if (t == null || t.optInt("receiveMemberID") != me) {
			throw new ClinicServer.Fail("转诊申请不存在");
		}
		if (!"wait".equals(t.optString("state"))) {
			throw new ClinicServer.Fail("该转诊申请已处理");
		}
		return t;
	}

	static void register(final ClinicServer s) {
		s.on("/api/doctor/friend/getPatients", req -> friends(s, req.myID(), "patient"));
		s.on("/api/doctor/friend/getTransfers", req -> friends(s, req.myID(), "transfer"));
		s.on("/api/doctor/friend/getDoctors", req -> friends(s, req.myID(), "doctor"));
		s.on("/api/doctor/friend/setNickName", req -> {
			JSONObject f = friend(s, req.myID(), req.need("friendID"));
			if (f == null) {
				throw new ClinicServer.Fail("好友不存在");
			}
			f.put("nickName", req.get("nickName") == null ? "" : req.get("nickName"));
			return null;
		});
		s.on("/api/doctor/friend/sendMessage", req -> {
			int me = req.myID();
			String other = req.need("otherMemberID");
			if (friend(s, me, other) == null) {
				throw new ClinicServer.Fail("对方不是您的好友");
			}
			String message = req.need("message");
			if (message.length() > 240) {
				throw new ClinicServer.Fail("留言不能超过240字");
			}
			letter(s, me, other, "留言", message, "", null);
			req.done = "发送成功";
			return null;
		});
		s.on("/api/doctor/friend/removePatient", req -> {
			removeFriend(s, req.myID(), req.need("memberID"), "patient");
			return null;
		});
		s.on("/api/doctor/friend/removeTransfer", req -> {
			removeFriend(s, req.myID(), req.need("memberID"), "transfer");
			return null;
		});
		s.on("/api/doctor/friend/removeDoctor", req -> {
			removeFriend(s, req.myID(), req.need("memberID"), "doctor");
			return null;
		});
		s.on("/api/doctor/friend/sendTranRequest", req -> {
			int me = req.myID();
			String to = req.need("comMessage.msgTo");
			String patient = req.need("otherMemberID");
			JSONObject doctor = friend(s, me, to);
			if (doctor == null || !"doctor".equals(doctor.optString("type"))) {
				throw new ClinicServer.Fail("只能转诊给医生圈中的医生");
			}
			if (friend(s, me, patient) == null || "doctor".equals(friend(s, me, patient).optString("type"))) {
				throw new ClinicServer.Fail("该患者不是您的病人");
			}
			String comment = req.get("comMessage.msgContent") == null ? "" : req.get("comMessage.msgContent");
			int messageID = s.newId();
			JSONObject handle = new JSONObject();
			handle.put("cmd", "transfer");
			handle.put("id", messageID);
			handle.put("sendMemberID", me);
			handle.put("otherMemberID", Integer.parseInt(patient));
			JSONObject l = letter(s, me, to, "转诊申请", name(s, me) + "向您转诊患者" + name(s, patient) + "：" + comment,
					"APP", handle.toString());
			l.put("messageID", messageID);
			JSONObject t = new JSONObject();
			t.put("messageID", messageID);
			t.put("sendMemberID", me);
			t.put("receiveMemberID", Integer.parseInt(to));
			t.put("otherMemberID", Integer.parseInt(patient));
			t.put("comment", comment);
			t.put("state", "wait");
			s.table("transfers").put(t);
			return null;
		});
		s.on("/api/doctor/friend/allowTra", req -> {
			int me = req.myID();
			JSONObject t = waitingTransfer(s, me, req.need("messageID"));
			if (!String.valueOf(t.get("sendMemberID")).equals(req.get("sendMemberID"))
					|| !String.valueOf(t.get("otherMemberID")).equals(req.get("otherMemberID"))) {
				throw new ClinicServer.Fail("转诊信息不符");
			}
			t.put("state", "allowed");
			JSONObject f = new JSONObject();
			f.put("doctorID", me);
			f.put("friendsID", t.getInt("otherMemberID"));
			f.put("type", "transfer");
			f.put("nickName", "");
			s.table("friends").put(f);
			letter(s, me, t.get("sendMemberID"), "转诊已接受",
					name(s, me) + "已接受您转诊的患者" + name(s, t.get("otherMemberID")), "", null);
			return null;
		});
		s.on("/api/doctor/friend/replyTranRequest", req -> {
			int me = req.myID();
			JSONObject t = waitingTransfer(s, me, req.need("messageID"));
			String reason = req.get("comMessage.msgContent") == null ? "" : req.get("comMessage.msgContent");
			t.put("state", "refused");
			t.put("reason", reason);
			letter(s, me, t.get("sendMemberID"), "转诊被拒绝",
					name(s, me) + "拒绝了您转诊的患者" + name(s, t.get("otherMemberID")) + "：" + reason, "", null);
			return null;
		});
		s.on("/common/callCenter/doctorCallUser", req -> {
			int me = req.myID();
			if (!String.valueOf(me).equals(req.get("doctorID")) || friend(s, me, req.need("userID")) == null) {
				throw new ClinicServer.Fail("呼叫失败");
			}
			JSONObject call = new JSONObject();
			call.put("doctorID", me);
			call.put("userID", Integer.parseInt(req.get("userID")));
			call.put("callTime", now());
			s.table("calls").put(call);
			System.out.println("[call centre] calling " + name(s, me) + " and " + name(s, req.get("userID")));
			return null;
		});

		s.on("/api/common/chat/list", req -> {
			int me = req.myID();
			String other = req.need("receiveMemberID");
			long minID = req.get("minID") == null || req.get("minID").isEmpty() ? Long.MAX_VALUE : Long.parseLong(req.get("minID"));
			List<JSONObject> rows = new ArrayList<JSONObject>();
			JSONArray all = s.table("chats");
			for (int i = 0; i < all.length(); i++) {
				JSONObject c = all.getJSONObject(i);
				String from = String.valueOf(c.get("sendMemberID"));
				String to = String.valueOf(c.get("receiveMemberID"));
				boolean between = from.equals(String.valueOf(me)) && to.equals(other)
						|| from.equals(other) && to.equals(String.valueOf(me));
				if (between && c.getLong("contentID") < minID) {
					rows.add(c);
				}
			}
			rows.sort((a, b) -> Long.compare(a.optLong("contentID"), b.optLong("contentID")));
			int size = req.num("pageSize", 20);
			JSONArray out = new JSONArray();
			for (JSONObject c : rows.subList(Math.max(0, rows.size() - size), rows.size())) {
				if (c.optInt("receiveMemberID") == me) {
					c.put("read", 1);
				}
				JSONObject row = new JSONObject(c.toString());
				JSONObject sender = s.member(c.getInt("sendMemberID"));
				row.put("sendMemberName", sender == null ? "" : sender.optString("nickName"));
				row.put("sendMemberAvator", sender == null ? "" : sender.optString("pictureUrl"));
				out.put(row);
			}
			return out;
		});
		s.on("/api/doctor/chat/sendMsg", req -> {
			int me = req.myID();
			String to = req.need("receiveMemberID");
			if (s.find("members", "memberID", to) == null) {
				throw new ClinicServer.Fail("对方不存在");
			}
			JSONObject c = new JSONObject();
			c.put("contentID", s.newId());
			c.put("sendMemberID", me);
			c.put("receiveMemberID", Integer.parseInt(to));
			c.put("content", req.need("content"));
			c.put("contentType", req.num("contentType", 0));
			c.put("createTime", now());
			c.put("read", 0);
			s.table("chats").put(c);
			JSONObject data = new JSONObject();
			data.put("contentID", c.getInt("contentID"));
			return data;
		});
		s.on("/api/common/chat/delete", req -> {
			int me = req.myID();
			JSONObject c = s.find("chats", "contentID", req.need("id"));
			if (c == null || c.optInt("sendMemberID") != me && c.optInt("receiveMemberID") != me) {
				throw new ClinicServer.Fail("消息不存在");
			}
			s.remove("chats", "contentID", req.get("id"));
			return null;
		});

		s.on("/api/doctor/message/inbox", req -> box(s, "msgTo", req.myID(), req.get("minID")));
		s.on("/api/doctor/message/outbox", req -> box(s, "msgFrom", req.myID(), req.get("minID")));
		s.on("/api/member/message/read", req -> {
			int me = req.myID();
			JSONObject l = s.find("letters", "messageID", req.need("messageID"));
			if (l == null || l.optInt("msgTo") != me && l.optInt("msgFrom") != me) {
				throw new ClinicServer.Fail("信件不存在");
			}
			if (l.optInt("msgTo") == me) {
				l.put("readState", 1);
			}
			return null;
		});
	}
}
