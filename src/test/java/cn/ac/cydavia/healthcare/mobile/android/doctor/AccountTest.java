/*
 * Drives the pay-password screens under Robolectric against the ClinicServer that AppTest starts
 * for each test. Most tests log in, switch to the mine tab, open the wallet row and enter digits
 * on the GridPasswordView. A row seeded into the server's minePayPasswords table decides whether
 * the gate asks to set a password or to check one. Server tables are read back to confirm what was
 * stored, and list helpers count rows and read their text through the adapters. Two tests leave a
 * screen while the server holds its reply back, so the late reply reaches a finished activity.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.AccountPasswordActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.balance.MyBalanceActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.forgetpaypwd.FindPayPasswordByEmailActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.forgetpaypwd.FindPayPasswordByPhoneActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.forgetpaypwd.FindPayPasswordChooseActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.forgetpaypwd.FindPayPasswordDirectActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.forgetpaypwd.ForgetPayPasswordMainActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.order.MyOrderActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.recommendedawards.RecommendedAwardsActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.regardgift.RegardGiftActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.tobeexecute.ServeDetailActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.gridpasswordview.GridPasswordView;

/** The pay-password gate in front of the account, its menu, and the forgotten pay password. */
public class AccountTest extends AppTest {

	/** From the mine tab's wallet row to the gate, once it has chosen its fragment. */
	private Activity gate(Activity main) throws Exception {
		click(main, R.id.relativelayout_wallet);
		// The wallet click only records a start intent; startIntent builds and sets up the
		// activity that intent names.
		final Activity gate = startIntent(waitForStarted(main));
		// Polled because the password view exists only once the gate has run its main-looper work;
		// until then findViewById returns null.
		waitFor(() -> gate.findViewById(R.id.mine_accountlogin_passwordview) != null);
		return gate;
	}

	private void enter(Activity a, String pwd) {
		((GridPasswordView) a.findViewById(R.id.mine_accountlogin_passwordview)).setPassword(pwd);
		// Runs the work the password view posts on the main looper, so its reaction to the entered
		// digits is visible when this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String payPassword() throws Exception {
		JSONObject row = server.find("minePayPasswords", "memberID", 1001);
		// Null when the member has no row, so a caller can tell a password never set from a stored
		// one.
		return row == null ? null : row.getString("payPassword");
	}

	private Activity mineTab() throws Exception {
		Activity main = login();
		tab(main, R.id.main_tab_mine);
		return main;
	}

	/** The gate with a pay password already set, opened with it: the account menu. */
	private Activity accountMenu() throws Exception {
		// With a row already present, the gate checks the password instead of asking for a new
		// one. The two titles asserted in firstPayPasswordIsSetThenOpensTheGate show the
		// difference.
		server.table("minePayPasswords").put(new JSONObject().put("memberID", 1001).put("payPassword", "246810"));
		final Activity gate = gate(mineTab());
		enter(gate, "246810");
		// The balance row exists only after the check passes, so its presence marks the account
		// menu.
		waitFor(() -> gate.findViewById(R.id.relativelayout_balance) != null);
		return gate;
	}

	@Test
	public void firstPayPasswordIsSetThenOpensTheGate() throws Exception {
		// No row is seeded here, so the gate starts in its set-a-password mode.
		Activity main = mineTab();
		final Activity gate = gate(main);
		assertEquals("设置安全密码", text(gate, R.id.tv_acitvity_title));
		enter(gate, "135790");
		assertEquals("请再次输入以确认", text(gate, R.id.txt_account_resetpassword));
		// A differing second entry shows a toast and returns the prompt to the first step, so the
		// two entries made next must match.
		enter(gate, "135791");
		assertEquals("两次输入密码不一致，请重新设置密码", ShadowToast.getTextOfLatestToast());
		assertEquals("请设置6位数字账户密码", text(gate, R.id.txt_account_resetpassword));
		enter(gate, "135790");
		enter(gate, "135790");
		assertTrue(gate.findViewById(R.id.btn_account_resetpassword).isEnabled());
		click(gate, R.id.btn_account_resetpassword);
		waitForToast("设置成功");
		waitFor(() -> gate.findViewById(R.id.relativelayout_balance) != null);
		// The server row proves the password was sent and stored, not just accepted on screen.
		assertEquals("135790", payPassword());

		// next time the gate asks for it: a wrong one is refused and cleared
		final Activity again = gate(main);
		// Reopened from the same main screen, the gate now finds the stored row and switches to
		// its check mode.
		assertEquals("身份验证", text(again, R.id.tv_acitvity_title));
		enter(again, "111111");
		waitForToast("支付密码错误");
		// waitForToast returns as soon as the toast shows. Idling again lets any clearing posted
		// after the toast run before the empty text is asserted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", ((GridPasswordView) again.findViewById(R.id.mine_accountlogin_passwordview)).getPassWord());
		enter(again, "135790");
		waitForToast("账户验证成功");
		waitFor(() -> again.findViewById(R.id.relativelayout_balance) != null);
		assertEquals("我的收入", text(again, R.id.tv_acitvity_title));
	}

	@Test
	public void gateLeftBeforeThePasswordIsChecked() throws Exception {
		// A stored password makes the gate send a check request when the digits are entered.
		server.table("minePayPasswords").put(new JSONObject().put("memberID", 1001).put("payPassword", "135790"));
		Activity main = mineTab();
		click(main, R.id.relativelayout_wallet);
		// Built here rather than with startIntent, so the test holds the controller it needs to
		// pause, stop and destroy the gate.
		ActivityController<AccountPasswordActivity> c = Robolectric.buildActivity(AccountPasswordActivity.class,
				waitForStarted(main)).setup();
		waitFor(() -> c.get().findViewById(R.id.mine_accountlogin_passwordview) != null);
		// While leaveBeforeReplies holds the server back, the password is entered and the gate
		// destroyed. The reply then arrives at a finished activity, and the test fails only if
		// handling it throws.
		leaveBeforeReplies(() -> {
			enter(c.get(), "135790");
			return c.pause().stop().destroy();
		});
	}

	@Test
	public void menuShowsBalanceGiftsAndAwards() throws Exception {
		Activity menu = accountMenu();
		click(menu, R.id.relativelayout_balance);
		// waitForStarted consumes the intent, so each later click on the same menu is checked on
		// its own.
		Intent i = waitForStarted(menu);
		assertEquals(MyBalanceActivity.class.getName(), i.getComponent().getClassName());
		final Activity balance = startIntent(i);
		// The balance loads in the background, so the text is polled rather than read once.
		waitFor(() -> "1286.50元".equals(text(balance, R.id.txt_balance)));

		click(menu, R.id.relativelayout_regardgift);
		i = waitForStarted(menu);
		assertEquals(RegardGiftActivity.class.getName(), i.getComponent().getClassName());
		// rotated, each screen keeps its title
		final Activity gifts = Robolectric.buildActivity(RegardGiftActivity.class, i).setup().recreate().get();
		assertEquals("心意礼物", text(gifts, R.id.tv_acitvity_title));
		// rows leaves out header and footer views, so 2 means two data rows.
		waitFor(() -> rows(gifts, R.id.regardgift_listview) == 2);
		assertEquals("谢谢张医生的耐心解答", rowText(gifts, R.id.regardgift_listview, 0, R.id.listitem_style_gift_item4));

		click(menu, R.id.relativelayout_recommendedawards);
		i = waitForStarted(menu);
		assertEquals(RecommendedAwardsActivity.class.getName(), i.getComponent().getClassName());
		final Activity awards = Robolectric.buildActivity(RecommendedAwardsActivity.class, i).setup().recreate().get();
		assertEquals("引荐奖励", text(awards, R.id.tv_acitvity_title));
		waitFor(() -> rows(awards, R.id.recommendawards_listview) == 2);
		assertEquals("李医生", rowText(awards, R.id.recommendawards_listview, 0, R.id.recommendawards_title1));
		assertEquals("100元", rowText(awards, R.id.recommendawards_listview, 0, R.id.recommendawards_title3));
	}

	@Test
	public void incomeOrdersPageFilterAndOpen() throws Exception {
		Activity menu = accountMenu();
		click(menu, R.id.relativelayout_rechargecenter);
		Intent i = waitForStarted(menu);
		assertEquals(MyOrderActivity.class.getName(), i.getComponent().getClassName());
		final Activity orders = startIntent(i);
		// The first page holds 10 rows. One pull adds a page of 4, for 14 in all, and the next
		// pull finds nothing and shows the end toast.
		waitFor(() -> rows(orders, R.id.myorder_listview) == 10);
		assertEquals("面询加号", rowText(orders, R.id.myorder_listview, 0, R.id.listitem_style_title3_title1));
		assertEquals("收入 25.00", rowText(orders, R.id.myorder_listview, 0, R.id.listitem_style_title3_title2));
		assertEquals("2026-12-12 10:01 购买", rowText(orders, R.id.myorder_listview, 0, R.id.listitem_style_title3_subtitle2));
		pullUp(orders, R.id.myorder_listview);
		waitFor(() -> rows(orders, R.id.myorder_listview) == 14);
		pullUp(orders, R.id.myorder_listview);
		waitForToast("已经到底了");

		// filter by type: 图文 ("4")
		click(orders, R.id.tv_acitvity_title);
		// Tapping the title shows a filter popup. The application shadow returns the latest popup
		// window, so its items can be clicked.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		assertTrue(pop.getContentView().findViewById(R.id.ry_popupwindows_myorder_item3).performClick());
		waitFor(() -> rows(orders, R.id.myorder_listview) == 4);
		assertEquals("图文咨询", rowText(orders, R.id.myorder_listview, 3, R.id.listitem_style_title3_title1));

		// open one: the income order is the doctor's order, with its detail
		ListView lv = ((PullToRefreshListView) orders.findViewById(R.id.myorder_listview)).getRefreshableView();
		// The position equals the header count because the adapter lists headers first, so this
		// opens the first data row. The click starts the detail screen at once, so
		// getNextStartedActivity is read without waiting.
		lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
		i = shadowOf(orders).getNextStartedActivity();
		assertEquals(ServeDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("3205", i.getStringExtra("orderID"));
		assertEquals(4, i.getIntExtra("orderType", 0));
		final Activity detail = startIntent(i);
		waitFor(() -> "3205".equals(text(detail, R.id.registeredjiase_content1)));
		assertEquals("王患者", text(detail, R.id.txt_friendlist_username));
		assertEquals("35.00元5次", text(detail, R.id.registeredjiase_content3));
	}

	@Test
	public void incomeOrdersLeftBeforeAnEmptyPageReplies() throws Exception {
		Activity menu = accountMenu();
		click(menu, R.id.relativelayout_rechargecenter);
		// controllerFor keeps the controller, so the orders screen can be destroyed inside
		// leaveBeforeReplies.
		final ActivityController<? extends Activity> c = controllerFor(waitForStarted(menu)).setup();
		waitFor(() -> rows(c.get(), R.id.myorder_listview) == 10);
		// Emptying the table after the first page loads makes the next pull get an empty page
		// while the screen is being left.
		empty("orders");
		leaveBeforeReplies(() -> {
			pullUp(c.get(), R.id.myorder_listview);
			return c.pause().stop().destroy();
		});
	}

	@Test
	public void forgottenPayPasswordChecksItsFields() throws Exception {
		server.table("minePayPasswords").put(new JSONObject().put("memberID", 1001).put("payPassword", "246810"));
		Activity gate = gate(mineTab());
		click(gate, R.id.forget_account_pwd_btn);
		Intent i = waitForStarted(gate);
		assertEquals(ForgetPayPasswordMainActivity.class.getName(), i.getComponent().getClassName());
		Activity forget = startIntent(i);
		type(forget, R.id.change_password_set_telphone, "1380000");
		click(forget, R.id.btn_get_verification_code);
		// Asserted right after the click with no wait, so the phone check runs on the screen
		// before any request.
		assertEquals("请输入有效的注册手机号码或邮箱", ShadowToast.getTextOfLatestToast());
		type(forget, R.id.change_password_set_telphone, "13800000001");
		type(forget, R.id.register_verification_code, "12345");
		click(forget, R.id.change_password_get_verifycode);
		// The code check is the same: a five-digit entry is refused on the spot.
		assertEquals("请输入6位数字的验证码", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Needs the recovery endpoints, which LoginApi serves (passwordType=2 hands over to
	 * MineApi.payPasswordReset): runs once both are merged.
	 */
	@Test
	public void forgottenPayPasswordIsResetByPhoneOrEmail() throws Exception {
		server.table("minePayPasswords").put(new JSONObject().put("memberID", 1001).put("payPassword", "246810"));
		Activity main = mineTab();
		Activity gate = gate(main);
		click(gate, R.id.forget_account_pwd_btn);
		final Activity forget = startIntent(waitForStarted(gate));
		type(forget, R.id.change_password_set_telphone, "13800000001");
		click(forget, R.id.btn_get_verification_code);
		waitForToast("获取成功，请稍后");
		// The code button stays disabled after a successful request.
		assertFalse(forget.findViewById(R.id.btn_get_verification_code).isEnabled());
		// server.codes holds the code the server issued for each phone or mail address, so the
		// test can type it in.
		type(forget, R.id.register_verification_code, server.codes.get("13800000001"));
		click(forget, R.id.change_password_get_verifycode);
		Intent i = waitForStarted(forget);
		assertEquals(FindPayPasswordChooseActivity.class.getName(), i.getComponent().getClassName());
		Activity choose = startIntent(i);
		assertEquals(View.VISIBLE, choose.findViewById(R.id.rl_reset_by_phone).getVisibility());

		// by phone
		click(choose, R.id.rl_reset_by_phone);
		// The choice click starts its activity at once, so the next started intent is read without
		// waiting.
		i = shadowOf(choose).getNextStartedActivity();
		assertEquals(FindPayPasswordByPhoneActivity.class.getName(), i.getComponent().getClassName());
		Activity byPhone = startIntent(i);
		type(byPhone, R.id.register_phone_number, "13800000001");
		// Cleared so waitForToast cannot match the same text left by the earlier code request.
		ShadowToast.reset();
		click(byPhone, R.id.register_get_verification_code);
		waitForToast("获取成功，请稍后");
		type(byPhone, R.id.register_verification_code, server.codes.get("13800000001"));
		type(byPhone, R.id.register_password, "112233");
		type(byPhone, R.id.register_password_again, "112234");
		click(byPhone, R.id.register_reg);
		// The mismatch is refused on screen, without a request.
		assertEquals("两次所输入的密码不一致", ShadowToast.getTextOfLatestToast());
		type(byPhone, R.id.register_password_again, "112233");
		click(byPhone, R.id.register_reg);
		waitForToast("设置成功");
		i = waitForStarted(byPhone);
		assertEquals(AccountPasswordActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("112233", payPassword());
		// Only the pay password changes; the same member's login password stays as seeded.
		assertEquals("abc123", server.member(1001).getString("userPassword"));

		// by e-mail
		click(choose, R.id.rl_reset_by_email);
		i = shadowOf(choose).getNextStartedActivity();
		assertEquals(FindPayPasswordByEmailActivity.class.getName(), i.getComponent().getClassName());
		Activity byEmail = startIntent(i);
		type(byEmail, R.id.register_phone_number, "doctor01@clinic.example");
		ShadowToast.reset();
		click(byEmail, R.id.register_get_verification_code);
		waitForToast("获取成功，请稍后");
		type(byEmail, R.id.register_verification_code, server.codes.get("doctor01@clinic.example"));
		type(byEmail, R.id.register_password, "445566");
		type(byEmail, R.id.register_password_again, "445566");
		ShadowToast.reset();
		click(byEmail, R.id.register_reg);
		waitForToast("设置成功");
		i = waitForStarted(byEmail);

		// the new pay password opens the gate
		final Activity again = startIntent(i);
		waitFor(() -> again.findViewById(R.id.mine_accountlogin_passwordview) != null);
		enter(again, "445566");
		waitForToast("账户验证成功");
		waitFor(() -> again.findViewById(R.id.relativelayout_balance) != null);
	}

	/** The reset without a check, which the forgot page opens when no way is set up. */
	@Test
	public void forgottenPayPasswordIsResetDirectly() throws Exception {
		login();
		Activity forget = startIntent(new Intent(RuntimeEnvironment.getApplication(), ForgetPayPasswordMainActivity.class));
		type(forget, R.id.change_password_set_telphone, "13800000002");
		click(forget, R.id.btn_get_verification_code);
		waitForToast("获取成功，请稍后");
		type(forget, R.id.register_verification_code, server.codes.get("13800000002"));
		click(forget, R.id.change_password_get_verifycode);
		Intent i = waitForStarted(forget);
		// This phone's account leads to the direct reset screen, with no further check.
		assertEquals(FindPayPasswordDirectActivity.class.getName(), i.getComponent().getClassName());
		Activity direct = startIntent(i);
		type(direct, R.id.register_password, "778899");
		type(direct, R.id.register_password_again, "778899");
		click(direct, R.id.register_reg);
		waitForToast("设置成功");
		i = waitForStarted(direct);
		assertEquals(AccountPasswordActivity.class.getName(), i.getComponent().getClassName());
		// The stored row is member 1002's, and that member's login password is left unchanged.
		assertEquals("778899", server.find("minePayPasswords", "memberID", 1002).getString("payPassword"));
		assertEquals("abc123", server.member(1002).getString("userPassword"));
	}

	private ListView list(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	private int rows(Activity a, int id) {
		ListView lv = list(a, id);
		// Subtracts the header and footer views the list carries, so the count covers data rows
		// only.
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private String rowText(Activity a, int listId, int row, int textId) {
		ListView lv = list(a, listId);
		// Gets a new view from the adapter with no recycled view, so rows not laid out on screen
		// can be read. The header count shifts row 0 to the first data position.
		View v = lv.getAdapter().getView(row + lv.getHeaderViewsCount(), null, lv);
		return ((TextView) v.findViewById(textId)).getText().toString();
	}

	/** The user pulls the list up (the callback the pull-to-refresh view calls). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void pullUp(Activity a, int id) throws Exception {
		PullToRefreshListView v = (PullToRefreshListView) a.findViewById(id);
		// Reads the library's private listener field by name and calls its pull-up callback,
		// skipping the touch gesture. A renamed field throws NoSuchFieldException, and a listener
		// of another type throws ClassCastException.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener2) f.get(v)).onPullUpToRefresh(v);
	}
}
