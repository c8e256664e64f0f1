/*
 * Drives MainActivity's options-menu popup and its back key under Robolectric. Each test starts
 * from reset singletons, a reset feedback counter and freshly initialised app info, then builds a
 * started MainActivity. pressMenu opens or closes the popup and returns the window, and clickItem
 * uses that window to check an item's label, click the item and confirm the popup closed.
 */
package com.brabeno.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brabeno.R;
import com.brabeno.TestSupport;
import com.umeng.fb.FeedbackAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		FeedbackAgent.reset();
		TestSupport.app().initInfo();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Returns the application's most recent popup window. Calling it while the menu is open closes
	 * that same window, which is how the toggle test checks the second press.
	 */
	private PopupWindow pressMenu() {
		// Robolectric does not route KEYCODE_MENU to the options panel: call what Android calls for it
		main.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(main));
		return shadowOf(TestSupport.app()).getLatestPopupWindow();
	}

	private void clickItem(int position, String text) {
		PopupWindow menu = pressMenu();
		assertTrue(menu.isShowing());
		GridView grid = (GridView) menu.getContentView();
		// Builds the item view straight from the adapter so its label can be read, then passes the
		// same view to performItemClick, which fires the grid's item listener at that position.
		View item = grid.getAdapter().getView(position, null, grid);
		assertEquals(text, ((TextView) item.findViewById(R.id.text)).getText().toString());
		grid.performItemClick(item, position, position);
		assertFalse(menu.isShowing());
	}

	@Test
	public void menuKeyTogglesMenuAndItemsOpenFeedbackSettingsAndExit() {
		PopupWindow menu = pressMenu();
		assertTrue(menu.isShowing());
		assertEquals(3, ((GridView) menu.getContentView()).getCount());
		pressMenu();
		assertFalse(menu.isShowing());

		clickItem(0, "意见反馈");
		assertEquals(1, FeedbackAgent.getOpenCount());
		clickItem(1, "系统设置");
		assertEquals(SettingActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Checked before the exit item so that the later isFinishing can only come from item 2,
		// not from the settings item.
		assertFalse(main.isFinishing());
		clickItem(2, "退出");
		assertTrue(main.isFinishing());
	}

	@Test
	public void firstBackPressOnlyWarns() {
		// A single back press only shows the warning toast and leaves the activity running; no
		// second press is sent here.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次返回键退出应用", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}
}
