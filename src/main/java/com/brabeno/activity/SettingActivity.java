/*
 * Settings screen whose four sliding switches are saved as booleans in the private setting_data
 * preferences. onCreate restores each switch, defaulting push, delete and install to on and sound
 * to off, and only then attaches the shared listener. The listener writes the changed key and
 * commits it at once; the push switch also resumes or stops JPush delivery.
 */
package com.brabeno.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;
import com.brabeno.R;
import com.brabeno.myView.BrabenoSlidingButton;

public class SettingActivity extends Activity{

	private TextView title;
	private ImageView back;
	private BrabenoSlidingButton push_sb,delete_sb,install_sb,sound_sb;
	
	private SharedPreferences sp;
	/**
	 * One editor, made in onCreate, is reused for every toggle.
	 */
	private SharedPreferences.Editor editor;
	
	/**
	 * A single listener serves all four switches and picks the preference key by view id. These
	 * keys must match the ones read in onCreate.
	 */
	private CompoundButton.OnCheckedChangeListener sbListener=new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
			switch (cb.getId()) {
			case R.id.mSliderBtn1:
				editor.putBoolean("push", isChecked);
				if(isChecked){
					JPushInterface.resumePush(getApplicationContext());
				}else{
					JPushInterface.stopPush(getApplicationContext());
				}
				break;
			case R.id.mSliderBtn2:
				editor.putBoolean("delete", isChecked);
				break;
			case R.id.mSliderBtn3:
				editor.putBoolean("install", isChecked);
				break;
			case R.id.mSliderBtn4:
				editor.putBoolean("sound", isChecked);
				break;
			}
			// Each toggle is written straight away with commit, which runs synchronously.
			editor.commit();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_setting);
		
		title=(TextView)findViewById(R.id.title_text);
		back=(ImageView)findViewById(R.id.title_button);
		push_sb=(BrabenoSlidingButton)findViewById(R.id.mSliderBtn1);
		delete_sb=(BrabenoSlidingButton)findViewById(R.id.mSliderBtn2);
		install_sb=(BrabenoSlidingButton)findViewById(R.id.mSliderBtn3);
		sound_sb=(BrabenoSlidingButton)findViewById(R.id.mSliderBtn4);
		
		title.setText("设置");
		
		sp=getSharedPreferences("setting_data", MODE_PRIVATE);
		editor=sp.edit();
		// Switches are restored before any listener is attached, so this setup neither writes
		// preferences back nor calls JPush.
		push_sb.setChecked(sp.getBoolean("push", true));
		delete_sb.setChecked(sp.getBoolean("delete", true));
		install_sb.setChecked(sp.getBoolean("install", true));
		sound_sb.setChecked(sp.getBoolean("sound", false));
		
		push_sb.setOnCheckedChangeListener(sbListener);
		delete_sb.setOnCheckedChangeListener(sbListener);
		install_sb.setOnCheckedChangeListener(sbListener);
		sound_sb.setOnCheckedChangeListener(sbListener);
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SettingActivity"); //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }
	
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SettingActivity");
        MobclickAgent.onPause(this);
    }

}
