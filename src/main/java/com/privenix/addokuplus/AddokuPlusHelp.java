/*
 * Shows help pages in a WebView with back and forward buttons. All view setup waits for the first
 * window focus. It then either restores browser history saved in the creation bundle or loads the
 * page formed by joining the two path constants. The inner WebViewClient updates the buttons on
 * each resource load and swaps in an offline message when a load fails. onSaveInstanceState writes
 * the browser history back into the outgoing bundle.
 */
package com.privenix.addokuplus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

/*******************************************************************************
 * Dispay help information via a browser to the web-hosted documentation.
 *****************************************************************************/
public class AddokuPlusHelp extends Activity implements View.OnClickListener {
	
	private static final String HELP_PATH = "http://www.puzzlehelp.example/help/";
	private static final String HELP_URL = "AddokuHelp.html";

	private ImageButton	backButton;
	private ImageButton	forwardButton;
	private WebView browser;
	/**
	 * Guards onWindowFocusChanged so setup runs once, since focus can change many times while the
	 * activity lives.
	 */
	private boolean started = false;
	/**
	 * False until the first resource loads, so the back button starts disabled on the opening
	 * page.
	 */
	private boolean firstUrlShown = false;
	private Bundle state;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The bundle is held until the WebView exists in onWindowFocusChanged, and is cleared
		// there after one use.
		state = savedInstanceState;
		setContentView(R.layout.help); 
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if ( started ) return;
		started = true;
		
		browser = (WebView)findViewById(R.id.webview);
		browser.getSettings().setJavaScriptEnabled(true);
		browser.setWebViewClient(new WebListener());
		browser.getSettings().setBuiltInZoomControls(true);
		
		if ( state != null ) {
					browser.restoreState(state);		
					state = null;
		} else {
					browser.loadUrl(HELP_PATH+HELP_URL);
		}
		
		backButton = (ImageButton) findViewById(R.id.help_back);
		backButton.setOnClickListener(this);
		forwardButton = (ImageButton) findViewById(R.id.help_forward);
		forwardButton.setOnClickListener(this);
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			browser.saveState(outState);
		} catch (Exception e) {
			//prevents crash on return while app terminating
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.help_back:
			if ( browser.canGoBack() ) {
				browser.goBack();
			}
			break;
		case R.id.help_forward:
			if ( browser.canGoForward() ) {
				browser.goForward();
			}
		}
	}
	
	private void SetStatus (String url) {
		// Reads the flag before setting it: the first load disables back, and every later load
		// enables it. Forward follows the browser's own history.
		backButton.setEnabled(firstUrlShown);
		firstUrlShown = true;
		forwardButton.setEnabled(browser.canGoForward());
	}
	
	private void HandleError(int errorCode, String description, String failingUrl) {
		// Replaces the page with a fixed offline message; the error code, description and URL are
		// not used.
		browser.loadData("<html><body>The tutorial pages are not available.<p><p>Do you have an internet connection?</body></html>", "text/html", null);
	}
	
	private class WebListener extends WebViewClient {
		// update navigation buttons as resources load
		@Override
		public void onLoadResource(WebView view, String url) {
		    SetStatus(url);
		}
		// handle error on failed resource load
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			HandleError(errorCode, description, failingUrl);      
		}
	}
}
