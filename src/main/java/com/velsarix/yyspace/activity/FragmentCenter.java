/*
 * Hosts one screen picked by an integer index in the launching intent. The index selects a
 * fragment from FragmentFactory and a Chinese title, and that fragment replaces whatever is in the
 * fragments container. Callers open the screen through startFragmentCenter, which reuses one
 * static Intent and rewrites its index extra on every call. The support fragment manager is
 * published in a static field while this activity lives, and onDestroy clears it only if it still
 * belongs to this instance.
 */
package com.velsarix.yyspace.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.base.BaseActivity;
import com.velsarix.yyspace.factory.FragmentFactory;

public class FragmentCenter extends BaseActivity{

    /**
     * Built from index in initView and placed into the container by setTitleText.
     */
    private Fragment mFragment;
    private int index;
    private TextView title;
    /**
     * Created on the first call to startFragmentCenter and reused afterwards; each call overwrites
     * the "index" extra, so only the latest index is carried.
     */
    static Intent intent = null;
    /**
     * Set in initWidgets and cleared in onDestroy, so it is only non-null while some
     * FragmentCenter is alive.
     */
    public static FragmentManager mFragmentManager;

    // 根据传入的index加载对应的Fragment并设置标题
    @Override
    public void initView() {
        setContentView(R.layout.fragment_center);
        // The launching intent must carry an int "index" extra, and startFragmentCenter always
        // adds one; if the bundle lacks that key, getInt returns 0.
        Bundle extras = getIntent().getExtras();
        index =extras.getInt("index");
        mFragment = FragmentFactory.getFragment(index);
        // initWidgets must run first because setTitleText uses both mFragmentManager and title.
        initWidgets();
        setTitleText();
    }
    private void initWidgets() {
        findViewById(R.id.fragment_back).setOnClickListener(this);
        mFragmentManager = getSupportFragmentManager();
        title = (TextView) findViewById(R.id.fragment_title);
    }

    /**
     * For example, startFragmentCenter(this, FragmentFactory.USER_FINDPWD) opens this screen
     * titled 找回密码 with the fragment the factory returns for that constant.
     */
    public static void startFragmentCenter(Context curActivity, int index) {
        if(FragmentCenter.intent==null){

            intent = new Intent();
        }
        intent.setClass(curActivity,FragmentCenter.class);
        intent.putExtra("index", index);
        curActivity.startActivity(intent);
    }

    private void setTitleText(){
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // An index with no case leaves the title from the layout, but the fragment is still
        // swapped in; ORDER_PURC and ORDER_SALE share the same title.
        switch (index){
            case FragmentFactory.USER_FINDPWD:
                title.setText("找回密码");
                break;
            case FragmentFactory.USER_REGISTER:
                title.setText("注册账号");
                break;
            case FragmentFactory.USER_INFO:
                title.setText("个人信息");
                break;
            case FragmentFactory.USER_RECORD:
                title.setText("订单记录");
                break;
            case FragmentFactory.USER_VERIFY:
                title.setText("实名认证");
                break;
            case FragmentFactory.USER_FOLLOW:
                title.setText("我的关注");
                break;
            case FragmentFactory.USER_MESSAGE:
                title.setText("消息通知");
                break;
            case FragmentFactory.USER_SPREAD:
                title.setText("分享软件");
                break;
            case FragmentFactory.USER_FEEDBACK:
                title.setText("意见反馈");
                break;
            case FragmentFactory.USER_UPDATEPWD:
                title.setText("修改密码");
                break;
            case FragmentFactory.FRAGMENT_NEARBY:
                title.setText("附近匀加速");
                break;
            case FragmentFactory.TASK_CREATE:
                title.setText("发布任务");
                break;
            case FragmentFactory.TASK_MANAGE:
                title.setText("任务管理");
                break;
            case FragmentFactory.ORDER_PAY:
                title.setText("订单支付");
                break;
            case FragmentFactory.ORDER_PURC:
                title.setText("订单流程");
                break;
            case FragmentFactory.ORDER_SALE:
                title.setText("订单流程");
                break;
            case FragmentFactory.TASK_PROCESS:
                title.setText("任务详情");
                break;
            case FragmentFactory.TASK_PAY_RMB:
                title.setText("立即支付");
                break;
        }
        transaction.replace(R.id.fragments, mFragment);
        transaction.commit();
    }
    @Override
    protected void onDestroy() {
        // Another FragmentCenter may have overwritten the static field since this one started, and
        // clearing it then would strip the newer screen of its manager.
        if (mFragmentManager == getSupportFragmentManager()) {
            mFragmentManager = null;
        }
        super.onDestroy();
    }
    @Override
    public void onClick(View v) {
        // Only the back view is registered with this listener, so it is the only case handled.
        switch (v.getId()){
            case R.id.fragment_back:
                finish();
                break;
        }
    }
}
