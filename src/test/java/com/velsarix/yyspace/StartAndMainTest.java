/*
 * Checks the app's entry points: the launcher intent, local login checks, the main screen's three
 * tabs and the double back press that leaves it. Each test builds its activity with Robolectric
 * and reads the outcome from activity state, toasts or the pages FragmentFactory hands out.
 */
package com.velsarix.yyspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import com.velsarix.yyspace.activity.LoginActivity;
import com.velsarix.yyspace.activity.MainActivity;
import com.velsarix.yyspace.activity.Splash;
import com.velsarix.yyspace.factory.FragmentFactory;
import com.velsarix.yyspace.fragment.PagerMoreFragment;
import com.velsarix.yyspace.fragment.PagerMyFragment;
import com.velsarix.yyspace.fragment.PagerPayFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartAndMainTest extends AppTestCase {

	@Test
	public void launcherWithoutSavedLoginLandsOnLogin() throws Exception {
		// The launcher intent must resolve to Splash, which with no saved login forwards to
		// LoginActivity and finishes itself.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.velsarix.yyspace");
		assertEquals(Splash.class.getName(), launch.getComponent().getClassName());
		Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
		assertTrue(follow(splash) instanceof LoginActivity);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void loginChecksEmptyFieldsLocally() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// An empty phone and then an empty password are refused before any request, so each toast
		// is checked immediately.
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
		type(login.getWindow().getDecorView(), R.id.edit_login_user, "13800000001");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mainScreenTabsSwitchTheThreePages() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_main_viewpager);
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.main_rg_group);
		// Pages 0 and 1 must be added at start; page 2 is only waited for after its tab is checked
		// and the pager has moved to item 2.
		waitFor(() -> FragmentFactory.getFragment(0).isAdded() && FragmentFactory.getFragment(1).isAdded());
		assertTrue(FragmentFactory.getFragment(0) instanceof PagerPayFragment);
		assertTrue(FragmentFactory.getFragment(1) instanceof PagerMoreFragment);
		tabs.check(R.id.main_tab_3);
		assertEquals(2, pager.getCurrentItem());
		waitFor(() -> FragmentFactory.getFragment(2).isAdded());
		assertTrue(FragmentFactory.getFragment(2) instanceof PagerMyFragment);
		// main_tab_2 maps to pager item 1.
		tabs.check(R.id.main_tab_2);
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void backTwiceLeavesTheMainScreen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first back press only warns with a toast and keeps the activity; the second finishes
		// it.
		main.onBackPressed();
		assertFalse(main.isFinishing());
		assertEquals("再按一次,退出匀加速", ShadowToast.getTextOfLatestToast());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
