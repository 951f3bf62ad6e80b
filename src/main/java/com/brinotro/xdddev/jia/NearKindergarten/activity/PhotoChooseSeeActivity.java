/*
 * Full-screen pager over a list of images, where each image can be marked as selected. The
 * launching intent supplies an ImageItem list under "photos" and a start index under "position".
 * Each page loads its file with Glide, and tapping an image hides or shows the top and bottom
 * bars. The check icon toggles isSelected on the current image, with at most nine selected, and
 * the count label follows getSelectCount. Confirming returns the chosen paths in the same intent
 * with RESULT_OK; cancel simply finishes.
 */
package com.brinotro.xdddev.jia.NearKindergarten.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brinotro.xdddev.jia.NearKindergarten.bean.ImageItem;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.newadd.utils.UIUtils;
import com.brinotro.xdddev.jia.ui.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoChooseSeeActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout mTop;
    private LinearLayout mBottom;
    private ViewPager mVp;
    private ImageView mIvCancel;
    private ImageView mCb;
    private LinearLayout mLlok;
    private TextView mImgCount;
    /**
     * Start index taken from the intent. It is also the image returned when nothing is selected.
     */
    private int photoPosition;
    private ArrayList<ImageItem> photos = new ArrayList<>();
    private ArrayList<String> chooseImgs = new ArrayList<>();
    /**
     * True while the top and bottom bars are visible; tapping an image flips it.
     */
    private boolean isShow = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_vp);
        initView();
    }

    /** 获取控件 */
    protected void initView() {
        // The "photos" extra must be present and hold ImageItem objects, and "position" must be a
        // valid index into that list.
        List<ImageItem> datas = (List<ImageItem>) getIntent().getSerializableExtra("photos");
        photos.addAll(datas);
        photoPosition = getIntent().getIntExtra("position", 0);
        mTop = (RelativeLayout) findViewById(R.id.rl_top);
        mBottom = (LinearLayout) findViewById(R.id.ll_bottom);
        mVp = (ViewPager) findViewById(R.id.vp);
        mIvCancel = (ImageView) findViewById(R.id.cancel);
        mCb = (ImageView) findViewById(R.id.cb);
        mLlok = (LinearLayout) findViewById(R.id.ll_ok);
        mImgCount = (TextView) findViewById(R.id.img_count);
        // The count label is hidden at zero and otherwise shows the number, for example "3" for
        // three selected items. The same rule runs again after every toggle.
        if (getSelectCount() == 0) {
            mImgCount.setVisibility(View.GONE);
        } else {
            mImgCount.setVisibility(View.VISIBLE);
            mImgCount.setText("" + getSelectCount());
        }
        // The icon for the start page is set here because the page-change listener is attached
        // only after setCurrentItem, so it does not handle the first page.
        if (photos.get(photoPosition).isSelected) {
            mCb.setImageResource(R.drawable.check);
        } else {
            mCb.setImageResource(R.drawable.no_check);
        }
        //添加点击事件
        mIvCancel.setOnClickListener(this);
        mLlok.setOnClickListener(this);
        //设置适配器
        mVp.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return photos.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the view itself as the page key, so a reference
                // comparison is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page gets a new ImageView, built with the application context, that loads
                // the file at its item's sourcePath.
                ImageView view = new ImageView(XddApp.context);
                Glide.with(XddApp.context)
                        .load(new File(photos.get(position).sourcePath))
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .centerCrop()
                        .fitCenter()
                        .into(view);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 隐藏/显示顶部和底部
                        if (isShow) {
                            isShow = false;
                            mTop.setVisibility(View.GONE);
                            mBottom.setVisibility(View.GONE);
                        } else {
                            isShow = true;
                            mTop.setVisibility(View.VISIBLE);
                            mBottom.setVisibility(View.VISIBLE);
                        }
                    }
                });

                container.addView(view);

                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
                // This mirrors the addView in instantiateItem, so pages the pager drops leave the
                // container.
                container.removeView((View) object);
            }

        });

        //设置数据
        mVp.setCurrentItem(photoPosition);
        mCb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selection is read and written on the item at mVp.getCurrentItem(), not on
                // photoPosition.
                if (!photos.get(mVp.getCurrentItem()).isSelected) {
                    // With nine already selected, tapping an unselected image only shows the toast
                    // and leaves it unchecked. Unchecking is not limited.
                    if (getSelectCount() >= 9) {
                        UIUtils.showToastSafe("你最多只能选择9张照片");
                    } else {
                        photos.get(mVp.getCurrentItem()).isSelected = true;
                        mCb.setImageResource(R.drawable.check);
                    }
                } else {
                    photos.get(mVp.getCurrentItem()).isSelected = false;
                    mCb.setImageResource(R.drawable.no_check);
                }
                if (getSelectCount() == 0) {
                    mImgCount.setVisibility(View.GONE);
                } else {
                    mImgCount.setVisibility(View.VISIBLE);
                    mImgCount.setText("" + getSelectCount());
                }
            }
        });
        mVp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (photos.get(position).isSelected) {
                    mCb.setImageResource(R.drawable.check);
                } else {
                    mCb.setImageResource(R.drawable.no_check);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                finish();
                break;
            case R.id.ll_ok:
                // chooseImgs is rebuilt on every confirm.
                chooseImgs.clear();
                if (getSelectCount() == 0) {
                    // With nothing selected, the start image is returned. For example, opening at
                    // position 2 and confirming returns only the path of photos[2], even after
                    // swiping to other pages.
                    chooseImgs.add(photos.get(photoPosition).sourcePath);
                } else {
                    // Otherwise, paths come back in list order, not in the order they were
                    // checked.
                    for (int i = 0; i < photos.size(); i++) {
                        if (photos.get(i).isSelected) {
                            chooseImgs.add(photos.get(i).sourcePath);
                        }
                    }
                }
                // The launching intent is sent back, so its other extras return as well. Its
                // "photos" key is overwritten with the String path list.
                Intent intent = getIntent();
                intent.putStringArrayListExtra("photos", chooseImgs);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
    }

    /**
     * 获取已选择图片数量
     */
    private int getSelectCount() {
        // Scans every item, so the cost grows with the list size, and it runs again on each
        // toggle.
        int selectCount = 0;
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).isSelected) {
                selectCount++;
            }
        }
        return selectCount;
    }
}
