/*
 * Exercises the My page of the main screen and the pages it opens, for users 1 and 2 as the server
 * stores them. myPage saves a login, builds MainActivity, checks the third tab and waits until the
 * avatar is drawn. open then clicks an entry on that page and follows the activity started from
 * main. Camera results are faked with Intents carrying a new bitmap under "data", and shown reads
 * back the bitmap an ImageView displays so that sizes can be compared. Effects on the server are
 * read from its users and files maps.
 */
package com.velsarix.yyspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.velsarix.yyspace.activity.LoginActivity;
import com.velsarix.yyspace.activity.MainActivity;
import com.velsarix.yyspace.factory.FragmentFactory;
import com.velsarix.yyspace.fragment.PagerMyFragment;
import com.velsarix.yyspace.utils.PrefUtils;

import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My page, version check, avatar, log out, edit profile, verification. */
public class ProfileTest extends AppTestCase {

	/**
	 * Main activity built by the last myPage call; open, the dialogs and the camera result all go
	 * through it.
	 */
	private MainActivity main;

	/** Starts the main screen for a logged-in user and taps "My" before the hall has loaded; waits for the user's data. */
	private View myPage(String uid) throws Exception {
		// The phone number is "1380000000" followed by the uid, so uid 1 gives 13800000001, the
		// mobile the edit page later shows.
		saveLogin(uid, "1380000000" + uid, "123456");
		synchronized (server) {
			// Build and tab switch happen while holding the server's lock, so the My tab is
			// checked before the server can answer the main screen's first requests.
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			((RadioGroup) main.findViewById(R.id.main_rg_group)).check(R.id.main_tab_3);
		}
		View v = main.getWindow().getDecorView();
		// The null check on the view covers the time before the My page's layout is attached; the
		// drawable check waits for the avatar to load.
		waitFor(() -> v.findViewById(R.id.iv_user_toupic) != null && ((ImageView) v.findViewById(R.id.iv_user_toupic)).getDrawable() != null);
		return v;
	}

	private Activity open(View page, int id) throws Exception {
		page.findViewById(id).performClick();
		return follow(main);
	}

	private static Intent camera(int w, int h) {
		// An ARGB_8888 bitmap of the given size; only its width and height matter to the resize
		// checks.
		return new Intent().putExtra("data", Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
	}

	private static Bitmap shown(View v, int id) {
		// Assumes the ImageView holds a BitmapDrawable; any other drawable throws
		// ClassCastException.
		return ((BitmapDrawable) ((ImageView) v.findViewById(id)).getDrawable()).getBitmap();
	}

	@Test
	public void myPageShowsTheStoredNameAndAvatar() throws Exception {
		View v = myPage("1");
		assertEquals("用户名：张三", text(v, R.id.tv_user_info));
		// The stored avatar is shown 32 pixels wide.
		assertEquals(32, shown(v, R.id.iv_user_toupic).getWidth());
	}

	@Test
	public void versionCheckSaysLatestOrQueuesTheDownload() throws Exception {
		View v = myPage("1");
		// the check made when the page opens (an AsyncTask) must stay silent
		CountDownLatch openingCheck = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(openingCheck::countDown);
		openingCheck.await();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(ShadowToast.getTextOfLatestToast());
		v.findViewById(R.id.ll_updata_version).performClick();
		waitForToast("已经是最新版本");
		// Raising the server's version makes the next check offer an update dialog. Its negative
		// button, labelled 确定, queues one DownloadManager request for server.appurl.
		server.banbenid = "2.0";
		v.findViewById(R.id.ll_updata_version).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("有新的版本可以更新", shadowOf(d).getTitle());
		assertEquals("确定", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
		waitFor(() -> shadowOf(dm).getRequestCount() == 1);
		assertEquals(server.appurl, shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
		v.findViewById(R.id.ll_updata_version).performClick();
		// A third check shows a new dialog; its positive button must finish the main activity.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != d);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(main::isFinishing);
	}

	@Test
	public void avatarFromTheCameraIsCroppedResizedAndUploaded() throws Exception {
		View v = myPage("1");
		// The avatar opens a picker dialog; its camera entry starts an IMAGE_CAPTURE request whose
		// result is fed back by hand.
		v.findViewById(R.id.iv_user_toupic).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("从相册选择", text(d.getWindow().getDecorView(), R.id.dialog_album));
		d.findViewById(R.id.dialog_pictures).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("android.media.action.IMAGE_CAPTURE", asked.intent.getAction());
		shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, camera(200, 100));
		// A 200x100 photo is shown 60 wide and the uploaded file decodes as 60x60, so the image
		// comes out square.
		assertEquals(60, shown(v, R.id.iv_user_toupic).getWidth());
		waitForToast("提交成功");
		String pic = server.users.get("1").getString("toupic");
		Bitmap stored = BitmapFactory.decodeByteArray(server.files.get(pic), 0, server.files.get(pic).length);
		assertEquals("60x60", stored.getWidth() + "x" + stored.getHeight());
	}

	@Test
	public void logOutClearsTheLoginAndOpensLogin() throws Exception {
		View v = myPage("1");
		// Logging out calls System.exit. This SecurityManager permits everything but throws on
		// checkExit, which turns the exit into a catchable exception; it is removed in finally so
		// later tests run normally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			v.findViewById(R.id.btn_cancel_user).performClick();
			// Reaching fail means the click never tried to exit.
			fail("no exit");
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(null);
		}
		// login_state is read with default true, so false shows it was written as false, not only
		// removed.
		assertFalse(PrefUtils.getBoolean("login_state", true, main));
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void editProfileShowsTheStoredUserAndSubmitsChanges() throws Exception {
		Activity fc = open(myPage("1"), R.id.ll_user_info);
		View v = fc.getWindow().getDecorView();
		// The fields are filled once the user is fetched, so the name is polled.
		waitFor(() -> "张三".equals(text(v, R.id.et_user_name)));
		assertEquals("13800000001 100001 zhangsan88 yjs10001", text(v, R.id.et_user_mobile) + " " + text(v, R.id.et_user_qq)
				+ " " + text(v, R.id.et_user_wx) + " " + text(v, R.id.et_user_yun));
		type(v, R.id.et_user_name, "张小三");
		type(v, R.id.et_user_qq, "200002");
		v.findViewById(R.id.btn_user_info).performClick();
		waitForToast("提交成功");
		JSONObject u = server.users.get("1");
		assertEquals("张小三 200002", u.getString("name") + " " + u.getString("qq"));
		// The change also reaches the static PagerMyFragment.user, not only the server.
		assertEquals("张小三", PagerMyFragment.user.name);
		assertTrue(fc.isFinishing());
	}

	@Test
	public void editProfileReportsANetworkFailure() throws Exception {
		View my = myPage("1");
		// The server stops after the My page has loaded. Both loading the edit page and submitting
		// it then toast 网络异常, and the latest dialog is not left showing.
		server.stop();
		View v = open(my, R.id.ll_user_info).getWindow().getDecorView();
		waitForToast("网络异常");
		ShadowToast.reset();
		v.findViewById(R.id.btn_user_info).performClick();
		waitForToast("网络异常");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void personalVerificationShowsAndReplacesTheStoredOne() throws Exception {
		Activity fc = open(myPage("1"), R.id.ll_user_verify);
		View v = fc.getWindow().getDecorView();
		// User 1 has a stored personal verification, so the personal tab is checked and its fields
		// are prefilled.
		waitFor(() -> v.findViewById(R.id.et_re_code) != null && "330106199001011234".equals(text(v, R.id.et_re_code)));
		assertEquals("张三", text(v, R.id.et_re_name));
		assertTrue(((CompoundButton) v.findViewById(R.id.rb_rz_tab1)).isChecked());
		// An empty name and then an empty id number are refused before any request, so their
		// toasts are read at once.
		type(v, R.id.et_re_name, "");
		v.findViewById(R.id.btn_rz_save).performClick();
		assertEquals("名字不能为空", ShadowToast.getTextOfLatestToast());
		type(v, R.id.et_re_name, "张叁");
		type(v, R.id.et_re_code, "");
		v.findViewById(R.id.btn_rz_save).performClick();
		assertEquals("身份证不能为空", ShadowToast.getTextOfLatestToast());
		type(v, R.id.et_re_code, "330106199001019999");
		v.findViewById(R.id.btn_rz_save).performClick();
		waitForToast("认证成功");
		JSONObject ver = server.users.get("1").getJSONObject("verification");
		assertEquals("person 张叁 330106199001019999", ver.getString("type") + " " + ver.getString("name") + " " + ver.getString("cardid"));
	}

	@Test
	public void businessVerificationNeedsALicencePictureAndReplacesTheStoredOne() throws Exception {
		Activity fc = open(myPage("2"), R.id.ll_user_verify);
		View v = fc.getWindow().getDecorView();
		// User 2 has a stored shop verification, so the second tab is checked and the shop name is
		// prefilled.
		waitFor(() -> v.findViewById(R.id.et_re_shop_name) != null && "李四数码小铺".equals(text(v, R.id.et_re_shop_name)));
		assertTrue(((CompoundButton) v.findViewById(R.id.rb_rz_tab2)).isChecked());
		type(v, R.id.et_re_shop_name, "");
		v.findViewById(R.id.btn_rz_save).performClick();
		assertEquals("商家名称不能为空", ShadowToast.getTextOfLatestToast());
		type(v, R.id.et_re_shop_name, "李四数码城");
		v.findViewById(R.id.btn_rz_save).performClick();
		assertEquals("请先上传营业执照", ShadowToast.getTextOfLatestToast());
		// The licence picture goes straight to the shop fragment's onActivityResult with request
		// code 1. The 80x40 bitmap is then stored 40 pixels wide.
		FragmentFactory.getFragment(FragmentFactory.RZ_SHANGJIA).onActivityResult(1, Activity.RESULT_OK, camera(80, 40));
		v.findViewById(R.id.btn_rz_save).performClick();
		waitForToast("提交成功");
		JSONObject ver = server.users.get("2").getJSONObject("verification");
		assertEquals("shop 李四数码城", ver.getString("type") + " " + ver.getString("shop_name"));
		assertEquals(40, BitmapFactory.decodeByteArray(server.files.get(ver.getString("shop_img")), 0,
				server.files.get(ver.getString("shop_img")).length).getWidth());
	}
}
