package com.velsarix.yyspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.velsarix.yyspace.activity.FragmentCenter;
import com.velsarix.yyspace.activity.MainActivity;
import com.velsarix.yyspace.activity.Splash;
import com.velsarix.yyspace.activity.TaskDetailsActivity;
import com.velsarix.yyspace.factory.FragmentFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TradingHallTest extends AppTestCase {

	/** Launches the app with a saved login; returns the main screen once the hall's buy list shows. */
	private ActivityController<MainActivity> hall(String uid, String mobile, String password) throws Exception {
		saveLogin(uid, mobile, password);
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		// The splash starts its next activity some time after setup, so the intent is polled from
		// the shadow; the one-slot array lets the lambda hand it out.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		// Building MainActivity from the splash's own intent keeps whatever extras the splash put
		// on it.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
		// The hall counts as ready only once page 3's list holds more than its header row, that
		// is, more than one child.
		waitFor(() -> list(3) != null && list(3).getChildCount() > 1);
		return main;
	}

	private static ListView list(int page) {
		View v = FragmentFactory.getFragment(page).getView();
		// Null while the fragment has no view yet, which is why every wait condition checks for
		// null before counting children.
		return v == null ? null : (ListView) v.findViewById(R.id.lv_listview);
	}

	/** Each row's poster name and points, as a hall list shows them (row 0 is the refresh header). */
	private static String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		// Starts at child 1 to skip the header; only rows laid out as children are read.
		for (int i = 1; i < list.getChildCount(); i++) {
			// Name and points are joined with no space and rows are separated by one space, so two
			// rows give "王五2000 李四1000"; `trim` drops the trailing space.
			s.append(text(list.getChildAt(i), R.id.tv_task_user)).append(text(list.getChildAt(i), R.id.tv_task_point)).append(' ');
		}
		return s.toString().trim();
	}

	/** A finger's tap on a row of the list. */
	private static void tap(ListView list, int row) {
		long t = SystemClock.uptimeMillis();
		// Touches 5 px below the row's top edge at x = 100, so the list's own touch handling picks
		// the item, not a direct item click.
		float y = list.getChildAt(row).getTop() + 5;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		// The UP event keeps the DOWN event's down time and comes 50 ms after it, as a single tap.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, y, 0));
	}

	/** Opens a hall tab and waits until its list shows rows. */
	private static void tab(Activity main, int tab, int page) throws Exception {
		main.findViewById(tab).performClick();
		waitFor(() -> list(page) != null && list(page).getChildCount() > 1);
	}

	private void addTask(String id, String isBuy, String num) throws Exception {
		// Locked on the server because its request threads read and change the same map.
		synchronized (server) {
			// Poster uid "2" and is_ok "0" make an open task from someone other than the logged-in
			// user 1; is_buy "1" lands in the buy list and "2" in the sell list.
			server.tasks.put(id, new JSONObject().put("task_id", id).put("uid", "2").put("is_buy", isBuy).put("task_num", num)
					.put("task_price", "30").put("time", "1717300000").put("is_ok", "0").put("task_username", "李四")
					.put("task_bankid", "6222020000000000002").put("task_bankname", "中国工商银行"));
		}
	}

	@Test
	public void hallListsOpenTasksRefreshesAndOpensDetails() throws Exception {
		Activity main = hall("1", "13800000001", "123456").get();
		assertEquals("王五2000 李四1000", rows(list(3)));
		// the list is still on screen after a visit to the My page
		((RadioButton) main.findViewById(R.id.main_tab_3)).setChecked(true);
		((RadioButton) main.findViewById(R.id.main_tab_1)).setChecked(true);
		// Switching to the My tab and back must leave the same list attached.
		assertTrue(list(3).isAttachedToWindow());
		tab(main, R.id.tv_goods_manage_tab2, 4);
		assertEquals("王五800 李四500", rows(list(4)));
		tab(main, R.id.tv_goods_manage_tab1, 3);
		// A task added on the server does not show until the list is pulled; the newest id then
		// leads, giving "李四350" first.
		addTask("17", "1", "350");
		pull(list(3), main);
		waitFor(() -> rows(list(3)).equals("李四350 王五2000 李四1000"));
		// Task 18 is added while the buy tab is open, so the sell list still shows its old rows
		// until it is pulled.
		addTask("18", "2", "450");
		tab(main, R.id.tv_goods_manage_tab2, 4);
		assertEquals("王五800 李四500", rows(list(4)));
		pull(list(4), main);
		waitFor(() -> rows(list(4)).equals("李四450 王五800 李四500"));
		// After that pull, row 1 is the new "李四450", so row 2 is "王五800"; the details page must
		// therefore show 王五 and 800.
		tap(list(4), 2);
		Activity details = follow(main);
		assertTrue(details instanceof TaskDetailsActivity);
		assertEquals("王五", text(details.getWindow().getDecorView(), R.id.tv_task_user_mobile));
		assertEquals("800", text(details.getWindow().getDecorView(), R.id.tv_task_point));
	}

	/** Pulls a hall list and waits until it shows the reloaded rows. */
	private static void pullAndWait(Activity main, int page) throws Exception {
		Object before = list(page).getAdapter();
		pull(list(page), main);
		// Waiting for a different adapter object makes sure the rows come from the reload and not
		// from the list as it stood before the pull.
		waitFor(() -> list(page).getAdapter() != before && list(page).getChildCount() > 1);
	}

	/** Taps a row of a hall list, confirms the claim on the details page and comes back to the hall when it closes. */
	private Activity claim(ActivityController<MainActivity> main, int page, int row, String toast) throws Exception {
		// Row index, position and id are all `row`, so row 1 is the first data row under the
		// header.
		list(page).performItemClick(list(page).getChildAt(row), row, row);
		Activity details = follow(main.get());
		details.findViewById(R.id.btn_task_pay).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast(toast);
		// The details page closes after the server answers, whether that is success, "already
		// claimed" or "网络异常".
		assertTrue(details.isFinishing());
		// Cycling the main activity imitates coming back from the details page, so anything the
		// hall does on resume runs before the rows are checked.
		main.pause().stop().restart().resume();
		return details;
	}

	@Test
	public void claimingATaskMakesAnOrderAndTakesItOffTheHall() throws Exception {
		ActivityController<MainActivity> main = hall("1", "13800000001", "123456");
		pullAndWait(main.get(), 3);
		claim(main, 3, 1, "领取成功");
		// Claiming row 1 ("王五2000") leaves only "李四1000", and the new order is 11, for task 3 with
		// uid 1, status 0 and is_buy 1.
		waitFor(() -> rows(list(3)).equals("李四1000"));
		JSONObject order = server.orders.get("11");
		assertEquals("3 1 0 1", order.get("task_id") + " " + order.get("uid") + " " + order.get("status") + " " + order.get("is_buy"));
		synchronized (server) {
			// Marks task 1 as claimed behind the app's back, so the next claim from the list must
			// be refused.
			server.tasks.get("1").put("is_ok", "1");
		}
		claim(main, 3, 1, "任务不存在或已被领取");
		waitFor(() -> rows(list(3)).equals("李四1000"));
		// The refused claim adds no order, so the count stays at 11.
		assertEquals(11, server.orders.size());
		tab(main.get(), R.id.tv_goods_manage_tab2, 4);
		pullAndWait(main.get(), 4);
		View page = claim(main, 4, 1, "领取成功").getWindow().getDecorView();
		// A claim from the sell list opens a details page whose labels name the seller's fields.
		assertEquals("卖家名称 卖出积分 卖出价格 卖家匀加速账号", text(page, R.id.tv_task_type_name) + " " + text(page, R.id.tv_task_type_point)
				+ " " + text(page, R.id.tv_task_type_money) + " " + text(page, R.id.tv_task_type_count));
		waitFor(() -> rows(list(4)).equals("李四500"));
		order = server.orders.get("12");
		assertEquals("4 1 0 2", order.get("task_id") + " " + order.get("uid") + " " + order.get("status") + " " + order.get("is_buy"));
	}

	@Test
	public void calculatorChecksItsInputAndShowsTheServersFigures() throws Exception {
		Activity main = hall("1", "13800000001", "123456").get();
		main.findViewById(R.id.tv_goods_manage_tab3).performClick();
		// The calculator is fragment 5; its view exists only after the third tab has been shown.
		waitFor(() -> FragmentFactory.getFragment(5).getView() != null);
		View calc = FragmentFactory.getFragment(5).getView();
		calc.findViewById(R.id.btn_calc).performClick();
		assertEquals("输入的积分不能为空", ShadowToast.getTextOfLatestToast());
		type(calc, R.id.et_calc, "199");
		calc.findViewById(R.id.btn_calc).performClick();
		// 199 is refused at once with a toast, with no wait for a server answer.
		assertEquals("计算的积分需要大于200", ShadowToast.getTextOfLatestToast());
		type(calc, R.id.et_calc, "1234");
		calc.findViewById(R.id.btn_calc).performClick();
		waitFor(() -> calc.findViewById(R.id.ll_calc_result).getVisibility() == View.VISIBLE);
		// For 1234 points the fee is 10 % = 123.4, shown as 123. So 1234 + 123 = 1357 is settled
		// back, and 1234 − 123 = 1111 is left afterwards.
		assertEquals("计算结果:\n1.师傅应该借给徒弟 1234 分，系统自动扣除手续费 123分\n2.徒弟应结算给师傅1357分\n3.结算后徒弟积分为 1111 分",
				text(calc, R.id.tv_calc_result));
		// more points than an int holds are still figured; text that is no number is refused as under 200
		type(calc, R.id.et_calc, "3000000000");
		calc.findViewById(R.id.btn_calc).performClick();
		waitFor(() -> text(calc, R.id.tv_calc_result).contains("借给徒弟 3000000000 分"));
		// The reset ensures that the toast checked next comes from "2x" and not an earlier one.
		ShadowToast.reset();
		type(calc, R.id.et_calc, "2x");
		calc.findViewById(R.id.btn_calc).performClick();
		assertEquals("计算的积分需要大于200", ShadowToast.getTextOfLatestToast());
	}

	/** Pulls a hall list while the server is away: the pull ends and says so. */
	private static void pullFails(Activity main, int page) throws Exception {
		ShadowToast.reset();
		pull(list(page), main);
		waitForToast("网络异常");
		// The header hint going back to "下拉刷新" shows that the failed pull has ended.
		assertEquals("下拉刷新", text(list(page), R.id.xlistview_header_hint_textview));
	}

	@Test
	public void hallTellsOfALostServer() throws Exception {
		ActivityController<MainActivity> main = hall("1", "13800000001", "123456");
		// The server stops before the claim, so every later call in this test meets a lost server.
		server.stop();
		claim(main, 3, 1, "网络异常");
		pullFails(main.get(), 3);
		main.get().findViewById(R.id.tv_goods_manage_tab2).performClick();
		waitFor(() -> list(4) != null);
		pullFails(main.get(), 4);
		FragmentCenter c = newTask(main.get()).get();
		type(c.getWindow().getDecorView(), R.id.et_new_point, "300");
		type(c.getWindow().getDecorView(), R.id.et_new_money, "20");
		ShadowToast.reset();
		post(c.getWindow().getDecorView());
		waitForToast("网络异常");
		// A failed post keeps the form open so that the input is not lost.
		assertFalse(c.isFinishing());
	}

	/** Opens the post-a-task page from the hall. */
	private ActivityController<FragmentCenter> newTask(Activity main) throws Exception {
		main.findViewById(R.id.tv_btn_new_pay).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		// The "index" extra 21 selects the post-a-task page inside FragmentCenter, which the title
		// check then confirms.
		assertEquals(21, next.getIntExtra("index", 0));
		ActivityController<FragmentCenter> c = Robolectric.buildActivity(FragmentCenter.class, next).setup();
		assertEquals("发布任务", text(c.get().getWindow().getDecorView(), R.id.fragment_title));
		return c;
	}

	private static String post(View form) {
		form.findViewById(R.id.btn_new_pay).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Only a dialog that is still showing gets confirmed. Field errors show a toast without a
		// dialog, and `getLatestAlertDialog` can return an older dialog that has closed.
		if (confirm != null && confirm.isShowing()) {
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		// The toast is read straight away; a server answer arrives later, so callers then use
		// `waitForToast`.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void postingATaskChecksFieldsAndRemembersTheBank() throws Exception {
		Activity main = hall("1", "13800000001", "123456").get();
		ActivityController<FragmentCenter> c = newTask(main);
		View form = c.get().getWindow().getDecorView();
		assertEquals("积分不能为空", post(form));
		type(form, R.id.et_new_point, "400");
		assertEquals("金额不能为空", post(form));
		type(form, R.id.et_new_money, "33");
		post(form);
		waitForToast("添加成功");
		// With no type chosen, the post is a buy task (is_buy 1) and gets id 17, the next after
		// the server's existing tasks.
		assertEquals("1 1 400 33 0", task("17", "uid", "is_buy", "task_num", "task_price", "is_ok"));
		c.pause().stop().destroy();

		c = newTask(main);
		form = c.get().getWindow().getDecorView();
		((RadioButton) form.findViewById(R.id.rb_rz_tab3)).setChecked(true);
		assertEquals(View.VISIBLE, form.findViewById(R.id.ll_new_bank).getVisibility());
		type(form, R.id.et_new_point, "600");
		type(form, R.id.et_new_money, "55");
		// The bank fields are checked in a fixed order: card number, then holder name, then bank
		// name.
		assertEquals("银行卡号不能为空", post(form));
		type(form, R.id.et_new_bankcard, "6222000011112222");
		assertEquals("持卡人姓名不能为空", post(form));
		type(form, R.id.et_new_bankName, "张三");
		assertEquals("银行名称不能为空", post(form));
		type(form, R.id.et_new_bank_I, "招商银行");
		post(form);
		waitForToast("添加成功");
		assertEquals("2 600 张三 6222000011112222 招商银行", task("18", "is_buy", "task_num", "task_username", "task_bankid", "task_bankname"));
		c.pause().stop().destroy();

		form = newTask(main).get().getWindow().getDecorView();
		// A new form comes pre-filled with the bank details of the last sell task.
		assertEquals("6222000011112222 张三 招商银行", text(form, R.id.et_new_bankcard) + " " + text(form, R.id.et_new_bankName)
				+ " " + text(form, R.id.et_new_bank_I));
	}

	private String task(String id, String... keys) throws Exception {
		// Waits until the posted task reaches the server, then joins the requested fields with
		// single spaces, for example "1 1 400 33 0".
		waitFor(() -> server.tasks.containsKey(id));
		StringBuilder s = new StringBuilder();
		for (String k : keys) {
			s.append(s.length() == 0 ? "" : " ").append(server.tasks.get(id).get(k));
		}
		return s.toString();
	}

	@Test
	public void posterWithoutProfileIsSentToCompleteIt() throws Exception {
		// User 4 has no completed profile, so the post is answered with the "完善资料?" dialog.
		Activity main = hall("4", "13800000004", "654321").get();
		FragmentCenter form = newTask(main).get();
		type(form.getWindow().getDecorView(), R.id.et_new_point, "300");
		type(form.getWindow().getDecorView(), R.id.et_new_money, "20");
		post(form.getWindow().getDecorView());
		waitFor(() -> "完善资料?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity profile = follow(form);
		assertEquals("个人信息", text(profile.getWindow().getDecorView(), R.id.fragment_title));
		// Going to the profile page closes the form.
		assertTrue(form.isFinishing());
		// The task count staying at 16 shows that the refused post stored nothing.
		assertEquals(16, server.tasks.size());
	}
}
