/*
 * Displays a web page for a TaskInfo received under "key", using its name as the title and its id
 * as the URL to load. Links open inside the same WebView, and the back key steps back through its
 * history before leaving the activity.
 */
package com.velsarix.yyspace.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.base.BaseActivity;
import com.velsarix.yyspace.domain.TaskInfo;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class WebActivity extends BaseActivity {

    @ViewInject(R.id.wv_html)
    private WebView mWebView;

    @ViewInject(R.id.fragment_title)
    private TextView mTvTitle;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void initView() {
        setContentView(R.layout.activity_web);
        ViewUtils.inject(this);

        Intent intent = getIntent();
        TaskInfo task = (TaskInfo) intent.getExtras().getSerializable("key");

        findViewById(R.id.fragment_back).setOnClickListener(this);

        // Appending "" yields a String whatever the type of name is, so a null name shows as
        // "null".
        mTvTitle.setText(task.name + "");

        mWebView.getSettings().setJavaScriptEnabled(true);

        // The task id is used directly as the page URL.
        mWebView.loadUrl(task.id);

        mWebView.setWebViewClient(new WebViewClient() {
            // Loading the URL here and returning true keeps navigation inside this WebView instead
            // of handing links to another app.
            public boolean shouldOverrideUrlLoading(final WebView view,
                                                    final String url) {
                view.loadUrl(url);
                return true;

            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When there is no history left, the key falls through to the base class, which finishes
        // the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back view is registered, so any click closes the screen.
        finish();
    }


}
