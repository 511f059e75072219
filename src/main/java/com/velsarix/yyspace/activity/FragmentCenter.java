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

    private Fragment mFragment;
    private int index;
    private TextView title;
    static Intent intent = null;
    public static FragmentManager mFragmentManager;

    // 根据传入的index加载对应的Fragment并设置标题
    @Override
    public void initView() {
        setContentView(R.layout.fragment_center);
        Bundle extras = getIntent().getExtras();
        index =extras.getInt("index");
        mFragment = FragmentFactory.getFragment(index);
        initWidgets();
        setTitleText();
    }
    private void initWidgets() {
        findViewById(R.id.fragment_back).setOnClickListener(this);
        mFragmentManager = getSupportFragmentManager();
        title = (TextView) findViewById(R.id.fragment_title);
    }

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
        switch (index){
            case 9:
                title.setText("找回密码");
                break;
            case 10:
                title.setText("注册账号");
                break;
            case 11:
                title.setText("个人信息");
                break;
            case 12:
                title.setText("订单记录");
                break;
            case 13:
                title.setText("实名认证");
                break;
            case 14:
                title.setText("我的关注");
                break;
            case 15:
                title.setText("消息通知");
                break;
            case 16:
                title.setText("分享软件");
                break;
            case 17:
                title.setText("意见反馈");
                break;
            case 18:
                title.setText("修改密码");
                break;
            case 20:
                title.setText("附近匀加速");
                break;
            case 21:
                title.setText("发布任务");
                break;
            case 22:
                title.setText("任务管理");
                break;
            case 23:
                title.setText("订单支付");
                break;
            case 24:
                title.setText("订单流程");
                break;
            case 25:
                title.setText("订单流程");
                break;
            case 26:
                title.setText("任务详情");
                break;
            case 28:
                title.setText("立即支付");
                break;
        }
        transaction.replace(R.id.fragments, mFragment);
        transaction.commit();
    }
    @Override
    protected void onDestroy() {
        if (mFragmentManager == getSupportFragmentManager()) {
            mFragmentManager = null;
        }
        super.onDestroy();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.fragment_back:
                finish();
                break;
        }
    }
}
