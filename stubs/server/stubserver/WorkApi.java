/*
 * Stand-in for the clinic backend (see ClinicServer): the work tab. Orders of patients with a
 * doctor (table "orders": orderState 0 to confirm, 1 to execute, 2 done, 3 cancelled; with the
 * income fields fee, startTime, endTime and num that the account screens read), and the
 * thanks letters patients write to a doctor (table "thanks": msgState 0 not published,
 * 1 published). Both come from seed.json; confirm, complete, cancel, publish and delete change
 * them.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkApi {

	static final int TO_CONFIRM = 0, TO_EXECUTE = 1, DONE = 2, CANCELLED = 3;
	static final int PAGE_SIZE = 5;

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** The order, which must be one of this member's, as doctor or as patient. */
	static JSONObject myOrder(ClinicServer s, ClinicServer.Req req) throws Exception {
		int me = req.myID();
		JSONObject o = s.find("orders", "orderID", req.need("orderID"));
		if (o == null || (o.optInt("doctorID") != me && o.optInt("memberID") != me)) {
			throw new ClinicServer.Fail("订单不存在");
		}
		return o;
	}

	/** A copy of the order with the patient's nickName and pictureUrl. */
	static JSONObject withPatient(ClinicServer s, JSONObject o) throws Exception {
		JSONObject out = new JSONObject(o.toString());
		JSONObject patient = s.member(o.getInt("memberID"));
		out.put("nickName", patient == null ? "" : patient.optString("nickName"));
		out.put("pictureUrl", patient == null ? "" : patient.optString("pictureUrl"));
		return out;
	}

	/** Letters to the doctor memberID (the caller when not given), newest first, paged. */
	static Object thanksList(ClinicServer s, ClinicServer.Req req) throws Exception {
		int me = req.myID();
		String doctorID = req.get("memberID") == null || req.get("memberID").isEmpty() ? "" + me : req.get("memberID");
		JSONArray mine = s.filter("thanks", "doctorID", doctorID);
		JSONArray rows = new JSONArray();
		for (int i = mine.length() - 1; i >= 0; i--) {
			rows.put(mine.get(i));
		}
		return ClinicServer.page(rows, req.num("pageNumber", 1), PAGE_SIZE);
	}

	/** The letter, which must be one written to this doctor. */
	static JSONObject myLetter(ClinicServer s, ClinicServer.Req req) throws Exception {
		JSONObject m = s.find("thanks", "messageID", req.need("id"));
		if (m == null || m.optInt("doctorID") != req.myID()) {
			throw new ClinicServer.Fail("感谢信不存在");
		}
		return m;
	}

	static void register(final ClinicServer s) {
		s.on("/api/doctor/work/index", req -> {
			int me = req.myID();
			int state = req.num("orderState", TO_CONFIRM);
			JSONArray rows = new JSONArray();
			JSONArray all = s.table("orders");
			for (int i = 0; i < all.length(); i++) {
				JSONObject o = all.getJSONObject(i);
				if (o.optInt("doctorID") == me && o.optInt("orderState") == state) {
					JSONObject row = withPatient(s, o);
					JSONObject item = new JSONObject();
					for (String key : new String[] { "orderID", "orderType", "typeName", "nickName", "nameDes", "service", "pictureUrl" }) {
						item.put(key, row.opt(key));
					}
					rows.put(item);
				}
			}
			return ClinicServer.page(rows, req.num("pageNumber", 1), PAGE_SIZE);
		});
		s.on("/api/doctor/work/detail", req -> {
			JSONObject o = withPatient(s, myOrder(s, req));
			if (o.getInt("orderType") != 1) {
				return o;
			}
			// 面询加号: the order under "detail", the visit times to choose from beside it
			JSONObject data = new JSONObject();
			data.put("plusDayMap", o.remove("plusDayMap"));
			data.put("detail", o);
			return data;
		});
		s.on("/api/doctor/work/confirm", req -> {
			JSONObject o = myOrder(s, req);
			if (o.getInt("doctorID") != req.myID() || o.getInt("orderState") != TO_CONFIRM) {
				throw new ClinicServer.Fail("该订单不是待确认订单");
			}
			switch (o.getInt("orderType")) {
			case 1:
				if (req.get("newVisitTime") != null && !req.get("newVisitTime").isEmpty()) {
					o.put("visitTime", req.get("newVisitTime"));
					o.put("service", req.get("newVisitTime"));
				}
				break;
			case 3:
				// without a chosen time the patient's preferred one stands
				String date = req.get("callDate"), time = req.get("callTime");
				o.put("callDate", date == null || date.isEmpty() ? o.optString("preCallDate") : date);
				o.put("callTime", time == null || time.isEmpty() ? o.optString("preCallTime") : time);
				o.put("startTime", o.getString("callDate") + " " + o.getString("callTime") + ":00");
				break;
			case 5:
				Calendar c = Calendar.getInstance();
				o.put("famdocStartTime", new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
				c.add(Calendar.MONTH, o.optInt("times", 1));
				o.put("famdocEndTime", new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
				o.put("startTime", o.get("famdocStartTime"));
				o.put("endTime", o.get("famdocEndTime"));
				break;
			}
			o.put("orderState", TO_EXECUTE);
			o.put("confirmTime", now());
			return "";
		});
		s.on("/api/doctor/work/complete", req -> {
			JSONObject o = myOrder(s, req);
			if (o.getInt("doctorID") != req.myID() || o.getInt("orderState") != TO_EXECUTE) {
				throw new ClinicServer.Fail("该订单不是待执行订单");
			}
			o.put("orderState", DONE);
			o.put("completeTime", now());
			return "";
		});
		s.on("/api/member/order/cancelOrder", req -> {
			JSONObject o = myOrder(s, req);
			int state = o.getInt("orderState");
			if ((state != TO_CONFIRM && state != TO_EXECUTE)
					|| (req.get("orderState") != null && req.num("orderState", -1) != state)) {
				throw new ClinicServer.Fail("该订单已处理，不能取消");
			}
			o.put("orderState", CANCELLED);
			o.put("cancelTime", now());
			return "";
		});

		s.on("/api/doctor/publish/thanksList", req -> thanksList(s, req));
		// the list's load-more path
		s.on("/api/member/doctor/thanksList", req -> thanksList(s, req));
		s.on("/api/doctor/publish/messageDetail", req -> {
			JSONObject m = new JSONObject(myLetter(s, req).toString());
			JSONObject from = s.member(m.getInt("memberID"));
			JSONObject to = s.member(m.getInt("doctorID"));
			m.put("msgFromName", from == null ? "" : from.optString("nickName"));
			m.put("msgToName", to == null ? JSONObject.NULL : to.opt("nickName"));
			return m;
		});
		s.on("/api/doctor/publish/publishMessage", req -> {
			myLetter(s, req).put("msgState", 1);
			return "";
		});
		s.on("/api/doctor/publish/cancelPublish", req -> {
			myLetter(s, req).put("msgState", 0);
			return "";
		});
		s.on("/api/doctor/publish/deleteMessage", req -> {
			s.remove("thanks", "messageID", myLetter(s, req).get("messageID"));
			return "";
		});
	}
}
