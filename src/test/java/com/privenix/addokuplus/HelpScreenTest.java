/*
 * Checks the help screen's web view under Robolectric: the page it loads first, the back button
 * that follows the view's history, back and forward presses passed to the view, and the offline
 * message. ShadowWebView records loads and history, and no page is really fetched, so the test
 * calls the screen's WebViewClient callbacks itself.
 */
package com.privenix.addokuplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HelpScreenTest {

	@Test
	public void helpLoadsItsPageGoesBackAndForwardAndSaysWhenItIsOffline() {
		AddokuPlusHelp help = Robolectric.buildActivity(AddokuPlusHelp.class).setup().windowFocusChanged(true).get();
		WebView browser = help.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(browser);
		String page = "http://www.puzzlehelp.example/help/AddokuHelp.html";
		assertEquals(page, shadow.getLastLoadedUrl());

		WebViewClient client = shadow.getWebViewClient();
		client.onLoadResource(browser, page);
		// Back stays off while the history holds no earlier page. After two history entries and a
		// new load report, it turns on.
		assertFalse(help.findViewById(R.id.help_back).isEnabled());
		shadow.pushEntryToHistory(page);
		shadow.pushEntryToHistory(page + "#cages");
		client.onLoadResource(browser, page + "#cages");
		assertTrue(help.findViewById(R.id.help_back).isEnabled());
		help.findViewById(R.id.help_back).performClick();
		assertEquals(1, shadow.getGoBackInvocations());
		assertEquals(page, browser.getOriginalUrl());
		help.findViewById(R.id.help_forward).performClick();
		assertEquals(1, shadow.getGoForwardInvocations());

		client.onReceivedError(browser, WebViewClient.ERROR_HOST_LOOKUP, "no network", page);
		assertTrue(shadow.getLastLoadData().data.contains("The tutorial pages are not available."));
	}
}
