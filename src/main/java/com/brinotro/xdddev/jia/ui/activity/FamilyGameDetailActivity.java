/*
 * Shows one family game named by the "com.brinotro.xdddev.jia.String" extra. onCreate fills the
 * name and info line from the FamilyGame stored for the current account. load then sends a GET to
 * SYSTEM_HOST plus "s/games/" and the id, with the account's auth header. show replaces the name,
 * info, content and image from the response's "data" object and writes the returned visit count
 * back to the stored game. Requests are tagged with the activity so onDestroy can cancel them.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AbstractDao;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.entity.FamilyGame;
import com.brinotro.xdddev.jia.protocol.ImageProtocol;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One family game: how to play it, fetched from the server (which counts the visit). The list's
 * stored copy gives the header until then.
 */
public class FamilyGameDetailActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    private static final String TAG = "FamilyGameDetailActivity";

    private String mGameId;
    private TextView mName;
    private TextView mInfo;
    private TextView mContent;
    private ImageView mImage;
    private View mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_game_detail);
        if (mInitViewFail) {
            return;
        }
        mGameId = getIntent().getStringExtra("com.brinotro.xdddev.jia.String");
        String name = getIntent().getStringExtra("com.brinotro.xdddev.jia.game.name");
        // Without an id nothing can be fetched, so the activity closes at once.
        if (mGameId == null) {
            finish();
            return;
        }
        // The title uses the name extra when given, otherwise the generic family-game title.
        curTitle = name != null ? name : getString(R.string.family_game_title);
        TitleActionBar titleBar = (TitleActionBar) findViewById(R.id.family_game_title);
        titleBar.setTitleActionBarListener(this);
        titleBar.setTitleActionBar(3, preTitle != null ? preTitle : getString(R.string.common_back), preTitlePicId,
                curTitle, null);

        mName = (TextView) findViewById(R.id.family_game_name);
        mInfo = (TextView) findViewById(R.id.family_game_info);
        mContent = (TextView) findViewById(R.id.family_game_content);
        mImage = (ImageView) findViewById(R.id.family_game_image);
        mProgress = findViewById(R.id.family_game_progress);

        FamilyGame game = AbstractDao.getObject(FamilyGame.class, "id=? and account_id=?",
                new String[] { mGameId, AccountDao.getCurrentUserId() });
        // The name comes from the extra first, then the stored game, and otherwise is empty.
        mName.setText(name != null ? name : (game != null ? game.name : ""));
        if (game != null) {
            // A missing createAt passes 0, which showInfo leaves out.
            showInfo(game.categoryName, game.createAt != null ? game.createAt.getTimeInMillis() : 0, game.visit);
        }
        load();
    }

    /**
     * Builds "category  date  visits", skipping an empty category and a createAt of 0 or less.
     * With both skipped only the visit text remains.
     */
    private void showInfo(String category, long createAt, int visit) {
        StringBuilder info = new StringBuilder();
        if (category != null && category.length() > 0) {
            info.append(category).append("  ");
        }
        if (createAt > 0) {
            info.append(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(createAt))).append("  ");
        }
        info.append(getString(R.string.family_game_visits, visit));
        mInfo.setText(info.toString());
    }

    private void load() {
        mProgress.setVisibility(View.VISIBLE);
        OkHttpUtils.get(XddApp.SYSTEM_HOST + "s/games/" + mGameId).headers("Authorization", AccountDao.getAuthHeader())
                .tag(this).execute(new StringCallback() {
            @Override
            public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                try {
                    // A body without a "data" object leaves the screen as it was; a body that is
                    // not JSON is only logged.
                    JSONObject data = new JSONObject(s).optJSONObject("data");
                    if (data != null) {
                        show(data);
                    }
                } catch (JSONException e) {
                    LogUtils.e(TAG, "Bad game: " + s, e);
                }
            }

            @Override
            public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                // A 404 gets its own not-found message. Every other failure, including one with no
                // response, goes to onRequestFailed.
                if (response != null && response.code() == 404) {
                    activityToast.show(getString(R.string.family_game_not_found), Toast.LENGTH_SHORT);
                } else {
                    onRequestFailed(response, R.string.err_generic_network_exception);
                }
            }

            @Override
            public void onAfter(boolean isFromCache, String s, Call call, Response response, Exception e) {
                // Runs after both success and error, so the progress view always goes away.
                mProgress.setVisibility(View.GONE);
            }
        });
    }

    private void show(JSONObject data) {
        String name = data.optString("name");
        // An empty name in the response keeps the name already shown.
        if (name.length() > 0) {
            mName.setText(name);
        }
        int visit = data.optInt("visit");
        showInfo(data.optString("category"), data.optLong("createAt"), visit);
        mContent.setText(data.optString("content"));
        String image = data.optString("image");
        if (image.length() > 0) {
            // The image view is made visible only when the response names an image.
            mImage.setVisibility(View.VISIBLE);
            ImageLoader.load(DownloadedImageManager.getInstance(), image, ImageProtocol.Shrink.MEDIUM, mImage, this);
        }
        // The server counted this visit; the list's "most played" order reads the stored count.
        FamilyGame game = AbstractDao.getObject(FamilyGame.class, "id=? and account_id=?",
                new String[] { mGameId, AccountDao.getCurrentUserId() });
        // The stored game is written only when it exists and its count actually changed.
        if (game != null && game.visit != visit) {
            game.visit = visit;
            AbstractDao.update(game);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests tagged with this activity, including the one started by load.
        OkHttpUtils.getInstance().cancelTag(this);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        if (clicked == TitleActionBar.TitleButton.LEFT) {
            onBackPressed();
        }
    }
}
