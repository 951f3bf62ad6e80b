/*
 * Fills in KidRecordsActivity's hooks for the teachers' evaluations, backed by an inner adapter
 * that draws two-line rows. parse turns each JSON object into an Evaluation. show clears the list
 * for a fresh first page and appends otherwise, and lastCreateAt gives the oldest shown time for
 * the next request. Nothing is stored locally, so the list is empty until the first load returns.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.UserDao;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The teachers' evaluations of the kid (for families bound to a school), newest first, paged back
 * by date.
 */
public class EvaluationActivity extends KidRecordsActivity<EvaluationActivity.Evaluation> {

    /**
     * Built with the activity, so it already exists when onCreate passes it to initList.
     */
    private final EvaluationAdapter mAdapter = new EvaluationAdapter();

    static class Evaluation {
        String teacherName;
        long createAt;
        int stars;
        String category;
        String content;
    }

    public EvaluationActivity() {
        super("evaluations", R.string.evaluation_none);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluation);
        if (mInitViewFail) {
            return;
        }
        curTitle = getString(R.string.evaluation_title);
        if (initList(R.id.evaluation_title, R.id.evaluation_list, R.id.evaluation_empty, mAdapter)) {
            load(false);
        }
    }

    @Override
    protected long lastCreateAt() {
        // The last item is the oldest one shown and is used as the paging point; 0 when nothing
        // has been shown.
        return mAdapter.items.isEmpty() ? 0 : mAdapter.items.get(mAdapter.items.size() - 1).createAt;
    }

    @Override
    protected void show(List<Evaluation> page, boolean more) {
        if (!more) {
            mAdapter.items.clear();
        }
        mAdapter.items.addAll(page);
    }

    @Override
    protected Evaluation parse(JSONObject o) {
        Evaluation e = new Evaluation();
        e.teacherName = o.optString("teacherName");
        // A blank teacherName falls back to the locally stored user name for teacherId. With no
        // teacherId it stays blank.
        if (e.teacherName.length() == 0 && o.optString("teacherId").length() > 0) {
            e.teacherName = UserDao.getUserNameById(o.optString("teacherId"));
        }
        e.createAt = o.optLong("createAt");
        // Clamped to 0 through 5: a value of 7 becomes 5 and -2 becomes 0.
        e.stars = Math.max(0, Math.min(5, o.optInt("stars")));
        e.category = o.optString("category");
        e.content = o.optString("content");
        return e;
    }

    private class EvaluationAdapter extends BaseAdapter {

        final List<Evaluation> items = new ArrayList<Evaluation>();
        private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Evaluation getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Uses the platform two-line row: text1 holds the heading and text2 the content.
                convertView = LayoutInflater.from(EvaluationActivity.this).inflate(android.R.layout.simple_list_item_2,
                        parent, false);
            }
            Evaluation e = getItem(position);
            StringBuilder head = new StringBuilder();
            // An empty category omits the brackets. Stars only appear when above 0, and 3 stars
            // draws three filled stars and two empty ones.
            if (e.category.length() > 0) {
                head.append('[').append(e.category).append("] ");
            }
            head.append(e.teacherName).append("  ").append(mFormat.format(new Date(e.createAt)));
            if (e.stars > 0) {
                head.append("  ");
                for (int i = 0; i < 5; i++) {
                    head.append(i < e.stars ? '★' : '☆');
                }
            }
            TextView title = (TextView) convertView.findViewById(android.R.id.text1);
            title.setText(head.toString());
            title.setTextColor(getResources().getColor(R.color.black));
            TextView content = (TextView) convertView.findViewById(android.R.id.text2);
            content.setText(e.content);
            content.setTextColor(getResources().getColor(R.color.gray_black));
            return convertView;
        }
    }
}
