package cn.ac.cydavia.healthcare.mobile.android.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.login.LoginActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import stubserver.ClinicServer;

/** Base of the screen tests: a fresh backend stand-in per test, and helpers to drive screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** Lets the real TabHost show its tab content (Robolectric's builds it but never shows it). */
	@org.robolectric.annotation.Implements(android.widget.TabHost.class)
	public static class PassTabHost extends org.robolectric.shadows.ShadowViewGroup {
	}

	@org.robolectric.annotation.Implements(android.widget.TabHost.TabSpec.class)
	public static class PassTabSpec {
	}

	protected ClinicServer server;

	@Before
	public void startServer() throws Exception {
		server = new ClinicServer().start();
		PublicParams.Token = "";
	}

	@After
	public void stopServer() {
		server.stop();
		// passwords and security answers go in a request's body, never in its URL
		for (String url : server.urls) {
			assertFalse(url, url.matches(".*[?&](userPassword|pwd|pwdOld|newPwd|payPassword|passwordAnswer|answer1|answer2)=.*"));
		}
	}

	/** Runs the main looper until the condition holds (worker threads answer meanwhile). */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Waits until the given toast text shows, then forgets it. */
	protected void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// the next wait needs a new toast, even with the same text
		ShadowToast.reset();
	}

	/** Waits until the activity starts another one, and returns that intent. */
	protected Intent waitForStarted(final Activity from) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(from).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent == null ? null : intent.setClass(
				org.robolectric.RuntimeEnvironment.getApplication(), cls));
		return c.setup().get();
	}

	/** Empties one of the stand-in's tables. */
	protected void empty(String table) throws Exception {
		org.json.JSONArray rows = server.table(table);
		while (rows.length() > 0) {
			rows.remove(0);
		}
	}

	/** Asks and leaves while the stand-in holds its answers back; then the replies arrive. */
	protected void leaveBeforeReplies(Callable<?> askAndLeave) throws Exception {
		final int asked = server.requests;
		synchronized (server) {
			askAndLeave.call();
		}
		waitFor(() -> server.requests > asked);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen that an intent names and leaves it at once, before the replies that its start asked for. */
	protected void leaveBeforeReplies(Intent intent) throws Exception {
		leaveBeforeReplies(() -> controllerFor(intent).setup().pause().stop().destroy());
	}

	/** Starts the activity that an intent names, as the system would. */
	protected Activity startIntent(Intent intent) throws Exception {
		return controllerFor(intent).setup().get();
	}

	/** The controller of the activity that an intent names, before its start. */
	protected ActivityController<? extends Activity> controllerFor(Intent intent) throws Exception {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
				intent);
	}

	protected void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	protected void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertTrue(v.performClick());
	}

	protected void click(View root, int id) {
		assertTrue(root.findViewById(id).performClick());
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected void waitText(final View root, final int id, final String text) throws Exception {
		waitFor(() -> text.equals(text(root, id)));
	}

	/** Taps an editor's save button and checks the toast it shows. */
	protected void toast(View editor, String text) {
		click(editor, R.id.save);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	/** Switches the main screen to a tab (R.id.main_tab_home/_work/_friend/_mine) and lets it load. */
	protected void tab(Activity main, int id) {
		((android.widget.RadioButton) main.findViewById(id)).setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in with the seeded doctor from the launcher and returns the started main screen. */
	protected Activity login() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.Login_name, "doctor01");
		type(login, R.id.Login_passwd, "abc123");
		click(login, R.id.login_btn);
		Intent main = waitForStarted(login);
		Activity a = startIntent(main);
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}
}
