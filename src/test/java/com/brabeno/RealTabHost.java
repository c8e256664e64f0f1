/*
 * Robolectric shadow classes that claim TabHost and TabHost.TabSpec but declare no methods, so the
 * framework's own implementations run during tests.
 */
package com.brabeno;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Robolectric run Android's own TabHost code. Its default shadow calls the tab listener with a
 * null tag when setCurrentTab comes before any tab exists (Android does nothing then, and makes the
 * first added tab current), which MainActivity.onCreate does. Tab specs run their own code too.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
