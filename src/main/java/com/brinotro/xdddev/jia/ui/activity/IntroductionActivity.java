/*
 * Shows four swipeable pages of white title and body text on a pager, each page built in code from
 * a pair of string ids, with a circle indicator following the pager. A start button stores in the
 * app preferences that the introduction was seen, opens sign-in and closes this screen.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.newadd.utils.StatusBarUtils;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Shown once to a new install (SplashActivity checks the preference): a few pages about the app,
 * then sign-in.
 */
public class IntroductionActivity extends BaseActivity {

    /**
     * Read by SplashActivity; true until the introduction has been seen.
     */
    private static final String PREF_SHOW_INTRO = "com.brinotro.zella.show_intro";

    /**
     * Each row is one page: column 0 is the title string id and column 1 the body. getCount
     * returns the row count and instantiateItem indexes by position, so adding a row adds a page.
     */
    private static final int[][] PAGES = {
            { R.string.intro_title_1, R.string.intro_text_1 },
            { R.string.intro_title_2, R.string.intro_text_2 },
            { R.string.intro_title_3, R.string.intro_text_3 },
            { R.string.intro_title_4, R.string.intro_text_4 }
    };

    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);
        // When mInitViewFail is set, none of the views are bound and mPager stays null.
        if (mInitViewFail) {
            return;
        }
        mPager = (ViewPager) findViewById(R.id.intro_pager);
        mPager.setAdapter(new IntroPagerAdapter());
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.intro_indicator);
        // The indicator takes its page count from the pager, so it is bound after the adapter has
        // been set.
        indicator.setViewPager(mPager);
        findViewById(R.id.intro_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSignIn();
            }
        });
    }

    @Override
    protected void setStatusBar() {
        // Tints the status bar with the theme color for this screen.
        StatusBarUtils.setColor(this, getResources().getColor(R.color.common_theme_color));
    }

    private void startSignIn() {
        // commit() writes synchronously, so the flag is stored before sign-in starts and this
        // screen closes.
        XddApp.preferences.edit().putBoolean(PREF_SHOW_INTRO, false).commit();
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
        // Finishing removes the introduction from the back stack, so Back from sign-in does not
        // return to it.
        finish();
    }

    /**
     * Pages are built in code when the pager asks for a position and removed when it drops them,
     * so no layout file is involved.
     */
    private class IntroPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return PAGES.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key instantiateItem returns is the page view itself, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LinearLayout page = new LinearLayout(IntroductionActivity.this);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setGravity(Gravity.CENTER);
            // 32dp converted to pixels for the screen density, e.g. 64 px at density 2.0. The
            // bottom padding is three times that, 96dp, which keeps the text up from the bottom
            // edge.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,
                    getResources().getDisplayMetrics());
            page.setPadding(padding, 0, padding, padding * 3);

            TextView title = new TextView(IntroductionActivity.this);
            title.setText(PAGES[position][0]);
            title.setTextColor(Color.WHITE);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            title.setGravity(Gravity.CENTER);
            page.addView(title);

            TextView text = new TextView(IntroductionActivity.this);
            text.setText(PAGES[position][1]);
            text.setTextColor(Color.WHITE);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            text.setGravity(Gravity.CENTER);
            // Half the padding, 16dp, separates the body from the title.
            text.setPadding(0, padding / 2, 0, 0);
            page.addView(text);

            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view instantiateItem added, so the container does not keep pages the
            // pager has let go.
            container.removeView((View) object);
        }
    }
}
