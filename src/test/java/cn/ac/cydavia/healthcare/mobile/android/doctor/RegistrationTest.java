/*
 * Covers doctor registration from the login screen: getting a code, choosing a hospital and then
 * its department through the search chooser, the form's field checks, uploading a certificate
 * picked from a fake gallery, and logging in with the new account. It also reads the bed-service
 * agreement. search starts the chooser from a field and runs a search, and pick takes the first
 * result and passes the chooser's result code and intent back to the register screen with
 * receiveResult. Gallery answers any query with one row holding its static path, so the picked
 * content Uri resolves to a real temp file.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ListView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.agreement.AgreementDetailActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.login.LoginActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.login.Uploadcertificate;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.chooselistactivity.ChooseListActivity;

public class RegistrationTest extends AppTest {

	/**
	 * server.codes is keyed by this number.
	 */
	private static final String PHONE = "13700000009";

	/** The phone's gallery: gives the picked picture's file path in the DATA column. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static, so the test can set it before Robolectric builds the provider; every instance
		 * shares it.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		/**
		 * The Uri, projection and selection are ignored, and the cursor always has one row with
		 * the DATA column.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private Activity openRegister() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		click(login, R.id.login_register);
		return startIntent(waitForStarted(login));
	}

	/** Opens the chooser from a field, searches the keyword and returns the chooser's screen. */
	private Activity search(Activity register, int field, String keyword) throws Exception {
		click(register, field);
		// The field starts the chooser for a result, and that intent is built into a live activity
		// here.
		Activity chooser = startIntent(shadowOf(register).getNextStartedActivityForResult().intent);
		type(chooser, R.id.edt_diseasechoice, keyword);
		click(chooser, R.id.btn_diseasechoice_search);
		return chooser;
	}

	/** Searches, picks the first row and hands the chooser's result back to the register screen. */
	private void pick(Activity register, int field, String keyword) throws Exception {
		Activity chooser = search(register, field, keyword);
		final ListView list = (ListView) chooser.findViewById(R.id.choice_list);
		waitFor(() -> list.getAdapter().getCount() > 0);
		// The click passes a null view, so the chooser reacts to the position alone; it finishes
		// once a row is picked.
		list.performItemClick(null, 0, 0);
		assertTrue(chooser.isFinishing());
		shadowOf(register).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(),
				shadowOf(chooser).getResultIntent());
	}

	@Test
	public void getsRegisterCode() throws Exception {
		Activity register = openRegister();
		type(register, R.id.register_phone_number, PHONE);
		click(register, R.id.register_get_verification_code);
		waitForToast("获取成功，请稍后");
		assertFalse(register.findViewById(R.id.register_get_verification_code).isEnabled());
		// The code stored for the number has 6 characters, matching the form's 6-digit check.
		assertEquals(6, server.codes.get(PHONE).length());
	}

	@Test
	public void picksHospitalThenItsDepartment() throws Exception {
		Activity register = openRegister();
		click(register, R.id.hospital_name);
		// This intent is built separately for the rotation check; pick below clicks the field
		// again to start a new chooser.
		Intent choose = shadowOf(register).getNextStartedActivityForResult().intent;
		// rotated, the chooser keeps its title
		assertEquals("选择医院", text(Robolectric.buildActivity(ChooseListActivity.class, choose).setup().recreate().get(),
				R.id.tv_acitvity_title));
		// The 人民 search fills the hospital field, and the department chooser is then searched with
		// 内科.
		pick(register, R.id.hospital_name, "人民");
		assertEquals("市第一人民医院", text(register, R.id.hospital_name));
		pick(register, R.id.department_name, "内科");
		assertEquals("心血管内科", text(register, R.id.department_name));
	}

	@Test
	public void chooserTellsWhenNothingMatches() throws Exception {
		search(openRegister(), R.id.hospital_name, "无此医院");
		waitForToast("未搜索到相关内容");
	}

	@Test
	public void registerFormChecksItsFields() throws Exception {
		Activity register = openRegister();
		click(register, R.id.register_get_verification_code);
		// With no phone number entered, the toast is there at once, so no wait is needed.
		assertEquals("请输入您的手机号码", ShadowToast.getTextOfLatestToast());
		type(register, R.id.user_name, "陈医生");
		click(register, R.id.register_reg);
		assertEquals("请输入必填信息", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registersWithCertificateAndLogsIn() throws Exception {
		Activity register = openRegister();
		type(register, R.id.register_phone_number, PHONE);
		click(register, R.id.register_get_verification_code);
		waitForToast("获取成功，请稍后");
		pick(register, R.id.hospital_name, "人民");
		pick(register, R.id.department_name, "内科");
		type(register, R.id.user_name, "陈医生");
		type(register, R.id.user_id, "110105198001011238");
		type(register, R.id.register_password, "chen2026");
		type(register, R.id.register_password_again, "chen2026");
		type(register, R.id.register_verification_code, server.codes.get(PHONE));
		// each check of the form refuses one bad field with its toast
		Object[][] bad = { { R.id.register_password, "abc12", "输入密码长度过短" },
				{ R.id.register_password_again, "chen2027", "两次所输入的密码不一致" },
				{ R.id.user_id, "110105198001011239", "身份证无效，不是合法的身份证号码。" },
				{ R.id.email_address, "chen@", "请输入有效的邮箱" },
				{ R.id.register_phone_number, "12345678901", "请输入有效的手机号码" },
				{ R.id.register_verification_code, "12345", "请输入6位数字的验证码" } };
		// Each case saves the field's valid text, types the bad value, submits, reads the toast,
		// and then restores the field, so only one field is bad per submit.
		for (Object[] b : bad) {
			int field = (Integer) b[0];
			String good = text(register, field);
			type(register, field, (String) b[1]);
			click(register, R.id.register_reg);
			assertEquals(b[2], ShadowToast.getTextOfLatestToast());
			type(register, field, good);
		}
		// With every field valid, submitting starts the certificate upload screen.
		click(register, R.id.register_reg);
		Activity upload = startIntent(waitForStarted(register));
		assertTrue(upload instanceof Uploadcertificate);

		// read the agreement, accept it; without a photo registering is refused
		click(upload, R.id.user_license_agreement);
		Activity agreement = startIntent(waitForStarted(upload));
		waitFor(() -> text(agreement, R.id.txt_helpcenterdetail_item).contains("注册医生须提供真实的执业信息"));
		assertEquals("医生注册协议", text(agreement, R.id.tv_acitvity_title));
		// checkBox1 accepts the agreement; without a certificate the register button still only
		// shows a toast.
		upload.findViewById(R.id.checkBox1).performClick();
		click(upload, R.id.login_register);
		assertEquals("请上传医师执业证书", ShadowToast.getTextOfLatestToast());

		// pick the certificate from the gallery
		File photo = File.createTempFile("certificate", ".png");
		Files.write(photo.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		Gallery.path = photo.getPath();
		Robolectric.buildContentProvider(Gallery.class).create("media");
		click(upload, R.id.add_certificate);
		// The chooser's tuku row starts an ACTION_PICK for a result.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tuku).performClick());
		Intent gallery = shadowOf(upload).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(upload).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));

		click(upload, R.id.login_register);
		waitForToast("注册成功，请等待审核");
		JSONObject member = server.find("members", "phone", PHONE);
		assertEquals("陈医生", member.getString("nickName"));
		// 301 is the departmentID of the department picked by the 内科 search.
		assertEquals(301, member.getInt("departmentID"));
		JSONObject doctor = server.find("doctorRegistrations", "memberID", member.get("memberID"));
		assertTrue(doctor.getString("certificate").startsWith("/upload/"));
		assertEquals("1", member.getString("titleID"));

		// After success the upload screen starts the login screen, where the new phone number and
		// password log in.
		Activity login = startIntent(waitForStarted(upload));
		type(login, R.id.Login_name, PHONE);
		type(login, R.id.Login_passwd, "chen2026");
		click(login, R.id.login_btn);
		waitForToast("登录成功");
	}

	@Test
	public void readsBedApplicationAgreement() throws Exception {
		Bundle bundle = new Bundle();
		// Item 192 selects the bed-service agreement.
		bundle.putInt("item", 192);
		final Activity agreement = start(AgreementDetailActivity.class, new Intent().putExtras(bundle));
		waitFor(() -> text(agreement, R.id.txt_helpcenterdetail_item).contains("约床申请经医生确认后生效"));
		assertEquals("约床服务协议", text(agreement, R.id.tv_acitvity_title));
	}
}
