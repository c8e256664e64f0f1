/*
 * Checks that SettingActivity's four sliding switches show and store the values kept in the
 * setting_data preferences, and that the push switch stops and resumes push through
 * JPushInterface.
 */
package com.brabeno.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.android.api.JPushInterface;

import com.brabeno.R;
import com.brabeno.TestSupport;
import com.brabeno.myView.BrabenoSlidingButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	/**
	 * IDS and KEYS are parallel arrays: the switch at IDS[i] stores its state under KEYS[i].
	 */
	private static final int[] IDS = { R.id.mSliderBtn1, R.id.mSliderBtn2, R.id.mSliderBtn3, R.id.mSliderBtn4 };
	private static final String[] KEYS = { "push", "delete", "install", "sound" };

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		JPushInterface.reset();
	}

	private static boolean[] shown(SettingActivity a) {
		boolean[] on = new boolean[IDS.length];
		for (int i = 0; i < IDS.length; i++)
			on[i] = ((BrabenoSlidingButton) a.findViewById(IDS[i])).isChecked();
		return on;
	}

	@Test
	public void switchesShowStoredValuesAndStoreChangesPushStopsAndResumes() {
		SharedPreferences sp = TestSupport.app().getSharedPreferences("setting_data", Context.MODE_PRIVATE);
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		boolean[] defaults = shown(setting);
		// With nothing stored yet, the first three switches show on and sound shows off.
		assertTrue(defaults[0] && defaults[1] && defaults[2] && !defaults[3]);

		for (int i = 0; i < IDS.length; i++) {
			setting.findViewById(IDS[i]).performClick();
			// Each click flips one switch, so the stored value must be the opposite of its
			// default. The default is passed to getBoolean, so a key that was never written fails
			// the check.
			assertEquals(KEYS[i], !defaults[i], sp.getBoolean(KEYS[i], defaults[i]));
		}
		// Turning off the first switch, push, stops push.
		assertTrue(JPushInterface.isPushStopped(null));

		// A newly built activity shows the flipped values it reads back from storage.
		boolean[] reopened = shown(Robolectric.buildActivity(SettingActivity.class).setup().get());
		for (int i = 0; i < IDS.length; i++)
			assertEquals(KEYS[i], !defaults[i], reopened[i]);

		// Clicking push again turns it on, resumes push and stores true.
		setting.findViewById(R.id.mSliderBtn1).performClick();
		assertFalse(JPushInterface.isPushStopped(null));
		assertTrue(sp.getBoolean("push", false));
	}
}
