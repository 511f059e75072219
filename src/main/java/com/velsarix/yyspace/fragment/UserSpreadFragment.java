/*
 * Shows the fragment_user_spread layout, with no data loading or click handling.
 */
package com.velsarix.yyspace.fragment;

import android.view.View;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.base.BaseFragment;

public class UserSpreadFragment extends BaseFragment{

	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.fragment_user_spread, null);
		return view;
	}
	
	
}
