/*
 * Drives the order pages for the user whose orders fill the records list, checking them against
 * the shared server object. The test reads and changes that server's orders, tasks and files maps
 * directly. Each test reaches a page through openRecords or open: open taps a records row and
 * follows the activity it starts, and the test then clicks buttons and checks toasts, dialogs and
 * server fields. Changes to the server's maps are made while holding the server's lock. Row
 * positions start at 1 because row 0 is the refresh header.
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

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Order records, paying an order, order progress, transferring points (uid 1's orders). */
public class OrderTest extends AppTestCase {

	/**
	 * Records activity from the last openRecords call; open and the refresh test start and follow
	 * activities from it.
	 */
	private Activity records;

	/** My page -> order records, loaded (row 0 is the refresh header, rows 1-6 are orders 6..1). */
	private ListView openRecords() throws Exception {
		records = openListPage(R.id.ll_user_record, "订单记录");
		return (ListView) records.findViewById(R.id.lv_listview);
	}

	/** Taps the row and opens the page it starts. */
	private Activity open(int row) throws Exception {
		ListView list = openRecords();
		// The row number is passed as both position and id; with row 0 the header, row 6 is order
		// 1 and row 3 is order 4.
		list.performItemClick(null, row, row);
		return follow(records);
	}

	/**
	 * Draws the row fresh with a null convertView and joins its type, state, next step,
	 * counterparty, points and money with single spaces, so a whole row is compared as one string.
	 */
	private static String row(ListView list, int pos) {
		View v = list.getAdapter().getView(pos, null, list);
		return text(v, R.id.tv_order_type) + " " + text(v, R.id.tv_order_state) + " " + text(v, R.id.tv_order_next)
				+ " " + text(v, R.id.tv_order_user) + " " + text(v, R.id.tv_order_point) + " " + text(v, R.id.tv_order_money);
	}

	/**
	 * Polls until the progress list has an adapter, because it is set only after loading. Then it
	 * joins every step's text, each followed by a newline.
	 */
	private static String steps(Activity a) throws Exception {
		ListView list = (ListView) a.findViewById(R.id.lv_order_process);
		waitFor(() -> list.getAdapter() != null);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			s.append(text(list.getAdapter().getView(i, null, list), R.id.tv_proecss_text)).append('\n');
		}
		return s.toString();
	}

	@Test
	public void recordsShowStatesOpenTheRightPageAndRefresh() throws Exception {
		ListView list = openRecords();
		String[] rows = {"购买积分 买家已确认 交易完成 王五 300 27", "购买积分 等待支付积分 立即转账积分 李四 1500 120",
				"卖出积分 积分已转账 确认收货 李四 1200 100", "卖出积分 已支付 等待后台审核 王五 900 80",
				"卖出积分 审核失败 后台审核不通过 王五 700 60", "卖出积分 待支付 立即支付 李四 400 36"};
		// rows[i] is checked against list row i + 1, skipping the header.
		for (int i = 0; i < 6; i++) {
			assertEquals(rows[i], row(list, i + 1));
		}
		// Each pair is {row, expected index extra}: rows 6 and 5 start index 23, rows 4 and 3
		// start 24, and rows 2 and 1 start 25. getNextStartedActivity pops one intent per call, so
		// each check sees only its own click.
		int[][] pages = {{6, 23}, {5, 23}, {4, 24}, {3, 24}, {2, 25}, {1, 25}};
		for (int[] p : pages) {
			list.performItemClick(null, p[0], p[0]);
			assertEquals(p[1], shadowOf(records).getNextStartedActivity().getIntExtra("index", 0));
		}
		// Setting order 1 to status 1 and pulling to refresh must redraw row 6 as paid and
		// awaiting review. The reload is asynchronous, so the row is polled rather than read once.
		synchronized (server) {
			server.orders.get("1").put("status", "1");
		}
		pull(list, records);
		waitFor(() -> row(list, 6).equals("卖出积分 已支付 等待后台审核 李四 400 36"));
	}

	@Test
	public void payOrderUploadsThePicture() throws Exception {
		// Row 6 is order 1, still to be paid; its page shows the server's bank card and name and
		// the order's serial number.
		Activity pay = open(6);
		View root = pay.getWindow().getDecorView();
		assertEquals(server.bankid, text(root, R.id.tv_order_pay_bankcard));
		assertEquals(server.bankname, text(root, R.id.tv_order_pay_bankName));
		assertEquals("YY2024060100001", text(root, R.id.tv_order_pay_sn));
		// Saving with no picture is refused with a toast, and the hint image is shown instead.
		pay.findViewById(R.id.btn_order_pay_save).performClick();
		waitForToast("您还没有上传图片");
		hintShows(pay, R.id.iv_order_pay_hint, R.drawable.ic_order_pay_hint);
		pay.findViewById(R.id.iv_order_pay_img).performClick();
		pickPhoto(pay);
		pay.findViewById(R.id.btn_order_pay_save).performClick();
		waitForToast("提交成功");
		// After the upload, order 1 is at status 1, its pay_img names a file the server holds, and
		// the page finishes.
		assertEquals("1", status("1"));
		assertTrue(server.files.containsKey(server.orders.get("1").optString("pay_img")));
		assertTrue(pay.isFinishing());
	}

	@Test
	public void failedRefreshAndUploadCanBeRetried() throws Exception {
		ListView list = openRecords();
		// With the server stopped, the pull fails with a toast and the header goes back to its
		// idle hint, so it can be pulled again.
		server.stop();
		pull(list, records);
		waitForToast("系统异常");
		assertEquals("下拉刷新", text(list, R.id.xlistview_header_hint_textview));
		// The already loaded row still opens order 1's pay page while the server is down.
		list.performItemClick(null, 6, 6);
		Activity pay = follow(records);
		pay.findViewById(R.id.iv_order_pay_img).performClick();
		pickPhoto(pay);
		// after a failed upload 提交 sends again
		for (int i = 0; i < 2; i++) {
			// Clearing the toasts each round and waiting for exactly one shows that the second
			// click is sent again rather than blocked by the first failure.
			ShadowToast.reset();
			pay.findViewById(R.id.btn_order_pay_save).performClick();
			waitFor(() -> ShadowToast.shownToastCount() == 1);
		}
	}

	@Test
	public void cancelOrderRemovesIt() throws Exception {
		// Row 5 is order 2; the cancel button asks for confirmation through an AlertDialog.
		Activity pay = open(5);
		pay.findViewById(R.id.btn_order_pay_cancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("取消订单成功");
		synchronized (server) {
			// Cancelling deletes order 2 from the server and sets task 8's is_ok to "0".
			assertFalse(server.orders.containsKey("2"));
			assertEquals("0", server.tasks.get("8").optString("is_ok"));
		}
		assertTrue(pay.isFinishing());
	}

	@Test
	public void payAndCancelAreRefusedOnceTheOrderIsPaid() throws Exception {
		Activity pay = open(5);
		// Order 2 is marked paid only after its page has loaded, so the server's reply is what
		// refuses the upload and the cancel.
		synchronized (server) {
			server.orders.get("2").put("status", "1");
		}
		pay.findViewById(R.id.iv_order_pay_img).performClick();
		pickPhoto(pay);
		pay.findViewById(R.id.btn_order_pay_save).performClick();
		waitForToast("订单当前不需要付款");
		// after a refusal 提交 sends again
		ShadowToast.reset();
		pay.findViewById(R.id.btn_order_pay_save).performClick();
		waitForToast("订单当前不需要付款");
		// A refused payment keeps the page open; the refused cancel shows the generic server error
		// and leaves status 1 in place.
		assertFalse(pay.isFinishing());
		pay.findViewById(R.id.btn_order_pay_cancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("服务器异常，请稍后重试");
		assertEquals("1", status("2"));
	}

	@Test
	public void buyerProgressConfirmsReceipt() throws Exception {
		// Row 3 is order 4, bought by 张三 with the seller's points already sent. Six history steps
		// lead to the 确认收货 button.
		Activity progress = open(3);
		assertEquals("【买家】张三购买1200积分 已下单\n等待【买家】张三付款100元……\n【买家】张三已付款，后台审核中……\n"
				+ "后台已确认 【买家】张三 付款\n等待【卖家】李四支付积分……\n【卖家】李四已支付积分，等待【买家】张三确认收货……\n",
				steps(progress));
		assertEquals("确认收货", text(progress.getWindow().getDecorView(), R.id.btn_order_process));
		progress.findViewById(R.id.btn_order_process).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("确认收货成功");
		// Confirming receipt moves order 4 to status 4.
		assertEquals("4", status("4"));
	}

	@Test
	public void sellerProgressOpensPointTransferWhichUploadsThePicture() throws Exception {
		// Row 2 is order 5, sold by 张三 with the buyer's payment confirmed. Its button starts
		// PointPayActivity with the order serialized under "key".
		Activity progress = open(2);
		assertEquals("【卖家】张三卖出1500积分 已下单\n等待【买家】李四付款120元……\n【买家】李四已付款，后台审核中……\n"
				+ "后台已确认 【买家】李四 付款\n等待【卖家】张三支付积分……\n", steps(progress));
		assertEquals("立即支付", text(progress.getWindow().getDecorView(), R.id.btn_order_process));
		progress.findViewById(R.id.btn_order_process).performClick();
		Activity transfer = follow(progress);
		assertTrue(transfer instanceof PointPayActivity);
		assertEquals("5", ((OrderInfo) transfer.getIntent().getSerializableExtra("key")).id);
		View root = transfer.getWindow().getDecorView();
		// The transfer page shows the counterparty's name and account, the 1500 points and the
		// serial number on one line.
		assertEquals("李四 yjs10002 1500 YY2024060100005", text(root, R.id.tv_task_pay_name) + " "
				+ text(root, R.id.tv_task_pay_accunt) + " " + text(root, R.id.tv_task_pay_point) + " " + text(root, R.id.tv_task_pay_sn));
		transfer.findViewById(R.id.btn_task_pay_save).performClick();
		waitForToast("您还没有上传图片");
		hintShows(transfer, R.id.iv_task_pay_hint, R.drawable.ic_pay_hint_yun);
		transfer.findViewById(R.id.iv_task_pay_img).performClick();
		pickPhoto(transfer);
		// At status 3 the server refuses the transfer with a toast. Restoring status 2 lets the
		// same picked picture go through, which sets status 3 and stores 1500 as order_num.
		synchronized (server) {
			server.orders.get("5").put("status", "3");
		}
		transfer.findViewById(R.id.btn_task_pay_save).performClick();
		waitForToast("订单当前不能转积分");
		synchronized (server) {
			server.orders.get("5").put("status", "2");
		}
		transfer.findViewById(R.id.btn_task_pay_save).performClick();
		waitForToast("提交成功");
		assertEquals("3", status("5"));
		assertEquals("1500", server.orders.get("5").optString("order_num"));
		assertTrue(transfer.isFinishing());
	}
}
