/*
 * Stand-in for the clinic backend (see ClinicServer): the mine tab. The doctor's profile (the
 * member that registration stored) and e-card, the pay password (kept per member in the table
 * minePayPasswords), the income orders (the doctor's done orders in WorkApi's table "orders") and
 * balance, gifts, referral rewards, help articles, and the member order list. The pay-password
 * recovery shares its paths with the login-password recovery (LoginApi); those handlers call
 * payPasswordReset for passwordType=2.
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class MineApi {

	static void register(final ClinicServer s) {
		s.on("/api/doctor/my/docInfo/infoList", req -> {
			JSONObject m = req.me();
			JSONObject info = docInfo(s, m);
			JSONObject data = new JSONObject();
			data.put("docName", m.getString("nickName"));
			data.put("docPicture", m.getString("pictureUrl"));
			data.put("docPhone", m.optString("phone"));
			for (String key : new String[] { "sexName", "invitedID", "hosName", "deptName", "title", "personalID" }) {
				data.put(key, info.optString(key));
			}
			return data;
		});
		s.on("/api/common/userSet/picUpdate", req -> {
			JSONObject m = req.me();
			m.put("pictureUrl", req.saveUpload("upfile"));
			JSONObject data = new JSONObject();
			data.put("docPicture", m.getString("pictureUrl"));
			return data;
		});
		s.on("/api/common/eCard/doctor", req -> {
			req.me();
			JSONObject m = s.member(req.num("memberID", 0));
			if (m == null) {
				throw new ClinicServer.Fail("没有这位医生");
			}
			JSONObject info = docInfo(s, m);
			JSONObject data = new JSONObject();
			data.put("qrCode", "/upload/" + eCardCode(s, m.getInt("memberID")).getName());
			data.put("pictureUrl", m.getString("pictureUrl"));
			data.put("name", m.getString("nickName"));
			data.put("titleName", info.optString("title"));
			data.put("hosName", info.optString("hosName"));
			data.put("deptName", info.optString("deptName"));
			data.put("inviteID", info.optString("invitedID"));
			data.put("platformPhone", "010-55501234");
			return data;
		});

		// pay password
		s.on("/api/common/checkPayPassword/checkHasPwd", req -> {
			JSONObject data = new JSONObject();
			data.put("hasPayPwd", payPassword(s, req.myID()) != null);
			return data;
		});
		s.on("/api/common/checkPayPassword/check", req -> {
			String pwd = payPassword(s, req.myID());
			if (pwd == null || !pwd.equals(req.get("payPassword"))) {
				throw new ClinicServer.Fail("支付密码错误");
			}
			return null;
		});
		s.on("/api/common/userSet/updatePayPassword", req -> {
			JSONObject m = req.me();
			String old = payPassword(s, m.getInt("memberID"));
			// the first pay password needs no old one
			if (old != null && !old.equals(req.get("pwdOld"))) {
				throw new ClinicServer.Fail("原支付密码错误");
			}
			setPayPassword(s, m, req.need("pwd"));
			return null;
		});

		// account: income orders and balance, gifts, referral rewards
		s.on("/api/doctor/orderIncome/index", req -> {
			int me = req.myID();
			String type = req.get("orderType");
			List<JSONObject> done = new ArrayList<JSONObject>();
			JSONArray all = s.filter("orders", "doctorID", me);
			for (int i = 0; i < all.length(); i++) {
				JSONObject o = all.getJSONObject(i);
				if (o.optInt("orderState") == WorkApi.DONE
						&& (type == null || type.isEmpty() || type.equals(o.optString("orderType")))) {
					done.add(WorkApi.withPatient(s, o));
				}
			}
			// newest first
			done.sort((a, b) -> b.optString("createTime").compareTo(a.optString("createTime")));
			JSONArray rows = new JSONArray(done);
			JSONObject data = ClinicServer.page(rows, req.num("pageNumber", 1), req.num("pageSize", 10));
			JSONObject account = s.find("mineAccounts", "memberID", me);
			data.put("accountBalance", account == null ? 0 : account.getDouble("accountBalance"));
			return data;
		});
		s.on("/api/doctor/orderIncome/detail", req -> {
			JSONObject o = mine(s, "orders", "doctorID", req.myID(), req.need("orderID"));
			if (o == null) {
				throw new ClinicServer.Fail("订单不存在");
			}
			return WorkApi.withPatient(s, o);
		});
		s.on("/api/doctor/expsGift/index", req -> ClinicServer.page(s.filter("mineGifts", "doctorID", req.myID()),
				req.num("pageNumber", 1), req.num("pageSize", 10)));
		s.on("/api/doctor/expsGift/delete", req -> {
			JSONObject g = mine(s, "mineGifts", "doctorID", req.myID(), req.need("orderID"));
			if (g == null) {
				throw new ClinicServer.Fail("礼物不存在");
			}
			s.table("mineGifts").remove(index(s.table("mineGifts"), g));
			return null;
		});
		s.on("/api/doctor/referralReward/index", req -> {
			String type = req.get("paymentType");
			JSONArray rows = new JSONArray();
			JSONArray all = s.filter("mineRewards", "doctorID", req.myID());
			for (int i = 0; i < all.length(); i++) {
				if (type == null || type.isEmpty() || type.equals(all.getJSONObject(i).optString("paymentType"))) {
					rows.put(all.get(i));
				}
			}
			return ClinicServer.page(rows, req.num("pageNumber", 1), req.num("pageSize", 10));
		});

		// articles
		s.on("/api/common/helpCenterContent", req -> article(s, req.need("cateogryID")));
		s.on("/api/common/aboutUs", req -> article(s, req.need("serviceType")));

		// the member's own orders; this list counts its pages from 0
		s.on("/api/member/order/orderList", req -> {
			String type = req.get("orderType");
			String state = req.get("orderState");
			JSONArray rows = new JSONArray();
			JSONArray all = s.filter("mineMemberOrders", "memberID", req.myID());
			for (int i = 0; i < all.length(); i++) {
				JSONObject o = all.getJSONObject(i);
				if ((type == null || "0".equals(type) || type.equals(o.optString("orderType")))
						&& (state == null || "5".equals(state) || state.equals(o.optString("orderState")))) {
					rows.put(o);
				}
			}
			return ClinicServer.page(rows, req.num("pageNumber", 0) + 1, req.num("pageSize", 20));
		});
	}

	/**
	 * Pay-password recovery (passwordType=2): LoginApi's recovery handlers, once they have checked
	 * the code, answer or login name, call this to set the member's new pay password.
	 */
	static Object payPasswordReset(ClinicServer s, ClinicServer.Req req, JSONObject member) throws Exception {
		setPayPassword(s, member, req.need("userPassword"));
		return null;
	}

	private static void setPayPassword(ClinicServer s, JSONObject member, String pwd) throws Exception {
		if (!pwd.matches("\\d{6}")) {
			throw new ClinicServer.Fail("支付密码须为6位数字");
		}
		JSONObject row = s.find("minePayPasswords", "memberID", member.getInt("memberID"));
		if (row == null) {
			row = new JSONObject();
			row.put("memberID", member.getInt("memberID"));
			s.table("minePayPasswords").put(row);
		}
		row.put("payPassword", pwd);
	}

	private static String payPassword(ClinicServer s, int memberID) throws Exception {
		JSONObject row = s.find("minePayPasswords", "memberID", memberID);
		return row == null ? null : row.getString("payPassword");
	}

	/** The e-card's QR code: the doctorPage command that the app's own scanner handles. */
	private static File eCardCode(ClinicServer s, int memberID) throws Exception {
		File file = new File(s.uploads, "ecard_" + memberID + ".png");
		if (!file.exists()) {
			String cmd = "{\"cmd\":\"doctorPage\",\"id\":\"" + memberID + "\"}";
			String code = "http://127.0.0.1:" + ClinicServer.port() + "/doctor?handlerType=APP&handler="
					+ Base64.getEncoder().encodeToString(cmd.getBytes(StandardCharsets.UTF_8));
			BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240);
			BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 240; x++) {
				for (int y = 0; y < 240; y++) {
					img.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
				}
			}
			ImageIO.write(img, "png", file);
		}
		return file;
	}

	/** The doctor's profile, from the member: its codes named by their tables. */
	static JSONObject docInfo(ClinicServer s, JSONObject m) throws JSONException {
		JSONObject info = new JSONObject();
		info.put("sexName", name(s, "sexNames", "sex", m.opt("sex"), "sexName"));
		info.put("title", name(s, "doctorTitleNames", "titleID", m.opt("titleID"), "title"));
		info.put("hosName", name(s, "hospitals", "hosID", m.opt("hospitalID"), "hosName"));
		info.put("deptName", name(s, "hospitalDepartments", "departmentID", m.opt("departmentID"), "deptName"));
		info.put("invitedID", m.optString("invitedID"));
		info.put("personalID", m.optString("personalID"));
		return info;
	}

	private static String name(ClinicServer s, String table, String key, Object code, String field) throws JSONException {
		JSONObject row = code == null ? null : s.find(table, key, code);
		return row == null ? "" : row.getString(field);
	}

	/** The row with this orderID that belongs to the member, or null. */
	private static JSONObject mine(ClinicServer s, String table, String owner, int me, String orderID) throws Exception {
		JSONArray rows = s.filter(table, "orderID", orderID);
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).optInt(owner) == me) {
				return rows.getJSONObject(i);
			}
		}
		return null;
	}

	private static int index(JSONArray rows, JSONObject row) throws Exception {
		for (int i = 0; i < rows.length(); i++) {
			if (rows.get(i) == row) {
				return i;
			}
		}
		return -1;
	}

	private static JSONObject article(ClinicServer s, String categoryID) throws Exception {
		JSONObject a = s.find("mineArticles", "categoryID", categoryID);
		if (a == null) {
			throw new ClinicServer.Fail("没有找到文章");
		}
		JSONObject data = new JSONObject();
		data.put("articleInfo", a.getString("articleInfo"));
		return data;
	}
}
