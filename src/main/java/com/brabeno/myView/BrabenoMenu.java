/*
 * Three-item menu shown in a PopupWindow as a one-row GridView. The constructor sets up
 * everything: a selector in the caller's color for pressed and focused items, an adapter over the
 * parallel MENU_TEXTS and MENU_ICONS arrays, and the caller's item click listener. Click positions
 * 0, 1 and 2 follow the array order. A key listener closes the menu when the menu key is released.
 * The public methods only forward to the PopupWindow.
 */
package com.brabeno.myView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brabeno.R;

/**
 * 主界面菜单：意见反馈、系统设置、退出。包装一个PopupWindow，只提供主界面用到的显示、关闭方法
 */
public class BrabenoMenu {

	/**
	 * Must stay the same length as MENU_ICONS, because getView indexes both arrays by position.
	 */
	private static final String[] MENU_TEXTS = { "意见反馈", "系统设置", "退出" };
	private static final int[] MENU_ICONS = { R.drawable.menu_about, R.drawable.menu_syssettings,
			R.drawable.menu_quit };

	private PopupWindow popupWindow;
	private GridView gridView;

	public BrabenoMenu(Context context, AdapterView.OnItemClickListener listener, int selectedColor,
			int animStyle) {
		popupWindow = new PopupWindow(context);
		gridView = new GridView(context);
		// Three columns for three items give a single row; a fourth item would wrap onto a second
		// row.
		gridView.setNumColumns(3);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setGravity(Gravity.CENTER);
		gridView.setBackgroundColor(Color.argb(0xEE, 0x33, 0x33, 0x33));

		// 按下时的颜色
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(selectedColor));
		selector.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(selectedColor));
		// The order matters because StateListDrawable uses the first matching state set. The empty
		// set matches everything, so it must come last.
		selector.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
		gridView.setSelector(selector);

		gridView.setAdapter(new MenuAdapter(context));
		gridView.setOnItemClickListener(listener);

		// 菜单显示时再按菜单键关闭
		gridView.setFocusableInTouchMode(true);
		// The grid is focusable in touch mode so it receives key events while the popup is shown.
		// Only a menu-key release is consumed, and all other keys pass on.
		gridView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP
						&& isShowing()) {
					dismiss();
					return true;
				}
				return false;
			}
		});

		popupWindow.setContentView(gridView);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A focusable popup takes key input, which is how the grid's key listener receives the
		// menu key.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// 有背景才能点击外部关闭
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setAnimationStyle(animStyle);
	}

	/**
	 * Forwards the position and gravity unchanged. parent only provides the window to attach to.
	 */
	public void showAtLocation(View parent, int gravity, int x, int y) {
		popupWindow.showAtLocation(parent, gravity, x, y);
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}

	public void update() {
		popupWindow.update();
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	/**
	 * 菜单项，布局为 R.layout.menu_item
	 */
	private static class MenuAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		MenuAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return MENU_TEXTS.length;
		}

		@Override
		public Object getItem(int position) {
			return MENU_TEXTS[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when one is given, so the icon and text are always reset from the
			// arrays for the current position.
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.menu_item, parent, false);
			}
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			TextView text = (TextView) view.findViewById(R.id.text);
			icon.setImageResource(MENU_ICONS[position]);
			text.setText(MENU_TEXTS[position]);
			return view;
		}
	}
}
