package com.velsarix.yyspace.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Adds no behaviour over ViewPager. The AttributeSet constructor lets activity_main inflate it.
 */
public class YYViewPager extends ViewPager {

	public YYViewPager(Context context) {
		super(context);
	}

	public YYViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
