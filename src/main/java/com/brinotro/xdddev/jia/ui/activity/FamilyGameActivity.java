/*
 * Shows the list of family games in a pull-to-refresh list, with a category selector and a sort
 * choice that filter and order the games. At creation it fills the list from the local
 * FamilyGameDao cache and builds filters from DictionaryDao. It then requests game categories and
 * rebuilds the filters when that succeeds. Pull-down, load-more, a filter change and push type 7
 * each set the shared mRefreshingType before calling doRefresh. doRefresh runs a LoadDataTask
 * whose completion callback applies the page to the adapter and sets the load-more footer. The
 * callback then resets the type to TYPE_NOT_REFRESHING.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.DictionaryDao;
import com.brinotro.xdddev.jia.dao.FamilyGameDao;
import com.brinotro.xdddev.jia.entity.FamilyGame;
import com.brinotro.xdddev.jia.entity.PushNotification;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.FamilyGameProtocol;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.FamilyGameAdapter;
import com.brinotro.xdddev.jia.util.UmengUpdateUtil;
import com.brinotro.xdddev.jia.views.MultiCategoryGameSelector;
import com.brinotro.xdddev.jia.views.PullToRefreshListView;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FamilyGameActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Refresh kinds: FORWARD is pull-down, BACKWARD is load-more of the next page, NORMAL is a
     * full reload after creation, a filter change or a push, and NOT_REFRESHING is the state once
     * a load has been applied.
     */
    private static final int TYPE_NOT_REFRESHING = 0;
    private static final int TYPE_FORWARD = 1;
    private static final int TYPE_BACKWARD = 2;
    private static final int TYPE_NORMAL = 3;
    private TitleActionBar mTitleBar;
    private PullToRefreshListView mListView;

    private FamilyGameAdapter mAdapter;
    private TextView mEmptyText;

    /**
     * Stays true until a normal or forward load completes, and loadMore does nothing while it is
     * true.
     */
    private boolean isFirstRefresh = true;
    /**
     * Written on the UI thread and read again both in LoadDataTask.execute and in its completion
     * callback, so every refresh path must set it before calling doRefresh.
     */
    private Integer mRefreshingType = 0;
    /**
     * Set by the running LoadDataTask and read in its completion callback to turn the load-more
     * footer off or on.
     */
    private Boolean isHideFooterView = false;
    /**
     * Holds only the cached games shown at creation; LoadDataTask uses its own field of the same
     * name.
     */
    private List<FamilyGame> tempItems = new ArrayList<FamilyGame>();

    /**
     * The most recent load task, kept so a new refresh can interrupt it.
     */
    private TaskUtil.TaskThread mLoadLocalDataTask;
    private MultiCategoryGameSelector multiCategorySelector;
    private static String BUNDLE_SAVED_FILTERS = "bundle-saved-filters";
    private static String FILTER_SORT_KEY = "filter.sort.key";
    /**
     * Ordered category filters followed by the sort filter; each filter's selectedIndex 0 means
     * the first value in its list.
     */
    private List<Filter> filters = new ArrayList<Filter>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_game_activity);

        mTitleBar = (TitleActionBar) findViewById(R.id.game_title_bar);
        mTitleBar.setTitleActionBarListener(this);
        mTitleBar.setTitleActionBar(3, preTitle, preTitlePicId, getString(R.string.family_game_title),
                null);

        multiCategorySelector = (MultiCategoryGameSelector) findViewById(R.id.multi_category_selector);

        mEmptyText = (TextView) findViewById(R.id.family_game_empty_text);
        mAdapter = new FamilyGameAdapter(FamilyGameAdapter.ItemType.ALL_GAMES);
        mListView = (PullToRefreshListView) findViewById(R.id.family_game_list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions count the list's extra rows, so items are fetched with
                // getItemAtPosition instead of indexing the adapter.
                if( position == mAdapter.getCount()+1) {
                    // footer row: load the next page
                    loadMore();
                } else {
                    final FamilyGame game = (FamilyGame) mListView.getItemAtPosition(position);
                    if( game != null) {
                        // Only type 1 opens a detail screen; any other type starts a Umeng update
                        // check instead of navigation.
                        if( game.type == 1 ) {
                            startGameDetailActivity(game.id, game.name);
                        } else {
                            UmengUpdateUtil.update(FamilyGameActivity.this, false);
                        }
                    }
                }
            }
        });

        // The filters list is still empty here because createFiltersView runs below, so
        // getSortType returns 0 and the by-create cache is loaded.
        int sortType = getSortType();
        if (sortType == 0) {
            tempItems = FamilyGameDao.getFamilyGamesByCreate();
        } else {
            tempItems = FamilyGameDao.getFamilyGamesByHot();
        }
        mAdapter.setItems(tempItems);
        mAdapter.notifyDataSetChanged();

        // Nothing is fetched in onCreate, so isFirstRefresh stays true and load-more is ignored
        // until a pull, filter change or push triggers a load.
        mRefreshingType = TYPE_NORMAL;

        createFiltersView();

        getFilters();

        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){
            public void onRefresh() {
                long ts = 0L;
                if( mAdapter.getCount() > 0 ){
                    FamilyGame g = mAdapter.getItem(0);
                    ts  = g.createAt.getTimeInMillis();
                }
                // Pull-down reloads page 0 and replaces the list rather than prepending to it.
                mRefreshingType = TYPE_FORWARD;
                doRefresh();
            }

            public void onLoadMore() {
                loadMore();
            }});
    }

    /**
     * Copies each old selection onto the new filter of the same name when that index exists in the
     * new values. The old index is kept, not the old value string. A null argument leaves filters
     * null, because the second check assigns it directly.
     */
    public void checkoutSeclectedStatus(ArrayList<Filter> newFilters) {
        if (null == newFilters || newFilters.size() == 0) {
            filters = new ArrayList<FamilyGameActivity.Filter>();
        }
        if (null == filters || filters.size() == 0) {
            filters = newFilters;
            return;
        }

        for (Filter newFilter : newFilters) {
            for (Filter oldFilter : filters) {
                // For example, old "Age" index 2 with new values [All, 3-5, 6-8] gives index 2 and
                // value "6-8". An old index 5 would leave the new index at 0.
                if (newFilter.name.equals(oldFilter.name) && newFilter.selectedIndex != oldFilter.selectedIndex
                        && oldFilter.selectedIndex >= 0 && oldFilter.selectedIndex < newFilter.values.size()) {
                    newFilter.selectedIndex = oldFilter.selectedIndex;
                    newFilter.selectedValue = newFilter.values.get(newFilter.selectedIndex);
                }
            }
        }
        filters = newFilters;
    }

    /**
     * Index 0 is sort by time and 1 is sort by hot; getSortType passes this index on as the sort
     * type.
     */
    public Filter initSortFilter() {
        Filter f = new Filter();
        f.buttonTitle = getString(R.string.family_game_filter_title);
        f.name = FILTER_SORT_KEY;
        f.values = new ArrayList<String>();
        f.values.add(getString(R.string.family_game_sort_by_time));
        f.values.add(getString(R.string.family_game_sort_by_hot));
        f.selectedIndex = 0;
        f.selectedValue = f.values.get(0);
        return f;
    }

    /**
     * Builds one filter per dictionary key plus the sort filter, which is always last. When
     * filters already exist, their selections carry over through checkoutSeclectedStatus. With no
     * dictionary data, only the sort filter remains.
     */
    public void configureFilters() {
        Map<String, List<String>> orgFilter = DictionaryDao.getFamilyGameFilters();
        if (null == orgFilter || orgFilter.isEmpty()) {
            filters = new ArrayList<Filter>();
            filters.add(initSortFilter());
            return;
        }

        ArrayList<Filter> newFilters = new ArrayList<Filter>();
        for (String key : orgFilter.keySet()) {
            Filter f = new Filter();
            f.name = key;
            f.values = new ArrayList<String>();
            // The "all" entry is always at index 0, so getSelectedFilter leaves a filter at index
            // 0 out of the query.
            f.values.add(getString(R.string.family_game_filter_all));
            f.values.addAll(orgFilter.get(key));
            f.selectedIndex = 0;
            f.selectedValue = f.values.get(0);
            newFilters.add(f);
        }

        newFilters.add(initSortFilter());

        if (newFilters.size() > 0) {
            if (null != filters && filters.size() > 0) {
                checkoutSeclectedStatus(newFilters);
            } else {
                filters = newFilters;
            }
        } else {
            filters = new ArrayList<FamilyGameActivity.Filter>();
            filters.add(initSortFilter());
        }
    }

    /**
     * The LinkedHashMap keeps filter order, so the selector shows categories in list order with
     * sort last. It returns an empty map, not null, when there are no filters.
     */
    public Map<String, List<String>> getMultiCategorySelectorData() {
        Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();

        if (null == filters || filters.size() == 0) {
            return map;
        }

        for (Filter f : filters) {
            map.put(f.name, f.values);
        }

        return map;
    }

    /**
     * Runs once from onCreate with cached dictionary data and again after the categories request
     * succeeds.
     */
    public void createFiltersView() {
        configureFilters();
        if (filters != null) {
            multiCategorySelector.init(0, getMultiCategorySelectorData(),
                    true, new onSelectedChangedListener());
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A what of 0 counts as success and rebuilds the filters; on any other result the filters
     * built at creation stay.
     */
    private void getFilters() {
        TaskUtil.executeProtocol(FamilyGameProtocol.getGameCategoriesProtocol(),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int what, XddException e) {
                        if( what == 0) {
                            createFiltersView();
                        }
                    }
                });
    }

    /**
     * Passes the current title along so the detail screen can show it as its back title.
     */
    private void startGameDetailActivity( String gameId, String name) {
        Intent intent = new Intent(this, FamilyGameDetailActivity.class);
        intent.putExtra("com.brinotro.xdddev.jia.String", gameId);
        intent.putExtra("com.brinotro.xdddev.jia.game.name", name);
        startActivityWithTitle(intent, curTitle, curTitlePicId);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The menu key acts as back unless quitDirectly is set.
        if( keyCode == KeyEvent.KEYCODE_MENU && quitDirectly == false ){
            this.onBackPressed();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * The page is computed before the task starts, from the type set by the caller.
     */
    private void doRefresh() {
        final int page = getPage();
        // Interrupting the previous load keeps an older request from running alongside this one.
        if( mLoadLocalDataTask != null && mLoadLocalDataTask.isInterrupted() == false ){
            mLoadLocalDataTask.interrupt();
        }
        LoadDataTask loadDataTask = new LoadDataTask(page);
        mLoadLocalDataTask = TaskUtil.executeProtocol(loadDataTask, loadDataTask.mOnDataLoadDone);
        int stringId = R.string.game_detail_web_loading;
        // Load-more shows no progress dialog; all other kinds show the loading message.
        if (mRefreshingType == TYPE_BACKWARD) {
            stringId = 0;
        }
        if (stringId != 0) {
            startProgressBar(stringId, mLoadLocalDataTask);
        }
        registerThread(mLoadLocalDataTask);
    }

    /**
     * Pages hold 25 games, so a load-more with 50 items asks for page 2. With 60 items it also
     * asks for page 2, and with fewer than 25 it asks for page 0.
     */
    private int getPage() {
        int page = 0;
        if( mRefreshingType == TYPE_BACKWARD ){
            page = mAdapter.getCount() / 25;
        }
        return page;
    }

    /**
     * Returns the sort filter's index, or 0 when there are no filters or no sort filter.
     */
    public int getSortType() {
        int sortType = 0;
        if (null == filters || filters.size() == 0) {
            return sortType;
        }

        for (Filter f : filters) {
            if (f.name.equals(FILTER_SORT_KEY)) {
                sortType = f.selectedIndex;
                break;
            }
        }

        return sortType;
    }

    /**
     * Returns null when there are no filters. Otherwise it maps each category with index above 0
     * to its value; for example, Age at index 2 gives {Age: 6-8}.
     */
    public Map<String, String> getSelectedFilter() {
        Map<String, String> querys = null;
        if (null == filters || filters.size() == 0) {
            return querys;
        }

        querys = new HashMap<String, String>();
        for (Filter f : filters) {
            if (f.name.equals(FILTER_SORT_KEY)) {
                continue;
            }

            if (f.selectedIndex > 0) {
                querys.put(f.name, f.selectedValue);
            }
        }

        return querys;
    }

    /**
     * Ignored until the first normal or forward load completes.
     */
    private void loadMore() {
        if (!isFirstRefresh) {
            mRefreshingType = TYPE_BACKWARD;
            doRefresh();
        }
    }

    /**
     * Fetches one page off the UI thread in execute and applies it in mOnDataLoadDone.
     */
    private class LoadDataTask extends AbstractTask {

        private int mPage;
        // Each task fills its own buffer, so overlapping loads do not share one list.
        private List<FamilyGame> tempItems = new ArrayList<FamilyGame>();

        public LoadDataTask(final int page) {
            mPage = page;
        }

        /**
         * Reads the current sort and filters at run time, so a selection made after doRefresh
         * still affects this request.
         */
        public void execute() throws Exception{
            int sortType = getSortType();
            Map<String, String> querys = getSelectedFilter();

            FamilyGameProtocol protocol = null;
            switch (mRefreshingType) {
                case TYPE_NORMAL:
                case TYPE_FORWARD:
                    tempItems.clear();
                    try {
                        protocol = FamilyGameProtocol.getGamesProtocol(mPage, sortType, querys);
                        protocol.execute();

                        if (null != protocol.games && protocol.games.size() > 0) {
                            tempItems = protocol.games;
                        }

                        // A full page of 25 keeps the load-more footer on; 24 or fewer turns it
                        // off.
                        if (tempItems.size() < 25) {
                            isHideFooterView = true;
                        } else {
                            isHideFooterView = false;
                        }
                    } catch (Exception e) {
                        tempItems = FamilyGameDao.getFamilyGamesAll();
                        isHideFooterView = true;
                        throw e;
                    }
                    break;
                // Load-more only ever sets isHideFooterView to true; only a normal or forward load
                // returning 25 or more sets it back to false.
                case TYPE_BACKWARD:
                    protocol = FamilyGameProtocol.getGamesProtocol(mPage, sortType, querys);
                    protocol.execute();
                    if (null != protocol.games && protocol.games.size() > 0) {
                        if (mPage == 0) {
                            tempItems.clear();
                            tempItems.addAll(protocol.games);
                        } else {
                            // Adds only games whose ids are not already in this task's buffer.
                            if (tempItems.size() > 0) {
                                ArrayList<String> old = new ArrayList<String>();
                                for (FamilyGame item : tempItems) {
                                    old.add(item.id);
                                }
                                for (FamilyGame item : protocol.games) {
                                    if (!old.contains(item.id)) {
                                        tempItems.add(item);
                                    }
                                }
                            } else {
                                tempItems.addAll(protocol.games);
                            }
                        }
                        if (protocol.games.size() < 25) {
                            isHideFooterView = true;
                        }
                    } else {
                        isHideFooterView = true;
                    }
                    break;
            }
        }

        /**
         * Applies results only if the task was not cancelled. Normal or forward replaces the list;
         * load-more replaces on page 0 and appends otherwise.
         */
        public TaskUtil.ProtocolCompletion mOnDataLoadDone = new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int what, XddException e) {
                closeProgressBar();
                if (!isCanceled()) {
                    switch (mRefreshingType) {
                        case TYPE_NORMAL:
                        case TYPE_FORWARD:
                            // Allows load-more from now on and clears the unread count, since the
                            // list now shows the latest games.
                            isFirstRefresh = false;

                            DictionaryDao.setFamilyGameUnreadCount(0);
                            mAdapter.setItems(tempItems);
                            break;
                        case TYPE_BACKWARD:
                            if (mPage == 0) {
                                mAdapter.setItems(tempItems);
                            } else {
                                mAdapter.appendItems(tempItems);
                            }
                            break;
                    }

                    mAdapter.notifyDataSetChanged();
                    if (isHideFooterView) {
                        mListView.setPullLoadEnable(false);
                    } else {
                        mListView.setPullLoadEnable(true);
                    }

                    finishLoading();
                    // Resetting the type marks the load as finished.
                    mRefreshingType = TYPE_NOT_REFRESHING;
                    tempItems.clear();
                }
            }
        };
    }

    /**
     * Receives filter name to chosen value, updates the matching filters and starts a full reload
     * from page 0.
     */
    private class onSelectedChangedListener implements MultiCategoryGameSelector.onSelectedChangedListener {
        public void onSelectedChanged(final Map<String, String> map) {
            for (String key : map.keySet()) {
                for (Filter f : filters) {
                    if (f.name.equals(key)) {
                        String value = map.get(key);
                        f.selectedValue = value;
                        // A value missing from the list gives index -1; getSelectedFilter then
                        // leaves that filter out, and for the sort filter getSortType returns -1.
                        f.selectedIndex = f.values.indexOf(value);
                    }
                }
            }
            mRefreshingType = TYPE_NORMAL;
            doRefresh();
        }
    }

    /**
     * name is the key sent in queries and matched against the selector, values is the option list,
     * and selectedValue mirrors values at selectedIndex.
     */
    private static class Filter {
        public String buttonTitle;
        public String name;
        public List<String> values;
        public int selectedIndex;
        public String selectedValue;
    }

    /**
     * Stops both list animations and shows the empty text when the adapter has no items.
     */
    private void finishLoading(){
        mListView.stopRefresh();
        mListView.stopLoadMore();
        if( mAdapter.getCount() <= 0 ){
            mEmptyText.setVisibility(View.VISIBLE);
        } else {
            mEmptyText.setVisibility(View.GONE);
        }

        closeProgressBar();
    }

    protected boolean onNotificationReceived(final PushNotification push) {
        boolean handled = false;
        switch (push.type) {
            // Push type 7 triggers a full reload and is reported as handled; other types return
            // false.
            case 7:
                mRefreshingType = TYPE_NORMAL;
                doRefresh();
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Only the left button is handled, as back.
     */
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
            case LEFT:
                onBackPressed();
                break;
        }
    }

}
