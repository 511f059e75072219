/*
 * Shows a single drawable, whose resource id arrives in the launching intent's "img" extra, sized
 * to fill the whole window; tapping the image or pressing back closes the activity.
 */
package com.velsarix.yyspace.view;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.base.BaseActivity;

public class DialogPayWindow extends BaseActivity{

	private ImageView img;
	
	@Override
	public void initView() {
		setContentView(R.layout.dialog_img_item);
		img = (ImageView) findViewById(R.id.iv_dialog);
		img.setOnClickListener(this);
		
		// Callers must put a drawable resource id under "img"; if the key is absent, getInt
		// returns 0, which names no drawable.
		int imgId = getIntent().getExtras().getInt("img");
		img.setImageDrawable(getResources().getDrawable(imgId));
		
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
	
	@Override
	public void onClick(View v) {
		finish();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

}
