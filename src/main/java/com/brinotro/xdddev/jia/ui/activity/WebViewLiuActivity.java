/*
 * Shows a URL passed in the extras in a WebView, with JavaScript and DOM storage enabled and fixed
 * back and detail texts in the title bar. A WebViewClient keeps followed links inside the same
 * view. The back key walks the view's history before it leaves the activity. Mixed-content
 * compatibility mode is applied only on API 21 and later.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.views.TitleActionBar;

public class WebViewLiuActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {


	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        if (mInitViewFail) {
            return;
        }
        Bundle bundle = this.getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }
        // Read from the extras without any check before it is loaded.
        String url = bundle.getString("com.brinotro.xdddev.jia.webviews");

		TitleActionBar mTitleActionBar = (TitleActionBar) findViewById(R.id.title_bar);
		mTitleActionBar.setTitleActionBarListener(this);
		mTitleActionBar.setTitleActionBar(3, "返回", 0,
										  "详情", null);
		WebView browser=(WebView)findViewById(R.id.web_page);
		browser.getSettings().setDomStorageEnabled(true);
		browser.getSettings().setJavaScriptEnabled(true);
			//让WebView能够执行javaScript
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// 下面是新api  21(5.0)以上
			browser.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		// Lets the page fetch images over the network.
		browser.getSettings().setBlockNetworkImage(false);
		browser.loadUrl(url);

		// The client is attached after loadUrl has started, so it handles the links followed from
		// then on.
		browser.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link loads in this same view, and true tells the WebView that the app
				// handled the navigation.
				view.loadUrl(url);
				return true;
			}
		});

    }



    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
            case LEFT:
                onBackPressed();
                break;
            default:
                break;
        }
    }

	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Looks up the same WebView by id on each key press. Back steps through its history when
		// possible; otherwise the key gets default handling.
		WebView browser=(WebView)findViewById(R.id.web_page);
		if((keyCode == KeyEvent.KEYCODE_BACK)&&browser.canGoBack()){
			browser.goBack();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}


}
