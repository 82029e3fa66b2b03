/*
 * Stand-in for the clinic backend (see ClinicServer): login, registration, password recovery,
 * hospitals, agreements and the upload of files.
 */
package stubserver;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginApi {

	static void register(final ClinicServer s) {
		// login names whose code getFindPasswordMethods accepted, for the direct reset
		final Set<String> verified = new HashSet<String>();

		s.on("/api/doctor/login", req -> {
			JSONObject m = account(s, req.need("userName"));
			if (m == null || !m.getString("userPassword").equals(req.get("userPassword"))) {
				throw new ClinicServer.Fail("用户名或密码错误");
			}
			JSONObject data = new JSONObject();
			data.put("token", s.issueToken(m.getInt("memberID")));
			for (String key : new String[] { "memberID", "nickName", "pictureUrl", "departmentID", "roleIDs" }) {
				data.put(key, m.get(key));
			}
			return data;
		});
		s.on("/api/common/file/uploadImage", req -> {
			String field = req.files.isEmpty() ? "upfile" : req.files.keySet().iterator().next();
			JSONObject data = new JSONObject();
			data.put("url", req.saveUpload(field));
			return data;
		});

		// registration
		s.on("/api/doctor/user/registerCodeMsg", req -> {
			String phone = req.need("phone");
			if (s.find("members", "phone", phone) != null) {
				throw new ClinicServer.Fail("该手机号码已注册");
			}
			s.sendCode(phone);
			return null;
		});
		s.on("/api/common/hospital/all", req -> {
			String name = req.get("name") == null ? "" : req.get("name");
			String areaID = req.get("areaID") == null ? "" : req.get("areaID");
			int num = req.num("num", 100);
			JSONArray out = new JSONArray();
			JSONArray all = s.table("hospitals");
			for (int i = 0; i < all.length() && out.length() < num; i++) {
				JSONObject h = all.getJSONObject(i);
				if (h.getString("hosName").contains(name) && (areaID.isEmpty() || areaID.equals(h.optString("areaID")))) {
					out.put(h);
				}
			}
			return out;
		});
		s.on("/api/common/hospital/departmentsAll", req -> {
			String hosID = req.get("hosID");
			if (hosID == null || s.find("hospitals", "hosID", hosID) == null) {
				throw new ClinicServer.Fail("请先选择医院");
			}
			String name = req.get("name") == null ? "" : req.get("name");
			JSONArray out = new JSONArray();
			JSONArray depts = s.filter("hospitalDepartments", "hosID", hosID);
			for (int i = 0; i < depts.length(); i++) {
				JSONObject d = depts.getJSONObject(i);
				if (d.getString("deptName").contains(name)
						&& (req.get("parentsID") == null || req.get("parentsID").equals(d.optString("parentsID")))) {
					out.put(d);
				}
			}
			return out;
		});
		s.on("/api/doctor/register", req -> {
			String phone = req.need("capUser.userPhone");
			if (s.find("members", "phone", phone) != null) {
				throw new ClinicServer.Fail("该手机号码已注册");
			}
			s.checkCode(phone, req.get("verifyCode"));
			String hosID = req.need("capDoctor.allifiatedHoppital");
			JSONObject dept = s.find("hospitalDepartments", "departmentID", req.need("capDoctor.allifiatedDepartment"));
			if (s.find("hospitals", "hosID", hosID) == null || dept == null || !hosID.equals(dept.optString("hosID"))) {
				throw new ClinicServer.Fail("医院或科室不存在");
			}
			String certificate = req.need("capUserPersonal.certificate");
			String email = req.get("capUser.userEmail") == null ? "" : req.get("capUser.userEmail");
			int id = s.newId();
			JSONObject m = new JSONObject();
			m.put("memberID", id);
			m.put("userName", phone);
			m.put("userPassword", req.need("capUser.userPassword"));
			m.put("payPassword", "");
			m.put("nickName", req.need("capDoctor.name"));
			m.put("pictureUrl", "/upload/none.png");
			m.put("departmentID", dept.getInt("departmentID"));
			m.put("hospitalID", Integer.parseInt(hosID));
			m.put("roleIDs", "5");
			m.put("phone", phone);
			m.put("email", email);
			// the profile (MineApi.docInfo): the form's codes, and the doctor's own invitation code
			m.put("sex", req.get("capUserPersonal.sex"));
			m.put("titleID", req.get("capDoctor.titleID"));
			m.put("personalID", req.need("capUserPersonal.personalID"));
			m.put("invitedID", "YQ" + id);
			s.table("members").put(m);
			// the application under review; the doctor's profile is the member's
			JSONObject doctor = new JSONObject();
			doctor.put("memberID", id);
			doctor.put("inviteID", req.get("inviteID"));
			doctor.put("certificate", certificate);
			doctor.put("state", "待审核");
			s.table("doctorRegistrations").put(doctor);
			JSONObject methods = new JSONObject();
			methods.put("memberID", id);
			methods.put("existedPhone", "1");
			if (!email.isEmpty()) {
				methods.put("existedEmail", "1");
			}
			s.table("passwordMethods").put(methods);
			return null;
		});
		s.on("/api/common/serviceAgreement", req -> {
			JSONObject a = s.find("serviceAgreements", "serviceType", req.need("serviceType"));
			if (a == null) {
				throw new ClinicServer.Fail("协议不存在");
			}
			return a;
		});

		// password recovery
		s.on("/api/common/userSet/findPasswordSendCodeMsg", req -> {
			String loginName = req.need("loginName");
			if (account(s, loginName) == null) {
				throw new ClinicServer.Fail("该手机号码或邮箱未注册");
			}
			s.sendCode(loginName);
			return null;
		});
		s.on("/api/common/userSet/getFindPasswordMethods", req -> {
			String loginName = req.need("loginName");
			JSONObject m = account(s, loginName);
			if (m == null) {
				throw new ClinicServer.Fail("该手机号码或邮箱未注册");
			}
			s.checkCode(loginName, req.get("verifyCode"));
			verified.add(loginName);
			JSONObject data = new JSONObject();
			data.put("mainType", loginName.contains("@") ? "email" : "phone");
			JSONObject methods = s.find("passwordMethods", "memberID", m.get("memberID"));
			if (methods != null && methods.has("existedPhone")) {
				data.put("existedPhone", methods.get("existedPhone"));
			}
			if (methods != null && methods.has("existedEmail")) {
				data.put("existedEmail", methods.get("existedEmail"));
			}
			if (s.find("passwordQuestions", "memberID", m.get("memberID")) != null) {
				data.put("existedQuestion", "1");
			}
			return data;
		});
		s.on("/api/common/userSet/forgetCodeMsg", req -> {
			String phone = req.need("phone");
			bound(s, s.find("members", "phone", phone), "existedPhone", "该手机号码未绑定账号");
			s.sendCode(phone);
			return null;
		});
		s.on("/api/common/userSet/sendVerifyToEmail", req -> {
			String email = req.need("email");
			bound(s, s.find("members", "email", email), "existedEmail", "该邮箱未绑定账号");
			s.sendCode(email);
			return null;
		});
		s.on("/api/common/userSet/findPasswordByPhone", req -> {
			String phone = req.need("phone");
			JSONObject m = bound(s, s.find("members", "phone", phone), "existedPhone", "该手机号码未绑定账号");
			s.checkCode(phone, req.get("verifyCode"));
			return reset(s, req, m);
		});
		s.on("/api/common/userSet/findPasswordByEmail", req -> {
			String email = req.need("email");
			JSONObject m = bound(s, s.find("members", "email", email), "existedEmail", "该邮箱未绑定账号");
			s.checkCode(email, req.get("verifyCode"));
			return reset(s, req, m);
		});
		s.on("/api/common/userSet/getPasswordQuestion", req -> {
			JSONObject m = account(s, req.need("loginName"));
			JSONArray rows = m == null ? new JSONArray() : s.filter("passwordQuestions", "memberID", m.get("memberID"));
			if (rows.length() == 0) {
				throw new ClinicServer.Fail("该账号未设置密保问题");
			}
			JSONArray out = new JSONArray();
			for (int i = 0; i < rows.length(); i++) {
				JSONObject q = new JSONObject();
				q.put("passwordQuestionIndex", rows.getJSONObject(i).get("passwordQuestionIndex"));
				q.put("passwordQuestion", rows.getJSONObject(i).get("passwordQuestion"));
				out.put(q);
			}
			return out;
		});
		s.on("/api/common/userSet/findPasswordByQuestion", req -> {
			JSONObject m = account(s, req.need("loginName"));
			JSONArray rows = m == null ? new JSONArray() : s.filter("passwordQuestions", "memberID", m.get("memberID"));
			JSONObject q = null;
			for (int i = 0; i < rows.length(); i++) {
				if (rows.getJSONObject(i).optString("passwordQuestionIndex").equals(req.get("passwordQuestionIndex"))) {
					q = rows.getJSONObject(i);
				}
			}
			if (q == null || !q.getString("passwordAnswer").equals(req.get("passwordAnswer"))) {
				throw new ClinicServer.Fail("密保答案错误");
			}
			return reset(s, req, m);
		});
		s.on("/api/common/userSet/findPasswordDirect", req -> {
			String loginName = req.need("loginName");
			JSONObject m = account(s, loginName);
			if (m == null || !verified.contains(loginName)) {
				throw new ClinicServer.Fail("请先验证手机号码或邮箱");
			}
			if (s.find("passwordMethods", "memberID", m.get("memberID")) != null
					|| s.find("passwordQuestions", "memberID", m.get("memberID")) != null) {
				throw new ClinicServer.Fail("请选择找回方式");
			}
			verified.remove(loginName);
			return reset(s, req, m);
		});
	}

	/** Sets the new login password, or with passwordType=2 the pay password. */
	private static Object reset(ClinicServer s, ClinicServer.Req req, JSONObject m) throws Exception {
		if ("2".equals(req.get("passwordType"))) {
			return MineApi.payPasswordReset(s, req, m);
		}
		m.put("userPassword", req.need("userPassword"));
		return null;
	}

	/** The member that a login name names: its user name, phone or e-mail. */
	private static JSONObject account(ClinicServer s, String loginName) throws Exception {
		JSONObject m = s.find("members", "userName", loginName);
		if (m == null) {
			m = s.find("members", "phone", loginName);
		}
		if (m == null) {
			m = s.find("members", "email", loginName);
		}
		return m;
	}

	/** The member, if the account has the given reset method (existedPhone/existedEmail). */
	private static JSONObject bound(ClinicServer s, JSONObject m, String method, String failure) throws Exception {
		JSONObject methods = m == null ? null : s.find("passwordMethods", "memberID", m.get("memberID"));
		if (methods == null || !"1".equals(methods.optString(method))) {
			throw new ClinicServer.Fail(failure);
		}
		return m;
	}
}
