/*
 * Loads the cover urls offered by the server into mCovers and shows them in a grid through
 * CoversAdapter. A tap asks for confirmation before the choice is posted. After the server
 * accepts, the cover is written into the stored profile and user for that id, the url is returned
 * as the result, and the screen closes. Both requests carry the account's auth header and are
 * tagged with the activity so onDestroy can cancel them; the progress view shows during each
 * request and is hidden again in onAfter.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.protocol.ImageProtocol;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The covers the server offers. The chosen one becomes the cover of the user in
 * "com.brinotro.xdddev.jia.String" (the signed-in user when absent) on the server and here, and
 * its url is returned in "com.brinotro.xdddev.jia.String".
 */
public class SystemCoversActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    private static final String TAG = "SystemCoversActivity";

    /**
     * Cover urls in server order; the grid, the click handler and the adapter all index into this
     * one list.
     */
    private final List<String> mCovers = new ArrayList<String>();
    private CoversAdapter mAdapter;
    /**
     * The user whose cover is changed; falls back to the signed-in user when the extra is missing
     * or empty.
     */
    private String mUserId;
    private TextView mEmptyText;
    private View mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_covers);
        if (mInitViewFail) {
            return;
        }
        mUserId = getIntent().getStringExtra("com.brinotro.xdddev.jia.String");
        if (mUserId == null || mUserId.length() == 0) {
            mUserId = AccountDao.getCurrentUserId();
        }
        curTitle = getString(R.string.settings_cover_chooser_title);
        TitleActionBar titleBar = (TitleActionBar) findViewById(R.id.system_covers_title);
        titleBar.setTitleActionBarListener(this);
        titleBar.setTitleActionBar(3, preTitle != null ? preTitle : getString(R.string.common_back), preTitlePicId,
                curTitle, null);

        mEmptyText = (TextView) findViewById(R.id.system_covers_empty);
        mProgress = findViewById(R.id.system_covers_progress);
        GridView grid = (GridView) findViewById(R.id.system_covers_grid);
        mAdapter = new CoversAdapter();
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                confirm(mCovers.get(position));
            }
        });
        load();
    }

    private void load() {
        mProgress.setVisibility(View.VISIBLE);
        OkHttpUtils.get(XddApp.SYSTEM_HOST + "s/covers").headers("Authorization", AccountDao.getAuthHeader()).tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        // Cleared before parsing, so urls read before a JSON error are kept and
                        // shown, and a body without a data array leaves the grid empty.
                        mCovers.clear();
                        try {
                            JSONArray data = new JSONObject(s).optJSONArray("data");
                            for (int i = 0; data != null && i < data.length(); i++) {
                                JSONObject cover = data.optJSONObject(i);
                                // Entries that are not objects or have no url are skipped, so a
                                // data array of one object with a url, one empty object and one
                                // plain string yields a single cover.
                                if (cover != null && cover.optString("url").length() > 0) {
                                    mCovers.add(cover.optString("url"));
                                }
                            }
                        } catch (JSONException e) {
                            // A body that is not the expected JSON is logged, and the grid shows
                            // whatever was read before the error.
                            LogUtils.e(TAG, "Bad covers: " + s, e);
                        }
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        // On failure mCovers is not cleared, so the grid keeps what it showed
                        // before.
                        onRequestFailed(response, R.string.err_generic_network_exception);
                    }

                    @Override
                    public void onAfter(boolean isFromCache, String s, Call call, Response response, Exception e) {
                        // okhttputils calls onAfter after success and after error alike, so the
                        // progress view is hidden and the empty message appears whenever no cover
                        // was read.
                        mProgress.setVisibility(View.GONE);
                        mEmptyText.setText(R.string.system_covers_none);
                        mEmptyText.setVisibility(mCovers.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
    }

    private void confirm(final String url) {
        // Nothing is sent until the user confirms; cancel only closes the dialog.
        new AlertDialog.Builder(this).setMessage(R.string.photo_view_set_as_cover)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        choose(url);
                    }
                }).setNegativeButton(R.string.common_cancel, null).show();
    }

    private void choose(final String url) {
        mProgress.setVisibility(View.VISIBLE);
        OkHttpUtils.post(XddApp.SYSTEM_HOST + "s/covers/choose").headers("Authorization", AccountDao.getAuthHeader())
                .params("userId", mUserId).params("cover", url).tag(this).execute(new StringCallback() {
                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                        // The stored copies are updated only after the server answered, so a
                        // failed request leaves them as they were.
                        storeCover(url);
                        Intent data = new Intent();
                        data.putExtra("com.brinotro.xdddev.jia.String", url);
                        // The caller reads the chosen url from this result extra.
                        setResult(RESULT_OK, data);
                        finish();
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                        // On failure the screen stays open so another cover can be tried.
                        onRequestFailed(response, R.string.upload_cover_icon_fail_tip);
                    }

                    @Override
                    public void onAfter(boolean isFromCache, String s, Call call, Response response, Exception e) {
                        mProgress.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * The screens that show the cover read it from the stored profile and user.
     */
    private void storeCover(String url) {
        // Each record is changed only if it already exists locally; neither is created here.
        Profile profile = ProfileDao.getProfile(mUserId);
        if (profile != null) {
            profile.cover = url;
            ProfileDao.insert(profile);
        }
        User user = UserDao.getUserByIdIfExist(mUserId);
        if (user != null) {
            user.cover = url;
            UserDao.insert(user);
        }
    }

    private class CoversAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mCovers.size();
        }

        @Override
        public String getItem(int position) {
            return mCovers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are already ImageViews with their size and scaling set, so only new
            // ones are configured.
            ImageView image = (ImageView) convertView;
            if (image == null) {
                image = new ImageView(SystemCoversActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // A fixed 100dp height with center crop keeps the grid rows even, whatever the
                // picture sizes.
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                        getResources().getDisplayMetrics());
                image.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            }
            // Every bind loads the url for this position, so a recycled cell never keeps the
            // picture of the row it showed before.
            ImageLoader.load(DownloadedImageManager.getInstance(), getItem(position), ImageProtocol.Shrink.MEDIUM,
                    image, SystemCoversActivity.this, R.drawable.cover_default_bg);
            return image;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any list or choose request still running, so no callback touches the finished
        // screen.
        OkHttpUtils.getInstance().cancelTag(this);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        if (clicked == TitleActionBar.TitleButton.LEFT) {
            onBackPressed();
        }
    }
}
