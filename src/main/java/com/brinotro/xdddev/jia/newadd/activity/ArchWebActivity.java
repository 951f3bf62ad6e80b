/*
 * Shows one article in a web view and lets the user leave or share it. onCreate binds the views,
 * reads the article id, icon and title from the launching intent, loads the app-mode article URL,
 * then sets up the web view and the click handling. Scrolling far down hides the back and share
 * buttons and their labels while the page keeps moving down, and scrolling back up shows them
 * again. Sharing opens a full-screen popup grid of four targets. Tapping one builds the web-mode
 * URL for the same article and hands it, with the icon and title, to ShareDataToPlatform.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.annotation.TargetApi;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.newadd.NewUrls;
import com.brinotro.xdddev.jia.newadd.view.ObjectWebView;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.widget.ShareDataToPlatform;

import java.util.ArrayList;
import java.util.HashMap;

public class ArchWebActivity extends BaseActivity implements View.OnClickListener {
	@Bind(R.id.arch_webview)
	ObjectWebView webView;
	@Bind(R.id.article_backButton)
	ImageButton back;
	@Bind(R.id.article_share)
	ImageButton share;

	/**
	 * Set from intent extras in onCreate and read again when sharing; a missing extra leaves the
	 * field null.
	 */
	private String wenzhangId;
	private String wenzhangTitle;
	private String wenzhangIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_arch_web);
		ButterKnife.bind(this);

		wenzhangId = getIntent().getStringExtra("WENZHANG_ID");
		wenzhangIcon = getIntent().getStringExtra("WENZHANG_ICON");
		wenzhangTitle = getIntent().getStringExtra("WENZHANG_TITLE");

		// The URL is the base, then "/", then the id, then "?mode=app"; if the WENZHANG_ID extra
		// is absent, string concatenation puts the text "null" into the path.
		webView.loadUrl(NewUrls.NEW_GET_WENZHANG + "/" + wenzhangId + "?mode=app");
		setWebview();

		back.setOnClickListener(this);
		share.setOnClickListener(this);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setWebview() {
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		// setMixedContentMode exists only from API 21, so the check is at least LOLLIPOP (21).
		// Older versions skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		webView.getSettings().setBlockNetworkImage(false);
		// Loading the URL in the same view and returning true keeps every link navigation inside
		// this web view.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		// Both labels are looked up once and captured by the scroll callback, which copies the
		// button visibility onto them on every scroll.
		final View backLabel = findViewById(R.id.article_back_label);
		final View shareLabel = findViewById(R.id.article_share_label);
		webView.setOnScrollChangedCallback(new ObjectWebView.OnScrollChangedCallback() {
			@Override
			public void onScroll(int l, int t, int oldl, int oldt) {
				// While the vertical offset t is below 1000, both buttons stay visible; beyond
				// that the scroll direction decides. For example, t 1200 after oldt 1100 hides
				// them, and t 1200 after oldt 1300 shows them.
				if (t < 1000) {
					back.setVisibility(View.VISIBLE);
					share.setVisibility(View.VISIBLE);
				} else {
					if (t > oldt) { //向上滑动的情况
						back.setVisibility(View.INVISIBLE);
						share.setVisibility(View.INVISIBLE);
					} else { //向下滑动的情况
						back.setVisibility(View.VISIBLE);
						share.setVisibility(View.VISIBLE);
					}
				}
				// Labels copy the buttons' visibility, so each label hides and shows together with
				// its button.
				backLabel.setVisibility(back.getVisibility());
				shareLabel.setVisibility(share.getVisibility());
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.article_backButton:
				finish();
				break;
			case R.id.article_share:
				shareNote();
				break;
			default:
				break;
		}
	}

	private void shareNote() {
		View popView = getLayoutInflater().inflate(R.layout.main_share_popup_window, null);
		GridView gridView = (GridView) popView.findViewById(R.id.share_platform);
		// imagesList and textList are parallel arrays matched by index. The grid position later
		// passed to shareNote is that index, so adding or reordering a target must change both
		// arrays and what each position means to ShareDataToPlatform.
		int[] imagesList = new int[]{R.drawable.share_weixin_selector, R.drawable.share_weixincircle_selector,
				R.drawable.share_qq_selector, R.drawable.share_qzone_selector};
		String[] textList = new String[]{getString(R.string.share_weixin), getString(R.string.share_weixincircle),
				getString(R.string.share_qq), getString(R.string.share_qzone)};
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<>();
		for (int i = 0; i < imagesList.length; i++) {
			HashMap<String, Object> map = new HashMap<>();
			map.put("ItemImage", imagesList[i]);
			map.put("ItemText", textList[i]);
			lstImageItem.add(map);
		}
		// The keys ItemImage and ItemText map, in that order, to the image view and the name view
		// of each grid cell.
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, lstImageItem, R.layout.umeng_socialize_shareboard_item,
				new String[]{"ItemImage", "ItemText"}, new int[]{R.id.umeng_socialize_shareboard_image,
				R.id.umeng_socialize_shareboard_pltform_name});
		gridView.setAdapter(simpleAdapter);
		// A new focusable popup that fills the screen is built on every share tap. Outside touch
		// is enabled and an empty background drawable is set, so taps outside the content can
		// dismiss it.
		final PopupWindow popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.composer_button_animation);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		if (!popupWindow.isShowing()) {
			popupWindow.showAtLocation(popView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The shared link uses ?mode=web for the same article id, while the page shown in
				// this activity uses ?mode=app.
				String url = NewUrls.NEW_GET_WENZHANG + "/" + wenzhangId + "?mode=web";
				new ShareDataToPlatform(ArchWebActivity.this, url, wenzhangIcon, wenzhangTitle)
						.shareNote(position, true);
				popupWindow.dismiss();
			}
		});
		Button cancelButton = (Button) popView.findViewById(R.id.cancel_share);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only closes the popup; nothing is shared.
				popupWindow.dismiss();
			}
		});
	}
}
