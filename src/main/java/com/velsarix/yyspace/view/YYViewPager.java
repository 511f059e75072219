package com.velsarix.yyspace.view;

import android.content.Context;
import android.support.v4.view.ViewPager;

/**
 * Adds no behaviour over ViewPager; only the Context constructor is declared.
 */
public class YYViewPager extends ViewPager {

	public YYViewPager(Context context) {
		super(context);
	}

}
