/*
 * Robolectric tests of the find page shown after auto-login: its three icons and the pages they
 * open, saving the device's position to the server, the nearby-users list with its tabs, and back
 * navigation in the web page. Server records are read while holding the server's lock, as the
 * server updates them on its own threads.
 */
package com.velsarix.yyspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsarix.yyspace.activity.Splash;
import com.velsarix.yyspace.activity.WebActivity;
import com.velsarix.yyspace.factory.FragmentFactory;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class FindPageTest extends AppTestCase {

	/**
	 * Addresses the guide and notice icons are expected to load.
	 */
	private static final String GUIDE = "http://img.example/files/guide.html";
	private static final String NOTICE = "http://img.example/files/notice.html";

	/** Launches the app with uid 1's saved login and waits until the find page shows its icons. */
	private Activity findPage() throws Exception {
		saveLogin("1", "13800000001", "123456");
		Activity main = follow(Robolectric.buildActivity(Splash.class).setup().get());
		// The grid exists only once the page's view is created, and its three children only after
		// the icons load.
		waitFor(() -> grid() != null && grid().getChildCount() == 3);
		return main;
	}

	private static AbsListView grid() {
		// Reaches the page through FragmentFactory position 1; null until that fragment has a
		// view.
		View page = FragmentFactory.getFragment(1).getView();
		return page == null ? null : (AbsListView) page.findViewById(R.id.gv_gridview);
	}

	private static Object picture(View item, int id) {
		// Null when the ImageView has no drawable; any other drawable kind fails the cast.
		BitmapDrawable d = (BitmapDrawable) ((ImageView) item.findViewById(id)).getDrawable();
		return d == null ? null : d.getBitmap();
	}

	private static void tap(int icon) {
		// Position and id are both the icon index, clicking the child shown at that index.
		grid().performItemClick(grid().getChildAt(icon), icon, icon);
	}

	@Test
	public void findPageShowsIconsOpensTheirPagesAndSavesThePosition() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.2304);
		here.setLongitude(121.4737);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The GPS last known location is the fix the page is expected to report.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Activity main = findPage();
		for (int i = 0; i < 3; i++) {
			assertNotNull(picture(grid().getChildAt(i), R.id.iv_image));
		}
		waitFor(() -> {
			synchronized (server) {
				return server.users.get("1").getDouble("lat") == 31.2304 && server.users.get("1").getDouble("lng") == 121.4737;
			}
		});
		// stopped and started again, the page locates and saves anew
		here.setLatitude(30.5);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		ShadowInstrumentation.getInstrumentation().callActivityOnStop(main);
		ShadowInstrumentation.getInstrumentation().callActivityOnStart(main);
		waitFor(() -> {
			synchronized (server) {
				return server.users.get("1").getDouble("lat") == 30.5;
			}
		});
		// Icon 2 only toasts; icon 1 opens the web page with the notice title and address.
		tap(2);
		assertEquals("敬请期待", ShadowToast.getTextOfLatestToast());
		tap(1);
		Activity web = follow(main);
		assertEquals("平台公告", ((TextView) web.findViewById(R.id.fragment_title)).getText().toString());
		assertEquals(NOTICE, shadowOf((WebView) web.findViewById(R.id.wv_html)).getLastLoadedUrl());
	}

	@Test
	public void nearbyListsUsersAroundTheAsker() throws Exception {
		Activity main = findPage();
		main.findViewById(R.id.ll_nearby).performClick();
		Activity nearby;
		synchronized (server) { // the list is on screen before the answer comes
			nearby = follow(main);
		}
		assertEquals("附近匀加速", ((TextView) nearby.findViewById(R.id.fragment_title)).getText().toString());
		AbsListView list = (AbsListView) nearby.findViewById(R.id.lv_listview);
		// ListView throws when its adapter's rows change without a notification: look between main-thread steps
		for (long end = System.currentTimeMillis() + 15000; list.getCount() < 2 && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			assertEquals(list.getCount(), list.getAdapter().getCount());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// Then the two rows must be laid out, not just counted.
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("用户：李四", text(list.getChildAt(0), R.id.tv_follow_name));
		assertEquals("用户：王五", text(list.getChildAt(1), R.id.tv_follow_name));
		// The first user has a picture and the second none, so the missing one leaves the image
		// empty.
		assertNotNull(picture(list.getChildAt(0), R.id.iv_follow_img));
		assertNull(picture(list.getChildAt(1), R.id.iv_follow_img));
		TextView all = (TextView) nearby.findViewById(R.id.tv_goods_manage_tab1);
		TextView shops = (TextView) nearby.findViewById(R.id.tv_goods_manage_tab2);
		int red = RuntimeEnvironment.getApplication().getResources().getColor(R.color.app_text_red);
		// Tapping a tab colours it red and the other not; going back to the first tab still lists
		// both users.
		shops.performClick();
		assertEquals(red, shops.getCurrentTextColor());
		assertFalse(red == all.getCurrentTextColor());
		all.performClick();
		assertEquals(red, all.getCurrentTextColor());
		assertEquals(2, list.getChildCount());
	}

	private static void pressBack(Activity a) {
		// Down then up, as a key press arrives, so the activity's back handling runs.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void webPageBackWalksItsHistory() throws Exception {
		Activity main = findPage();
		tap(0);
		Activity web = follow(main);
		assertTrue(web instanceof WebActivity);
		assertEquals("交易指南", ((TextView) web.findViewById(R.id.fragment_title)).getText().toString());
		WebView view = (WebView) web.findViewById(R.id.wv_html);
		ShadowWebView shadow = shadowOf(view);
		assertEquals(GUIDE, shadow.getLastLoadedUrl());
		// Robolectric's WebView keeps no history itself: record each page it loads, as a real one does
		shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
		// true means the client loaded the address itself instead of leaving it to the WebView.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, NOTICE));
		assertEquals(NOTICE, shadow.getLastLoadedUrl());
		shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
		// The first back goes to the previous page in history without closing; the second, with no
		// history left, finishes the activity.
		pressBack(web);
		assertEquals(GUIDE, view.getUrl());
		assertFalse(web.isFinishing());
		pressBack(web);
		assertTrue(web.isFinishing());
	}
}
