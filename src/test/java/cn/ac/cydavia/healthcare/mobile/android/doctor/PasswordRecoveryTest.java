/*
 * Walks the forgotten-password flow from the login screen. The code is requested for a phone or
 * email login name, then checked, which opens either a screen choosing among the account's reset
 * methods or, for an account with none, a direct reset screen. Each reset is finished through
 * loginAfterReset, which checks that the login screen comes back with the name filled in, the old
 * password fails and the new one works. Codes are read back from the fake server's codes map,
 * which fills when a code is sent.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.login.FindPasswordByEmailActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.login.FindPasswordByPhoneActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.login.FindPasswordByQuestionActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.login.FindPasswordChooseActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.login.FindPasswordDirectActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.login.LoginActivity;

public class PasswordRecoveryTest extends AppTest {

	/**
	 * LoginActivity is started with no intent extras, and the forget link's started intent is then
	 * opened.
	 */
	private Activity openForget() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		click(login, R.id.login_forgetpassword);
		return startIntent(waitForStarted(login));
	}

	/** Sends the code to the login name, goes on with it and returns the screen that opens. */
	private Activity verify(String loginName) throws Exception {
		// The toast wait makes sure the code request has finished before the code is read from
		// server.codes for this login name.
		Activity forget = openForget();
		type(forget, R.id.change_password_set_telphone, loginName);
		click(forget, R.id.btn_get_verification_code);
		waitForToast("获取成功，请稍后");
		type(forget, R.id.register_verification_code, server.codes.get(loginName));
		click(forget, R.id.change_password_get_verifycode);
		return startIntent(waitForStarted(forget));
	}

	/** Opens one reset method from the choose screen. */
	private Activity choose(String loginName, int row) throws Exception {
		// Only valid for an account whose verify step lands on the choose screen. The row picks
		// which reset screen opens.
		Activity choose = verify(loginName);
		click(choose, row);
		return startIntent(waitForStarted(choose));
	}

	/**
	 * Both fields get the same value, so the mismatch check passes.
	 */
	private void typePasswords(Activity a, String password) {
		type(a, R.id.register_password, password);
		type(a, R.id.register_password_again, password);
	}

	/** After the reset: the login screen shows the login name; the old password fails, the new one works. */
	private void loginAfterReset(Activity reset, String loginName) throws Exception {
		// The same login intent is started once per attempt, so each attempt begins on a fresh
		// login screen prefilled with the name. The second password must equal the one every test
		// resets to, or the second attempt fails.
		waitForToast("设置成功");
		Intent toLogin = waitForStarted(reset);
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		for (String[] attempt : new String[][] { { "abc123", "用户名或密码错误" }, { "newpw2026", "登录成功" } }) {
			Activity login = startIntent(toLogin);
			assertEquals(loginName, ((TextView) login.findViewById(R.id.Login_name)).getText().toString());
			type(login, R.id.Login_passwd, attempt[0]);
			click(login, R.id.login_btn);
			waitForToast(attempt[1]);
		}
	}

	@Test
	public void offersTheMethodsTheAccountHas() throws Exception {
		// The first phone account has all three methods, so all three rows must be visible.
		Activity choose = verify("13800000001");
		assertTrue(choose instanceof FindPasswordChooseActivity);
		assertEquals(View.VISIBLE, choose.findViewById(R.id.rl_reset_by_phone).getVisibility());
		assertEquals(View.VISIBLE, choose.findViewById(R.id.rl_reset_by_email).getVisibility());
		assertEquals(View.VISIBLE, choose.findViewById(R.id.rl_reset_by_question).getVisibility());
	}

	@Test
	public void forgetScreenChecksLoginNameAndCode() throws Exception {
		Activity forget = openForget();
		// A name that is neither a phone number nor an email is refused at once, with no waiting.
		type(forget, R.id.change_password_set_telphone, "doctor01");
		click(forget, R.id.btn_get_verification_code);
		assertEquals("请输入有效的注册手机号码或邮箱", ShadowToast.getTextOfLatestToast());
		type(forget, R.id.change_password_set_telphone, "13800000001");
		// A well-formed but wrong code is only refused by the server, hence the toast is waited
		// for instead of read at once.
		type(forget, R.id.register_verification_code, "123456");
		click(forget, R.id.change_password_get_verifycode);
		waitForToast("验证码错误或已过期");
	}

	@Test
	public void resetsByPhoneCode() throws Exception {
		Activity byPhone = choose("13800000001", R.id.rl_reset_by_phone);
		assertTrue(byPhone instanceof FindPasswordByPhoneActivity);
		// Submitting the empty form is refused at once, before any code is requested.
		click(byPhone, R.id.register_reg);
		assertEquals("请输入您的有效信息", ShadowToast.getTextOfLatestToast());
		type(byPhone, R.id.register_phone_number, "13800000001");
		click(byPhone, R.id.register_get_verification_code);
		waitForToast("获取成功，请稍后");
		type(byPhone, R.id.register_verification_code, server.codes.get("13800000001"));
		typePasswords(byPhone, "newpw2026");
		click(byPhone, R.id.register_reg);
		loginAfterReset(byPhone, "13800000001");
	}

	@Test
	public void resetsByEmailCode() throws Exception {
		// The email account goes through the same verify step with its email, then picks the email
		// row.
		Activity byEmail = choose("doctor01@clinic.example", R.id.rl_reset_by_email);
		assertTrue(byEmail instanceof FindPasswordByEmailActivity);
		// The email screen refuses a name without an email form at once.
		type(byEmail, R.id.register_phone_number, "doctor01");
		click(byEmail, R.id.register_get_verification_code);
		assertEquals("请输入有效的电子邮箱", ShadowToast.getTextOfLatestToast());
		type(byEmail, R.id.register_phone_number, "doctor01@clinic.example");
		click(byEmail, R.id.register_get_verification_code);
		waitForToast("获取成功，请稍后");
		type(byEmail, R.id.register_verification_code, server.codes.get("doctor01@clinic.example"));
		typePasswords(byEmail, "newpw2026");
		click(byEmail, R.id.register_reg);
		loginAfterReset(byEmail, "doctor01@clinic.example");
	}

	@Test
	public void resetsBySecurityQuestion() throws Exception {
		Activity byQuestion = choose("13800000001", R.id.rl_reset_by_question);
		assertTrue(byQuestion instanceof FindPasswordByQuestionActivity);
		click(byQuestion, R.id.register_reg);
		assertEquals("请选择密保问题", ShadowToast.getTextOfLatestToast());
		// Tapping the question field opens a popup whose list loads from the server. The test
		// waits for two questions, then picks position 1 with a null view.
		click(byQuestion, R.id.edt_find_password_by_question_quesiton);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		final ListView questions = (ListView) popup.getContentView().findViewById(R.id.listView1);
		waitFor(() -> questions.getAdapter().getCount() == 2);
		questions.performItemClick(null, 1, 1);
		// The picked question is copied into the field, and the answer typed next is the one the
		// fake server holds for it.
		assertEquals("您就读的小学是？", ((TextView) byQuestion.findViewById(R.id.edt_find_password_by_question_quesiton)).getText().toString());
		type(byQuestion, R.id.edt_find_password_by_question_answer, "实验小学");
		typePasswords(byQuestion, "newpw2026");
		click(byQuestion, R.id.register_reg);
		loginAfterReset(byQuestion, "13800000001");
	}

	@Test
	public void resetsDirectlyWhenTheAccountHasNoMethod() throws Exception {
		// The second phone account has no reset method, so verify goes straight to the direct
		// reset screen.
		Activity direct = verify("13800000002");
		assertTrue(direct instanceof FindPasswordDirectActivity);
		type(direct, R.id.register_password, "newpw2026");
		// Two different passwords are refused locally before anything is sent.
		type(direct, R.id.register_password_again, "newpw2027");
		click(direct, R.id.register_reg);
		assertEquals("两次所输入的密码不一致", ShadowToast.getTextOfLatestToast());
		typePasswords(direct, "newpw2026");
		click(direct, R.id.register_reg);
		loginAfterReset(direct, "13800000002");
	}
}
