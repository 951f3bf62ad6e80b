/*
 * Shows a page from the app's system host in a WebView with JavaScript, DOM storage and zoom
 * enabled, under a title bar whose left button goes back. Links open inside the same WebView. The
 * back key steps back through the WebView's history before leaving the activity.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.views.TitleActionBar;

public class FamilyShopActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview_activity);

		// The title bar and page are set up only when mInitViewFail is false.
		if (!mInitViewFail) {
		    TitleActionBar mTitleActionBar = (TitleActionBar) findViewById(R.id.title_bar);
            mTitleActionBar.setTitleActionBarListener(this);
            // Sets up the title bar with escaped strings for the back label and the title, and a
            // null right text.
            mTitleActionBar.setTitleActionBar(3, "\u8fd4\u56de", 0, "\u8c46\u8c46\u5546\u57ce", null);

	        WebView browser = (WebView) findViewById(R.id.web_page);
	        browser.getSettings().setDomStorageEnabled(true);
	        browser.getSettings().setJavaScriptEnabled(true);
	        browser.getSettings().setBlockNetworkImage(false);
	        browser.loadUrl(XddApp.SYSTEM_HOST + "app/shop.htm");

	        //设置可以支持缩放
	        browser.getSettings().setSupportZoom(true);
	      //设置出现缩放工具
	        browser.getSettings().setBuiltInZoomControls(true);

	        // Returning true after loading the url keeps every clicked link in this WebView.
	        browser.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
		}
	}

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
            case LEFT:
                this.onBackPressed();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to the previous page while one exists; otherwise the key is passed to
        // the superclass.
        WebView browser = (WebView) findViewById(R.id.web_page);
        if ((keyCode == KeyEvent.KEYCODE_BACK) && browser.canGoBack()) {
            browser.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
