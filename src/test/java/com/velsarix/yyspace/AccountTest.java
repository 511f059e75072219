/*
 * Robolectric tests of account flows: splash auto-login, login, registration, password recovery
 * and password change, each checked through toasts, started activities, saved preferences and the
 * server's stored users. Validation toasts come before any request and are read at once; answers
 * from the server arrive from background work, so those steps wait with waitFor, waitForToast and
 * follow.
 */
package com.velsarix.yyspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.velsarix.yyspace.activity.FragmentCenter;
import com.velsarix.yyspace.activity.LoginActivity;
import com.velsarix.yyspace.activity.MainActivity;
import com.velsarix.yyspace.activity.Splash;
import com.velsarix.yyspace.utils.PrefUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start and auto-login, log in, register, find password, change password. */
public class AccountTest extends AppTestCase {

	private Activity loginScreen() {
		// setup drives the activity through create, start and resume so its views can be clicked.
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/**
	 * Returns the decor view so callers can type into and read the same window afterwards.
	 */
	private static View click(Activity a, int id) {
		View v = a.getWindow().getDecorView();
		v.findViewById(id).performClick();
		return v;
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static String pref(String key) {
		return PrefUtils.getString(key, "", RuntimeEnvironment.getApplication());
	}

	/**
	 * Three launches: the first saved password reaches MainActivity, the second leads to
	 * LoginActivity, and the first again with no active network also leads to LoginActivity with a
	 * no-network toast.
	 */
	@Test
	public void splashLogsInOnlyWithASavedLoginTheServerAcceptsAndANetwork() throws Exception {
		saveLogin("1", "13800000001", "123456");
		assertTrue(follow(Robolectric.buildActivity(Splash.class).setup().get()) instanceof MainActivity);
		saveLogin("1", "13800000001", "654321");
		assertTrue(follow(Robolectric.buildActivity(Splash.class).setup().get()) instanceof LoginActivity);
		saveLogin("1", "13800000001", "123456");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow reports the device offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertTrue(follow(Robolectric.buildActivity(Splash.class).setup().get()) instanceof LoginActivity);
		assertEquals("网络无连接", toast());
	}

	@Test
	public void loginShowsTheServersRefusalTogglesThePasswordAndSavesTheLogin() throws Exception {
		Activity login = loginScreen();
		EditText pwd = login.findViewById(R.id.edit_login_pwd);
		// Each tap on the hide checkbox flips the password field between visible text and masked
		// password input.
		View v = click(login, R.id.cb_login_hide);
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.getInputType());
		click(login, R.id.cb_login_hide);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pwd.getInputType());
		type(v, R.id.edit_login_user, "13800000001");
		type(v, R.id.edit_login_pwd, "000000");
		click(login, R.id.btn_login);
		// The refusal arrives from background work, so the test waits for it and then checks
		// nothing was started.
		waitForToast("密码错误");
		assertNull(shadowOf(login).getNextStartedActivity());
		type(v, R.id.edit_login_pwd, "123456");
		click(login, R.id.btn_login);
		assertTrue(follow(login) instanceof MainActivity);
		// Uid, mobile and password are saved together with login_state true once the server
		// accepts.
		assertEquals("1|13800000001|123456", pref("uid") + "|" + pref("mobile") + "|" + pref("password"));
		assertTrue(PrefUtils.getBoolean("login_state", false, login));
	}

	@Test
	public void registerFromLoginWithTheSmsCode() throws Exception {
		Activity login = loginScreen();
		click(login, R.id.login_regester);
		Activity reg = follow(login);
		View v = click(reg, R.id.btn_register);
		// Empty fields are checked in order mobile, password, code, one toast per tap.
		assertEquals("手机号不能为空", toast());
		type(v, R.id.et_register_user, "13900000009");
		click(reg, R.id.btn_register);
		assertEquals("密码不能为空", toast());
		type(v, R.id.et_register_pwd, "abc123");
		click(reg, R.id.btn_register);
		assertEquals("验证码不能为空", toast());
		click(reg, R.id.tv_obtain_captcha);
		waitFor(() -> "短信发送成功！稍后请注意查收运营商短信".equals(text(v, R.id.tv_register_info)));
		// A wrong code gets the failure toast; the code the server issued for this number then
		// succeeds.
		type(v, R.id.et_register_obtain, "x");
		click(reg, R.id.btn_register);
		waitForToast("注册失败，网络故障");
		type(v, R.id.et_register_obtain, server.codes.get("13900000009"));
		click(reg, R.id.btn_register);
		Activity main = follow(reg);
		assertTrue(main instanceof MainActivity);
		// The server's user record under the saved uid holds the typed mobile and password.
		JSONObject user = server.users.get(pref("uid"));
		assertEquals("13900000009 abc123", user.getString("mobile") + " " + user.getString("password"));
		((android.widget.RadioGroup) main.findViewById(R.id.main_rg_group)).check(R.id.main_tab_3);
		// Waits for the My page to fill in, then expects the label with no name after it.
		waitFor(() -> text(main.getWindow().getDecorView(), R.id.tv_user_info).startsWith("用户名："));
		assertEquals("用户名：", text(main.getWindow().getDecorView(), R.id.tv_user_info));
	}

	@Test
	public void findPasswordFromLoginThenLogInWithTheNewOne() throws Exception {
		Activity login = loginScreen();
		click(login, R.id.login_find_pwd);
		Activity find = follow(login);
		// Each tap shows only the first failing check: account, then code length (5 digits
		// refused), then new password (5 characters refused).
		View v = click(find, R.id.tv_find_obtain);
		assertEquals("账号不能为空或者账号长度过短", toast());
		click(find, R.id.btn_find);
		assertEquals("账号不能为空或者账号长度过段", toast());
		type(v, R.id.et_find_mobile, "13800000001");
		type(v, R.id.et_find_obtain, "12345");
		click(find, R.id.btn_find);
		assertEquals("验证码不能为空或长度不正确", toast());
		type(v, R.id.et_find_obtain, "123456");
		type(v, R.id.et_find_pwd, "abcde");
		click(find, R.id.btn_find);
		assertEquals("新密码不能为空", toast());
		click(find, R.id.tv_find_obtain);
		waitFor(() -> "短信发送成功！稍后请注意查收运营商短信".equals(text(v, R.id.tv_find_hint)));
		type(v, R.id.et_find_obtain, server.codes.get("13800000001"));
		type(v, R.id.et_find_pwd, "abcdef");
		click(find, R.id.btn_find);
		waitForToast("密码找回成功，请使用新密码登陆");
		// After recovery the find page closes while the login page stays alive and accepts the new
		// password.
		assertTrue(find.isFinishing());
		View l = login.getWindow().getDecorView();
		type(l, R.id.edit_login_user, "13800000001");
		type(l, R.id.edit_login_pwd, "abcdef");
		click(login, R.id.btn_login);
		assertTrue(follow(login) instanceof MainActivity);
	}

	@Test
	public void changePasswordChecksLocallyThenChangesItAndLogsOut() throws Exception {
		saveLogin("1", "13800000001", "123456");
		// The index extra picks which page FragmentCenter shows; 18 gives the password-change
		// form.
		Activity fc = Robolectric.buildActivity(FragmentCenter.class, new Intent().putExtra("index", 18)).setup().get();
		View v = fc.getWindow().getDecorView();
		// Each row is old, new and repeated password with the expected toast; the rows fail one
		// check each, in turn empty old password, five-character new one, empty repeat, mismatch
		// and an old password other than the saved one. The last row passes and has no immediate
		// toast.
		String[][] cases = { { "", "", "", "旧密码不能为空" }, { "123456", "12345", "", "密码不能为空或密码过短" },
				{ "123456", "abcdef", "", "密码不能为空" }, { "123456", "abcdef", "abcdeg", "两次密码不一样" },
				{ "654321", "abcdef", "abcdef", "旧密码错误" }, { "123456", "abcdef", "abcdef", null } };
		for (String[] c : cases) {
			type(v, R.id.edit_login_oldPwd, c[0]);
			type(v, R.id.edit_login_newPwd, c[1]);
			type(v, R.id.edit_login_secPwd, c[2]);
			click(fc, R.id.btn_update_pwd);
			if (c[3] != null) {
				assertEquals(c[3], toast());
			}
		}
		waitForToast("密码修改成功");
		assertEquals("abcdef", server.users.get("1").getString("password"));
		// A successful change clears login_state and closes the page.
		assertFalse(PrefUtils.getBoolean("login_state", true, fc));
		assertTrue(fc.isFinishing());
	}

	/** Taps the button, waits for the toast and checks the loading dialog is gone. */
	private static void tapShows(Activity a, int button, String toast) throws Exception {
		// Clearing first keeps an identical earlier toast from satisfying the wait.
		ShadowToast.reset();
		click(a, button);
		waitForToast(toast);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void refusedOrFailedRequestsCloseTheLoadingDialogAndSaySo() throws Exception {
		Activity login = loginScreen();
		click(login, R.id.login_find_pwd);
		Activity find = follow(login);
		View v = find.getWindow().getDecorView();
		type(v, R.id.et_find_mobile, "13800000001");
		type(v, R.id.et_find_obtain, "000000");
		type(v, R.id.et_find_pwd, "abcdef");
		// A wrong code is refused by the server; after the server stops, the same tap, login and
		// password change each fail with the network-error toast, and every one leaves the loading
		// dialog closed.
		tapShows(find, R.id.btn_find, "验证码错误");
		server.stop();
		tapShows(find, R.id.btn_find, "网络异常");
		View l = login.getWindow().getDecorView();
		type(l, R.id.edit_login_user, "13800000001");
		type(l, R.id.edit_login_pwd, "123456");
		tapShows(login, R.id.btn_login, "网络异常");
		saveLogin("1", "13800000001", "123456");
		Activity fc = Robolectric.buildActivity(FragmentCenter.class, new Intent().putExtra("index", 18)).setup().get();
		View u = fc.getWindow().getDecorView();
		type(u, R.id.edit_login_oldPwd, "123456");
		type(u, R.id.edit_login_newPwd, "abcdef");
		type(u, R.id.edit_login_secPwd, "abcdef");
		tapShows(fc, R.id.btn_update_pwd, "网络异常");
	}
}
