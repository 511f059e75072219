// Stand-in for xUtils 2's ViewUtils (the library is not served here):
// fills the @ViewInject fields declared by the target's class with findViewById.
package com.lidroid.xutils;

import java.lang.reflect.Field;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;

public class ViewUtils {

	private ViewUtils() {
	}

	public static void inject(Activity activity) {
		inject(activity, activity, null);
	}

	public static void inject(Object target, View root) {
		inject(target, null, root);
	}

	private static void inject(Object target, Activity activity, View root) {
		for (Field field : target.getClass().getDeclaredFields()) {
			ViewInject inject = field.getAnnotation(ViewInject.class);
			if (inject == null) {
				continue;
			}
			View view = activity != null ? activity.findViewById(inject.value())
					: root.findViewById(inject.value());
			try {
				field.setAccessible(true);
				field.set(target, view);
			} catch (IllegalAccessException e) {
				throw new RuntimeException("cannot inject " + field.getName(), e);
			}
		}
	}
}
