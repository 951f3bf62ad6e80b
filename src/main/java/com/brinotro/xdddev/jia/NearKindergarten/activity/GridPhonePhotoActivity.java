/*
 * Lets the user pick photos from the first image folder, or take a new one with the camera, and
 * returns the chosen file paths to the caller. onCreate loads the folder into mImgItems, marks the
 * paths passed in under "photos", reads the limit from the intent and builds the grid. The adapter
 * shows a camera tile at position 0 and item p - 1 at position p. Check taps, camera results and
 * preview results all change isSelected on the shared list and then refresh the count badge. Next
 * collects the selected paths in list order and returns them with RESULT_OK.
 */
package com.brinotro.xdddev.jia.NearKindergarten.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brinotro.xdddev.jia.NearKindergarten.bean.ImageFolderModel;
import com.brinotro.xdddev.jia.NearKindergarten.bean.ImageItem;
import com.brinotro.xdddev.jia.NearKindergarten.utils.Utils;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.newadd.utils.UIUtils;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GridPhonePhotoActivity extends BaseActivity {

    @Bind(R.id.img_count)
    TextView mCount;
    @Bind(R.id.btn_next)
    TextView mBtnNext;
    @Bind(R.id.btn_cancel)
    TextView btnCancel;
    @Bind(R.id.gv_img)
    GridView mGvImg;

    /**
     * Holds only the file name, set when the camera tile is tapped. It is resolved against
     * external storage both when the capture starts and when its result arrives, so it is saved in
     * the instance state.
     */
    private String path;//相机拍照保存在sd中的路径类名

    private List<ImageItem> mImgItems = new ArrayList<ImageItem>();
    private ChooseimgAdapter adapter;
    private ArrayList<String> chooseImg = new ArrayList<>();
    /**
     * The most photos allowed for this pick: 1 for type 1000 and 9 for 2000 or 3000; any other
     * type leaves it 0. The limit used everywhere is number - numberSelect.
     */
    private int number;
    // 已选的图片数量
    private int numberSelect;
    // 照片类型，1000单张  2000多张
    private int numberIdType;

    /**
     * Lets onActivityResult tell the camera result apart from the preview screen, which uses
     * request code 100.
     */
    private final int CODE_CAMERA_REQUEST = 0xa1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pending camera file name is restored here, before any camera result can be delivered
        // to a recreated activity.
        if (savedInstanceState != null) {
            path = savedInstanceState.getString("path");
        }
        setContentView(R.layout.activity_grid_phone_photo);
        ButterKnife.bind(this);
        // getData reads only the intent, so it can run before the limit fields are set.
        // makeAdapter must come after ButterKnife.bind because it uses the bound views.
        getData();
        numberSelect = getIntent().getIntExtra("numberSelect", 0); // 已选图片数量
        numberIdType = getIntent().getIntExtra("numberIdType", 0); // 照片类型，1000单张  2000多张
        if (numberIdType == 1000) {
            number = 1;
        } else if (numberIdType == 2000) {
            number = 9;
        } else if (numberIdType == 3000) {
            number = 9;
        }

        makeAdapter();
    }

    private void makeAdapter() {
        // 设置图片列表数据
        adapter = new ChooseimgAdapter();
        mGvImg.setAdapter(adapter);
        // 取消
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 下一步
        mBtnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                chooseImg.clear();
                // With nothing selected the tap does nothing, so this button never returns an
                // empty result.
                if (getSelectCount() != 0) {
                    for (int i = 0; i < mImgItems.size(); i++) {
                        if (mImgItems.get(i).isSelected) {
                            chooseImg.add(mImgItems.get(i).sourcePath);
                        }
                    }
                    // The launching intent is reused as the result, with its "photos" extra
                    // replaced by the current selection.
                    Intent _intent = getIntent();
                    _intent.putStringArrayListExtra("photos", chooseImg);
                    setResult(RESULT_OK, _intent);
                    finish();
                }
            }
        });
        setIsHasChoose();
    }

    private void getData() {
        // getSelectData runs below, once the items are loaded, and marks the paths passed in.
        mImgItems.clear();
        // Only the first folder returned by Utils.getAllPhotos is used, and its images are copied
        // from index 1 onward.
        ImageFolderModel model = Utils.getAllPhotos().get(0);
        for (int i = 1; i < model.getImages().size(); i++) {
            ImageItem item = new ImageItem();
            String path = model.getImages().get(i);
            item.sourcePath = path;
            mImgItems.add(item);
        }
        getSelectData(getIntent());
    }

    /**
     * Scans the whole list on each call, so the count always matches the current flags, including
     * those changed by the preview screen.
     */
    private int getSelectCount() {
        int count = 0;
        for (int i = 0; i < mImgItems.size(); i++) {
            if (mImgItems.get(i).isSelected) {
                count++;
            }
        }
        return count;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", path);
    }

    /**
     * Handles two requests: the camera request adds the new shot, and request 100 re-reads the
     * selection returned by PhotoChooseSeeActivity. Cancelled results are ignored for both.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_CANCELED) {
            if (requestCode == CODE_CAMERA_REQUEST && resultCode == RESULT_OK) {
                if (Utils.hasSdcard()) {
                    File tempFile = new File(Environment.getExternalStorageDirectory(), path);
                    ImageItem item = new ImageItem();
                    item.sourcePath = tempFile.getPath();
                    // The new shot is pre-selected only while fewer than number - numberSelect
                    // items are selected.
                    if (getSelectCount() >= (number - numberSelect)) {
                        item.isSelected = false;
                    } else {
                        item.isSelected = true;
                    }
                    // Inserting at index 0 shows the shot right after the camera tile, at grid
                    // position 1.
                    mImgItems.add(0, item);
                    adapter.notifyDataSetChanged();
                    setIsHasChoose();
                } else {
                    UIUtils.showToastSafe("您的手机没有SDCard!");
                }
            }
            if (requestCode == 100 && resultCode == RESULT_OK) {
                // data carries the "photos" list from the preview screen. Any item not in it is
                // unselected, so the list replaces the selection rather than adding to it.
                getSelectData(data);
                adapter.notifyDataSetChanged();
                setIsHasChoose();
            }
        }
    }

    /**
     * Shows the count badge and turns the next button black while anything is selected; at zero it
     * hides the badge and greys the button. The check-box handler in the adapter repeats this
     * logic inline.
     */
    private void setIsHasChoose() {
        int count = getSelectCount();
        if (count > 0) {
            mCount.setText(count + "");
            mCount.setVisibility(View.VISIBLE);
            mBtnNext.setTextColor(Color.parseColor("#000000"));
        } else {
            mCount.setVisibility(View.GONE);
            mBtnNext.setTextColor(Color.parseColor("#999999"));
        }
    }

    /**
     * Rebuilds chooseImg from the "photos" extra and sets each item's flag by whether its path is
     * in that list, matching by exact string. Without the extra, chooseImg stays empty and every
     * item is unselected.
     */
    private void getSelectData(Intent data) {
        chooseImg.clear();
        if (data.hasExtra("photos")) {
            ArrayList<String> chooseSlt = data.getStringArrayListExtra("photos");
            chooseImg.addAll(chooseSlt);
        }
        for (int i = 0; i < mImgItems.size(); i++) {
            if (chooseImg.contains(mImgItems.get(i).sourcePath)) {
                mImgItems.get(i).isSelected = true;
            } else {
                mImgItems.get(i).isSelected = false;
            }
        }
    }

    // 自定义的适配器
    private class ChooseimgAdapter extends BaseAdapter {
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private DisplayImageOptions options;

        /**
         * Shows white while loading, for an empty URI and on failure. Images are cached in memory
         * and on disk and scaled down by an integer sample size.
         */
        ChooseimgAdapter() {
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .showStubImage(R.color.white)
                    .showImageForEmptyUri(R.color.white)
                    .showImageOnFail(R.color.white)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

        }

        @Override
        public int getCount() {
            // One extra cell holds the camera tile at position 0, so an empty list still shows the
            // tile.
            return mImgItems.size() + 1;
        }

        @Override
        public Object getItem(int arg0) {
            // getView reads mImgItems directly and uses neither getItem nor getItemId.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        class ViewHolder {
            public ImageView img;
            public ImageView firstimg;
            public ImageView cb;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(XddApp.context)
                        .inflate(R.layout.list_item_choose_multi_img, parent, false);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The child views are looked up on every call, whether the cell is new or reused, so
            // the holder always points at this cell's views.
            holder.img = (ImageView) convertView.findViewById(R.id.item_img);
            holder.firstimg = (ImageView) convertView.findViewById(R.id.first_img);
            holder.cb = (ImageView) convertView.findViewById(R.id.cb);
            // 第一张图片为拍照
            if (position == 0) {
                holder.firstimg.setVisibility(View.VISIBLE);
                holder.img.setVisibility(View.GONE);
                holder.cb.setVisibility(View.GONE);
            } else {
                holder.firstimg.setVisibility(View.GONE);
                holder.img.setVisibility(View.VISIBLE);
                imageLoader.displayImage("file://" + mImgItems.get(position - 1).sourcePath, holder.img, options);
                holder.cb.setVisibility(View.VISIBLE);
                if (mImgItems.get(position - 1).isSelected) {
                    holder.cb.setImageResource(R.drawable.check);
                } else {
                    holder.cb.setImageResource(R.drawable.no_check);
                }
                holder.cb.setVisibility(View.VISIBLE);
            }
            // 第一张图片的点击事件
            holder.firstimg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap picks a new file name from the current time in milliseconds.
                    // Without an SD card the capture intent gets no output file.
                    path = System.currentTimeMillis() + ".png";
                    Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
                    if (Utils.hasSdcard()) {
                        getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(new File(Environment.getExternalStorageDirectory(), path)));
                    }
                    startActivityForResult(getImageByCamera, CODE_CAMERA_REQUEST);
                }
            });
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The whole item list and the tapped index go to the preview screen. It is
                    // started with request code 100, so its result passes through getSelectData.
                    Intent intent = new Intent(XddApp.context, PhotoChooseSeeActivity.class);
                    Bundle args = new Bundle();
                    args.putSerializable("photos", (Serializable) mImgItems);
                    intent.putExtras(args);
                    intent.putExtra("position", position - 1);
                    startActivityForResult(intent, 100);
                }
            });
            holder.cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // These listeners are set again on every bind with the final position, so a
                    // recycled cell acts on the item it now shows.
                    if (mImgItems.get(position -1 ).isSelected) {
                        mImgItems.get(position - 1).isSelected = false;
                    } else {
                        mImgItems.get(position - 1).isSelected = true;
                    }
                    // The toggle is applied first and then checked; if it pushed the count past
                    // number - numberSelect, it is undone and a toast is shown. With type 1000 and
                    // numberSelect 0 the limit is 1, so checking a second photo gives 2 > 1 and is
                    // reverted.
                    if (mImgItems.get(position - 1).isSelected) {
                        if (getSelectCount() > (number - numberSelect)) {
                            holder.cb.setImageResource(R.drawable.no_check);
                            mImgItems.get(position - 1).isSelected = false;
                            UIUtils.showToastSafe("你最多只能选择" + (number - numberSelect) + "张照片");
                        } else {
                            holder.cb.setImageResource(R.drawable.check);
                            mImgItems.get(position - 1).isSelected = true;
                        }
                    } else {
                        holder.cb.setImageResource(R.drawable.no_check);
                        mImgItems.get(position - 1).isSelected = false;
                    }
                    int count = getSelectCount();
                    if (count > 0) {
                        mCount.setText(count + "");
                        mCount.setVisibility(View.VISIBLE);
                        mBtnNext.setTextColor(Color.parseColor("#000000"));
                    } else {
                        mCount.setVisibility(View.GONE);
                        mBtnNext.setTextColor(Color.parseColor("#999999"));
                    }
                }
            });
            return convertView;
        }

    }

}
