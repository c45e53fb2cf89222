/*
 * Hosts a full-screen WebView with JavaScript enabled and loads the page passed in the url extra.
 */
package com.talvifen.doorapp.view;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

// H5 首页：在 WebView 中打开离线包页面(extra "url")
public class CordovaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
