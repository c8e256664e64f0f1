/*
 * Drives SearchActivity's suggestion list, result WebView and key handling. Typing in the search
 * field posts the word to the StoreServer, and the answer fills the list. Choosing a suggestion,
 * pressing the search button or calling clickTip each load the result page, whose address is
 * Config.SEARCH_WEB_URL plus the URI-encoded word. setUp keeps the views in fields and gives the
 * field focus, so code that reads the current focus behaves as it does on a device.
 */
package com.brabeno.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.brabeno.R;
import com.brabeno.TestSupport;
import com.brabeno.core.Config;
import com.brabeno.stub.StoreServer;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private SearchActivity activity;
	private EditText searchEt;
	private ListView list;
	private WebView webView;

	@Before
	public void setUp() throws Exception {
		StoreServer.start().reset();
		TestSupport.resetSingletons();
		TestSupport.app().initInfo();
		activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		searchEt = (EditText) activity.findViewById(R.id.search_et);
		list = (ListView) activity.findViewById(R.id.app_list);
		webView = (WebView) activity.findViewById(R.id.webView);
		// on a device the layout's <requestFocus/> field has the focus; Robolectric's activity reports none
		shadowOf(activity).setCurrentFocus(searchEt);
	}

	/**
	 * List rows are maps of strings, and the shown suggestion text is under the name key.
	 */
	@SuppressWarnings("unchecked")
	private String suggestion(int position) {
		return ((Map<String, String>) list.getItemAtPosition(position)).get("name");
	}

	@Test
	public void typingShowsServerSuggestionsAndEachWayOfSearchingLoadsTheResultPage() throws Exception {
		searchEt.setText("宝石");
		// The list is shown at once, before the server answers; waitFor covers the reply.
		assertEquals(View.VISIBLE, list.getVisibility());
		TestSupport.waitFor(() -> list.getCount() == 1);
		assertEquals("宝石", StoreServer.current().formsPostedTo("appV3/searchSuggestions.do").get(0).get("search_text"));
		String name = suggestion(0);
		assertTrue(name.contains("宝石"));

		// Clicking a suggestion copies its text into the field, hides the list and loads the
		// result page for that text.
		list.performItemClick(null, 0, 0);
		assertEquals(name, searchEt.getText().toString());
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(Config.SEARCH_WEB_URL + Uri.encode(name), shadowOf(webView).getLastLoadedUrl());

		searchEt.setText("星际");
		activity.findViewById(R.id.search_bt).performClick();
		assertEquals(Config.SEARCH_WEB_URL + Uri.encode("星际"), shadowOf(webView).getLastLoadedUrl());

		// The idle runs the main-thread work that clickTip queues before the field and the page
		// are checked.
		activity.clickTip("赛车");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("赛车", searchEt.getText().toString());
		assertEquals(Config.SEARCH_WEB_URL + Uri.encode("赛车"), shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void unknownWordClearsSuggestions() throws Exception {
		searchEt.setText("宝石");
		TestSupport.waitFor(() -> list.getCount() == 1);
		searchEt.setText("没有这个游戏");
		// A word with no matches still posts a second suggestion request. Its empty answer clears
		// the list instead of leaving the first results in place.
		TestSupport.waitFor(() -> StoreServer.current().formsPostedTo("appV3/searchSuggestions.do").size() == 2
				&& list.getCount() == 0);
	}

	@Test
	public void clearButtonEmptiesFieldAndBackHidesListBeforeFinishing() {
		View clear = activity.findViewById(R.id.search_delete_iv);
		searchEt.setText("赛车");
		assertEquals(View.VISIBLE, clear.getVisibility());
		clear.performClick();
		assertEquals("", searchEt.getText().toString());
		assertEquals(View.GONE, clear.getVisibility());

		searchEt.setText("赛车");
		assertTrue(list.isShown());
		// Keys other than back are not consumed, so onKeyDown returns false.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// The first back press, with the list shown, only hides the list. The second, with the
		// list hidden, finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, list.getVisibility());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}
