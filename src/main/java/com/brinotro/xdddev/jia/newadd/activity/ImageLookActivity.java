/*
 * Shows a list of image paths or URLs from the "photos" extra as swipeable pages, starting at the
 * "position" extra. With the "seleteType" extra true, a tap toggles the rlAll overlay, tvNumber
 * tracks the page, and ivDelete removes the current photo from the list in place. Back, tvReturn,
 * or deleting the last photo hands the current list back as the result. With the extra false, a
 * tap closes the screen and a long press offers to save the image. The pager adapter reads the
 * shared photos list directly, so it shows list changes only after notifyDataSetChanged.
 */
package com.brinotro.xdddev.jia.newadd.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.newadd.utils.UIUtils;
import com.brinotro.xdddev.jia.newadd.view.ActionSheetDialog;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 *
 *图片查看页面
 *
 */
public class ImageLookActivity extends BaseActivity {
    @Bind(R.id.view_pager)
    ViewPager vp;
    @Bind(R.id.rl_all)
    RelativeLayout rlAll;
    @Bind(R.id.tv_return)
    TextView tvReturn;
    @Bind(R.id.tv_number)
    TextView tvNumber;
    @Bind(R.id.iv_delete)
    ImageView ivDelete;
    /**
     * Shared with the adapter; the delete action removes entries from this same list, and
     * returnData sends it back to the caller.
     */
    private ArrayList<String> photos;
    /**
     * Starts as the page to open first, then is overwritten with the visible page when a photo is
     * deleted.
     */
    private int mPosition = 0;
    /**
     * Lets a tap flip the overlay; any scroll in editing mode forces it to false.
     */
    private boolean isOpen = false;  //true 显示  false 关闭
    /**
     * True selects editing mode, false selects plain viewing; a missing extra means viewing.
     */
    private boolean seleteType;
    private MyImgViewPagerAdapetr adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img_look);
        ButterKnife.bind(this);
        // The intent must carry extras with an ArrayList under "photos"; with no extras, this line
        // throws a NullPointerException.
        photos = (ArrayList<String>) getIntent().getExtras().getSerializable("photos");
        mPosition = getIntent().getIntExtra("position", 0);
        seleteType = getIntent().getBooleanExtra("seleteType", false);
        LogUtils.e("seleteType", seleteType);
        if (seleteType) {
            rlAll.setVisibility(View.VISIBLE);
            // The counter is 1-based: position 2 of 7 photos shows "3/7". isOpen starts false, so
            // flipping it records the overlay as shown.
            tvNumber.setText(mPosition + 1 + "/" + photos.size());
            isOpen = !isOpen;
        } else {
            rlAll.setVisibility(View.GONE);
        }
        // Runs after photos is read, because the adapter's getCount reads the list size as soon as
        // it is attached.
        setLookImg();
        tvReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnData();
            }
        });
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ActionSheetDialog(ImageLookActivity.this).builder().setCancelable(false).setCanceledOnTouchOutside(false)
                        .addSheetItem("删除", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        // Uses the page on screen at the moment of deletion, not
                                        // the page the screen opened on.
                                        mPosition = vp.getCurrentItem();
                                        photos.remove(mPosition);
                                        // The adapter returns POSITION_NONE for every item, so
                                        // this rebuilds every page from the shortened list.
                                        adapter.notifyDataSetChanged();
                                        // Deleting the only remaining photo closes the screen at
                                        // once and returns the empty list. Deleting the last of 5
                                        // (index 4) clamps the counter to the new last index,
                                        // showing "4/4".
                                        if (photos.size() == 0) {
                                            returnData();
                                        } else {
                                            // Deleting index 0 of 5 shows "1/4". Deleting index 3
                                            // of 5 shows "4/4".
                                            tvNumber.setText(Math.min(mPosition, photos.size() - 1) + 1
                                                    + "/" + photos.size());
                                        }
                                    }
                                }
                        ).show();
            }
        });
    }

    /**
     * Reuses the launching intent as the result, adding the current photos list and a "selectType"
     * flag set to true. Note the key spelling differs from the "seleteType" extra read on entry.
     * It then sets RESULT_OK and closes the screen.
     */
    private void returnData(){
        Intent intent = getIntent();
        intent.putStringArrayListExtra("photos", photos);
        intent.putExtra("selectType", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The adapter must be set before setCurrentItem, or there are no pages to jump to. The
     * listener keeps the counter in step and hides the overlay while swiping.
     */
    private void setLookImg() {
        adapter = new MyImgViewPagerAdapetr();
        vp.setAdapter(adapter);
        vp.setCurrentItem(mPosition);
        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any scroll in editing mode hides the overlay and marks it closed, so the next
                // tap on a page shows it again.
                if (seleteType) {
                    rlAll.setVisibility(View.GONE);
                    isOpen = false;
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (seleteType) {
                    // Same 1-based counter as in onCreate; position 0 of 4 shows "1/4".
                    tvNumber.setText(position + 1 + "/" + photos.size());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (seleteType) {
                    rlAll.setVisibility(View.GONE);
                    isOpen = false;
                }
            }
        });
    }

    /**
     * Loads the image as a Bitmap through Glide. When it is ready, writes it as a PNG named after
     * the current millisecond time under a fixed directory, posts a toast to the UI thread, and
     * asks the media scanner to add the file. I/O failures are printed and otherwise ignored.
     */
    private void savePhoto(String url) {
        Glide.with(ImageLookActivity.this)
                .load(url)
                .asBitmap() //必须
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        String dirPath = "/mnt/sdcard/";
                        // 创建图片文件
                        String fileName = System.currentTimeMillis() + ".png";
                        String pathName = dirPath + fileName;
                        File bitmapFile = new File(pathName);
                        // If createNewFile fails, the error is only printed, and the stream below
                        // still tries to open the path.
                        if (!bitmapFile.exists()) {
                            try {
                                bitmapFile.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // 将图片压缩转化成文件输出流
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(bitmapFile);
                            // PNG is lossless, so the quality value of 100 has no effect on the
                            // output.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            ImageLookActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    UIUtils.showToastSafe("你保存的样子最美");
                                }
                            });
                            //发送广播
                            Intent intentBc = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri uri = Uri.fromFile(bitmapFile);
                            intentBc.setData(uri);
                            sendBroadcast(intentBc);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // Closes the stream whether or not writing succeeded; the null check
                            // covers a failed open.
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // In both modes, back returns the current list with RESULT_OK instead of cancelling.
        returnData();
    }

    /**
     * Builds one page per entry of the shared photos list; the page count always equals the list
     * size.
     */
    class MyImgViewPagerAdapetr extends PagerAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every page makes notifyDataSetChanged discard and
            // recreate all pages. This is what lets a deletion refresh the images shown.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Each page is a bare ImageView that Glide fills with fitCenter scaling.
            ImageView view = new ImageView(XddApp.context);
            Glide.with(XddApp.context).load(photos.get(position)).fitCenter().into(view);
            // In viewing mode, a tap finishes without setting a result, and a long press offers a
            // save sheet.
            if (!seleteType) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        new ActionSheetDialog(ImageLookActivity.this).builder().setCancelable(false).setCanceledOnTouchOutside(false)
                                .addSheetItem("保存", ActionSheetDialog.SheetItemColor.Blue,
                                        new ActionSheetDialog.OnSheetItemClickListener() {
                                            @Override
                                            public void onClick(int which) {
                                                // Saves the photo at the position this page was
                                                // created for.
                                                savePhoto(photos.get(position));
                                            }
                                        }
                                ).show();
                        return true;
                    }
                });
            } else {
                // In editing mode each tap flips the overlay: closed becomes shown and isOpen
                // becomes true, and the reverse.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rlAll.setVisibility(isOpen ? View.GONE : View.VISIBLE);
                        isOpen = !isOpen;
                    }
                });
            }
            // The ImageView itself is the page key, which isViewFromObject and destroyItem both
            // rely on.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

}
