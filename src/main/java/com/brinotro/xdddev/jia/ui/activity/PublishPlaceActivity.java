/*
 * Lets the user pick a place and hands it back to the calling screen as the activity result,
 * always under the extra key "com.brinotro.xdddev.jia.Object". On creation it wires a search box,
 * a list of stored places loaded through AbstractDao, and a footer row for creating a new place,
 * then starts a LocatingTask. When a position arrives it stores the coordinates and runs a search
 * with an empty query. Typing runs keyword searches through SearchTask, each delayed and numbered
 * so that only the newest finished search reloads the list. Worker threads and the UI thread share
 * flags and counters guarded by the lock objects declared below. Tapping a row, confirming a new
 * place in a footer dialog, or getting RESULT_OK back from the map screen ends the activity with
 * that place.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AbstractDao;
import com.brinotro.xdddev.jia.entity.PointsOfInterest;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.POIProtocol;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.util.AppLocationManager;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 添加地点Activity
 * 
 */
public class PublishPlaceActivity extends BaseActivity {

    private static final String TAG = PublishPlaceActivity.class.getSimpleName();

    /** 地点名称输入框 */
    private EditText         mSearchBox;

    /** 点击图标跳转地图时记录地点 */
    private PointsOfInterest mClickPoi;

    /** 地点列表 */
    private ListView         mListView;

    /** 地点列表的适配器 */
    private PlacesAdapter    mAdapter;

    /** 搜索地点用的进度条 */
    private ProgressBar      mProgressBar;

    /**
     * Footer row appended to the list. Tapping it offers to create a new place from the current
     * query or from a typed name. It stays hidden until setupFooterView finds a valid latitude.
     */
    private View             mFooterView;

    /**
     * Text inside the footer; setupFooterView fills it with either the query-based hint or the
     * prompt to enter the current place.
     */
    private TextView         mFooterText;

    /** 当前查询关键字 */
    private String           mQuery;

    /**
     * 10000 lies outside the latitude range -90..90, so every check of the form mLatitude <= 90 &&
     * mLatitude >= -90 reads it as "no position yet". The locating callback replaces it with real
     * values, or resets it to 10000 when position data is incomplete.
     */
    private float            mLatitude         = 10000, mLongitude = 10000;

    /** 保护isSearching的锁 */
    private Object           SEARCH_LOCK       = new Object();

    /** 当前有来自搜索的进度条吗？使用时务必锁定SEARCH_LOCK */
    private boolean          isSearching       = false;

    /** 第几次搜索，用于判断当前显示前一次还是后一次请求结果 */
    private Object           GENERATION_LOCK   = new Object();

    /**
     * Incremented under GENERATION_LOCK each time a SearchTask gets past its start delay, and
     * copied into that task. For example, tasks A and B receive 1 and 2; if A completes after B, 1
     * != 2 and A's result is not shown.
     */
    private long             searchGeneration  = 0;

    /**
     * Thread of the most recent search. cancelLastSearch interrupts it before a new search starts
     * or when the box is emptied.
     */
    private TaskUtil.TaskThread searchingThread;

    /**
     * Guards requestCount, which the UI thread changes from several search completions.
     */
    private Object           REQUEST_LOCK      = new Object();

    /**
     * Number of search progress displays still open. displayProgressBar adds one, hideProgressBar
     * removes one (never going below zero), and the bar is hidden only when the count reaches
     * zero.
     */
    private int              requestCount      = 0;

    /** 防止在数据更新和onItemClick冲突 */
    private Object           RELOAD_LOCK       = new Object();

    /**
     * Guards locating and locatingThread, which are written by the task thread, by the UI-thread
     * callback and by onStop.
     */
    private Object           LOCATE_LOCK       = new Object();

    /**
     * True while a LocatingTask is running. It is set in LocatingTask.execute and cleared either
     * by the result callback on the UI thread or by onStop.
     */
    private boolean          locating;

    /**
     * Thread running the current LocatingTask. onStop interrupts it, and the result callback sets
     * it back to null.
     */
    private TaskUtil.TaskThread locatingThread;

    private AppLocationManager    locManager;

    /**
     * All view setup, listener wiring and locating are skipped when mInitViewFail is set after
     * setContentView; in that case every field set here stays null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish_place_activity);
        if (!mInitViewFail) {
            TitleActionBar titleBar = (TitleActionBar) findViewById(R.id.title_bar);
            curTitle = getString(R.string.publish_place_title);
            // Only the LEFT title button does anything, and it behaves like the system back key,
            // so no result is set.
            titleBar.setTitleActionBar(3,
                    preTitle, preTitlePicId, curTitle, 0, null, 0);
            titleBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {

                @Override
                public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
                    if (clicked == TitleActionBar.TitleButton.LEFT) {
                        onBackPressed();
                    }
                }
            });

            // 设置地点的文本框提示和回车事件
            mSearchBox = (EditText) findViewById(R.id.search_box);
            // Overlay on top of the search box. Tapping it hides the overlay and moves focus into
            // the box.
            final RelativeLayout rl_search_Text = (RelativeLayout) findViewById(R.id.rl_seach_text);
            rl_search_Text.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    rl_search_Text.setVisibility(View.GONE);
                    mSearchBox.requestFocus();
                }
            });
            // Any focus change, whether focus is gained or lost, hides the overlay for good,
            // because nothing here shows it again.
            mSearchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    rl_search_Text.setVisibility(View.GONE);
                }
            });
            // If the box already holds text when the screen is built, the overlay would cover it,
            // so it is hidden at once.
            if (mSearchBox.getText().toString().length() > 0) {
                rl_search_Text.setVisibility(View.GONE);
            }
            // The IME search action runs a search with the trimmed text, even if that text is
            // empty. The listener returns true only for that action, so other editor actions keep
            // their default handling.
            mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    rl_search_Text.setVisibility(View.GONE);
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String query = "";
                        if (v.getText() != null) {
                            query = v.getText().toString().trim();
                        }
                        PublishPlaceActivity.this.mQuery = query;
                        doSearch(query);
                        handled = true;
                    }
                    return handled;
                }
            });
            // Every edit starts a new search with the trimmed text. Because each SearchTask first
            // sleeps for one second and the previous task is interrupted, fast typing only sends
            // the last query to the network. Clearing the box cancels the pending search and hides
            // the footer.
            mSearchBox.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    String query = "";
                    if (s != null) {
                        query = s.toString().trim();
                    }
                    if (query.length() > 0) {
                        PublishPlaceActivity.this.mQuery = query;
                        doSearch(query);
                    } else {
                        cancelLastSearch();
                        PublishPlaceActivity.this.mQuery = "";
                        // Hiding the footer is posted through XddApp.handler instead of done
                        // directly inside the text callback.
                        XddApp.handler.post(new Runnable() {

                            @Override
                            public void run() {
                                mFooterView.setVisibility(View.GONE);
                            }
                        });
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            // 设置地点列表
            mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
            // Inflated without a parent because ListView.addFooterView attaches it later. It uses
            // the application context taken from XddApp.
            mFooterView = LayoutInflater.from(
                    XddApp.context).inflate(
                            R.layout.publish_place_list_item_create,
                    null);
            mFooterText = (TextView) mFooterView.findViewById(R.id.create_place_description);
            mFooterView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // There are two paths. With a query, a confirmation dialog creates a place
                    // named after the query. Without one, a dialog with its own EditText asks for
                    // a name.
                    if (mQuery != null && mQuery.length() > 0) {
                        String title =
                                String.format(getResources().getString(
                                        R.string.publish_place_add_alert_title), mQuery);
                        new AlertDialog.Builder(PublishPlaceActivity.this).setTitle(title)
                                .setNeutralButton(R.string.common_ok,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The new place takes the coordinates held at this
                                                // moment and an empty address. Only the name comes
                                                // from user input.
                                                PointsOfInterest poi = new PointsOfInterest();
                                                poi.name = mQuery;
                                                poi.latitude = mLatitude;
                                                poi.longitude = mLongitude;
                                                poi.address = "";
                                                Intent intent = new Intent();
                                                // The same extra key is used on every path that
                                                // returns a place, so the caller reads one key.
                                                intent.putExtra("com.brinotro.xdddev.jia.Object", poi);
                                                setResult(RESULT_OK, intent);
                                                finish();
                                                dialog.dismiss();
                                            }
                                        }).setNegativeButton(R.string.common_cancel,
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                            int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();
                    } else {
                        final EditText editor = new EditText(PublishPlaceActivity.this);
                        new AlertDialog.Builder(PublishPlaceActivity.this).setTitle(
                                R.string.publish_place_input_current).setView(editor)
                                .setNegativeButton(R.string.common_cancel,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).setPositiveButton(R.string.common_ok,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Editable editable = editor.getText();
                                                // Blank input sets no result and leaves the activity
                                                // open; the user can tap the footer again.
                                                if (editable != null
                                                        && editable.toString().length() != 0) {
                                                    PointsOfInterest poi = new PointsOfInterest();
                                                    poi.name = editable.toString();
                                                    poi.latitude = mLatitude;
                                                    poi.longitude = mLongitude;
                                                    poi.address = "";
                                                    Intent intent = new Intent();
                                                    intent.putExtra("com.brinotro.xdddev.jia.Object", poi);
                                                    setResult(RESULT_OK, intent);
                                                    finish();
                                                    dialog.dismiss();
                                                }
                                            }
                                        }).show();
                    }
                }
            });
            // The footer starts hidden and appears only after a finished search calls
            // setupFooterView with a valid position.
            mFooterView.setVisibility(View.GONE);
            mAdapter = new PlacesAdapter();
            mListView = (ListView) findViewById(R.id.place_list);
            // The footer is added before setAdapter so the list wraps the adapter together with
            // the footer row.
            mListView.addFooterView(mFooterView);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Reading the chosen item under RELOAD_LOCK keeps a search completion from
                    // swapping the adapter's list between the click and getItem.
                    synchronized (RELOAD_LOCK) {
                        Intent intent = new Intent();
                        intent.putExtra("com.brinotro.xdddev.jia.Object",
                                mAdapter.getItem(position));
                        setResult(RESULT_OK, intent);
                        finish();
                        return;
                    }
                }
            });

            // locating is reset before startLocating so its early-return check does not block the
            // first attempt.
            locManager = AppLocationManager.getInstance();
            locating = false;

            startLocating();
        }
    }

    /**
     * Returns early if a locating task is already running. Otherwise it starts LocatingTask on a
     * TaskUtil thread with no completion callback, because results come through the location
     * listener, and shows a progress bar tied to that thread.
     */
    private void startLocating() {
        synchronized (LOCATE_LOCK) {
            if (locating) {
                return;
            }
        }
        locatingThread = TaskUtil.executeProtocol(new LocatingTask(), null);
        startProgressBar(R.string.processing_location, locatingThread);
    }

    /**
     * Interrupts locating only when its thread is still alive. Clearing locating lets a later
     * startLocating run again.
     */
    @Override
    protected void onStop() {
        synchronized (LOCATE_LOCK) {
            if (locating && locatingThread != null && locatingThread.isAlive()) {
                locatingThread.interrupt();
                locating = false;
            }
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only RESULT_OK with request code 12, the code startPlaceActivity uses, is handled. It
     * returns mClickPoi, the place whose map icon was tapped. Every other code or result is
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 12: {
                        Intent intent = new Intent();
                        intent.putExtra("com.brinotro.xdddev.jia.Object", mClickPoi);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                        break;
                }
        }
    }

    /**
     * Shows the footer only when the latitude is valid. The text depends on mQuery: a formatted
     * add hint when it is non-empty, otherwise the prompt to enter the current place. With
     * mLatitude at 10000 the footer is hidden whatever the query is.
     */
    private void setupFooterView() {
        if (mLatitude <= 90 && mLatitude >= -90) {
            String desc;
            if (mQuery != null && mQuery.length() > 0) {
                desc = String.format(getResources().getString(R.string.publish_place_add_hint),
                        mQuery);
            } else {
                desc = getString(R.string.publish_place_input_current);
            }
            mFooterText.setText(desc);
            mFooterView.setVisibility(View.VISIBLE);
        } else {
            mFooterView.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels the previous search first, so at most one SearchTask waits in its delay at a time.
     * The task's own onSearchDone is passed as the completion, so it can compare that task's
     * generation and query.
     */
    private void doSearch(final String q) {
        cancelLastSearch();
        final SearchTask task = new SearchTask(q);
        searchingThread = TaskUtil.executeProtocol(task, task.onSearchDone);
        registerThread(searchingThread);
    }

    /**
     * Only interrupts the thread. If the interrupt arrives during the one-second Thread.sleep, it
     * throws InterruptedException and the task never sends its request.
     */
    private void cancelLastSearch() {
        if (searchingThread != null && searchingThread.isAlive()) {
            searchingThread.interrupt();
        }
    }

    /**
     * Called on the UI thread from a SearchTask. Every call must later be matched by one call to
     * hideProgressBar.
     */
    private void displayProgressBar() {
        synchronized (REQUEST_LOCK) {
            requestCount++;
        }
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Example: two searches show the bar, so the count is 2. The first completion brings it to 1
     * and the bar stays visible. The second brings it to 0 and the bar is hidden. Clamping at zero
     * absorbs extra hides.
     */
    private void hideProgressBar() {
        boolean needHide = false;
        synchronized (REQUEST_LOCK) {
            requestCount--;
            if (requestCount < 0) {
                requestCount = 0;
            }
            if (requestCount == 0) {
                needHide = true;
            }
        }
        if (needHide) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /** 进入地点画面 */
    private void startPlaceActivity(PointsOfInterest poi) {
        // Locale.US keeps a period as the decimal separator in %f, which prints six decimals. For
        // example, latitude 31.2, longitude 121.5 and name Cafe give
        // geo:31.200000,121.500000?q=Cafe.
        String paramLoc =
                String.format(Locale.US, "geo:%f,%f?q=%s", poi.latitude, poi.longitude, poi.name);
        Intent intent = new Intent(this, PlaceActivity.class);
        intent.putExtra("com.brinotro.xdddev.jia.String", paramLoc);
        intent.putExtra("com.brinotro.xdddev.jia.flag", 0);
        intent.putExtra("com.brinotro.xdddev.jia.Type", true);
        // Request code 12 is the one onActivityResult checks; mClickPoi has already been set by
        // the map icon's listener.
        startActivityForResultWithTitle(intent, 12, curTitle,
                curTitlePicId);
    }
    /**
     * Shows every stored PointsOfInterest record rather than the search response itself. A
     * successful, current search refreshes it by calling reload.
     */
    private class PlacesAdapter extends BaseAdapter {

        private List<PointsOfInterest> mPlaceList = new ArrayList<PointsOfInterest>();

        public PlacesAdapter() {
            reload();
        }

        public void reload() {
            // Replaces the whole list with the stored records and tells the ListView to redraw.
            // onSearchDone calls this under RELOAD_LOCK.
            mPlaceList = AbstractDao.getAll(PointsOfInterest.class);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mPlaceList.size();
        }

        @Override
        public PointsOfInterest getItem(int position) {
            return mPlaceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id because the records carry no id used here.
            return position;
        }

        /**
         * Reuses convertView when one is offered. The address line is hidden when the address is
         * null or empty. The map icon is tagged with this row's place, so its listener opens the
         * place shown now and not one from an earlier use of the recycled view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(
                        XddApp.context).inflate(
                                R.layout.publish_place_list_item, parent, false);
            }
            TextView name = (TextView) view.findViewById(R.id.place_name);
            TextView addr = (TextView) view.findViewById(R.id.place_footer);
            ImageView iv_map = (ImageView) view.findViewById(R.id.iv_map_indicate);
            PointsOfInterest poi = mPlaceList.get(position);

            name.setText(poi.name);
            if (poi.address == null || poi.address.length() <= 0) {
                addr.setVisibility(View.GONE);
            } else {
                addr.setVisibility(View.VISIBLE);
                addr.setText(poi.address);
            }

            iv_map.setTag(poi);
            iv_map.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PointsOfInterest poi = (PointsOfInterest) v.getTag();
                    if (poi != null) {
                        mClickPoi = poi;
                        startPlaceActivity(poi);
                    }
                }
            });
            return view;
        }
    }

    /**
     * Runs one place search for the query it was built with. execute runs on a TaskUtil worker
     * thread, and onSearchDone is its completion. The generation and progressBarShown fields
     * connect the two.
     */
    private class SearchTask extends AbstractTask {

        private POIProtocol searchProtocol;

        private String      mCurQuery;

        public SearchTask(String query) {
            this.mCurQuery = query;
        }

        /**
         * One second of waiting before any request, so that each keystroke's task can be
         * interrupted before it reaches the network.
         */
        private static final long SEARCH_START_DELAY = 1000;

        /**
         * Assigned only after the delay and cancel check, so tasks cancelled while sleeping never
         * use up a generation number.
         */
        private long              generation;

        /**
         * Set on the UI thread once this task has added to requestCount, so the completion only
         * subtracts what this task added.
         */
        private boolean           progressBarShown   = false;

        @Override
        public void execute() throws Exception {
            searchProtocol = null;
            if (mLatitude <= 90 && mLatitude >= -90) {
                if (mCurQuery != null && mCurQuery.length() > 0) {
                    // 有关键字，关键字加当前位置搜索
                    searchProtocol = new POIProtocol(1, mLatitude, mLongitude,
                            mCurQuery);
                } else {
                    // 没有关键字，纯粹当前位置搜索
                    mCurQuery = "";
                    searchProtocol = new POIProtocol(mLatitude, mLongitude);
                }
            } else {
                // 根本没有位置，仅以关键字搜索
                if (mCurQuery != null && mCurQuery.length() > 0) {
                    searchProtocol = new POIProtocol(mCurQuery);
                }
            }
            if (searchProtocol != null) {
                // 延时开始，以免用户狂打字造成疯狂的请求
                Thread.sleep(SEARCH_START_DELAY);
                // Checks for cancellation again after the sleep, in case the task was cancelled
                // without an interrupt reaching it.
                checkCancel();
                // 获得请求序号，方便以后对比请求结果是按顺序返回还是倒序
                synchronized (GENERATION_LOCK) {
                    searchGeneration++;
                    generation = searchGeneration;
                }
                // 标记正在搜索
                synchronized (SEARCH_LOCK) {
                    if (!isSearching) {
                        isSearching = true;
                    }
                }
                // 显示进度提示
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressBarShown = true;
                        displayProgressBar();
                    }
                });

                // If the protocol was cancelled between the delay and this point, the request is
                // skipped and checkCancel ends the task.
                if (!searchProtocol.isCanceled()) {
                    searchProtocol.execute();
                } else {
                    checkCancel();
                }
            }
        }
        /**
         * closeProgressBar runs on every completion. Code 0 counts as success, code 50000 is
         * passed over without an error, and any other code goes to onException. The list changes
         * only if this task is the newest generation and its query still equals mQuery.
         */
        public TaskUtil.ProtocolCompletion onSearchDone = new TaskUtil.ProtocolCompletion() {

                                                            @Override
                                                            public void onComplete(int code,
                                                                    XddException exception) {
                                                                closeProgressBar();
                                                                if (code == 0) {
                                                                    // 只更新最近的一次请求的结果
                                                                    boolean updateUi = false;
                                                                    synchronized (GENERATION_LOCK) {
                                                                        if (generation == searchGeneration) {
                                                                            // 本请求为最近发生的请求
                                                                            updateUi = true;
                                                                        }
                                                                    }
                                                                    // mCurQuery is never null here, because doSearch
                                                                    // always receives a string. For example, if the user
                                                                    // typed "ca" and then "cat", the "ca" result is
                                                                    // dropped even when it arrives last.
                                                                    if (updateUi
                                                                            && mCurQuery.equals(mQuery)) {
                                                                        // Holding RELOAD_LOCK keeps onItemClick from reading
                                                                        // items while the adapter list is being replaced.
                                                                        synchronized (RELOAD_LOCK) {
                                                                            mAdapter.reload();
                                                                        }
                                                                        // 以mQuery的最终值做一次界面设置，避免在隐藏progress
                                                                        // bar、隐藏footer view、恢复显示list view时能够正确
                                                                        // show/hide/revert to
                                                                        // normal list view
                                                                        setupFooterView();
                                                                        // The bar is hidden right away for the current
                                                                        // result, even though hideProgressBar below still
                                                                        // updates the counter.
                                                                        mProgressBar.setVisibility(View.GONE);
                                                                    }
                                                                } else if (code != 50000) {
                                                                    onException(code,
                                                                            exception, -1);
                                                                }

                                                                // 清除进度提示状态
                                                                if (progressBarShown) {
                                                                    hideProgressBar();
                                                                }
                                                            }
                                                        };

        @Override
        public void cancel() {
            if (searchProtocol != null) {
                searchProtocol.cancel();
            }
            super.cancel();
        }
    }

    /**
     * Asks AppLocationManager for one position fix through locListener. execute marks locating,
     * and the listener reports the outcome on the UI thread. cancel unregisters the listener.
     */
    private class LocatingTask extends AbstractTask {

        private AppLocationManager.PositioningResultListener locListener = new AppLocationManager.PositioningResultListener() {

                                                          @Override
                                                          public void onComplete(
                                                                  final Float latitude,
                                                                  final Float longitude,
                                                                  final String place) {
                                                              // Results that arrive after cancel are ignored
                                                              // entirely; locating is then cleared by onStop, not
                                                              // here.
                                                              if (isCanceled()) {
                                                                  // do nothing
                                                              } else {
                                                                  // Posted to XddApp.handler because the outcome
                                                                  // touches views, fields and dialogs.
                                                                  XddApp.handler.post(new Runnable() {

                                                                      @Override
                                                                      public void run() {
                                                                          synchronized (LOCATE_LOCK) {
                                                                              locating = false;
                                                                              locatingThread = null;
                                                                          }
                                                                          // There are three outcomes. All values null means
                                                                          // failure and shows a dialog. Both coordinates
                                                                          // present means they are stored and a location-only
                                                                          // search starts. Any other mix is incomplete, and
                                                                          // the position is reset to the 10000 marker.
                                                                          if (latitude == null
                                                                                  && longitude == null
                                                                                  && place == null) {
                                                                              // 定位失败，提示用户
                                                                              closeProgressBar();
                                                                              // The failure dialog is built only while the
                                                                              // activity reports it is showing.
                                                                              if (isShowing()) {
                                                                                  new AlertDialog.Builder(
                                                                                          PublishPlaceActivity.this)
                                                                                          .setTitle(
                                                                                                  R.string.publish_place_get_location_failed_title)
                                                                                          .setMessage(
                                                                                                  R.string.publish_place_get_location_failed_content)
                                                                                          .setNeutralButton(
                                                                                                  R.string.common_ok,
                                                                                                  new DialogInterface.OnClickListener() {

                                                                                                      @Override
                                                                                                      public void onClick(
                                                                                                              DialogInterface dialog,
                                                                                                              int which) {
                                                                                                          // Moves focus to the search box so the user can
                                                                                                          // carry on with a keyword-only search.
                                                                                                          mSearchBox
                                                                                                                  .requestFocus();
                                                                                                          dialog.dismiss();
                                                                                                      }
                                                                                                  })
                                                                                          .show();
                                                                              }
                                                                          } else if (latitude != null
                                                                                  && longitude != null) {
                                                                              // 定位完成，开始搜索
                                                                              mLatitude = latitude;
                                                                              mLongitude = longitude;
                                                                              // mQuery is set to "" to match the query passed to
                                                                              // doSearch, so the completion's
                                                                              // mCurQuery.equals(mQuery) check passes unless the
                                                                              // user types before the search finishes.
                                                                              mQuery = "";
                                                                              doSearch("");
                                                                          } else {
                                                                              // 不完整的定位数据，当前位置置为无效
                                                                              closeProgressBar();
                                                                              // Both coordinates go back to the out-of-range
                                                                              // marker, so later searches use keyword only and the
                                                                              // footer stays hidden.
                                                                              mLatitude = 10000;
                                                                              mLongitude = 10000;
                                                                              mQuery = "";
                                                                          }
                                                                      }

                                                                  });
                                                              }
                                                          }
                                                      };

        @Override
        public void execute() throws Exception {
            synchronized (LOCATE_LOCK) {
                // Set on the worker thread when the task actually starts, not when startLocating
                // is called.
                locating = true;
            }
            locManager.doPositioning(locListener);
        }

        @Override
        public void cancel() {
            // Unregisters this task's listener before marking the task cancelled.
            locManager.cancelPositioning(locListener);
            super.cancel();
        }
    }

}
