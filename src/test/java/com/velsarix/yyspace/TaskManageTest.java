/*
 * Drives the task-management pages for a logged-in user, checking them against the shared server
 * object, whose tasks and orders maps the tests read and change. openTasks opens the tasks list,
 * and openTask taps a row and waits until the progress page shows its next step. The test then
 * clicks that page's button and follows the activity it starts from the tasks page. The last test
 * covers the other My-page entries: follow, messages, share and feedback. Row positions start at 1
 * because row 0 is the refresh header.
 */
package com.velsarix.yyspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.velsarix.yyspace.activity.PointPayActivity;
import com.velsarix.yyspace.domain.OrderInfo;
import com.velsarix.yyspace.fragment.TaskManageFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** My tasks, task progress, paying for a bought task; follow, messages, share, feedback. */
public class TaskManageTest extends AppTestCase {

	/**
	 * Tasks activity from the last openTasks call; progress and pay pages are followed from it.
	 */
	private Activity tasks;

	/** My page -> my tasks, loaded (row 0 is the refresh header, rows 1-6 are tasks 16,15,14,13,6,5). */
	private ListView openTasks() throws Exception {
		tasks = openListPage(R.id.ll_user_tast_manage, "任务管理");
		return (ListView) tasks.findViewById(R.id.lv_listview);
	}

	/** Taps the task's row and opens its progress page once its next step is shown. */
	private View openTask(int row) throws Exception {
		// Rows map as openTasks lists them: row 1 is task 16, row 2 task 15, row 3 task 14, row 4
		// task 13 and row 5 task 6.
		openTasks().performItemClick(null, row, row);
		View root = follow(tasks).getWindow().getDecorView();
		// The progress page is ready once its next-step text is non-empty.
		waitFor(() -> !text(root, R.id.tv_task_pro_next).isEmpty());
		return root;
	}

	private static String row(ListView list, int pos) {
		View v = list.getAdapter().getView(pos, null, list);
		// Joins type, amount, price label and price with no separator, then a space and the claim
		// state. For example, 购买, 600, 价格, 50 and 已领取 give "购买600价格50 已领取".
		return text(v, R.id.tv_task_manage_1) + text(v, R.id.tv_task_manage_2) + text(v, R.id.tv_task_manage_4)
				+ text(v, R.id.tv_task_manage_5) + " " + text(v, R.id.tv_task_manage_6);
	}


	@Test
	public void myTasksListsClaimedAndOpenOnesOpensProgressAndRefreshes() throws Exception {
		ListView list = openTasks();
		String[] rows = {"购买600价格50 已领取", "购买800价格66 已领取", "出售500售价42 已领取", "购买1000价格85 已领取",
				"出售600售价50 未领取", "购买300价格25 未领取"};
		for (int i = 0; i < 6; i++) {
			assertEquals(rows[i], row(list, i + 1));
		}
		// a sell row drawn into a recycled buy row's view, as ListView does when it scrolls
		View sell = list.getAdapter().getView(3, list.getAdapter().getView(1, null, list), list);
		// Row 3 is a sell task drawn over row 1's buy view, so its type and price labels must be
		// reset to 出售 and 售价.
		assertEquals("出售售价", text(sell, R.id.tv_task_manage_1) + text(sell, R.id.tv_task_manage_4));
		// Row 5, the open task 6, starts index 26 and sets the static TaskManageFragment.task.
		list.performItemClick(null, 5, 5);
		assertEquals(26, shadowOf(tasks).getNextStartedActivity().getIntExtra("index", 0));
		assertEquals("6", TaskManageFragment.task.id);
		// Removing task 5 and refreshing must leave the header plus five tasks, six rows in all.
		synchronized (server) {
			server.tasks.remove("5");
		}
		pull(list, tasks);
		waitFor(() -> list.getAdapter().getCount() == 6);
	}

	@Test
	public void openTaskCanBeCancelled() throws Exception {
		// Task 6 is not yet claimed, so it can be cancelled; confirming deletes it from the
		// server.
		View root = openTask(5);
		assertEquals("未领取 订单待领取", text(root, R.id.tv_task_pro_state) + " " + text(root, R.id.tv_task_pro_next));
		root.findViewById(R.id.btn_task_pro_cancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("订单取消成功");
		synchronized (server) {
			assertFalse(server.tasks.containsKey("6"));
		}
	}

	@Test
	public void boughtTaskIsPaidThroughTheTaskPayPage() throws Exception {
		// Row 4 is task 13, a claimed buy awaiting payment. Its button opens the order pay page,
		// titled 立即支付, for order 7.
		View root = openTask(4);
		assertEquals("已领取 等待买家付款 立即支付", text(root, R.id.tv_task_pro_state) + " "
				+ text(root, R.id.tv_task_pro_next) + " " + text(root, R.id.btn_task_pro_next));
		root.findViewById(R.id.btn_task_pro_next).performClick();
		Activity pay = follow(tasks);
		View p = pay.getWindow().getDecorView();
		assertEquals("立即支付", text(p, R.id.fragment_title));
		assertEquals(server.bankname + server.bankid + " YY2024060100007", text(p, R.id.tv_order_pay_bankName)
				+ text(p, R.id.tv_order_pay_bankcard) + " " + text(p, R.id.tv_order_pay_sn));
		pay.findViewById(R.id.btn_order_pay_save).performClick();
		waitForToast("您还没有上传图片");
		hintShows(pay, R.id.iv_order_pay_hint, R.drawable.ic_order_pay_hint);
		pay.findViewById(R.id.iv_order_pay_img).performClick();
		pickPhoto(pay);
		// At status 1 order 7 is refused with a toast. Set back to 0, the same picture submits and
		// moves the order to status 1.
		synchronized (server) {
			server.orders.get("7").put("status", "1");
		}
		pay.findViewById(R.id.btn_order_pay_save).performClick();
		waitForToast("订单当前不需要付款");
		synchronized (server) {
			server.orders.get("7").put("status", "0");
		}
		pay.findViewById(R.id.btn_order_pay_save).performClick();
		waitForToast("提交成功");
		assertEquals("1", status("7"));
		assertTrue(pay.isFinishing());
	}

	@Test
	public void failedReviewOfBoughtTaskOffersPayingAgain() throws Exception {
		// Row 1 is task 16, whose payment failed review; its button starts index 28.
		View root = openTask(1);
		assertEquals("审核不通过 重新支付", text(root, R.id.tv_task_pro_next) + " " + text(root, R.id.btn_task_pro_next));
		root.findViewById(R.id.btn_task_pro_next).performClick();
		assertEquals(28, shadowOf(tasks).getNextStartedActivity().getIntExtra("index", 0));
	}

	@Test
	public void soldTaskAtPaymentConfirmedOpensPointTransfer() throws Exception {
		// Row 3 is task 14, a claimed sale with payment confirmed. Its button starts
		// PointPayActivity with order 8 under "key".
		View root = openTask(3);
		assertEquals("等待卖家支付积分 立即支付", text(root, R.id.tv_task_pro_next) + " " + text(root, R.id.btn_task_pro_next));
		root.findViewById(R.id.btn_task_pro_next).performClick();
		Activity transfer = follow(tasks);
		assertTrue(transfer instanceof PointPayActivity);
		OrderInfo order = (OrderInfo) transfer.getIntent().getSerializableExtra("key");
		assertEquals("8 王五 yjs10003", order.id + " " + order.shopName + " " + order.shopCount);
	}

	@Test
	public void boughtTaskWithPointsTransferredConfirmsReceipt() throws Exception {
		// Row 2 is task 15; confirming receipt moves order 9 to status 4.
		View root = openTask(2);
		assertEquals("等待买家确认收货 确认收货", text(root, R.id.tv_task_pro_next) + " " + text(root, R.id.btn_task_pro_next));
		root.findViewById(R.id.btn_task_pro_next).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("确认收货成功");
		assertEquals("4", status("9"));
	}

	@Test
	public void followMessagesShareAndFeedbackPagesOpen() throws Exception {
		Activity main = myPage();
		// Each pair is {entry on the My page, a view id every row of its list has}; each list must
		// load five rows whose last row has that view.
		int[][] lists = {{R.id.ll_user_follow, R.id.tv_follow_name}, {R.id.ll_user_msg, R.id.tv_news_title}};
		for (int[] l : lists) {
			main.findViewById(l[0]).performClick();
			ListView list = (ListView) follow(main).findViewById(R.id.lv_listview);
			waitFor(() -> list.getAdapter() != null);
			assertEquals(5, list.getAdapter().getCount());
			assertTrue(list.getAdapter().getView(4, null, list).findViewById(l[1]) != null);
		}
		// Share and feedback are recognised by their titles; submitting feedback toasts success
		// and finishes the page.
		main.findViewById(R.id.ll_user_spread).performClick();
		assertEquals("分享软件", text(follow(main).getWindow().getDecorView(), R.id.fragment_title));
		main.findViewById(R.id.ll_user_feedback).performClick();
		Activity feedback = follow(main);
		assertEquals("意见反馈", text(feedback.getWindow().getDecorView(), R.id.fragment_title));
		feedback.findViewById(R.id.btn_feedback).performClick();
		waitForToast("提交成功");
		assertTrue(feedback.isFinishing());
	}
}
