/*
 * Lets the user post a task to buy or sell points. A radio group picks the task kind, which sets
 * the shared type field, the input hints and whether the bank section shows. Tapping the pay
 * button checks the fields that kind needs and asks for confirmation. AddTaskAsync then posts the
 * values held in the fragment's fields and maps the server reply to a code. onProgressUpdate turns
 * that code into a toast, a saved bank profile, closing the screen, or a prompt to complete the
 * profile.
 */
package com.velsarix.yyspace.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.velsarix.yyspace.R;
import com.velsarix.yyspace.activity.FragmentCenter;
import com.velsarix.yyspace.base.BaseFragment;
import com.velsarix.yyspace.domain.NetParamsInfo;
import com.velsarix.yyspace.factory.FragmentFactory;
import com.velsarix.yyspace.net.BaseProtocol;
import com.velsarix.yyspace.utils.PrefUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 发布任务
 */
public class TaskCreateFragment extends BaseFragment {

	@ViewInject(R.id.rb_rz_tab2)
	private RadioButton mRbTab2;

	@ViewInject(R.id.gr_verify)
	private RadioGroup mRgGroup;

	@ViewInject(R.id.ll_new_bank)
	private LinearLayout mLlBank;

	@ViewInject(R.id.et_new_point)
	private EditText mEtPoint;

	@ViewInject(R.id.et_new_money)
	private EditText mEtMoney;

	@ViewInject(R.id.et_new_bankcard)
	private EditText mEtBankCard;

	@ViewInject(R.id.et_new_bankName)
	private EditText mEtBankUser;

	@ViewInject(R.id.et_new_bank_I)
	private EditText mEtBankName;

	/**
	 * Task kind sent as is_buy: "1" buys points, "2" sells them and also needs bank details. Only
	 * the radio listener sets it, so it stays null until a button is checked.
	 */
	private String type;

	/**
	 * Form values copied in onClick and read later by AddTaskAsync on its background thread, so
	 * they must be set before the task starts.
	 */
	private String point;
	private String money;
	private String bankUser;
	private String bankCard;
	private String bankName;

	@Override
	public View initView() {
		View view = View.inflate(mActivity, R.layout.fragment_task_create, null);
		ViewUtils.inject(this, view);

		mRgGroup = (RadioGroup) view.findViewById(R.id.gr_verify);

		mRgGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_rz_tab2:
					type = "1";
					mEtPoint.setHint("请输入您要购买的积分数量");
					mEtMoney.setHint("请输入您购买的金额");
					mLlBank.setVisibility(View.GONE);
					break;

				case R.id.rb_rz_tab3:
					type = "2";
					mEtPoint.setHint("请输入您要卖出的积分数量");
					mEtMoney.setHint("请输入您卖出的金额");
					mLlBank.setVisibility(View.VISIBLE);
					break;
				}
			}
		});

		// Checking the default button after the listener is attached fires that listener, so type
		// starts as "1" and the bank section is hidden; checking it before registering the
		// listener would leave type null.
		mRbTab2.setChecked(true);// 启动时设置默认选中

		view.findViewById(R.id.btn_new_pay).setOnClickListener(this);

		// Prefills the bank fields with the details stored by the last successful post; missing
		// keys give empty strings.
		bankUser = PrefUtils.getString("bankUser", "", mActivity);
		bankCard = PrefUtils.getString("bankCard", "", mActivity);
		bankName = PrefUtils.getString("bankName", "", mActivity);
		mEtBankCard.setText("" + bankCard);
		mEtBankUser.setText("" + bankUser);
		mEtBankName.setText("" + bankName);

		return view;
	}

	@Override
	public void onClick(View v) {
		point = mEtPoint.getText().toString().trim();
		if (TextUtils.isEmpty(point)) {
			Toast.makeText(mActivity, "积分不能为空", Toast.LENGTH_SHORT).show();
			return;
		}

		money = mEtMoney.getText().toString().trim();
		if (TextUtils.isEmpty(money)) {
			Toast.makeText(mActivity, "金额不能为空", Toast.LENGTH_SHORT).show();
			return;
		}

		// Bank fields are read and checked only when selling; when buying, the bank values stay as
		// loaded from preferences in initView.
		if ("2".equals(type)) {
			bankCard = mEtBankCard.getText().toString().trim();
			if (TextUtils.isEmpty(bankCard)) {
				Toast.makeText(mActivity, "银行卡号不能为空", Toast.LENGTH_SHORT).show();
				return;
			}

			bankUser = mEtBankUser.getText().toString().trim();
			if (TextUtils.isEmpty(bankUser)) {
				Toast.makeText(mActivity, "持卡人姓名不能为空", Toast.LENGTH_SHORT).show();
				return;
			}

			bankName = mEtBankName.getText().toString().trim();
			if (TextUtils.isEmpty(bankName)) {
				Toast.makeText(mActivity, "银行名称不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
		}

		alertMsg();

	}

	//提示发布任务
	private void alertMsg() {
		// The dialog cannot be cancelled, so the user must pick a button, and only the confirm
		// button starts the upload.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("发布任务?")
				.setMessage("您确定要发布这个信息吗？");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				new AddTaskAsync().execute();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}
	
	/**
	 * 提示完善资料
	 */
	public void alertUserInfo() {
		// Both buttons close this screen after dismissing the dialog; the confirm button first
		// opens the user-info screen through FragmentCenter.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("完善资料?")
				.setMessage("您要完善资料后才可以发布任务，现在去完善资料吗？");
		builder.setPositiveButton("去完善", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				FragmentCenter.startFragmentCenter(mActivity, FragmentFactory.USER_INFO);
				finish();
			}
		});
		builder.setNegativeButton("不了", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * 发布任务异步类
	 * 
	 */
	class AddTaskAsync extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// Runs off the UI thread and reads the fields set by onClick; the three bank
			// parameters are added only for a sell task.
			List<NetParamsInfo> para = new ArrayList<NetParamsInfo>();
			String uid = PrefUtils.getString("uid", "", mActivity);
			para.add(new NetParamsInfo("uid", uid));
			para.add(new NetParamsInfo("task_num", point));
			para.add(new NetParamsInfo("task_price", money));
			para.add(new NetParamsInfo("is_buy", type));
			if ("2".equals(type)) {
				// 卖积分到账户
				para.add(new NetParamsInfo("task_username", bankUser));
				para.add(new NetParamsInfo("task_bankid", bankCard));
				para.add(new NetParamsInfo("task_bankname", bankName));
			}

			String response = BaseProtocol.loadNetData("http://app.example/index.php/App/Index/addTask", para);

			try {

				// Reply mapping: status "0" with userinfo "1" gives code "3", status "0" otherwise
				// gives "2", and any other status gives "1". The addTask object is fetched before
				// status is checked, so a reply without it, or text that is not JSON, lands in the
				// catch and gives "0".
				JSONObject jsonData = new JSONObject(response);
				String status = jsonData.getString("status");
				JSONObject addTask = jsonData.getJSONObject("addTask");
				if ("0".equals(status)) {
					String userinfo = addTask.getString("userinfo");
					if ("1".equals(userinfo)) {
						publishProgress("3"); //提示完善资料
					} else {
						publishProgress("2");
					}
				} else {
					publishProgress("1");
				}

			} catch (Exception e) {
				publishProgress("0");
			}

			// Nothing is returned; every outcome goes through publishProgress so it is handled on
			// the UI thread.
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Code "1" shows a toast, stores the current bank values as defaults for the next
			// post, and closes the screen. For a buy task these are the values loaded in initView,
			// so the stored defaults stay as they were.
			if ("1".equals(values[0])) {
				Toast.makeText(mActivity, "添加成功", Toast.LENGTH_SHORT).show();
				// 保存默认的银行资料
				PrefUtils.putString("bankUser", bankUser, mActivity);
				PrefUtils.putString("bankCard", bankCard, mActivity);
				PrefUtils.putString("bankName", bankName, mActivity);
				finish();
			} else if ("2".equals(values[0])) {
				Toast.makeText(mActivity, "添加失败", Toast.LENGTH_SHORT).show();
				finish();
			} else if ("0".equals(values[0])) {
				// Code "0" keeps the screen open with the form filled, so the user can try again.
				Toast.makeText(mActivity, "网络异常", Toast.LENGTH_SHORT).show();
			} else {
				alertUserInfo();
			}
		}

	}

}
