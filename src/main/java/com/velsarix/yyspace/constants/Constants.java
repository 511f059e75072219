/*
 * Holds the server endpoint URLs, each built by appending a controller/action path to one private
 * base URL. Changing that base URL retargets every endpoint together. Callers pass these URLs to
 * the network layer, for example SUBMIT_ORDER to BaseProtocol.loadNetData.
 */
package com.velsarix.yyspace.constants;

/**
 * 声明公共常量
 */
public class Constants {

	//特殊处理为私有常量
	private static final String TEST_URL = "http://api.example/index.php/App/";
	
	/**
	 * Each value joins two constant strings, so it is a compile-time constant and is copied into
	 * the classes that use it; changing the base means recompiling those callers.
	 */
	public static final String VERSION_URL = TEST_URL+"User/banben"; // 新版本地址
	public static final String USER_INFO = TEST_URL+"User/userIndex"; //微商信息
	public static final String ORDER_MANAGE = TEST_URL+"Index/orderList";  //我的订单
	public static final String TASK_MANAGE = TEST_URL+"Index/taskList"; // 我的任务
	public static final String RZ_INDEX = TEST_URL +"User/rzIndex"; //未实名认证页
    public static final String RZ = TEST_URL+"User/rz"; //提交
    public static final String TASK_PAY = TEST_URL+"Index/numSub"; //马上交易
    public static final String PAY_CALC = TEST_URL+"User/reckon"; //交易算法
    public static final String USER_LOAD_INFO = TEST_URL + "User/userSubIndex"; //加载微商

    /**
     * The Index controller handles task and order actions, and the User controller handles
     * accounts and profiles.
     */
    public static final String TASK_STATE = TEST_URL + "Index/taskInfo"; //任务状态
    public static final String CANCEL_TASK = TEST_URL + "Index/cancelTask"; // 取消任务
    public static final String USER_LOGIN = TEST_URL + "User/login"; //登陆

    public static final String USER_REGISTER = TEST_URL + "User/register"; //注册
    /**
     * Registration and password recovery each use one endpoint to request a verification code and
     * another to submit the form.
     */
    public static final String USER_REGISTER_GETOBTAIN = TEST_URL + "User/mobile"; //注册获取验证码

    public static final String FINDPWD_GETOBTAIN = TEST_URL + "User/fpMobile"; //忘记密码获取验证码
    public static final String FINDPWD = TEST_URL + "User/findPassword"; //忘记密码

    public static final String UPLOADIMG = TEST_URL + "User/touPic"; // 上传头像

    public static final String NEARBY_USER = TEST_URL + "User/nearUser"; // 附近用户
    public static final String NEARBY_ICON = TEST_URL + "User/icon"; //附近图标

    public static final String ADD_TASK = TEST_URL + "Index/addTask"; // 下任务
    public static final String TASK_URL = TEST_URL + "Index/task"; //任务列表

    public static final String ORDER_FINISH = TEST_URL + "Index/okSub"; //我的订单完成

    public static final String ORDER_PAY = TEST_URL + "Index/paySub"; // 完成支付
    public static final String UPDATE_PWD = TEST_URL + "User/savePassword"; // 修改密码
    public static final String CANCEL_ORDER = TEST_URL + "Index/cancelOrder"; // 取消订单

    /**
     * Used by TaskDetailsActivity's OrderAsync, which posts the uid, the task fields and
     * order_name here.
     */
    public static final String SUBMIT_ORDER = TEST_URL + "Index/addOrder"; // 提交领取任务订单

    public static final String SUBMIT_ADDRESS = TEST_URL + "Index/x_y_save"; // 提交地址

}
