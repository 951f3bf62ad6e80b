package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AbstractDao;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.DailyCheckReport;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.DailyCheckHistoryAdapter;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.views.PullToRefreshListView;
import com.brinotro.xdddev.jia.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The kid's daily check-in and morning health checks, newest day first, paged back by date. The
 * rows are kept in the local table so the list shows at once the next time.
 */
public class DailyCheckHistoryActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    private static final String TAG = "DailyCheckHistoryActivity";

    private static final int PAGE_SIZE = 20;

    private PullToRefreshListView mListView;
    private TextView mEmptyText;
    private DailyCheckHistoryAdapter mAdapter;
    private String mKidUserId;
    private boolean mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_check_history);
        if (mInitViewFail) {
            return;
        }
        curTitle = getString(R.string.me_label_daily_check);
        TitleActionBar titleBar = (TitleActionBar) findViewById(R.id.daily_check_title);
        titleBar.setTitleActionBarListener(this);
        titleBar.setTitleActionBar(3, preTitle != null ? preTitle : getString(R.string.common_back), preTitlePicId,
                curTitle, null);

        mEmptyText = (TextView) findViewById(R.id.daily_check_empty);
        mListView = (PullToRefreshListView) findViewById(R.id.daily_check_list);
        mAdapter = new DailyCheckHistoryAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setPullRefreshEnable(true);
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
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int index = position - mListView.getHeaderViewsCount();
                if (index < 0 || index >= mAdapter.getCount()) {
                    return;
                }
                showHealthCheck(mAdapter.getItem(index));
            }
        });

        Profile profile = ProfileDao.getCurrent();
        mKidUserId = profile != null ? profile.kidUserId : null;
        if (mKidUserId == null || mKidUserId.length() == 0) {
            mEmptyText.setText("还没有添加孩子");
            mEmptyText.setVisibility(View.VISIBLE);
            mListView.setPullRefreshEnable(false);
            return;
        }
        mAdapter.loadDailyReportData(loadLocal());
        mAdapter.notifyDataSetChanged();
        load(false);
    }

    /**
     * Only days the kid was checked in carry a health check worth opening.
     */
    private void showHealthCheck(DailyCheckReport report) {
        if (report == null || !mKidUserId.equals(report.checkInUserId)) {
            return;
        }
        Intent intent = new Intent(this, HealthCheckDetailActivity.class);
        intent.putExtra("com.brinotro.xdddev.health_check_detail_activity.extras.name_text", mKidUserId);
        intent.putExtra("com.brinotro.xdddev.health_check_detail_activity.extras.state_text", report.healthStatus);
        intent.putExtra("com.brinotro.xdddev.health_check_detail_activity.extras.detail_text", report.healthDesc);
        intent.putExtra("com.brinotro.xdddev.jia.flag", true);
        startActivityWithTitle(intent, curTitle, curTitlePicId);
    }

    private List<DailyCheckReport> loadLocal() {
        return AbstractDao.getAll(DailyCheckReport.class, false, "account_id=?",
                new String[] { AccountDao.getCurrentUserId() }, null, null, "date desc", String.valueOf(PAGE_SIZE));
    }

    /**
     * more: the page before the last day shown; otherwise the newest page, replacing the list.
     */
    private void load(final boolean more) {
        if (mLoading) {
            return;
        }
        mLoading = true;
        String url = XddApp.SYSTEM_HOST + "s/kids/" + mKidUserId + "/dailychecks?count=" + PAGE_SIZE;
        long before = mAdapter.getLastDisplayedCreateAt();
        if (more && before > 0) {
            url += "&before=" + before;
        }
        OkHttpUtils.get(url).headers("Authorization", AccountDao.getAuthHeader()).tag(this).execute(new StringCallback() {
            @Override
            public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                List<DailyCheckReport> reports;
                try {
                    reports = parseReports(new JSONObject(s).optJSONArray("data"));
                } catch (JSONException e) {
                    LogUtils.e(TAG, "Bad daily checks: " + s, e);
                    reports = new ArrayList<DailyCheckReport>();
                }
                store(reports, !more);
                if (more) {
                    mAdapter.appendItems(reports);
                } else {
                    mAdapter.loadDailyReportData(reports);
                }
                mAdapter.notifyDataSetChanged();
                mListView.setPullLoadEnable(reports.size() >= PAGE_SIZE);
            }

            @Override
            public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                if (response != null && response.code() == 401) {
                    onException(401, null, -1);
                } else {
                    activityToast.show(R.string.err_generic_network_exception, android.widget.Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onAfter(boolean isFromCache, String s, Call call, Response response, Exception e) {
                mLoading = false;
                mListView.stopRefresh();
                mListView.stopLoadMore();
                if (mAdapter.getCount() == 0) {
                    mEmptyText.setText("暂无考勤记录");
                    mEmptyText.setVisibility(View.VISIBLE);
                } else {
                    mEmptyText.setVisibility(View.GONE);
                }
            }
        });
    }

    private List<DailyCheckReport> parseReports(JSONArray data) {
        List<DailyCheckReport> reports = new ArrayList<DailyCheckReport>();
        if (data == null) {
            return reports;
        }
        String accountId = AccountDao.getCurrentUserId();
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.optJSONObject(i);
            if (o == null) {
                continue;
            }
            DailyCheckReport r = new DailyCheckReport(o.optString("id"), accountId,
                    optText(o, "checkInUserId"), optText(o, "checkOutUserId"), calendar(o, "date"),
                    optText(o, "classId"), calendar(o, "checkInDate"), calendar(o, "checkOutDate"),
                    calendar(o, "checkHealthDate"), optText(o, "healthStatus"), optText(o, "healthDesc"));
            reports.add(r);
        }
        return reports;
    }

    /**
     * Null for a missing or empty value, so the adapter shows "--" for a day without a check.
     */
    private static String optText(JSONObject o, String key) {
        String v = o.isNull(key) ? null : o.optString(key, null);
        return v != null && v.length() > 0 ? v : null;
    }

    private static Calendar calendar(JSONObject o, String key) {
        long ms = o.optLong(key, 0);
        if (ms <= 0) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c;
    }

    /**
     * A fresh first page replaces the stored days (an account has one kid); older pages are added.
     */
    private void store(List<DailyCheckReport> reports, boolean replace) {
        String accountId = AccountDao.getCurrentUserId();
        if (replace) {
            AbstractDao.deleteAll(DailyCheckReport.class, "account_id=?", new String[] { accountId });
        }
        for (DailyCheckReport r : reports) {
            AbstractDao.deleteAll(DailyCheckReport.class, "account_id=? and id=?", new String[] { accountId, r.id });
            AbstractDao.insert(r);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OkHttpUtils.getInstance().cancelTag(this);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        if (clicked == TitleActionBar.TitleButton.LEFT) {
            onBackPressed();
        }
    }
}
