/*
 * Stand-in for the clinic backend (see ClinicServer): login, registration, password recovery,
 * hospitals, agreements and the upload of files.
 */
package stubserver;

import org.json.JSONObject;

public class LoginApi {

	static void register(final ClinicServer s) {
		s.on("/api/doctor/login", req -> {
			JSONObject m = s.find("members", "userName", req.need("userName"));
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
	}
}
