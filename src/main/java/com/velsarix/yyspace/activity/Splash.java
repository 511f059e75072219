/*
 * Startup screen that reads the saved mobile, password and login_state. If a network is available
 * and the user was logged in, it repeats the login request to refresh the stored uid. After a 1000
 * ms delay it opens MainActivity if login is still true, otherwise LoginActivity, and then
 * finishes.
 */
package com.velsarix.yyspace.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;
import android.widget.Toast;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.base.BaseActivity;
import com.velsarix.yyspace.domain.NetParamsInfo;
import com.velsarix.yyspace.net.BaseProtocol;
import com.velsarix.yyspace.utils.PrefUtils;
import com.velsarix.yyspace.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends BaseActivity{
    private String mobile;
    private String password;
    /**
     * Starts from the saved login_state, is forced false when offline, then is confirmed or
     * cleared by the server reply; its final value picks the next screen.
     */
    boolean login=false;
    @Override
    public void initView() {
        setContentView(R.layout.activity_splash);
        ImageView splash = (ImageView) findViewById(R.id.img_splash);
        splash.setBackgroundResource(R.drawable.splash);
        mobile = PrefUtils.getString("mobile", "", this);
        password =  PrefUtils.getString("password", "", this);
        login = PrefUtils.getBoolean("login_state",false,this);
        // With no network, login becomes false, so initData skips the request and the user is sent
        // to the login screen.
        if(!isNetworkConnected(this)){
            Toast.makeText(this, "网络无连接", Toast.LENGTH_SHORT).show();
            login=false;
        }
    }

    @Override
    public void initData() {
        if(login) {
            // Uses the same endpoint and parameters as LoginActivity, but only rewrites uid; the
            // stored mobile and password stay unchanged.
            try {
                List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();
                para.add(new NetParamsInfo("mobile", mobile));
                para.add(new NetParamsInfo("password", password));
                String url = "http://backend.example/index.php/App/User/login";
                String result = BaseProtocol.loadNetData(url, para);
                JSONObject json = new JSONObject(result);
                String status = json.getString("status");
                if ("1".equals(status)) {
                    String uid = json.getJSONObject("login").getString("uid");
                    PrefUtils.putString("uid",uid,this);
                    login=true;
                } else {
                    // A rejected login, such as a password changed elsewhere, sends the user to
                    // the login screen.
                    login=false;
                }

            } catch (JSONException e) {
                login=false;
                e.printStackTrace();
            }
        }
    }

    @Override
    public void refreshUi() {
        // login is read when the delayed task runs, not when it is posted.
        UIUtils.postTaskDelay(new Runnable() {
            @Override
            public void run() {
                Intent mainIntent = new Intent();
                if(login) {
                    mainIntent.setClass(Splash.this, MainActivity.class);
                }else {
                    mainIntent.setClass(Splash.this, LoginActivity.class);
                }
                Splash.this.startActivity(mainIntent);
                Splash.this.finish();
            }
        },SPLASH_DISPLAY_LENGTH);
    }
    /**
     * Delay in milliseconds before leaving the splash screen.
     */
    private static final int SPLASH_DISPLAY_LENGTH = 1000;
    /**
     * Returns false for a null context or when there is no active network; otherwise it returns
     * whether the active network reports itself available.
     */
    public  boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }
}
