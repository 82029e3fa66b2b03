/*
 * Drives the doctor app's settings and security screens under Robolectric against the fake server
 * held by the inherited test base, checking both what the screens show and what the server's
 * tables hold afterwards. Navigation helpers chain together: openSettings logs in and follows the
 * mine tab's title-bar button, then openSecurity and openRow click a settings row, assert which
 * activity the click requested and start it. Dialog edits go through dialog, set and save: a row
 * click yields the latest AlertDialog, its fields are filled by view id, and the positive button
 * is pressed before the main looper is idled. Each test walks its own path from login, and server
 * reads go through member 1001, whose record takes the password, name, phone and email changes
 * made here.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.login.LoginActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.main.MainActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.setting.ChangePayPasswordActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.setting.FeedbackActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.setting.InvitationLinkActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.setting.SettingActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.setting.security.SecuritySettingActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.SharedPreferencesUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.version.update.services.DownloadServices;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.gridpasswordview.GridPasswordView;

public class SettingTest extends AppTest {

	/** From the 我的 tab's title-bar settings button to the settings screen. */
	private Activity openSettings() throws Exception {
		Activity main = login();
		tab(main, R.id.main_tab_mine);
		click(main, R.id.imgbtn_titlebar_home);
		// Robolectric records a requested activity instead of launching it, so the intent is taken
		// from the inherited helper and started by hand once its target class is checked.
		Intent next = waitForStarted(main);
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
		return startIntent(next);
	}

	/** From the settings screen to the security screen, with what userInfo answered. */
	private Activity openSecurity(Activity settings) throws Exception {
		// Same pattern as openSettings, one level deeper; the caller passes the settings activity
		// that stays underneath.
		click(settings, R.id.security_setting);
		Intent next = waitForStarted(settings);
		assertEquals(SecuritySettingActivity.class.getName(), next.getComponent().getClassName());
		return startIntent(next);
	}

	/**
	 * Generic form for any settings row; the expected class guards against a row wired to the
	 * wrong screen.
	 */
	private Activity openRow(Activity settings, int row, Class<?> cls) throws Exception {
		click(settings, row);
		Intent next = waitForStarted(settings);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return startIntent(next);
	}

	/**
	 * Returns whichever AlertDialog was shown most recently, so the row click must show its dialog
	 * at once for the right one to be returned.
	 */
	private AlertDialog dialog(Activity a, int row) {
		click(a, row);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void set(Dialog d, int id, String text) {
		((TextView) d.findViewById(id)).setText(text);
	}

	/**
	 * Idling runs whatever the click posted to the main thread, so local validation toasts are
	 * visible to the very next assertion; replies from the server still need waitForToast.
	 */
	private void save(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Rereads member 1001's server record on each call, so it reflects changes saved by the steps
	 * before it.
	 */
	private JSONObject me() throws Exception {
		return server.member(1001);
	}

	/** Settings' login-password change, the current password typed. */
	private Activity passwordChange() throws Exception {
		Activity settings = openSettings();
		click(settings, R.id.change_password);
		// Idling lets the form shown by the change_password click settle before the current
		// password is typed into it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		type(settings, R.id.password, "abc123");
		return settings;
	}

	@Test
	public void changeLoginPasswordThenOnlyTheNewOneLogsIn() throws Exception {
		Activity settings = passwordChange();
		// A five-character password fails the length check first; the repeat field matching it is
		// not enough.
		type(settings, R.id.change_password_edpassword, "new12");
		type(settings, R.id.change_password_edpassword_again, "new12");
		click(settings, R.id.change_password_change_password);
		assertEquals("输入密码长度过短", ShadowToast.getTextOfLatestToast());
		// A long enough password that differs from the still-short repeat fails the match check,
		// showing length is tested before equality.
		type(settings, R.id.change_password_edpassword, "newpass1");
		click(settings, R.id.change_password_change_password);
		assertEquals("两次所输入的密码不一致", ShadowToast.getTextOfLatestToast());
		type(settings, R.id.change_password_edpassword_again, "newpass1");
		click(settings, R.id.change_password_change_password);
		// The success toast arrives with the server's reply, so the record is only read after
		// waiting for it.
		waitForToast("修改密码成功");
		assertEquals("newpass1", me().getString("userPassword"));

		// logged out (as 退出登录 does), the login screen holds the new password
		HttpHelper.clearLoggedInfo();
		// The fresh login screen comes up prefilled with the new password; the old one is typed
		// over it to prove the server now refuses it.
		LoginActivity login = start(LoginActivity.class, null);
		assertEquals("newpass1", ((TextView) login.findViewById(R.id.Login_passwd)).getText().toString());
		type(login, R.id.Login_name, "doctor01");
		type(login, R.id.Login_passwd, "abc123");
		click(login, R.id.login_btn);
		waitForToast("用户名或密码错误");
		type(login, R.id.Login_passwd, "newpass1");
		click(login, R.id.login_btn);
		// Only the new password gets past login, shown by the main screen being requested.
		assertEquals(MainActivity.class.getName(), waitForStarted(login).getComponent().getClassName());
	}

	@Test
	public void loginPasswordChangeLeftBeforeItsReply() throws Exception {
		Activity settings = passwordChange();
		type(settings, R.id.change_password_edpassword, "newpass1");
		type(settings, R.id.change_password_edpassword_again, "newpass1");
		// The callable submits and then pops the fragment back stack, leaving the form before any
		// reply; the record check below shows the update still lands.
		leaveBeforeReplies(() -> {
			click(settings, R.id.change_password_change_password);
			return settings.getFragmentManager().popBackStackImmediate();
		});
		assertEquals("newpass1", me().getString("userPassword"));
	}

	// /api/common/userSet/updatePayPassword is served by the mine area (MineApi)
	@Test
	public void changePayPassword() throws Exception {
		// Seeds member 1001's current pay password so the first grid entry has something to be
		// checked against.
		server.table("minePayPasswords").put(new JSONObject().put("memberID", 1001).put("payPassword", "123456"));
		Activity pay = openRow(openSettings(), R.id.change_pay_password, ChangePayPasswordActivity.class);
		GridPasswordView grid = (GridPasswordView) pay.findViewById(R.id.mine_accountlogin_passwordview);
		// The grid takes three six-digit entries in turn, current then new then repeat; idling
		// after each lets the view move to its next step.
		grid.setPassword("123456");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		grid.setPassword("654321");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// A repeat that differs from the new password gives the mismatch toast right away, without
		// a server call.
		grid.setPassword("111111");
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// After the mismatch the flow asks for the new password again, so it is entered twice more
		// before the save succeeds and the screen finishes.
		grid.setPassword("654321");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		grid.setPassword("654321");
		waitForToast("修改成功");
		assertTrue(pay.isFinishing());
		assertEquals("654321", server.find("minePayPasswords", "memberID", 1001).getString("payPassword"));
	}

	@Test
	public void messagesSwitchAndCacheClears() throws Exception {
		Activity settings = openSettings();
		// The stored flag is read first, so each toggle is checked against it whatever an earlier
		// test left.
		boolean before = SharedPreferencesUtil.getReceiverMsg();
		click(settings, R.id.receiver_message);
		assertEquals(!before, SharedPreferencesUtil.getReceiverMsg());
		click(settings, R.id.receiver_message);
		assertEquals(before, SharedPreferencesUtil.getReceiverMsg());

		// A 4096-byte file in the app cache gives clearing something to delete; afterwards the
		// file is gone and the size label reads 0B.
		File junk = new File(settings.getCacheDir(), "junk.bin");
		Files.write(junk.toPath(), new byte[4096]);
		click(settings, R.id.rl_clearcache);
		assertFalse(junk.exists());
		assertEquals("0B", text(settings, R.id.txt_clearcache));
	}

	@Test
	public void feedbackIsSent() throws Exception {
		Activity feedback = openRow(openSettings(), R.id.advice, FeedbackActivity.class);
		type(feedback, R.id.notes, "希望增加夜间模式");
		click(feedback, R.id.send);
		// The activity finishing marks the send as done; only then is the first feedback row read
		// from the server.
		waitFor(feedback::isFinishing);
		JSONObject row = server.table("feedbacks").getJSONObject(0);
		assertEquals(1001, row.getInt("memberID"));
		assertEquals("希望增加夜间模式", row.getString("msgContent"));
	}

	@Test
	public void invitationLinksAreCopied() throws Exception {
		final Activity invite = openRow(openSettings(), R.id.ry_invitation_link, InvitationLinkActivity.class);
		// Both links come from the server, so the test waits until the doctor link field is filled
		// before reading it.
		waitFor(() -> text(invite, R.id.edt_invitation_link_doctor).length() > 0);
		String doctorUrl = text(invite, R.id.edt_invitation_link_doctor);
		assertTrue(doctorUrl.contains("role=doctor"));
		assertTrue(text(invite, R.id.edt_invitation_link).contains("role=patient"));
		// btn_copy2 opens a confirm dialog; confirming puts the doctor link on the clipboard,
		// checked through the first clip item's text.
		click(invite, R.id.btn_copy2);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		ClipboardManager clip = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clip.getPrimaryClip().getItemAt(0).coerceToText(invite).toString().contains(doctorUrl));
	}

	@Test
	public void versionCheckOffersNewVersionAndDownloadsIt() throws Exception {
		// Setting the server's version to 2.0 makes it newer than the installed version, so the
		// check made when settings open marks a new version.
		server.table("version").getJSONObject(0).put("clientVersion", "2.0").put("clientIntro", "修复若干问题");
		final Activity settings = openSettings();
		// the check on opening marks the newer version
		waitFor(() -> settings.findViewById(R.id.txt_version_new).getVisibility() == View.VISIBLE);
		click(settings, R.id.ry_version_update);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric only records started services, so the download service is built from the
		// recorded intent and its start command is run directly.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DownloadServices.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(DownloadServices.class, service).create().startCommand(0, 1);
		final Intent[] install = new Intent[1];
		// The download ends by requesting an ACTION_VIEW activity; polling skips other started
		// activities, and the array lets the lambda hand the intent out.
		waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null
				&& Intent.ACTION_VIEW.equals(install[0].getAction()));
		// The package is read from the external cache when one exists, otherwise from the internal
		// cache.
		File apk = new File(app.getExternalCacheDir() != null ? app.getExternalCacheDir() : app.getCacheDir(), "doctor-update.apk");
		assertEquals("update package stand-in", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));

		// the same version as installed
		server.table("version").getJSONObject(0).put("clientVersion", "1.0");
		// With the server's version equal to the installed one, the check answers with the
		// up-to-date string followed by that version instead of offering a download.
		click(settings, R.id.ry_version_update);
		waitForToast(settings.getString(R.string.str_version_updated) + "1.0");
	}

	@Test
	public void logOutReturnsToLoginWhichWaits() throws Exception {
		Activity settings = openSettings();
		click(settings, R.id.exit);
		// Logout asks for confirmation in a dialog first; the login screen is requested only after
		// confirm.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		Intent next = waitForStarted(settings);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		Activity login = startIntent(next);
		// The login screen reached this way must not move on by itself, and no token stays stored.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", SharedPreferencesUtil.getToken());
	}

	@Test
	public void securityUserNamePhoneAndEmail() throws Exception {
		Activity sec = openSecurity(openSettings());
		// The user name dialog refuses a three-character name as malformed; a ten-character one is
		// accepted and written to the server record.
		assertEquals("doctor01", text(sec, R.id.security_setting_nickName));
		AlertDialog d = dialog(sec, R.id.security_setting_nickName_layout);
		set(d, R.id.security_setting_change_username_dialog_username, "doc");
		save(d);
		assertEquals("用户名格式错误，请检查", ShadowToast.getTextOfLatestToast());
		d = dialog(sec, R.id.security_setting_nickName_layout);
		set(d, R.id.security_setting_change_username_dialog_username, "doctor0101");
		save(d);
		waitForToast("修改用户名成功");
		assertEquals("doctor0101", me().getString("userName"));

		d = dialog(sec, R.id.security_setting_phoneNumber_layout);
		set(d, R.id.security_setting_change_phonenumber_phonenumber, "1381234");
		// The verification code button validates the number first: seven digits are refused,
		// eleven digits send a code, and the test reads that code from the fake server's codes
		// map.
		d.findViewById(R.id.security_setting_change_phonenumber_get_verify_code).performClick();
		assertEquals("手机号码格式不正确，请检查", ShadowToast.getTextOfLatestToast());
		set(d, R.id.security_setting_change_phonenumber_phonenumber, "13812345678");
		d.findViewById(R.id.security_setting_change_phonenumber_get_verify_code).performClick();
		waitForToast("发送验证码成功，请注意查收");
		set(d, R.id.security_setting_change_phonenumber_verify_code, server.codes.get("13812345678"));
		save(d);
		waitForToast("保存成功");
		assertEquals("13812345678", text(sec, R.id.security_setting_phoneNumber));
		assertEquals("13812345678", me().getString("phone"));

		d = dialog(sec, R.id.security_setting_emailAddress_layout);
		set(d, R.id.security_setting_change_emailaddress_emailaddress, "zhang@");
		d.findViewById(R.id.security_setting_change_emailaddress_get_verify_code).performClick();
		assertEquals("邮箱格式不正确，请检查", ShadowToast.getTextOfLatestToast());
		set(d, R.id.security_setting_change_emailaddress_emailaddress, "zhang@clinic.example");
		d.findViewById(R.id.security_setting_change_emailaddress_get_verify_code).performClick();
		waitForToast("发送验证码成功，请注意查收");
		set(d, R.id.security_setting_change_emailaddress_verify_code, "12");
		save(d);
		assertEquals("验证码错误，请检查", ShadowToast.getTextOfLatestToast());
		d = dialog(sec, R.id.security_setting_emailAddress_layout);
		set(d, R.id.security_setting_change_emailaddress_emailaddress, "zhang@clinic.example");
		set(d, R.id.security_setting_change_emailaddress_verify_code, server.codes.get("zhang@clinic.example"));
		save(d);
		waitForToast("保存成功");
		assertEquals("zhang@clinic.example", me().getString("email"));
	}

	@Test
	public void securityReservationAndQuestions() throws Exception {
		final Activity sec = openSecurity(openSettings());
		AlertDialog d = dialog(sec, R.id.security_setting_webReservation_layout);
		set(d, R.id.security_setting_change_webreservation_dialog_webreservation, "芝麻开门");
		save(d);
		waitForToast("保存成功");
		assertEquals("芝麻开门", text(sec, R.id.security_setting_webReservation));
		assertEquals("芝麻开门", server.find("userSettings", "memberID", 1001).getString("webReservation"));

		assertEquals("未设置", text(sec, R.id.security_setting_questions));
		final AlertDialog q = dialog(sec, R.id.security_setting_questions_layout);
		// The question spinners are filled from the server; waiting until the second holds three
		// entries ensures choices exist before saving.
		waitFor(() -> ((Spinner) q.findViewById(R.id.security_setting_set_questions_question2)).getCount() == 3);
		set(q, R.id.security_setting_set_questions_answer1, "王芳");
		set(q, R.id.security_setting_set_questions_answer2, "北京");
		// The reservation save already left a success toast with the same text, so toasts are
		// reset or waitForToast would pass at once.
		ShadowToast.reset();
		save(q);
		waitForToast("保存成功");
		assertEquals("已设置", text(sec, R.id.security_setting_questions));
		JSONObject set = server.find("userSettings", "memberID", 1001);
		// No spinner is changed, so question1 holds the first question the server supplied.
		assertEquals("您母亲的姓名是？", set.getString("question1"));
		assertEquals("北京", set.getString("answer2"));
	}

	@Test
	public void bankCardSetThenChanged() throws Exception {
		Activity settings = openSettings();
		Activity sec = openSecurity(settings);
		AlertDialog d = dialog(sec, R.id.security_setting_bank_card_layout);
		set(d, R.id.security_setting_change_bank_card_edit, "62220212345");
		save(d);
		assertEquals("请输入19位银行卡号", ShadowToast.getTextOfLatestToast());
		d = dialog(sec, R.id.security_setting_bank_card_layout);
		set(d, R.id.security_setting_change_bank_card_edit, "6222021234567890123");
		save(d);
		waitForToast("保存成功");
		// The screen masks the card, keeping 4 leading and 3 trailing digits with 12 asterisks
		// between: 6222021234567890123 becomes 6222************123.
		assertEquals("6222************123", text(sec, R.id.security_setting_back_card));
		// Finishing and reopening the security screen checks that the saved card is reloaded and
		// masked again.
		sec.finish();

		// opened again, the saved card is shown and can be changed
		sec = openSecurity(settings);
		assertEquals("6222************123", text(sec, R.id.security_setting_back_card));
		d = dialog(sec, R.id.security_setting_bank_card_layout);
		set(d, R.id.security_setting_change_bank_card_edit_old, "6222");
		set(d, R.id.security_setting_change_bank_card_edit, "6228481234567890999");
		save(d);
		assertEquals("请输入19位原银行卡号", ShadowToast.getTextOfLatestToast());
		d = dialog(sec, R.id.security_setting_bank_card_layout);
		set(d, R.id.security_setting_change_bank_card_edit_old, "6222021234567890123");
		set(d, R.id.security_setting_change_bank_card_edit, "6228481234567890999");
		save(d);
		waitForToast("保存成功");
		assertEquals("6228************999", text(sec, R.id.security_setting_back_card));
		// The server stores the full unmasked number.
		assertEquals("6228481234567890999", server.find("userSettings", "memberID", 1001).getString("bankCard"));
	}
}
