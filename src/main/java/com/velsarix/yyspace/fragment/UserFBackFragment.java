/*
 * Shows the feedback layout; tapping its button only displays a success toast and closes the page,
 * and no input is read or sent.
 */
package com.velsarix.yyspace.fragment;

import android.view.View;
import android.widget.Toast;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.base.BaseFragment;

public class UserFBackFragment extends BaseFragment {

	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.fragment_feedback, null);
		view.findViewById(R.id.btn_feedback).setOnClickListener(this);
		return view;
	}
	
	@Override
	public void onClick(View v) {
		Toast.makeText(mActivity, "提交成功", Toast.LENGTH_SHORT).show();
		finish();
	}
}
