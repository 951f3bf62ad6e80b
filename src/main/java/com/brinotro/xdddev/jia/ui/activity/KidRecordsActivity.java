/*
 * Base class for screens that list one kind of record about the current account's kid. A subclass
 * passes its path segment and empty message to the constructor, calls initList during setup, and
 * supplies parse, show and lastCreateAt. load fetches one page as JSON and parses each object in
 * "data". It hands the page to show, then updates paging and the empty text. Refresh asks for the
 * newest page, while load-more asks for records before the last createAt shown. One request runs
 * at a time, and requests are tagged with the activity so onDestroy can cancel them.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.views.PullToRefreshListView;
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
 * A list of what the school keeps of the kid (s/kids/&lt;kid&gt;/&lt;records&gt;), newest first, pulled
 * to refresh and paged back by date.
 */
public abstract class KidRecordsActivity<T> extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Sent as count. A page that comes back this full turns load-more on.
     */
    protected static final int PAGE_SIZE = 20;

    private final String mRecords;
    private final int mNoneText;
    protected PullToRefreshListView mListView;
    private TextView mEmptyText;
    private BaseAdapter mAdapter;
    protected String mKidUserId;
    /**
     * True from the start of a request until onAfter. Pulls that arrive meanwhile are dropped.
     */
    private boolean mLoading;

    /**
     * records: the path under the kid; noneText: what the list says when the kid has none.
     */
    protected KidRecordsActivity(String records, int noneText) {
        mRecords = records;
        mNoneText = noneText;
    }

    /**
     * Sets up the title bar with curTitle, the list with the adapter and the empty text; false
     * when the account has no kid, which the empty text then says.
     */
    protected boolean initList(int titleId, int listId, int emptyId, BaseAdapter adapter) {
        TitleActionBar titleBar = (TitleActionBar) findViewById(titleId);
        titleBar.setTitleActionBarListener(this);
        titleBar.setTitleActionBar(3, preTitle != null ? preTitle : getString(R.string.common_back), preTitlePicId,
                curTitle, null);

        mEmptyText = (TextView) findViewById(emptyId);
        mListView = (PullToRefreshListView) findViewById(listId);
        mAdapter = adapter;
        mListView.setAdapter(adapter);
        // Load-more stays off until a full page has arrived.
        mListView.setPullLoadEnable(false);
        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load(false);
            }

            @Override
            public void onLoadMore() {
                load(true);
            }
        });

        Profile profile = ProfileDao.getCurrent();
        mKidUserId = profile != null ? profile.kidUserId : null;
        // Without a kid id no URL can be built, so pull-to-refresh is turned off. Callers should
        // load only after a true return, because load puts mKidUserId into the URL.
        if (mKidUserId == null || mKidUserId.length() == 0) {
            mEmptyText.setText(R.string.kid_records_no_kid);
            mEmptyText.setVisibility(View.VISIBLE);
            mListView.setPullRefreshEnable(false);
            return false;
        }
        return true;
    }

    /** The createAt of the last record shown, 0 when none. */
    protected abstract long lastCreateAt();

    /**
     * Called once for each non-null object in the "data" array, in array order.
     */
    protected abstract T parse(JSONObject o);

    /** more: the page holds older records, added after the list; otherwise it replaces the list. */
    protected abstract void show(List<T> page, boolean more);

    /**
     * more: the page before the last record shown; otherwise the newest page, replacing the list.
     */
    protected void load(final boolean more) {
        // Drops this call while another request is running, whether it is a refresh or a
        // load-more.
        if (mLoading) {
            return;
        }
        mLoading = true;
        // E.g. kid "k1" and records "notes" give SYSTEM_HOST + "s/kids/k1/notes?count=20".
        String url = XddApp.SYSTEM_HOST + "s/kids/" + mKidUserId + "/" + mRecords + "?count=" + PAGE_SIZE;
        long before = lastCreateAt();
        // before is added only for a load-more with a record on screen. A load-more on an empty
        // list fetches the newest page, but show still receives more=true.
        if (more && before > 0) {
            url += "&before=" + before;
        }
        OkHttpUtils.get(url).headers("Authorization", AccountDao.getAuthHeader()).tag(this).execute(new StringCallback() {
            @Override
            public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                List<T> page = new ArrayList<T>();
                try {
                    JSONArray data = new JSONObject(s).optJSONArray("data");
                    // A missing "data" array gives an empty page, which is still passed to show. A
                    // refresh therefore clears the list.
                    for (int i = 0; data != null && i < data.length(); i++) {
                        JSONObject o = data.optJSONObject(i);
                        if (o != null) {
                            page.add(parse(o));
                        }
                    }
                } catch (JSONException e) {
                    LogUtils.e(getClass().getSimpleName(), "Bad " + mRecords + ": " + s, e);
                    // On unparsable JSON the list and the load-more setting are left as they were.
                    return;
                }
                show(page, more);
                mAdapter.notifyDataSetChanged();
                // A short page means no older records remain. E.g. 20 of 20 keeps load-more on,
                // and 7 turns it off.
                mListView.setPullLoadEnable(page.size() >= PAGE_SIZE);
            }

            @Override
            public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                // Failures go to the base class with the generic network message.
                onRequestFailed(response, R.string.err_generic_network_exception);
            }

            @Override
            public void onAfter(boolean isFromCache, String s, Call call, Response response, Exception e) {
                // Clears the loading flag and stops both pull indicators once the request has
                // ended, after a response or after an error.
                mLoading = false;
                mListView.stopRefresh();
                mListView.stopLoadMore();
                // Checks the adapter's total rather than this page, so the empty text reflects
                // what show left in the list.
                if (mAdapter.getCount() == 0) {
                    mEmptyText.setText(mNoneText);
                    mEmptyText.setVisibility(View.VISIBLE);
                } else {
                    mEmptyText.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests tagged with this activity, so no callback touches its views after it is
        // destroyed.
        OkHttpUtils.getInstance().cancelTag(this);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        if (clicked == TitleActionBar.TitleButton.LEFT) {
            onBackPressed();
        }
    }
}
