/*
 * Login screen that prefills the mobile and password fields from preferences and lets a checkbox
 * toggle password masking. Pressing login posts the trimmed credentials in an AsyncTask. A reply
 * with status "1" saves mobile, password, uid and login_state, then opens MainActivity; any other
 * reply shows the server message. The boolLogin flag lets login() run only after a button press
 * and is cleared whenever a result arrives. The other two links open FragmentCenter for password
 * recovery or for registration.
 */
package com.velsarix.yyspace.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.base.BaseActivity;
import com.velsarix.yyspace.domain.NetParamsInfo;
import com.velsarix.yyspace.factory.FragmentFactory;
import com.velsarix.yyspace.net.BaseProtocol;
import com.velsarix.yyspace.utils.PrefUtils;
import com.velsarix.yyspace.view.LoadingDialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity{
    @ViewInject(R.id.cb_login_hide)
    private CheckBox mCbHide;
    @ViewInject(R.id.edit_login_user)
    private EditText mEtMobile;
    @ViewInject(R.id.edit_login_pwd)
    private EditText mEtPwd;
    /**
     * Set true only by the login button and reset in initView and in every result callback;
     * login() does nothing while it is false.
     */
    private boolean boolLogin;
    /**
     * A new dialog is created for each attempt and dismissed when the result is published.
     */
    private LoadingDialog loading;
    @Override
    public void initView() {
        setContentView(R.layout.activity_login);
        ViewUtils.inject(this);
        findViewById(R.id.login_find_pwd).setOnClickListener(this);
        findViewById(R.id.login_regester).setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
        mCbHide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    // When checked, the field shows plain characters; unchecking reapplies the
                    // text class with the password variation to mask it again.
                    mEtPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }else{
                    mEtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
        // These values are written by a successful login below; the empty default leaves both
        // fields blank on first use.
        String mobile = PrefUtils.getString("mobile","",this);
        String password = PrefUtils.getString("password","",this);
        mEtMobile.setText(mobile);
        mEtPwd.setText(password);
        boolLogin = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_login:
                boolLogin = true;
                login();
                break;
            case R.id.login_find_pwd:
                FragmentCenter.startFragmentCenter(this, FragmentFactory.USER_FINDPWD);
                break;
            case R.id.login_regester:
                // Registration closes the login screen, while password recovery leaves it on the
                // back stack so pressing back returns here.
                FragmentCenter.startFragmentCenter(this, FragmentFactory.USER_REGISTER);
                finish();
                break;
        }
    }

    /**
     * 登陆
     */
    private void login(){
        if(boolLogin) {
            String mobile = mEtMobile.getText().toString().trim();
            String pwd = mEtPwd.getText().toString().trim();
            // An empty value, after trimming, only shows a toast; no dialog is shown and no
            // request is sent.
            if(TextUtils.isEmpty(mobile)){
                Toast.makeText(this,"手机号码不能为空",Toast.LENGTH_SHORT).show();
            }else if(TextUtils.isEmpty(pwd)){
                Toast.makeText(this,"密码不能为空",Toast.LENGTH_SHORT).show();
            }else{
                loading = new LoadingDialog(this);
                loading.show();
                // Argument order matters: doInBackground reads params[0] as the mobile and
                // params[1] as the password.
                new LoginAsync().execute(mobile,pwd);
            }
        }
    }
    /**
     * The outcome is passed through publishProgress as a pair [code, message], where "1" means
     * success and "0" failure; doInBackground returns null.
     */
    class LoginAsync extends AsyncTask<String,String,String>{
        @Override
        protected String doInBackground(String... params) {
            try {
                List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();
                para.add(new NetParamsInfo("mobile",params[0]));
                para.add(new NetParamsInfo("password",params[1]));
                String url = "http://backend.example/index.php/App/User/login";
                String result = BaseProtocol.loadNetData(url,para);
                JSONObject json = new JSONObject(result);
                String status = json.getString("status");
                // The login object is read before the status is checked, so a reply without it
                // throws and ends in the catch below.
                JSONObject login = json.getJSONObject("login");
                if("1".equals(status)) {


                    String uid = login.getString("uid");
                    // Splash later reads mobile, password and login_state to log in again
                    // automatically at the next start.
                    PrefUtils.putString("mobile",params[0],LoginActivity.this);
                    PrefUtils.putString("password",params[1],LoginActivity.this);
                    PrefUtils.putString("uid",uid,LoginActivity.this);
                    PrefUtils.putBoolean("login_state",true,LoginActivity.this);
                    publishProgress("1", "登陆成功");
                }else{
                    String msg = login.getString("msg");
                    publishProgress("0",msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                publishProgress("0", "网络异常");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // AsyncTask runs this on the UI thread, so the dialog and the toast can be touched
            // here; clearing boolLogin lets the user retry.
            boolLogin = false;
            loading.dismiss();
            Toast.makeText(LoginActivity.this,values[1],Toast.LENGTH_SHORT).show();
            // Only a successful login leaves this screen; on failure the user stays here with the
            // fields intact.
            if("1".equals(values[0])){
                Intent intent = new Intent(LoginActivity.this,MainActivity.class);
                LoginActivity.this.startActivity(intent);
                LoginActivity.this.finish();
            }
        }
    }


}
