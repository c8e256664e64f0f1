/*
 * Runs the app by hand from its launcher intent: it starts the launcher activity, lets it open the
 * next screen, then prints the texts shown on that screen, all while a local StoreServer answers
 * requests.
 */
package com.brabeno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabeno.stub.StoreServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does (the manifest's launcher activity and application), with the store
 * stand-in running, follows it to the screen it opens and prints that screen's texts. Run with
 * `mvn -q test -Dtest=StartRunner`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {

	@Test
	public void start() throws Exception {
		// The server is stopped in finally, so a failed launch does not leave it running for later
		// tests.
		StoreServer server = StoreServer.start();
		try {
			Intent launch = TestSupport.launchIntent();
			Activity start = launchActivity(launch);
			// Moves the main looper clock on by two seconds and runs the tasks due by then, so the
			// start activity has time to start its next activity.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			// The shadow records started intents instead of starting them, so the next screen is
			// built from the recorded intent here.
			Activity screen = launchActivity(shadowOf(start).getNextStartedActivity());
			// Running the looper and sleeping in turn for about a second lets background threads
			// post their results to the main thread.
			for (int i = 0; i < 100; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			System.out.println("Started " + start.getClass().getSimpleName() + ", which opened "
					+ screen.getClass().getName());
			printTexts(screen.getWindow().getDecorView());
		} finally {
			server.stop();
		}
	}

	private static Activity launchActivity(Intent intent) throws ClassNotFoundException {
		// The class is looked up from the intent's component name; setup takes the activity
		// through create, start, post-create, resume and visible.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void printTexts(View view) {
		// A view that is not shown is skipped along with its whole subtree.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				printTexts(group.getChildAt(i));
		}
	}
}
