/*
 * Runs a one-time intro pager, recording "introduced" in the "brabeno_info" preferences as soon as
 * the screen is created. Each child page of the scroll layout is paired by index with an indicator
 * image in the point layout. The indicator for the current page is the disabled one. The scroll
 * layout reports page changes through OnViewChange, which moves that disabled state. A click on
 * the last-page layout opens MainActivity only while the last page is current.
 */
package com.brabeno.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brabeno.R;
import com.brabeno.myListener.OnViewChangeListener;
import com.brabeno.myView.IntroScrollLayout;

public class IntroActivity extends Activity implements OnViewChangeListener {

	private IntroScrollLayout mScrollLayout;//可以滑动动的Layout；
	private ImageView[] imgs;//滑动标识；
	private int count;//page 的个数；
	private int currentItem;//当前page；
	private LinearLayout pointLayout;//标识图片布局；
	private RelativeLayout lastLayout;//最后一页布局；

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_introduce);
		// The flag is written before any view exists, so leaving the intro from any page still
		// counts as having seen it; commit() writes synchronously.
		SharedPreferences sp = this.getSharedPreferences("brabeno_info", MODE_PRIVATE);
		SharedPreferences.Editor edt = sp.edit();
		edt.putBoolean("introduced", true);
		edt.commit();
		initView();
	}
	
	private void initView(){
		mScrollLayout = (IntroScrollLayout) findViewById(R.id.ScrollLayout);
		pointLayout = (LinearLayout) findViewById(R.id.pointlayout);
		lastLayout = (RelativeLayout) findViewById(R.id.lastLayout);
		// pointLayout must hold at least this many ImageView children in page order, and there
		// must be at least one page, because imgs[0] is used below.
		count = mScrollLayout.getChildCount();
		imgs = new ImageView[count];
		for (int i = 0; i < count; i++) {
			imgs[i] = (ImageView)pointLayout.getChildAt(i);
			imgs[i].setEnabled(true);
			imgs[i].setTag(i);
		}
		currentItem = 0;
		imgs[currentItem].setEnabled(false);
		mScrollLayout.SetOnViewChangeListener(this);
		
		lastLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("currentItem = " + currentItem);
				// With count 4, only currentItem 3 passes; clicks on earlier pages are ignored.
				if(currentItem == count - 1){
					Intent intent = new Intent(IntroActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
	}

	@Override
	public void OnViewChange(int position) {
		setcurrentPoint(position);
	}
	
	private void setcurrentPoint(int position){
		// Out-of-range or unchanged positions are dropped; with count 3, position 3 or -1 returns
		// early and leaves the indicators as they were.
		if(position < 0 || position > count - 1 || currentItem == position){
			return;
		}
			
		imgs[currentItem].setEnabled(true);
		imgs[position].setEnabled(false);
		currentItem = position;
	}

}
