/*
 * Shows a web page in a WebView under a title bar whose left button goes back. The flag extra
 * chooses the page. One choice is an entry from web_page_urls, picked by the type extra, prefixed
 * with SYSTEM_HOST and titled from web_page_titles at the same index. The other is a fixed
 * credits-rules page with zoom controls.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.views.TitleActionBar;

public class WebViewActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    public static final int TYPE_INDEX_ABOUT = 0;

    public static final int FLAG_ABOUT = 1;

    public static final int FLAG_CREDITS = 2;

    /**
     * Both arrays are read once, from the application context, when the class loads. They are
     * indexed together.
     */
    private static final String[] URL_ARRAY = XddApp.context.getResources().getStringArray(
            R.array.web_page_urls);

    private static final String[] TITLE_ARRAY = XddApp.context.getResources().getStringArray(
            R.array.web_page_titles);

    private final String CREDITS_RULE = XddApp.SYSTEM_HOST + "app/parents-points-rule.htm";

    private TitleActionBar mTitleActionBar;

    private WebView aboutPage;

    private String mUrl;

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
        // Any flag other than FLAG_ABOUT takes the credits branch.
        int flag = bundle.getInt("com.brinotro.xdddev.jia.flag", FLAG_ABOUT);

        if (flag == FLAG_ABOUT) {
            int typeIndex = bundle.getInt("com.brinotro.xdddev.jia.Type", TYPE_INDEX_ABOUT);
            // typeIndex must be a valid index into both arrays.
            mUrl = XddApp.SYSTEM_HOST + URL_ARRAY[typeIndex];
            curTitle = TITLE_ARRAY[typeIndex];
        } else {
            mUrl = CREDITS_RULE;
            curTitle = getString(R.string.credits_rules);
            // Only the credits branch replaces preTitle with the back text; the about branch keeps
            // the inherited value.
            preTitle = getString(R.string.common_back);
        }

        mTitleActionBar = (TitleActionBar) findViewById(R.id.title_bar);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(3, preTitle, preTitlePicId,
                curTitle, null);
        aboutPage = (WebView) findViewById(R.id.web_page);
        // Zoom is enabled only for the credits page.
        if (flag == FLAG_CREDITS) {
            aboutPage.getSettings().setSupportZoom(true);
            aboutPage.getSettings().setBuiltInZoomControls(true);
        }
        // If loading throws, a toast is shown and the activity closes.
        try {
            aboutPage.loadUrl(mUrl);
        } catch (Exception e) {
            Toast.makeText(WebViewActivity.this, R.string.webview_failed_to_load, Toast.LENGTH_SHORT).show();
            finish();
        }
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

}
