/*
 * Stand-in for the Android host (no device or emulator here): starts the app in Robolectric the way
 * Android starts it - the manifest's application (BaseApplication) and its launcher activity - against
 * the backend stand-in, then prints the screen it lands on. Run it with the README's start command.
 * -Dmobile=... -Dpassword=... first save a login, as a previous session would have.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsarix.yyspace.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		BackendServer server = BackendServer.start("stubs/backend/data.json");
		server.useAsProxy();
		Application app = RuntimeEnvironment.getApplication();
		String mobile = System.getProperty("mobile");
		if (mobile != null) {
			PrefUtils.putString("mobile", mobile, app);
			PrefUtils.putString("password", System.getProperty("password", ""), app);
			PrefUtils.putBoolean("login_state", true, app);
		}

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<?> launcher = Class.forName(launch.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(launcher.asSubclass(Activity.class), launch).setup().get();
		System.out.println("Started " + launcher.getSimpleName());

		// follow each activity the current one starts, until the app settles
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				ActivityController<? extends Activity> c = Robolectric.buildActivity(
						Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
				screen = c.get();
				end = System.currentTimeMillis() + 3000;
			}
		}
		System.out.println("Landed on " + screen.getClass().getSimpleName() + ", showing:");
		print(screen.getWindow().getDecorView());
		server.stop();
	}

	private static void print(View view) {
		if (!view.getGlobalVisibleRect(new Rect())) {
			return; // hidden, or off screen (the main screen's other pages)
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			CharSequence text = ((TextView) view).getText();
			System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
