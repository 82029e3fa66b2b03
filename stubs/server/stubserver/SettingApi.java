/*
 * Stand-in for the clinic backend (see ClinicServer): the endpoints of this area: the account's
 * settings and security, feedback, invitation links, the version check (with the file it offers),
 * the consultation offers, the in-person (plus) settings and the doctor's own page.
 */
package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingApi {

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** The caller's row of a per-member table, created with the given defaults when absent. */
	static JSONObject own(ClinicServer s, String table, int memberID, Object... defaults) throws Exception {
		JSONObject row = s.find(table, "memberID", memberID);
		if (row == null) {
			row = new JSONObject();
			row.put("memberID", memberID);
			for (int i = 0; i < defaults.length; i += 2) {
				row.put((String) defaults[i], defaults[i + 1]);
			}
			s.table(table).put(row);
		}
		return row;
	}

	/** A row of the caller's (field doctorID), refused when absent or someone else's. */
	static JSONObject mine(ClinicServer s, String table, String idField, String id, int doctorID) throws Exception {
		JSONObject row = s.find(table, idField, id);
		if (row == null || row.getInt("doctorID") != doctorID) {
			throw new ClinicServer.Fail("记录不存在");
		}
		return row;
	}

	/** The caller's rows of a table, oldest first. */
	static JSONArray rowsOf(ClinicServer s, String table, int doctorID) throws Exception {
		return s.filter(table, "doctorID", doctorID);
	}

	/** Copies request parameters (prefix + name) into the row. */
	static void copy(ClinicServer.Req req, JSONObject row, String prefix, String... names) throws Exception {
		for (String name : names) {
			String v = req.get(prefix + name);
			if (v != null) {
				row.put(name, v);
			}
		}
	}

	/** A non-negative number given as text (fees, durations, counts). */
	static void number(ClinicServer.Req req, String name, double min) throws Exception {
		try {
			if (Double.parseDouble(req.need(name)) < min) {
				throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			throw new ClinicServer.Fail("参数 " + name + " 不正确");
		}
	}

	static JSONArray first(JSONArray rows, int num) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = 0; i < rows.length() && (num <= 0 || i < num); i++) {
			out.put(rows.get(i));
		}
		return out;
	}

	static void register(final ClinicServer s) throws Exception {
		registerUserSet(s);
		registerConsult(s);
		registerPlusSet(s);
		registerDocIntro(s);
	}

	/* ------------------------------ settings and security ------------------------------ */

	static void registerUserSet(final ClinicServer s) throws Exception {
		s.on("/api/common/userSet/loginPwdUpdate", req -> {
			JSONObject me = req.me();
			if (!me.getString("userPassword").equals(req.get("pwd"))) {
				throw new ClinicServer.Fail("原密码错误");
			}
			me.put("userPassword", req.need("newPwd"));
			return null;
		});
		s.on("/api/common/userSet/userInfo", req -> {
			JSONObject me = req.me();
			JSONObject set = own(s, "userSettings", me.getInt("memberID"), "webReservation", "", "bankCard", "");
			JSONObject data = new JSONObject();
			data.put("userName", me.getString("userName"));
			data.put("userPhone", me.optString("phone"));
			data.put("userEmail", me.optString("email"));
			data.put("webReservation", set.getString("webReservation"));
			data.put("hasSet", set.has("question1"));
			data.put("bankCard", set.getString("bankCard"));
			return data;
		});
		s.on("/api/common/userSet/updateUserName", req -> {
			JSONObject me = req.me();
			String name = req.need("userName");
			JSONObject other = s.find("members", "userName", name);
			if (other != null && other != me) {
				throw new ClinicServer.Fail("用户名已存在");
			}
			me.put("userName", name);
			return null;
		});
		s.on("/api/common/userSet/updatePhoneCodeMsg", req -> {
			req.me();
			s.sendCode(req.need("phone"));
			return null;
		});
		s.on("/api/common/userSet/updatePhone", req -> {
			JSONObject me = req.me();
			String phone = req.need("phone");
			s.checkCode(phone, req.get("verifyCode"));
			me.put("phone", phone);
			return null;
		});
		s.on("/api/common/userSet/updateEmailCodeMsg", req -> {
			req.me();
			s.sendCode(req.need("userEmail"));
			return null;
		});
		s.on("/api/common/userSet/updateEmail", req -> {
			JSONObject me = req.me();
			String email = req.need("userEmail");
			s.checkCode(email, req.get("verifyCode"));
			me.put("email", email);
			return null;
		});
		s.on("/api/common/userSet/nickNameUpdate", req -> {
			own(s, "userSettings", req.myID(), "webReservation", "", "bankCard", "")
					.put("webReservation", req.get("reservation") == null ? "" : req.get("reservation"));
			return null;
		});
		s.on("/api/common/userSet/saveCreditCard", req -> {
			JSONObject set = own(s, "userSettings", req.myID(), "webReservation", "", "bankCard", "");
			if (set.getString("bankCard").length() > 0) {
				throw new ClinicServer.Fail("已设置银行卡，请修改");
			}
			set.put("bankCard", req.need("bankCard"));
			return null;
		});
		s.on("/api/common/userSet/updateCreditCard", req -> {
			JSONObject set = own(s, "userSettings", req.myID(), "webReservation", "", "bankCard", "");
			if (!set.getString("bankCard").equals(req.get("oldBankCard"))) {
				throw new ClinicServer.Fail("原银行卡号不正确");
			}
			set.put("bankCard", req.need("bankCard"));
			return null;
		});
		s.on("/api/member/info/questionList", req -> s.table("securityQuestions"));
		s.on("/api/member/info/questionAnswerSet", req -> {
			JSONObject set = own(s, "userSettings", req.myID(), "webReservation", "", "bankCard", "");
			for (String name : new String[] { "question1", "answer1", "question2", "answer2" }) {
				set.put(name, req.need(name));
			}
			return null;
		});
		s.on("/api/common/feedback", req -> {
			JSONObject row = new JSONObject();
			row.put("feedbackID", s.newId());
			row.put("memberID", req.myID());
			row.put("msgContent", req.need("msgContent"));
			row.put("createTime", now());
			s.table("feedbacks").put(row);
			return null;
		});
		s.on("/api/member/user/generateInviteRegisterUrl", req -> {
			JSONObject invite = own(s, "invites", req.myID(), "code", Long.toHexString(System.nanoTime()));
			String base = "http://127.0.0.1:" + ClinicServer.port() + "/register?inviteCode=" + invite.getString("code");
			JSONObject data = new JSONObject();
			data.put("inviteRegisterUrl", base + "&role=patient");
			data.put("inviteRegisterDoctorUrl", base + "&role=doctor");
			return data;
		});
		// the file that the version check offers, served under /upload/
		Files.write(new File(s.uploads, "doctor-update.apk").toPath(), "update package stand-in".getBytes(StandardCharsets.UTF_8));
		s.on("/api/common/checkVersion", req -> {
			JSONObject v = s.table("version").getJSONObject(0);
			JSONObject data = new JSONObject();
			data.put("clientVersion", v.getString("clientVersion"));
			data.put("clientIntro", v.getString("clientIntro"));
			data.put("clientDownUrl", "http://127.0.0.1:" + ClinicServer.port() + v.getString("clientDownUrl"));
			return data;
		});
	}

	/* ------------------------------ consultation offers ------------------------------ */

	static void registerConsult(final ClinicServer s) {
		s.on("/api/doctor/consult/showPhone", req -> {
			JSONObject me = req.me();
			JSONObject p = own(s, "consultPhones", me.getInt("memberID"), "alterPhone1", "", "alterPhone2", "");
			JSONObject data = new JSONObject();
			data.put("phone", me.optString("phone"));
			data.put("phone1", p.getString("alterPhone1"));
			data.put("phone2", p.getString("alterPhone2"));
			return data;
		});
		s.on("/api/doctor/consult/alterPhoneUpdate", req -> {
			JSONObject p = own(s, "consultPhones", req.myID(), "alterPhone1", "", "alterPhone2", "");
			copy(req, p, "capDoctor.", "alterPhone1", "alterPhone2");
			return null;
		});
		// phone consultation: fees
		s.on("/api/doctor/consult/callFeeList", req -> ClinicServer.page(rowsOf(s, "callFees", req.myID()), req.num("pageNumber", 1), 50));
		s.on("/api/doctor/consult/callFeeDetail", req -> mine(s, "callFees", "telSEQ", req.get("telSEQ"), req.myID()));
		s.on("/api/doctor/consult/callFeeAdd", req -> {
			number(req, "cltTelPreferences.duration", 1);
			number(req, "cltTelPreferences.fee", 0);
			JSONObject row = new JSONObject();
			row.put("telSEQ", s.newId());
			row.put("doctorID", req.myID());
			row.put("consultDes", "");
			copy(req, row, "cltTelPreferences.", "duration", "fee", "consultDes");
			s.table("callFees").put(row);
			return null;
		});
		s.on("/api/doctor/consult/callFeeEdit", req -> {
			JSONObject row = mine(s, "callFees", "telSEQ", req.get("cltTelPreferences.telSEQ"), req.myID());
			number(req, "cltTelPreferences.duration", 1);
			number(req, "cltTelPreferences.fee", 0);
			copy(req, row, "cltTelPreferences.", "duration", "fee", "consultDes");
			return null;
		});
		s.on("/api/doctor/consult/callFeeDelete", req -> {
			mine(s, "callFees", "telSEQ", req.get("telSEQ"), req.myID());
			s.remove("callFees", "telSEQ", req.get("telSEQ"));
			return null;
		});
		// phone consultation: time slots
		s.on("/api/doctor/consult/callTimeList", req -> ClinicServer.page(rowsOf(s, "callTimes", req.myID()), req.num("pageNumber", 1), 50));
		s.on("/api/doctor/consult/callTimeAdd", req -> {
			JSONObject row = new JSONObject();
			row.put("calltimeID", s.newId());
			row.put("doctorID", req.myID());
			row.put("startTime", req.need("startTime"));
			row.put("endTime", req.need("endTime"));
			row.put("week", req.need("week"));
			s.table("callTimes").put(row);
			return null;
		});
		s.on("/api/doctor/consult/callTimeEdit", req -> {
			JSONObject row = mine(s, "callTimes", "calltimeID", req.get("cltCallTime.calltimeID"), req.myID());
			req.need("cltCallTime.week");
			copy(req, row, "cltCallTime.", "startTime", "endTime", "week");
			return null;
		});
		s.on("/api/doctor/consult/callTimeDelete", req -> {
			mine(s, "callTimes", "calltimeID", req.get("calltimeID"), req.myID());
			s.remove("callTimes", "calltimeID", req.get("calltimeID"));
			return null;
		});
		// image-text consultation offers
		s.on("/api/doctor/consult/onlineList", req -> ClinicServer.page(rowsOf(s, "onlineOffers", req.myID()), req.num("pageNumber", 1), 50));
		s.on("/api/doctor/consult/onlineAdd", req -> {
			number(req, "cltPicPreferences.times", 1);
			number(req, "cltPicPreferences.fee", 0);
			JSONObject row = new JSONObject();
			row.put("picSEQ", s.newId());
			row.put("doctorID", req.myID());
			row.put("consultDes", "");
			row.put("createTime", now());
			copy(req, row, "cltPicPreferences.", "times", "fee", "consultDes");
			s.table("onlineOffers").put(row);
			return null;
		});
		s.on("/api/doctor/consult/onlineEdit", req -> {
			JSONObject row = mine(s, "onlineOffers", "picSEQ", req.get("cltPicPreferences.picSEQ"), req.myID());
			number(req, "cltPicPreferences.times", 1);
			number(req, "cltPicPreferences.fee", 0);
			copy(req, row, "cltPicPreferences.", "times", "fee", "consultDes");
			return null;
		});
		s.on("/api/doctor/consult/onlineDelete", req -> {
			mine(s, "onlineOffers", "picSEQ", req.get("picSEQ"), req.myID());
			s.remove("onlineOffers", "picSEQ", req.get("picSEQ"));
			return null;
		});
		// family-doctor offers
		s.on("/api/doctor/consult/famList", req -> ClinicServer.page(rowsOf(s, "famOffers", req.myID()), req.num("pageNumber", 1), 50));
		s.on("/api/doctor/consult/famAdd", req -> {
			number(req, "cltFamdoc.serviceNum", 1);
			number(req, "cltFamdoc.serviceDuration", 1);
			number(req, "cltFamdoc.serviceFee", 0);
			JSONObject row = new JSONObject();
			row.put("cltfamID", s.newId());
			row.put("doctorID", req.myID());
			row.put("serviceDes", "");
			row.put("createTime", now());
			copy(req, row, "cltFamdoc.", "serviceNum", "serviceDuration", "serviceFee", "serviceDes");
			s.table("famOffers").put(row);
			return null;
		});
		s.on("/api/doctor/consult/famEdit", req -> {
			JSONObject row = mine(s, "famOffers", "cltfamID", req.get("cltFamdoc.cltFamID"), req.myID());
			number(req, "cltFamdoc.serviceNum", 1);
			number(req, "cltFamdoc.serviceDuration", 1);
			number(req, "cltFamdoc.serviceFee", 0);
			copy(req, row, "cltFamdoc.", "serviceNum", "serviceDuration", "serviceFee", "serviceDes");
			return null;
		});
		s.on("/api/doctor/consult/famDelete", req -> {
			mine(s, "famOffers", "cltfamID", req.get("famID"), req.myID());
			s.remove("famOffers", "cltfamID", req.get("famID"));
			return null;
		});
	}

	/* ------------------------------ in-person (plus) settings ------------------------------ */

	static void registerPlusSet(final ClinicServer s) {
		s.on("/api/doctor/plusSet/index", req -> {
			int me = req.myID();
			JSONObject info = s.find("plusInfos", "doctorID", me);
			JSONObject basis = s.find("plusBasis", "memberID", me);
			JSONObject data = new JSONObject();
			data.put("basisFee", basis == null ? 0 : basis.get("basisFee"));
			data.put("plusType", s.table("plusTypes"));
			data.put("plusTimeMap", s.table("plusTimes"));
			JSONArray chosen = new JSONArray();
			String firstPlusTime = "";
			if (info == null) {
				// nothing saved yet: an empty record, so that the first save creates one
				info = new JSONObject();
				info.put("plusInfoID", "");
				info.put("plusType", "");
				info.put("place", "");
				info.put("notes", "");
			} else {
				for (String key : info.optString("times").split(",")) {
					JSONObject time = s.find("plusTimes", "key", key.trim());
					if (time != null) {
						chosen.put(time.get("key"));
						if (firstPlusTime.equals("")) {
							firstPlusTime = time.getString("value");
						}
					}
				}
			}
			JSONObject plusInfo = new JSONObject();
			for (String name : new String[] { "plusInfoID", "plusType", "place", "notes" }) {
				plusInfo.put(name, info.get(name));
			}
			data.put("plusInfo", plusInfo);
			data.put("firstPlusTime", firstPlusTime);
			data.put("times", chosen);
			data.put("plusLoveCosts", rowsOf(s, "plusLoveCosts", me));
			data.put("plusExpeditedFees", rowsOf(s, "plusExpeditedFees", me));
			return data;
		});
		s.on("/api/doctor/plusSet/saveOrUpdate", req -> {
			int me = req.myID();
			int type;
			try {
				type = Integer.parseInt(req.need("plusInfo.plusType"));
			} catch (NumberFormatException e) {
				throw new ClinicServer.Fail("面询类型不正确");
			}
			if (s.find("plusTypes", "key", type) == null) {
				throw new ClinicServer.Fail("面询类型不正确");
			}
			String place = req.need("plusInfo.place");
			JSONObject info = s.find("plusInfos", "doctorID", me);
			String id = req.get("plusInfo.plusInfoID");
			if (id != null && (info == null || !String.valueOf(info.get("plusInfoID")).equals(id))) {
				throw new ClinicServer.Fail("记录不存在");
			}
			if (info == null) {
				info = new JSONObject();
				info.put("plusInfoID", s.newId());
				info.put("doctorID", me);
				info.put("times", "");
				s.table("plusInfos").put(info);
			}
			info.put("plusType", type);
			info.put("place", place);
			info.put("notes", req.get("plusInfo.notes") == null ? "" : req.get("plusInfo.notes"));
			String times = req.get("times");
			if (times != null) {
				for (String key : times.split(",")) {
					if (s.find("plusTimes", "key", key.trim()) == null) {
						throw new ClinicServer.Fail("面询时间不正确");
					}
				}
				info.put("times", times);
			}
			return null;
		});
		// expedited fees
		s.on("/api/doctor/plusSet/editPlusExpeditedFee", req -> mine(s, "plusExpeditedFees", "feeID", req.get("feeID"), req.myID()));
		s.on("/api/doctor/plusSet/savePlusExpeditedFee", req -> {
			number(req, "plusExpeditedFee.withinTime", 1);
			number(req, "plusExpeditedFee.fee", 0);
			JSONObject row = new JSONObject();
			row.put("feeID", s.newId());
			row.put("doctorID", req.myID());
			row.put("notes", "");
			copy(req, row, "plusExpeditedFee.", "withinTime", "fee", "notes");
			s.table("plusExpeditedFees").put(row);
			return null;
		});
		s.on("/api/doctor/plusSet/updatePlusExpeditedFee", req -> {
			JSONObject row = mine(s, "plusExpeditedFees", "feeID", req.get("plusExpeditedFee.feeID"), req.myID());
			number(req, "plusExpeditedFee.withinTime", 1);
			number(req, "plusExpeditedFee.fee", 0);
			copy(req, row, "plusExpeditedFee.", "withinTime", "fee", "notes");
			return null;
		});
		s.on("/api/doctor/plusSet/deletePlusExpeditedFee", req -> {
			mine(s, "plusExpeditedFees", "feeID", req.get("feeID"), req.myID());
			s.remove("plusExpeditedFees", "feeID", req.get("feeID"));
			return null;
		});
		// discount (love) periods
		s.on("/api/doctor/plusSet/editPlusLoveCost", req -> mine(s, "plusLoveCosts", "feeID", req.get("feeID"), req.myID()));
		s.on("/api/doctor/plusSet/savePlusLoveCost", req -> {
			number(req, "plusLoveCost.fee", 0);
			JSONObject row = new JSONObject();
			row.put("feeID", s.newId());
			row.put("doctorID", req.myID());
			row.put("loveDayStart", req.need("loveDayStart"));
			row.put("loveDayEnd", req.need("loveDayEnd"));
			row.put("notes", "");
			copy(req, row, "plusLoveCost.", "fee", "notes");
			s.table("plusLoveCosts").put(row);
			return null;
		});
		s.on("/api/doctor/plusSet/updatePlusLoveCost", req -> {
			JSONObject row = mine(s, "plusLoveCosts", "feeID", req.get("plusLoveCost.feeID"), req.myID());
			number(req, "plusLoveCost.fee", 0);
			row.put("loveDayStart", req.need("loveDayStart"));
			row.put("loveDayEnd", req.need("loveDayEnd"));
			copy(req, row, "plusLoveCost.", "fee", "notes");
			return null;
		});
		s.on("/api/doctor/plusSet/deletePlusLoveCost", req -> {
			mine(s, "plusLoveCosts", "feeID", req.get("feeID"), req.myID());
			s.remove("plusLoveCosts", "feeID", req.get("feeID"));
			return null;
		});
	}

	/* ------------------------------ the doctor's own page ------------------------------ */

	static void registerDocIntro(final ClinicServer s) {
		s.on("/api/doctor/my/docIntro/infoDetail", req -> {
			JSONObject me = req.me();
			JSONObject info = MineApi.docInfo(s, me);
			JSONObject data = new JSONObject();
			data.put("docPicture", me.optString("pictureUrl"));
			data.put("docName", me.optString("nickName"));
			data.put("title", info.getString("title"));
			data.put("hosName", info.getString("hosName"));
			data.put("deptName", info.getString("deptName"));
			return data;
		});
		s.on("/api/doctor/my/docIntro/profileDisPlay", req -> {
			int me = req.myID();
			JSONObject intro = own(s, "docIntro", me, "profile", "");
			JSONObject data = new JSONObject();
			data.put("memberID", me);
			data.put("profile", intro.getString("profile"));
			return data;
		});
		s.on("/api/doctor/my/docIntro/profileEdit", req -> {
			own(s, "docIntro", req.myID(), "profile", "")
					.put("profile", req.get("profile") == null ? "" : req.get("profile"));
			return null;
		});
		// honours
		s.on("/api/doctor/my/docIntro/honorList", req -> first(rowsOf(s, "honors", req.myID()), req.num("Num", 0)));
		s.on("/api/doctor/my/docIntro/honorMore", req -> ClinicServer.page(rowsOf(s, "honors", req.myID()), req.num("pageNumber", 1), 100));
		s.on("/api/doctor/my/docIntro/honorAdd", req -> {
			JSONObject row = new JSONObject();
			row.put("honorID", s.newId());
			row.put("doctorID", req.myID());
			row.put("honor", req.saveUpload("upfile"));
			s.table("honors").put(row);
			return row;
		});
		s.on("/api/doctor/my/docIntro/honorDelete", req -> {
			mine(s, "honors", "honorID", req.get("honorID"), req.myID());
			s.remove("honors", "honorID", req.get("honorID"));
			return null;
		});
		experiences(s, "/api/doctor/my/docIntro/work", "workExps", "expID", "docWorkExperience.",
				new String[] { "expStartTime", "expEndTime", "hospitalName", "departmentName", "expContent" });
		experiences(s, "/api/doctor/my/docIntro/edu", "eduExps", "eduID", "docEduExperience.",
				new String[] { "eduStartDate", "eduEndDate", "eduName", "eduResult", "eduResultID", "eduIntroduction" });
	}

	/**
	 * List, detail, add, edit and delete of one kind of experience (work or education): every
	 * field is required but the last, the free text.
	 */
	private static void experiences(final ClinicServer s, String path, final String table, final String id,
			final String prefix, final String[] fields) {
		final String text = fields[fields.length - 1];
		s.on(path + "List", req -> first(rowsOf(s, table, req.myID()), req.num("Num", 0)));
		s.on(path + "Detail", req -> mine(s, table, id, req.get(id), req.myID()));
		s.on(path + "Add", req -> {
			JSONObject row = new JSONObject();
			row.put(id, s.newId());
			row.put("doctorID", req.myID());
			row.put(text, "");
			for (int i = 0; i < fields.length - 1; i++) {
				row.put(fields[i], req.need(prefix + fields[i]));
			}
			copy(req, row, prefix, text);
			s.table(table).put(row);
			return null;
		});
		s.on(path + "Edit", req -> {
			JSONObject row = mine(s, table, id, req.get(id), req.myID());
			for (int i = 0; i < fields.length - 1; i++) {
				req.need(prefix + fields[i]);
			}
			copy(req, row, prefix, fields);
			return null;
		});
		s.on(path + "Delete", req -> {
			mine(s, table, id, req.get(id), req.myID());
			s.remove(table, id, req.get(id));
			return null;
		});
	}
}
