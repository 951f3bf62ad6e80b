package com.brinotro.xdddev.jia.ui.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.UserDao;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The teachers' evaluations of the kid (for families bound to a school), newest first, paged back
 * by date.
 */
public class EvaluationActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    private static final String TAG = "EvaluationActivity";

    private static final int PAGE_SIZE = 20;

    private PullToRefreshListView mListView;
    private TextView mEmptyText;
    private final EvaluationAdapter mAdapter = new EvaluationAdapter();
    private String mKidUserId;
    private boolean mLoading;

    private static class Evaluation {
        String teacherName;
        long createAt;
        int stars;
        String category;
        String content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluation);
        if (mInitViewFail) {
            return;
        }
        curTitle = "成长评价";
        TitleActionBar titleBar = (TitleActionBar) findViewById(R.id.evaluation_title);
        titleBar.setTitleActionBarListener(this);
        titleBar.setTitleActionBar(3, preTitle != null ? preTitle : getString(R.string.common_back), preTitlePicId,
                curTitle, null);

        mEmptyText = (TextView) findViewById(R.id.evaluation_empty);
        mListView = (PullToRefreshListView) findViewById(R.id.evaluation_list);
        mListView.setAdapter(mAdapter);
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
        if (mKidUserId == null || mKidUserId.length() == 0) {
            mEmptyText.setText("还没有添加孩子");
            mEmptyText.setVisibility(View.VISIBLE);
            mListView.setPullRefreshEnable(false);
            return;
        }
        load(false);
    }

    private void load(final boolean more) {
        if (mLoading) {
            return;
        }
        mLoading = true;
        String url = XddApp.SYSTEM_HOST + "s/kids/" + mKidUserId + "/evaluations?count=" + PAGE_SIZE;
        if (more && !mAdapter.items.isEmpty()) {
            url += "&before=" + mAdapter.items.get(mAdapter.items.size() - 1).createAt;
        }
        OkHttpUtils.get(url).headers("Authorization", AccountDao.getAuthHeader()).tag(this).execute(new StringCallback() {
            @Override
            public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                List<Evaluation> page = new ArrayList<Evaluation>();
                try {
                    JSONArray data = new JSONObject(s).optJSONArray("data");
                    for (int i = 0; data != null && i < data.length(); i++) {
                        JSONObject o = data.optJSONObject(i);
                        if (o != null) {
                            page.add(parse(o));
                        }
                    }
                } catch (JSONException e) {
                    LogUtils.e(TAG, "Bad evaluations: " + s, e);
                }
                if (!more) {
                    mAdapter.items.clear();
                }
                mAdapter.items.addAll(page);
                mAdapter.notifyDataSetChanged();
                mListView.setPullLoadEnable(page.size() >= PAGE_SIZE);
            }

            @Override
            public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                if (response != null && response.code() == 401) {
                    onException(401, null, -1);
                } else {
                    activityToast.show(R.string.err_generic_network_exception, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onAfter(boolean isFromCache, String s, Call call, Response response, Exception e) {
                mLoading = false;
                mListView.stopRefresh();
                mListView.stopLoadMore();
                if (mAdapter.getCount() == 0) {
                    mEmptyText.setText("老师还没有评价哦~");
                    mEmptyText.setVisibility(View.VISIBLE);
                } else {
                    mEmptyText.setVisibility(View.GONE);
                }
            }
        });
    }

    private static Evaluation parse(JSONObject o) {
        Evaluation e = new Evaluation();
        e.teacherName = o.optString("teacherName");
        if (e.teacherName.length() == 0 && o.optString("teacherId").length() > 0) {
            e.teacherName = UserDao.getUserNameById(o.optString("teacherId"));
        }
        e.createAt = o.optLong("createAt");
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
                convertView = LayoutInflater.from(EvaluationActivity.this).inflate(android.R.layout.simple_list_item_2,
                        parent, false);
            }
            Evaluation e = getItem(position);
            StringBuilder head = new StringBuilder();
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
