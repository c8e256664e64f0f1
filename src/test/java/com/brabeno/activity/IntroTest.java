/*
 * Tests IntroActivity's paged introduction. Opening it sets "introduced" in the "brabeno_info"
 * preferences. One dot per page sits below the pages, and the disabled dot marks the current page.
 * The last page's layout opens MainActivity only once that page is on screen.
 */
package com.brabeno.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.LinearLayout;

import com.brabeno.R;
import com.brabeno.TestSupport;
import com.brabeno.myView.IntroScrollLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
	}

	@Test
	public void dotsFollowPagesAndLastPageOpensMain() {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		assertTrue(intro.getSharedPreferences("brabeno_info", Context.MODE_PRIVATE).getBoolean("introduced", false));
		IntroScrollLayout pages = (IntroScrollLayout) intro.findViewById(R.id.ScrollLayout);
		LinearLayout dots = (LinearLayout) intro.findViewById(R.id.pointlayout);
		// The index of the last page, taken from the page count, so the test does not depend on
		// how many pages there are.
		int last = pages.getChildCount() - 1;
		assertFalse(dots.getChildAt(0).isEnabled());

		// a tap on the last page's layout before it is shown does nothing
		intro.findViewById(R.id.lastLayout).performClick();
		assertNull(shadowOf(intro).getNextStartedActivity());

		// Jumping to the last page enables the first dot and disables the last one.
		pages.snapToScreen(last);
		assertTrue(dots.getChildAt(0).isEnabled());
		assertFalse(dots.getChildAt(last).isEnabled());

		intro.findViewById(R.id.lastLayout).performClick();
		// The last page's tap starts MainActivity and closes the introduction.
		assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		assertTrue(intro.isFinishing());
	}
}
