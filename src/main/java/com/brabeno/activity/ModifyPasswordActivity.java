/*
 * Lets the signed-in user change their password. onClick checks the three fields locally, shows a
 * progress dialog and calls modifyPassword. modifyPassword posts the account's mobile number, the
 * MD5 of the current password and the new password. The HTTP callback parses the JSON reply; on
 * state 1 it stores the MD5 of the new password in the shared UserInfo and its database record. It
 * then hands the outcome to mHandler, which dismisses the dialog and shows a toast. The dialog
 * must exist before the request starts, because both handler branches dismiss it.
 */
package com.brabeno.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.http.AbRequestParams;
import com.umeng.analytics.MobclickAgent;
import com.brabeno.R;
import com.brabeno.core.HttpClient;
import com.brabeno.dbManager.UserInfoManager;
import com.brabeno.entity.UserInfo;
import com.brabeno.myListener.HttpResponseListener;
import com.brabeno.utils.StrUtil;

import org.json.JSONObject;

public class ModifyPasswordActivity extends Activity implements View.OnClickListener {

	private TextView title;
	private ImageView back,commit_bt;
	private EditText current_et,modify_et,comfirm_et;
	
	private ProgressDialog mProgressDialog;
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mProgressDialog.dismiss();
				showToast(msg.getData().getString("message"));
				break;
			case 1:
				mProgressDialog.dismiss();
				showToast("修改失败");
				break;
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_modify_password);
		
		title=(TextView)findViewById(R.id.title_text);
		back=(ImageView)findViewById(R.id.title_button);
		commit_bt=(ImageView)findViewById(R.id.titlebar_commit);
		current_et=(EditText)findViewById(R.id.current_pw_et);
		modify_et=(EditText)findViewById(R.id.modify_pw_et);
		comfirm_et=(EditText)findViewById(R.id.comfirm_pw_et);
		
		title.setText("修改密码");
		back.setOnClickListener(this);
		commit_bt.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_button:
			finish();
			break;
		case R.id.titlebar_commit:
			String currentPw=current_et.getText().toString();
			String modifyPw=modify_et.getText().toString();
			String comfirmPw=comfirm_et.getText().toString();
			// Empty fields are rejected first; break leaves the switch, so no request is sent and
			// no dialog is created.
			if(currentPw.equals("")||modifyPw.equals("")||comfirmPw.equals("")){
				showToast("密码不能为空！");
				break;
			}
			// Only the new password's length is checked: 5 characters fails, while 6 and 32 both
			// pass.
			if(modifyPw.length()<6||modifyPw.length()>32){
				showToast("密码必须为6-32位字符！");
				break;
			}
			if(!modifyPw.equals(comfirmPw)){
				showToast("确认密码不匹配！");
				break;
			}
			
			showToast("提交");
			// A fresh dialog is made on each submit, and mHandler dismisses whichever one is
			// current.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage("正在提交，请稍后...");
			mProgressDialog.show();
			modifyPassword(currentPw,modifyPw);
			break;
		}
	}
	
	private void modifyPassword(String password,final String newPassword) {
		AbRequestParams params = new AbRequestParams();
		params.put("mobileNum", UserInfo.getInstence(ModifyPasswordActivity.this).getUserName());
		// The current password goes out as its MD5 digest, and the new password goes out as typed.
		params.put("password", StrUtil.getEncoderByMd5(password));
		params.put("newPassword", newPassword);

		HttpClient httpClient = new HttpClient(ModifyPasswordActivity.this);
		httpClient.setDebug(true);
		httpClient.post(HttpClient.MODIFY_PASSWORD_URL, params, new HttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				Log.d("brabenoHTTP", "onSuccess");
				Log.d("brabenoHTTP", content);
				try {
					JSONObject jsonRes = new JSONObject(content);
					// getInt throws if state is missing, which lands in the catch and sends what
					// 1. Any other state still reaches what 0, so the server's message is shown;
					// only state 1 changes the locally stored password.
					int state = jsonRes.getInt("state");
					if(state==1){
						UserInfo userInfo = UserInfo.getInstence(ModifyPasswordActivity.this);
						// The stored copy is the MD5 of the new password, matching how the current
						// password is sent on the next change.
						userInfo.setPassword(StrUtil.getEncoderByMd5(newPassword));
						UserInfoManager.getInstence(ModifyPasswordActivity.this).update(userInfo);
					}

					Message msg = new Message();
					Bundle data = new Bundle();
					data.putInt("state", state);
					data.putString("message", jsonRes.getString("message"));
					msg.what = 0;
					msg.setData(data);
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1);
				}
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				Log.d("brabenoHTTP", "onFailure");
				mHandler.sendEmptyMessage(1);
			}
		});
	}
	
	private void showToast(String str){
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ModifyPasswordActivity"); //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }
	
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ModifyPasswordActivity");
        MobclickAgent.onPause(this);
    }

}
