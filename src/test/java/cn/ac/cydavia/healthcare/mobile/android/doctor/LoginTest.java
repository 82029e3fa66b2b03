/*
 * Tests the login screen against the test server. A correct login stores the member ID, the
 * doctor's name and a token the server maps back to that member. A wrong password shows the
 * server's message and clears the saved password. Empty fields are refused before any request is
 * made, and a saved token goes straight to the main screen.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;

import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.login.LoginActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.main.MainActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.SharedPreferencesUtil;

public class LoginTest extends AppTest {

	@Test
	public void logsInAndOpensMainScreen() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.Login_name, "doctor01");
		type(login, R.id.Login_passwd, "abc123");
		click(login, R.id.login_btn);
		waitForToast("登录成功");
		Intent next = waitForStarted(login);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1001", SharedPreferencesUtil.getmemberID());
		assertEquals("张医生", PublicParams.docName);
		// server.tokens maps each issued token to its member ID, so the saved token must be the
		// one issued for member 1001.
		assertEquals(Integer.valueOf(1001), server.tokens.get(SharedPreferencesUtil.getToken()));
	}

	@Test
	public void wrongPasswordShowsServerMessageAndClearsSavedPassword() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.Login_name, "doctor01");
		type(login, R.id.Login_passwd, "wrong1");
		click(login, R.id.login_btn);
		waitForToast("用户名或密码错误");
		// The saved password is cleared to an empty string, and the login screen stays open.
		assertEquals("", SharedPreferencesUtil.getuserPassword());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void emptyFieldsAreRefusedWithoutRequest() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		click(login, R.id.login_btn);
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		type(login, R.id.Login_name, "doctor01");
		click(login, R.id.login_btn);
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		// A zero request count shows both checks ran locally, before any network call.
		assertEquals(0, server.requests);
	}

	@Test
	public void savedTokenOpensMainScreenAtOnce() throws Exception {
		// The token and member ID are preset before the activity starts, so the main screen opens
		// in onCreate without typing and the token is copied into PublicParams.
		SharedPreferencesUtil.setToken("saved-token");
		SharedPreferencesUtil.setmemberID("1001");
		LoginActivity login = start(LoginActivity.class, null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("saved-token", PublicParams.Token);
	}
}
