package com.velsarix.yyspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.util.SparseArrayCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velsarix.yyspace.factory.FragmentFactory;
import com.velsarix.yyspace.utils.PrefUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** Shared set-up: a fresh backend stand-in per test, reached through the JVM's HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected BackendServer server;

	@Before
	public void startBackend() throws Exception {
		server = BackendServer.start("stubs/backend/data.json");
		server.useAsProxy();
		// FragmentFactory keeps its fragments for the process; each test starts as a new process
		Field caches = FragmentFactory.class.getDeclaredField("cachesFragment");
		caches.setAccessible(true);
		((SparseArrayCompat<?>) caches.get(null)).clear();
	}

	@After
	public void stopBackend() {
		server.stop();
	}

	/** Runs the main looper (and its delayed tasks) until the condition holds, while background work goes on. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	protected static void waitForToast(final String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Saves a login as LoginActivity does after the server accepted it. */
	protected static void saveLogin(String uid, String mobile, String password) {
		PrefUtils.putString("uid", uid, RuntimeEnvironment.getApplication());
		PrefUtils.putString("mobile", mobile, RuntimeEnvironment.getApplication());
		PrefUtils.putString("password", password, RuntimeEnvironment.getApplication());
		PrefUtils.putBoolean("login_state", true, RuntimeEnvironment.getApplication());
	}

	/** Waits until the activity starts another one, then starts that one as Android would. */
	protected static Activity follow(final Activity from) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName())
				.asSubclass(Activity.class), next[0]).setup().get();
	}

	protected static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Launches the app with uid 1's saved login and opens the My page showing the user's name. */
	protected static Activity myPage() throws Exception {
		saveLogin("1", "13800000001", "123456");
		Activity main = follow(Robolectric.buildActivity(com.velsarix.yyspace.activity.Splash.class).setup().get());
		((android.widget.RadioGroup) main.findViewById(R.id.main_rg_group)).check(R.id.main_tab_3);
		waitFor(() -> "用户名：张三".equals(text(main.getWindow().getDecorView(), R.id.tv_user_info)));
		return main;
	}

	/** After a tap on a picture box: takes the camera entry of the picker dialog and returns a photo. */
	protected static void pickPhoto(Activity a) {
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_pictures).performClick();
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data",
				android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)));
	}

	/** My page -> the entry's list page (checking its title), once its list shows the header and 6 rows. */
	protected static Activity openListPage(int entry, String title) throws Exception {
		Activity main = myPage();
		main.findViewById(entry).performClick();
		Activity page = follow(main);
		assertEquals(title, text(page.getWindow().getDecorView(), R.id.fragment_title));
		ListView list = (ListView) page.findViewById(R.id.lv_listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
		return page;
	}

	/** Taps a hint and checks that DialogPayWindow opens showing the picture. */
	protected static void hintShows(Activity a, int hint, int picture) throws Exception {
		a.findViewById(hint).performClick();
		android.widget.ImageView img = (android.widget.ImageView) follow(a).findViewById(R.id.iv_dialog);
		assertEquals(picture, shadowOf(img.getDrawable()).getCreatedFromResId());
	}

	/** Pulls the list down as a finger does, far enough to refresh it; the pull must open no row. */
	protected static void pull(ListView list, Activity page) {
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, 2000}, {MotionEvent.ACTION_UP, 2000}}) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	/** The stand-in's stored state of an order. */
	protected String status(String order) {
		synchronized (server) {
			return server.orders.get(order).optString("status");
		}
	}
}
