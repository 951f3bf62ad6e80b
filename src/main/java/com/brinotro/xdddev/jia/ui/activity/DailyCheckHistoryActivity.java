/*
 * Fills in KidRecordsActivity's hooks for the daily-check records, passing "dailychecks" and the
 * empty text to its constructor. parse turns each JSON object into a DailyCheckReport for the
 * current account. show stores a page, then hands it to the DailyCheckHistoryAdapter, and
 * lastCreateAt gives the adapter's last displayed time to page further back. onCreate shows up to
 * PAGE_SIZE stored rows before load(false) asks the server. Tapping a row opens
 * HealthCheckDetailActivity.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.AbstractDao;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.entity.DailyCheckReport;
import com.brinotro.xdddev.jia.ui.adapter.DailyCheckHistoryAdapter;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.List;

/**
 * The kid's daily check-in and morning health checks, newest day first, paged back by date. The
 * rows are kept in the local table so the list shows at once the next time.
 */
public class DailyCheckHistoryActivity extends KidRecordsActivity<DailyCheckReport> {

    private DailyCheckHistoryAdapter mAdapter;

    public DailyCheckHistoryActivity() {
        super("dailychecks", R.string.daily_check_none);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_check_history);
        if (mInitViewFail) {
            return;
        }
        curTitle = getString(R.string.me_label_daily_check);
        mAdapter = new DailyCheckHistoryAdapter(this);
        // When initList fails, no click listener is set and nothing is loaded.
        if (!initList(R.id.daily_check_title, R.id.daily_check_list, R.id.daily_check_empty, mAdapter)) {
            return;
        }
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions include header views, so they are subtracted. Taps on a header or
                // past the end are ignored.
                int index = position - mListView.getHeaderViewsCount();
                if (index < 0 || index >= mAdapter.getCount()) {
                    return;
                }
                showHealthCheck(mAdapter.getItem(index));
            }
        });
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
        // The kid's user id travels in the name extra, with the status and description as stored
        // on the report.
        intent.putExtra("com.brinotro.xdddev.health_check_detail_activity.extras.name_text", mKidUserId);
        intent.putExtra("com.brinotro.xdddev.health_check_detail_activity.extras.state_text", report.healthStatus);
        intent.putExtra("com.brinotro.xdddev.health_check_detail_activity.extras.detail_text", report.healthDesc);
        intent.putExtra("com.brinotro.xdddev.jia.flag", true);
        startActivityWithTitle(intent, curTitle, curTitlePicId);
    }

    private List<DailyCheckReport> loadLocal() {
        // Only the current account's rows are read, newest date first, up to PAGE_SIZE of them.
        return AbstractDao.getAll(DailyCheckReport.class, false, "account_id=?",
                new String[] { AccountDao.getCurrentUserId() }, null, null, "date desc", String.valueOf(PAGE_SIZE));
    }

    @Override
    protected long lastCreateAt() {
        return mAdapter.getLastDisplayedCreateAt();
    }

    @Override
    protected void show(List<DailyCheckReport> reports, boolean more) {
        // Rows are written to storage before the adapter changes. A first page (more false)
        // replaces the stored days, and a later page adds to them.
        store(reports, !more);
        if (more) {
            mAdapter.appendItems(reports);
        } else {
            mAdapter.loadDailyReportData(reports);
        }
    }

    @Override
    protected DailyCheckReport parse(JSONObject o) {
        // The account id comes from the current user rather than the JSON, which scopes every
        // stored row to that account for loadLocal and store.
        return new DailyCheckReport(o.optString("id"), AccountDao.getCurrentUserId(),
                optText(o, "checkInUserId"), optText(o, "checkOutUserId"), calendar(o, "date"),
                optText(o, "classId"), calendar(o, "checkInDate"), calendar(o, "checkOutDate"),
                calendar(o, "checkHealthDate"), optText(o, "healthStatus"), optText(o, "healthDesc"));
    }

    /**
     * Null for a missing or empty value, so the adapter shows "--" for a day without a check.
     */
    private static String optText(JSONObject o, String key) {
        // isNull is checked first because org.json's optString returns the text "null" for a JSON
        // null.
        String v = o.isNull(key) ? null : o.optString(key, null);
        return v != null && v.length() > 0 ? v : null;
    }

    private static Calendar calendar(JSONObject o, String key) {
        // A missing, zero or negative time all become null.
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
            // Deleting by id before inserting means a row fetched twice, for example in
            // overlapping pages, is kept only once.
            AbstractDao.deleteAll(DailyCheckReport.class, "account_id=? and id=?", new String[] { accountId, r.id });
            AbstractDao.insert(r);
        }
    }
}
