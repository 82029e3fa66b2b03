/*
 * Drives the info-release screen under Robolectric, starting from the logged-in home grid. It
 * checks the title bar's "+" dialog and the two editors it offers, paging of the announcements and
 * papers lists, opening a row read-only, publishing with validation, and deleting rows by long
 * press and by sliding. The helpers build on each other: openInfoRelease reaches the screen and
 * waits for the first tab's first page, and openPapers then switches to the second tab. list,
 * rows, pull and swipe turn the pull-to-refresh widgets into row counts and touch gestures. Each
 * test checks results both on screen and in the tables of the shared server object.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.inforelease.myannouncement.WriteAnnouncementActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.inforelease.mypaper.WritePaperActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.widget.listslidedelete.AnnouncementMessageItem;
import com.handmark.pulltorefresh.library.widget.listslidedelete.MyPaperItem;
import com.handmark.pulltorefresh.library.widget.listslidedelete.SlideView;

public class InfoReleaseTest extends AppTest {

	/** 首页 grid item 2 (信息发布) → InfoReleaseActivity, its first tab (我的公告) loaded. */
	private Activity openInfoRelease() throws Exception {
		Activity main = login();
		GridView grid = (GridView) main.findViewById(R.id.gridView_pattern);
		// Grid position 2 is the info-release entry; the child view, position and id are all given
		// as 2.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		Activity a = startIntent(waitForStarted(main));
		assertEquals("信息发布", ((TextView) a.findViewById(R.id.tv_acitvity_title)).getText().toString());
		final ListView lv = list(a, R.id.tab_casehistory_caselist_lv);
		// 12 adapter entries means the first page has arrived: 12 - 2 = 10 rows once the header
		// and footer are left out, as rows computes.
		waitFor(() -> lv.getAdapter().getCount() == 12);
		return a;
	}

	private Activity openPapers() throws Exception {
		Activity a = openInfoRelease();
		a.findViewById(R.id.casehistory_tab_rb_b).performClick();
		// The papers list may not exist until its tab is clicked, so null is checked before
		// counting; 12 again means a full first page of ten.
		waitFor(() -> a.findViewById(R.id.tab_mypaper_lv) != null && list(a, R.id.tab_mypaper_lv).getAdapter().getCount() == 12);
		return a;
	}

	private ListView list(Activity a, int id) {
		// The id names the pull-to-refresh wrapper, while the adapter and row children belong to
		// the inner ListView it returns.
		return (ListView) ((PullToRefreshBase<?>) a.findViewById(id)).getRefreshableView();
	}

	/** Rows shown: adapter entries between the list's loading header and footer. */
	private int rows(ListView lv) {
		// Assumes exactly two non-row entries, so 12 entries give 10 rows.
		return lv.getAdapter().getCount() - 2;
	}

	private void touch(View v, int action, float x, float y) {
		// Down time and event time share one uptime stamp with meta state 0; the event is recycled
		// after dispatch because obtain takes it from a shared pool.
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Drags the list down at its top (refresh) or up at its bottom (more). */
	private void pull(Activity a, int id, boolean up) {
		View ptr = a.findViewById(id);
		ListView lv = list(a, id);
		// Up selects the second-to-last entry and down selects entry 0, so the list sits at the
		// edge that the pull is measured from; idling 100 ms lets that selection lay out before
		// the touches.
		lv.setSelection(up ? lv.getCount() - 2 : 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		float x = ptr.getWidth() / 2f, y = ptr.getHeight() / 2f;
		touch(ptr, MotionEvent.ACTION_DOWN, x, y);
		// Ten steps of 40 px move the finger up to 400 px from the centre, and the release lands
		// on that same final offset.
		for (int i = 1; i <= 10; i++) {
			touch(ptr, MotionEvent.ACTION_MOVE, x, y + (up ? -40 : 40) * i);
		}
		touch(ptr, MotionEvent.ACTION_UP, x, y + (up ? -400 : 400));
	}

	/** Swipes a row to the left, which opens its delete button; returns the row. */
	private SlideView swipe(ListView lv, int position) {
		// getChildAt takes an index among the visible children, so the adapter position is shifted
		// by the first visible position.
		SlideView row = (SlideView) lv.getChildAt(position - lv.getFirstVisiblePosition());
		// The drag starts 10 px inside the right edge at the row's vertical middle, then moves
		// left 20 px a step, ending 200 px to the left.
		float y = row.getTop() + row.getHeight() / 2f, x = lv.getWidth() - 10;
		touch(lv, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 10; i++) {
			touch(lv, MotionEvent.ACTION_MOVE, x - 20 * i, y);
		}
		touch(lv, MotionEvent.ACTION_UP, x - 200, y);
		// A positive horizontal scroll shows that the row has slid open.
		assertTrue(row.getScrollX() > 0);
		return row;
	}

	/** Deletes the first two rows, the second while the first's reply waits on the main thread. */
	private void deleteTwoBySlide(ListView lv) throws Exception {
		SlideView first = swipe(lv, 1);
		// Idling lets the slide settle before the row's holder (its delete button) is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		first.findViewById(R.id.holder).performClick();
		// Sleeps without idling the looper, so the first delete's reply stays queued once it is
		// posted; the second delete then starts while that reply is still pending.
		while (shadowOf(Looper.getMainLooper()).isIdle()) {
			Thread.sleep(10);
		}
		swipe(lv, 2).findViewById(R.id.holder).performClick();
	}

	/** Long-presses a row and confirms "确认删除". */
	private void longPressDelete(ListView lv, int position) {
		// The long-click listener is called directly; the row view is taken by child index equal
		// to the position, which holds only while the list is at its top.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(position), position, position);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认删除", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The title bar's "+" dialog, then one of its two rows. */
	private Activity openEditor(Activity a, int row) throws Exception {
		click(a, R.id.imgbtn_titlebar_home);
		// Idling lets the "+" dialog show; the row id then picks the editor,
		// diagnosistreatmentinput_ly for announcements and casehistoryshoot_ly for papers.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(row).performClick();
		return startIntent(waitForStarted(a));
	}

	private String title(Activity a) {
		return ((TextView) a.findViewById(R.id.tv_acitvity_title)).getText().toString();
	}

	@Test
	public void addButtonOffersBothEditors() throws Exception {
		Activity a = openInfoRelease();
		Activity notice = openEditor(a, R.id.diagnosistreatmentinput_ly);
		assertTrue(notice instanceof WriteAnnouncementActivity);
		assertEquals("编辑公告", title(notice));
		Activity paper = openEditor(a, R.id.casehistoryshoot_ly);
		assertTrue(paper instanceof WritePaperActivity);
		assertEquals("编辑文章", title(paper));
	}

	@Test
	public void announcementsPageAndOpenReadOnly() throws Exception {
		Activity a = openInfoRelease();
		ListView lv = list(a, R.id.tab_casehistory_caselist_lv);
		assertEquals(10, rows(lv));
		assertEquals("国庆期间门诊照常。", ((AnnouncementMessageItem) lv.getAdapter().getItem(1)).notesContent);
		// The first pull-up loads the second page, giving 12 rows; the second pull finds nothing
		// more, so only the end toast appears and the count stays at 12.
		pull(a, R.id.tab_casehistory_caselist_lv, true);
		waitFor(() -> rows(lv) == 12);
		pull(a, R.id.tab_casehistory_caselist_lv, true);
		waitForToast("已经到底了");
		assertEquals(12, rows(lv));

		// Position 1 is the newest announcement, and it is opened with the id extra "12".
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		Intent open = waitForStarted(a);
		assertEquals("12", open.getStringExtra("id"));
		Activity notice = startIntent(open);
		assertEquals("我的公告", title(notice));
		TextView text = (TextView) notice.findViewById(R.id.edt_announcement);
		assertEquals("国庆期间门诊照常。", text.getText().toString());
		// When opened from the list the editor is read-only: its text is disabled and its publish
		// button is gone.
		assertFalse(text.isEnabled());
		assertEquals(View.GONE, notice.findViewById(R.id.imgbtn_right_inforrelease).getVisibility());
	}

	@Test
	public void announcementsLeftBeforeTheirEmptyPageReplies() throws Exception {
		Activity main = login();
		// The docNotes table is emptied before the screen starts, so its first page is empty; the
		// started intent goes to leaveBeforeReplies instead of the 12-entry wait in
		// openInfoRelease.
		empty("docNotes");
		GridView grid = (GridView) main.findViewById(R.id.gridView_pattern);
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		leaveBeforeReplies(waitForStarted(main));
	}

	@Test
	public void writeAndPublishAnnouncement() throws Exception {
		Activity a = openInfoRelease();
		Activity w = openEditor(a, R.id.diagnosistreatmentinput_ly);
		click(w, R.id.imgbtn_right_inforrelease);
		waitForToast("内容不能为空");
		// new char[250] holds only '\0', so replacing it gives 250 copies of one character; the
		// editor keeps 200 of them and shows the limit toast.
		type(w, R.id.edt_announcement, new String(new char[250]).replace('\0', '诊'));
		assertEquals("最多只能输入200个字", ShadowToast.getTextOfLatestToast());
		assertEquals(200, ((TextView) w.findViewById(R.id.edt_announcement)).getText().length());
		type(w, R.id.edt_announcement, "下周一上午加开专家门诊。");
		click(w, R.id.imgbtn_right_inforrelease);
		waitForToast("保存成功");
		assertTrue(w.isFinishing());

		JSONObject saved = server.find("docNotes", "notesContent", "下周一上午加开专家门诊。");
		// The note is stored under doctorID 1001, the logged-in account.
		assertEquals(1001, saved.getInt("doctorID"));
		final ListView lv = list(a, R.id.tab_casehistory_caselist_lv);
		// Pulling down refreshes from the top, and the new note then shows at position 1, newest
		// first.
		pull(a, R.id.tab_casehistory_caselist_lv, false);
		waitFor(() -> "下周一上午加开专家门诊。".equals(((AnnouncementMessageItem) lv.getAdapter().getItem(1)).notesContent));
	}

	@Test
	public void deleteAnnouncementByLongPressAndBySlide() throws Exception {
		Activity a = openInfoRelease();
		final ListView lv = list(a, R.id.tab_casehistory_caselist_lv);
		// The long press deletes position 1 (notesID 12), so 10 rows become 9 and the next note
		// moves up.
		longPressDelete(lv, 1);
		waitFor(() -> rows(lv) == 9);
		assertNull(server.find("docNotes", "notesID", 12));
		assertEquals("慢病患者可申请长期处方，请咨询时说明。", ((AnnouncementMessageItem) lv.getAdapter().getItem(1)).notesContent);

		// The id and text are read before the slide deletes because positions shift afterwards;
		// position 1 now holds id 11 and position 2 holds second.
		String second = ((AnnouncementMessageItem) lv.getAdapter().getItem(2)).id;
		String third = ((AnnouncementMessageItem) lv.getAdapter().getItem(3)).notesContent;
		deleteTwoBySlide(lv);
		waitFor(() -> rows(lv) == 7);
		assertNull(server.find("docNotes", "notesID", 11));
		assertNull(server.find("docNotes", "notesID", Integer.valueOf(second)));
		// All 12 of the doctor's notes were listed, and three were deleted, leaving 9 on the
		// server.
		assertEquals(9, server.filter("docNotes", "doctorID", 1001).length());
		assertEquals(third, ((AnnouncementMessageItem) lv.getAdapter().getItem(1)).notesContent);
	}

	@Test
	public void papersPageWithCoversAndOpenReadOnly() throws Exception {
		Activity a = openPapers();
		final ListView lv = list(a, R.id.tab_mypaper_lv);
		assertEquals("颈椎病的康复锻炼", ((MyPaperItem) lv.getAdapter().getItem(1)).articleName);
		// The row's date text is shown down to the minute.
		assertEquals("2026-10-12 14:30", ((TextView) lv.getChildAt(1).findViewById(R.id.txt_mypaper_date)).getText().toString());
		final ImageView cover = (ImageView) lv.getChildAt(1).findViewById(R.id.imgview_mypaper);
		// The cover loads asynchronously, so the wait lasts until the drawable is no longer the
		// empty_photo resource.
		waitFor(() -> cover.getDrawable() != null
				&& shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.empty_photo);
		pull(a, R.id.tab_mypaper_lv, true);
		waitFor(() -> rows(lv) == 12);
		pull(a, R.id.tab_mypaper_lv, true);
		waitForToast("已经到底了");

		// Paging left the list scrolled down; selecting 0 and idling brings position 1 back as
		// child 1.
		lv.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		Intent open = waitForStarted(a);
		assertEquals("12", open.getStringExtra("id"));
		Activity paper = startIntent(open);
		assertEquals("我的文章", title(paper));
		assertEquals(View.GONE, paper.findViewById(R.id.imgbtn_right_inforrelease).getVisibility());
		final TextView name = (TextView) paper.findViewById(R.id.edt_paper_item1);
		final TextView body = (TextView) paper.findViewById(R.id.edt_paper_item3);
		waitFor(() -> "颈椎病的康复锻炼".equals(name.getText().toString()));
		assertTrue(body.getText().toString().startsWith("颈椎病的康复锻炼：本文介绍临床要点。"));
		// The body is first set as plain text, and it later becomes a Spanned holding one
		// ImageSpan with a loaded drawable.
		waitFor(() -> body.getText() instanceof Spanned
				&& ((Spanned) body.getText()).getSpans(0, body.length(), ImageSpan.class).length == 1
				&& ((Spanned) body.getText()).getSpans(0, body.length(), ImageSpan.class)[0].getDrawable() != null);
	}

	/** The cover chooser's 拍照 row; the "camera" writes the given bytes where it was asked to. */
	private void takeCover(Activity w, byte[] picture) throws Exception {
		// Clicking the cover preview opens the chooser dialog, and its 拍照 row starts the camera
		// for a result.
		click(w, R.id.imageview_preView);
		Dialog chooser = ShadowDialog.getLatestDialog();
		chooser.findViewById(R.id.paizhao).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(w).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera intent names an EXTRA_OUTPUT Uri; the test writes the bytes to that path
		// itself and returns RESULT_OK with no data intent, so the editor has to read the picture
		// from that file.
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(out.getPath()).toPath(), picture);
		shadowOf(w).receiveResult(camera.intent, Activity.RESULT_OK, null);
	}

	@Test
	public void writeAndPublishPaperWithCover() throws Exception {
		// External storage is reported as mounted for the whole test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity a = openInfoRelease();
		Activity w = openEditor(a, R.id.casehistoryshoot_ly);
		type(w, R.id.edt_paper_item1, "夏季中暑的预防");
		click(w, R.id.imgbtn_right_inforrelease);
		waitForToast("内容不能为空");
		type(w, R.id.edt_paper_item3, "多饮水，避免正午外出。");

		// 3 * 1024 * 1024 = 3,145,728 zero bytes, which is above the 2M limit named in the dialog,
		// so publishing is refused.
		takeCover(w, new byte[3 * 1024 * 1024]);
		click(w, R.id.imgbtn_right_inforrelease);
		Dialog limit = ShadowDialog.getLatestDialog();
		assertEquals("图片大小不能超过2M", ((TextView) limit.findViewById(R.id.txt_msg)).getText().toString());
		limit.findViewById(R.id.btn_confirm).performClick();

		// The cover is replaced with bytes decoded from the Base64 text.
		byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
		takeCover(w, png);
		click(w, R.id.imgbtn_right_inforrelease);
		waitForToast("保存成功");
		assertTrue(w.isFinishing());
		JSONObject saved = server.find("geArticles", "articleName", "夏季中暑的预防");
		assertEquals("多饮水，避免正午外出。", saved.getString("articleInfo"));
		// preView is the uploaded path; cutting off the 8 characters of "/upload/" gives the file
		// name inside server.uploads, which is compared byte for byte.
		String preView = saved.getString("preView");
		assertTrue(preView.startsWith("/upload/"));
		assertArrayEquals(png, Files.readAllBytes(new File(server.uploads, preView.substring(8)).toPath()));
	}

	@Test
	public void deletePaperByLongPressAndBySlide() throws Exception {
		Activity a = openPapers();
		final ListView lv = list(a, R.id.tab_mypaper_lv);
		// Same steps as for announcements: articleID 12 goes by long press, then 11 and second go
		// by slide.
		longPressDelete(lv, 1);
		waitFor(() -> rows(lv) == 9);
		assertNull(server.find("geArticles", "articleID", 12));

		String second = ((MyPaperItem) lv.getAdapter().getItem(2)).id;
		String third = ((MyPaperItem) lv.getAdapter().getItem(3)).articleName;
		deleteTwoBySlide(lv);
		waitFor(() -> rows(lv) == 7);
		assertNull(server.find("geArticles", "articleID", 11));
		assertNull(server.find("geArticles", "articleID", Integer.valueOf(second)));
		// Article 13 must still exist, so only the chosen ids are deleted.
		assertNotNull(server.find("geArticles", "articleID", 13));
		assertEquals(third, ((MyPaperItem) lv.getAdapter().getItem(1)).articleName);
	}
}
