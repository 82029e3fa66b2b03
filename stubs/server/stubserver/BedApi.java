/*
 * Stand-in for the clinic backend (see ClinicServer): the endpoints of this area, bed management
 * (bed applications, rooms, beds, quotas, SMS templates, the operation log) and the case history.
 * Departments, rooms, beds, quotas, system templates and case records come from seed.json.
 */
package stubserver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class BedApi {

	static final String[] BED_TYPES = { "单人间", "双人间", "三人间", "四人间", "五人间", "六人间", "七人间", "八人间" };

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String day(int plusDays) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, plusDays);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	static String date(String time) {
		return time.length() >= 10 ? time.substring(0, 10) : time;
	}

	/** The department and its children. */
	static JSONArray selfAndChildren(ClinicServer s, String departmentID) throws Exception {
		JSONArray out = new JSONArray();
		JSONArray t = s.table("bedDepartments");
		for (int i = 0; i < t.length(); i++) {
			JSONObject d = t.getJSONObject(i);
			if (String.valueOf(d.get("departmentID")).equals(departmentID)
					|| String.valueOf(d.get("parentID")).equals(departmentID)) {
				out.put(d);
			}
		}
		return out;
	}

	static boolean inDepartments(JSONArray depts, Object departmentID) throws Exception {
		for (int i = 0; i < depts.length(); i++) {
			if (String.valueOf(depts.getJSONObject(i).get("departmentID")).equals(String.valueOf(departmentID))) {
				return true;
			}
		}
		return false;
	}

	static String deptName(ClinicServer s, Object departmentID) throws Exception {
		JSONObject d = s.find("bedDepartments", "departmentID", departmentID);
		return d == null ? "" : d.getString("deptName");
	}

	/** The bed's state on a day: 空床, 已入住 or 明天拟出院. */
	static String bedState(JSONObject bed, String day) throws Exception {
		String in = bed.getString("checkInTime");
		String out = bed.getString("checkOutTime");
		if (in.isEmpty() || date(in).compareTo(day) > 0 || (!out.isEmpty() && date(out).compareTo(day) <= 0)) {
			return "空床";
		}
		return out.isEmpty() ? "已入住" : "明天拟出院";
	}

	static void log(ClinicServer s, JSONObject me, String operation) throws Exception {
		JSONObject row = new JSONObject();
		row.put("departmentID", me.get("departmentID"));
		row.put("memberID", me.get("memberID"));
		row.put("memberName", me.getString("nickName"));
		row.put("operation", operation);
		row.put("createTime", now());
		s.table("bedOperateLog").put(row);
	}

	static JSONObject roomOfBed(ClinicServer s, JSONObject bed) throws Exception {
		return s.find("bedRooms", "roomID", bed.get("roomID"));
	}

	static JSONObject bed(ClinicServer s, ClinicServer.Req req) throws Exception {
		JSONObject bed = s.find("beds", "bedID", req.need("id"));
		if (bed == null) {
			throw new ClinicServer.Fail("床位不存在");
		}
		return bed;
	}

	static JSONObject myTemplate(ClinicServer s, ClinicServer.Req req, String id) throws Exception {
		JSONObject t = s.find("smsTemplates", "templateID", id);
		if (t == null || t.getInt("memberID") != req.myID()) {
			throw new ClinicServer.Fail("模板不存在");
		}
		return t;
	}

	/** Fills a template from the comTemplate.* parameters. */
	static void fillTemplate(ClinicServer s, ClinicServer.Req req, JSONObject t) throws Exception {
		t.put("templateName", req.need("comTemplate.templateName"));
		t.put("templateContent", req.need("comTemplate.templateContent"));
		String effective = req.get("comTemplate.isEffective");
		t.put("isEffective", "否".equals(effective) || "false".equals(effective) ? "false" : "true");
		String objCode = req.get("comTemplate.objCode") == null ? "" : req.get("comTemplate.objCode");
		JSONObject system = s.find("smsSystemTemplates", "objCode", objCode);
		t.put("objCode", objCode);
		t.put("objCodeName", system == null ? "" : system.getString("templateName"));
	}

	/** Fills a room from the bedRoom.* parameters and saves its bedInfo[n].* rows. */
	static void fillRoom(ClinicServer s, ClinicServer.Req req, JSONObject room) throws Exception {
		room.put("roomName", req.need("bedRoom.roomName"));
		String dept = req.get("bedRoom.departmentID");
		if (dept == null || dept.isEmpty()) {
			throw new ClinicServer.Fail("请选择科室");
		}
		if (s.find("bedDepartments", "departmentID", dept) == null) {
			throw new ClinicServer.Fail("科室不存在");
		}
		room.put("departmentID", Integer.parseInt(dept));
		int type = req.num("bedRoom.bedTypeID", room.optInt("bedTypeID", -1));
		if (type < 0 || type >= BED_TYPES.length) {
			throw new ClinicServer.Fail("请选择房间类型");
		}
		room.put("bedTypeID", type);
		room.put("containNumber", req.num("bedRoom.containNumber", room.optInt("containNumber", type + 1)));
		room.put("roomFee", req.get("bedRoom.roomFee") == null ? room.optString("roomFee") : req.get("bedRoom.roomFee"));
		if (!room.has("sex")) {
			room.put("sex", 0);
		}
		for (int n = 0; n < 100; n++) {
			String bedID = req.get("bedInfo[" + n + "].bedID");
			String code = req.get("bedInfo[" + n + "].bedCode");
			String ext = req.get("bedInfo[" + n + "].isExtBed");
			JSONObject bed = bedID == null ? null : s.find("beds", "bedID", bedID);
			if (bed == null) {
				if (code == null || code.trim().isEmpty()) {
					continue;
				}
				bed = new JSONObject();
				bed.put("bedID", s.newId());
				bed.put("roomID", room.get("roomID"));
				bed.put("isExtBed", false);
				bed.put("checkInTime", "");
				bed.put("checkOutTime", "");
				s.table("beds").put(bed);
			}
			if (code != null) {
				bed.put("bedCode", code);
			}
			if (ext != null) {
				bed.put("isExtBed", Boolean.parseBoolean(ext));
			}
		}
	}

	static JSONObject roomRow(ClinicServer s, JSONObject room) throws Exception {
		JSONObject row = new JSONObject(room.toString());
		row.put("departmentName", deptName(s, room.get("departmentID")));
		row.put("bedTypeName", BED_TYPES[room.getInt("bedTypeID")]);
		return row;
	}

	/** Counts into map[key] (as text: the client prints "key人房：value张"). */
	static void count(JSONObject map, int key) throws Exception {
		map.put(String.valueOf(key), map.optInt(String.valueOf(key), 0) + 1);
	}

	static void register(final ClinicServer s) {
		// The case photos the seed names: files the server serves from its uploads.
		try {
			for (String name : new String[] { "case_951_1.png", "case_951_2.png" }) {
				Files.copy(new File("src/main/res/drawable/ic_app.png").toPath(), new File(s.uploads, name).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// ---- bed application ----
		s.on("/api/doctor/orderBedManage/getDoctorBedApplyDepartment", req -> {
			JSONObject me = req.me();
			JSONObject own = s.find("bedDepartments", "departmentID", me.opt("departmentID"));
			if (own == null) {
				throw new ClinicServer.Fail("您的科室不能申请床位");
			}
			JSONObject data = new JSONObject();
			data.put("hosID", own.get("hosID"));
			data.put("hosName", own.getString("hosName"));
			data.put("departmentID", own.get("departmentID"));
			data.put("departmentName", own.getString("deptName"));
			data.put("bedApplyOrgDepartments", s.filter("bedDepartments", "hosID", own.get("hosID")));
			return data;
		});
		s.on("/api/doctor/orderBedManage/apply", req -> {
			JSONObject me = req.me();
			JSONObject dept = s.find("bedDepartments", "departmentID", req.need("departmentID"));
			if (dept == null) {
				throw new ClinicServer.Fail("科室不存在");
			}
			if (req.need("bedApply.applyInTime").compareTo(day(0)) < 0) {
				throw new ClinicServer.Fail("入院日期不能早于今天");
			}
			JSONObject apply = new JSONObject();
			apply.put("applyID", s.newId());
			apply.put("memberID", me.get("memberID"));
			apply.put("departmentID", dept.get("departmentID"));
			apply.put("selfDepartmentSelect", req.get("selfDepartmentSelect"));
			for (String key : new String[] { "userName", "userAge", "userSEX", "userNumber", "usualContact",
					"applyRoomType", "applyInTime", "applyReason" }) {
				apply.put(key, req.need("bedApply." + key));
			}
			apply.put("prepareContact", req.get("bedApply.prepareContact"));
			apply.put("notes", req.get("bedApply.notes"));
			for (int i = 1; i <= 5; i++) {
				apply.put("params" + i, "true".equals(req.get("params" + i)));
			}
			apply.put("createTime", now());
			s.table("bedApplies").put(apply);
			log(s, me, "约床申请 " + apply.getString("userName") + " " + dept.getString("deptName"));
			return null;
		});

		// ---- operation log ----
		s.on("/api/doctor/orderBedManage/operateLog", req -> {
			JSONObject me = req.me();
			JSONArray rows = s.filter("bedOperateLog", "departmentID", me.opt("departmentID"));
			JSONArray newest = new JSONArray();
			for (int i = rows.length() - 1; i >= 0; i--) {
				newest.put(rows.get(i));
			}
			return ClinicServer.page(newest, req.num("pageNumber", 1), req.num("pageSize", 20));
		});

		// ---- SMS templates ----
		s.on("/api/doctor/orderBedManage/getSystemTemplates", req -> {
			req.me();
			JSONArray out = new JSONArray();
			JSONArray t = s.table("smsSystemTemplates");
			for (int i = 0; i < t.length(); i++) {
				JSONObject row = new JSONObject();
				row.put("templateName", t.getJSONObject(i).getString("templateName"));
				row.put("objCode", t.getJSONObject(i).getString("objCode"));
				out.put(row);
			}
			return out;
		});
		s.on("/api/doctor/orderBedManage/getSystemTemplate", req -> {
			req.me();
			JSONObject t = s.find("smsSystemTemplates", "objCode", req.need("objCode"));
			if (t == null) {
				throw new ClinicServer.Fail("模板不存在");
			}
			return t;
		});
		s.on("/api/doctor/orderBedManage/smsTemplate", req -> ClinicServer.page(
				s.filter("smsTemplates", "memberID", req.myID()), req.num("pageNumber", 1), req.num("pageSize", 20)));
		s.on("/api/doctor/orderBedManage/smsTemplateDelete", req -> {
			myTemplate(s, req, req.need("id"));
			s.remove("smsTemplates", "templateID", req.need("id"));
			return null;
		});
		s.on("/api/doctor/orderBedManage/smsTemplateSave", req -> {
			JSONObject t = new JSONObject();
			t.put("templateID", s.newId());
			t.put("memberID", req.myID());
			fillTemplate(s, req, t);
			s.table("smsTemplates").put(t);
			return null;
		});
		s.on("/api/doctor/orderBedManage/smsTemplateUpdate", req -> {
			JSONObject t = myTemplate(s, req, req.need("comTemplate.templateID"));
			fillTemplate(s, req, t);
			return null;
		});

		// ---- rooms ----
		s.on("/api/common/hospital/getSelfAndChildrenDeprtment", req -> {
			JSONArray depts = selfAndChildren(s, String.valueOf(req.me().opt("departmentID")));
			JSONArray out = new JSONArray();
			for (int i = 0; i < depts.length(); i++) {
				JSONObject row = new JSONObject();
				row.put("id", depts.getJSONObject(i).get("departmentID"));
				row.put("displayName", depts.getJSONObject(i).getString("deptName"));
				out.put(row);
			}
			return out;
		});
		s.on("/api/doctor/orderBedManage/rooms", req -> {
			req.me();
			JSONArray depts = selfAndChildren(s, req.need("departmentID"));
			JSONArray out = new JSONArray();
			JSONArray rooms = s.table("bedRooms");
			for (int i = 0; i < rooms.length(); i++) {
				if (inDepartments(depts, rooms.getJSONObject(i).get("departmentID"))) {
					out.put(roomRow(s, rooms.getJSONObject(i)));
				}
			}
			return out;
		});
		s.on("/api/doctor/orderBedManage/roomInfo", req -> {
			req.me();
			JSONObject room = s.find("bedRooms", "roomID", req.need("id"));
			if (room == null) {
				throw new ClinicServer.Fail("房间不存在");
			}
			JSONObject data = new JSONObject();
			data.put("roomInfo", roomRow(s, room));
			data.put("bedInfos", s.filter("beds", "roomID", room.get("roomID")));
			return data;
		});
		s.on("/api/doctor/orderBedManage/roomSave", req -> {
			JSONObject me = req.me();
			JSONObject room = new JSONObject();
			room.put("roomID", s.newId());
			fillRoom(s, req, room);
			s.table("bedRooms").put(room);
			log(s, me, "增加房间 " + room.getString("roomName"));
			return null;
		});
		s.on("/api/doctor/orderBedManage/roomUpdate", req -> {
			JSONObject me = req.me();
			JSONObject room = s.find("bedRooms", "roomID", req.need("bedRoom.roomID"));
			if (room == null) {
				throw new ClinicServer.Fail("房间不存在");
			}
			fillRoom(s, req, room);
			log(s, me, "修改房间 " + room.getString("roomName"));
			return null;
		});
		s.on("/api/doctor/orderBedManage/roomDelete", req -> {
			JSONObject me = req.me();
			JSONObject room = s.find("bedRooms", "roomID", req.need("id"));
			if (room == null) {
				throw new ClinicServer.Fail("房间不存在");
			}
			JSONArray beds = s.filter("beds", "roomID", room.get("roomID"));
			for (int i = 0; i < beds.length(); i++) {
				if (!"空床".equals(bedState(beds.getJSONObject(i), day(0)))) {
					throw new ClinicServer.Fail("房间内有病人，不能删除");
				}
			}
			for (int i = 0; i < beds.length(); i++) {
				s.remove("beds", "bedID", beds.getJSONObject(i).get("bedID"));
			}
			s.remove("bedRooms", "roomID", room.get("roomID"));
			log(s, me, "删除房间 " + room.getString("roomName"));
			return null;
		});

		// ---- beds ----
		s.on("/api/doctor/orderBedManage/bedSpaceInfo", req -> {
			req.me();
			String day = req.get("date") == null || req.get("date").isEmpty() ? day(0) : date(req.get("date"));
			String roomID = req.get("roomID");
			String wanted = req.get("bedState");
			JSONArray depts = selfAndChildren(s, req.need("departmentID"));
			JSONObject analyze = new JSONObject();
			JSONObject mixed = new JSONObject(), male = new JSONObject(), female = new JSONObject(),
					empty = new JSONObject();
			JSONArray infos = new JSONArray();
			JSONArray rooms = s.table("bedRooms");
			for (int i = 0; i < rooms.length(); i++) {
				JSONObject room = rooms.getJSONObject(i);
				if (!inDepartments(depts, room.get("departmentID"))) {
					continue;
				}
				JSONArray beds = s.filter("beds", "roomID", room.get("roomID"));
				int size = room.getInt("containNumber");
				int free = 0;
				for (int j = 0; j < beds.length(); j++) {
					JSONObject bed = beds.getJSONObject(j);
					String state = bedState(bed, day);
					if ("空床".equals(state)) {
						free++;
						count(room.getInt("sex") == 1 ? male : room.getInt("sex") == 2 ? female : mixed, size);
					}
					if ((roomID != null && !roomID.isEmpty() && !roomID.equals(String.valueOf(room.get("roomID"))))
							|| (wanted != null && !wanted.isEmpty() && !wanted.equals(state))) {
						continue;
					}
					boolean stay = !"空床".equals(state);
					JSONObject row = new JSONObject();
					row.put("bedID", bed.get("bedID"));
					row.put("departmentName", deptName(s, room.get("departmentID")));
					row.put("roomName", room.getString("roomName"));
					row.put("bedCode", bed.getString("bedCode"));
					row.put("checkInTime", stay ? bed.getString("checkInTime") : "");
					row.put("checkOutTime", stay ? bed.getString("checkOutTime") : "");
					row.put("bedState", state);
					infos.put(row);
				}
				if (free == beds.length()) {
					count(empty, size);
				}
			}
			analyze.put("maleFemaleBeds", mixed);
			analyze.put("maleBeds", male);
			analyze.put("femaleBeds", female);
			analyze.put("emptyRooms", empty);
			JSONObject data = new JSONObject();
			data.put("bedApplyModel", "0");
			data.put("bedAnalyze", analyze);
			data.put("bedInfos", infos);
			return data;
		});
		s.on("/api/doctor/orderBedManage/checkInToday", req -> {
			JSONObject me = req.me();
			JSONObject bed = bed(s, req);
			if (!"空床".equals(bedState(bed, day(0)))) {
				throw new ClinicServer.Fail("该床位已有人入住");
			}
			bed.put("checkInTime", now());
			bed.put("checkOutTime", "");
			log(s, me, "入住 " + roomOfBed(s, bed).getString("roomName") + " " + bed.getString("bedCode") + "床");
			return null;
		});
		s.on("/api/doctor/orderBedManage/leaveTomorrow", req -> {
			JSONObject me = req.me();
			JSONObject bed = bed(s, req);
			if ("空床".equals(bedState(bed, day(0)))) {
				throw new ClinicServer.Fail("该床位没有病人");
			}
			bed.put("checkOutTime", day(1) + " 10:00:00");
			log(s, me, "明天拟出院 " + roomOfBed(s, bed).getString("roomName") + " " + bed.getString("bedCode") + "床");
			return null;
		});
		s.on("/api/doctor/orderBedManage/leave", req -> {
			JSONObject me = req.me();
			JSONObject bed = bed(s, req);
			if ("空床".equals(bedState(bed, day(0)))) {
				throw new ClinicServer.Fail("该床位没有病人");
			}
			bed.put("checkOutTime", now());
			log(s, me, "出院 " + roomOfBed(s, bed).getString("roomName") + " " + bed.getString("bedCode") + "床");
			return null;
		});

		// ---- quotas: per department, one entry per room type (0 single, 1 male, 2 female, 3 double) ----
		s.on("/api/doctor/orderBedManage/bedInfoRude", req -> {
			req.me();
			JSONArray depts = selfAndChildren(s, req.need("departmentID"));
			JSONArray out = new JSONArray();
			for (int i = 0; i < depts.length(); i++) {
				JSONArray value = s.filter("bedRudes", "departmentID", depts.getJSONObject(i).get("departmentID"));
				if (value.length() > 0) {
					JSONObject row = new JSONObject();
					row.put("key", depts.getJSONObject(i).getString("deptName"));
					row.put("value", value);
					out.put(row);
				}
			}
			return out;
		});
		s.on("/api/doctor/orderBedManage/bedInfoRudeUpdate", req -> {
			JSONObject me = req.me();
			for (int i = 0; req.get("bedInfoRudes[" + i + "].rudeBedID") != null; i++) {
				JSONObject rude = s.find("bedRudes", "rudeBedID", req.get("bedInfoRudes[" + i + "].rudeBedID"));
				int num = req.num("bedInfoRudes[" + i + "].canOrderNum", -1);
				if (rude == null) {
					throw new ClinicServer.Fail("定额不存在");
				}
				if (num < 0) {
					throw new ClinicServer.Fail("可预约数必须是不小于0的整数");
				}
			}
			for (int i = 0; req.get("bedInfoRudes[" + i + "].rudeBedID") != null; i++) {
				s.find("bedRudes", "rudeBedID", req.get("bedInfoRudes[" + i + "].rudeBedID")).put("canOrderNum",
						req.num("bedInfoRudes[" + i + "].canOrderNum", 0));
			}
			log(s, me, "修改定额");
			return null;
		});

		// ---- case history ----
		s.on("/api/doctor/caseHistory/homePageForDoctor", req -> {
			req.me();
			String patient = req.need("otherMemberID");
			if (s.member(req.num("otherMemberID", 0)) == null) {
				throw new ClinicServer.Fail("患者不存在");
			}
			String caseHis = req.need("caseHis");
			JSONObject data = new JSONObject();
			int pageNumber = req.num("pageNumber", 1);
			if ("0".equals(caseHis)) {
				JSONObject basic = s.find("caseBasicInfos", "memberID", patient);
				if (basic == null) {
					throw new ClinicServer.Fail("患者尚未填写基本信息");
				}
				data.put("caseBasicInfo", basic);
				data.put("native", new JSONObject().put("areaName", basic.getString("nativeAreaName")));
				data.put("fatherArea", new JSONObject().put("areaName", basic.getString("fatherAreaName")));
			} else if ("1".equals(caseHis)) {
				data.put("pageNumber", pageNumber);
				data.put("caseMedicals", ClinicServer.page(s.filter("caseMedicals", "memberID", patient), pageNumber, 10)
						.getJSONArray("list"));
			} else if ("2".equals(caseHis)) {
				data.put("pageNumber", pageNumber);
				data.put("caseInfos", ClinicServer.page(s.filter("caseInfos", "memberID", patient), pageNumber, 10)
						.getJSONArray("list"));
			} else {
				throw new ClinicServer.Fail("参数错误 caseHis");
			}
			return data;
		});
		s.on("/api/member/caseHistory/findMedical", req -> {
			req.me();
			JSONObject m = s.find("caseMedicals", "medicalID", req.need("id"));
			if (m == null) {
				throw new ClinicServer.Fail("诊治记录不存在");
			}
			JSONObject data = new JSONObject();
			data.put("caseMedical", m);
			data.put("caseICD10s", m.getJSONArray("caseICD10s"));
			data.put("hospital", new JSONObject().put("hosName", m.getString("hosName")));
			data.put("department1", new JSONObject().put("deptName", m.getString("deptName")));
			return data;
		});
		s.on("/api/member/caseHistory/findInfo", req -> {
			req.me();
			JSONObject c = s.find("caseInfos", "infoID", req.need("id"));
			if (c == null) {
				throw new ClinicServer.Fail("病历不存在");
			}
			JSONObject data = new JSONObject();
			data.put("caseInfo", c);
			data.put("caseType", new JSONObject().put("dictName", c.getString("caseType")));
			data.put("caseType2", new JSONObject().put("dictName", c.getString("caseType2")));
			data.put("_img_list_load", c.getJSONArray("images"));
			return data;
		});
	}
}
