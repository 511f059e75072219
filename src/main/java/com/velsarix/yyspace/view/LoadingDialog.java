/*
 * A title-less dialog laying out a spinning ProgressBar and a loading label side by side,
 * vertically centred; callers show and dismiss it.
 */
package com.velsarix.yyspace.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 *
 *功能：加载数据时显示的等待对话框
 *
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		// Padding values are raw pixels, so their size on screen varies with density.
		layout.setPadding(40, 40, 40, 40);
		layout.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText("加载中...");
		text.setPadding(30, 0, 0, 0);
		layout.addView(text);
		setContentView(layout);
	}
}
