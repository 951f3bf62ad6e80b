/*
 * Shows a list of reading articles in one of two modes chosen by an intent extra: an online list
 * fetched page by page with category and sort filters, or a list of downloaded articles that can
 * be edited and deleted. Filters are built from stored article categories plus a sort filter,
 * handed to the MultiCategorySelector, and updated from its selection callback, which then
 * triggers a reload. doRefresh starts a LoadDataTask whose execute fills the shared tempItems
 * buffer, and whose completion callback moves that buffer into the adapter. mRefreshingType must
 * be set before every doRefresh call, since both execute and the callback branch on it.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.ArticleCatDao;
import com.brinotro.xdddev.jia.dao.ArticleDao;
import com.brinotro.xdddev.jia.dao.DictionaryDao;
import com.brinotro.xdddev.jia.dao.DownloadedArticleDao;
import com.brinotro.xdddev.jia.entity.Article;
import com.brinotro.xdddev.jia.entity.ArticleCat;
import com.brinotro.xdddev.jia.entity.DownloadedArticle;
import com.brinotro.xdddev.jia.entity.PushNotification;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.ArticleProtocol;
import com.brinotro.xdddev.jia.system.AudioManager;
import com.brinotro.xdddev.jia.system.FamilyReadingManager;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.FamilyReadAdapter;
import com.brinotro.xdddev.jia.util.FileUtil;
import com.brinotro.xdddev.jia.util.StorageUtil;
import com.brinotro.xdddev.jia.views.MultiCategorySelector;
import com.brinotro.xdddev.jia.views.PullToRefreshListView;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FamilyRead2Activity extends BaseActivity implements TitleActionBar.TitleActionBarListener {
    /**
     * Values of mRefreshingType: FORWARD for pull-down refresh, BACKWARD for loading the next
     * page, NORMAL for the first load, a filter change or a notification, and NOT_REFRESHING once
     * a load has succeeded.
     */
    private static final int TYPE_NOT_REFRESHING = 0;

    private static final int TYPE_FORWARD = 1;

    private static final int TYPE_BACKWARD = 2;

    private static final int TYPE_NORMAL = 3;

    /**
     * Values of mShowType, read from the intent extra in onCreate; SHOW_TYPE_DOWNLOAD is the value
     * showDownloaded sends.
     */
    private static final int SHOW_TYPE_NORMAL = 0;

    private static final int SHOW_TYPE_DOWNLOAD = 1;

    /**
     * Name of the sort filter. getSortType reads its index (0 by time, 1 by hot) and
     * getSelectedFilter leaves it out of the category map.
     */
    private static String FILTER_SORT_KEY = "filter.sort.key";

    private PullToRefreshListView mListView;

    private TextView mEmptyText;

    private TitleActionBar mTitleBar;

    /**
     * The most recent load thread; doRefresh interrupts it before starting another.
     */
    private TaskUtil.TaskThread mLoadLocalDataTask;

    private FamilyReadAdapter mAdapter;

    private MultiCategorySelector multiCategorySelector;

    /**
     * Current filters, shared by the selector callback, the load task and the sort and category
     * lookups.
     */
    private List<Filter> filters = new ArrayList<Filter>();

    private AudioManager mAudioManager = FamilyReadingManager.getInstance();

    private int mShowType = SHOW_TYPE_NORMAL;

    private int mRefreshingType = TYPE_NOT_REFRESHING;

    private boolean isEditing = false;

    private boolean isCreating = false;

    private boolean isHideFooterView = false;

    /**
     * Buffer that LoadDataTask.execute fills off the UI thread and that the completion callback
     * hands to the adapter and then clears.
     */
    private List<Article> tempItems = new ArrayList<Article>();

    /**
     * Stays true until a forward or normal load succeeds; until then loadMore does nothing.
     */
    private boolean isFirstRefresh = true;
    
    /**
     * Index from the intent, passed to the selector's init.
     */
    private Integer mIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_read_activity);

        // Both extras default to normal mode and index 0 when the caller does not set them.
        mShowType = getIntent().getIntExtra("com.brinotro.xdddev.jia.Type", SHOW_TYPE_NORMAL);
        mIndex = getIntent().getIntExtra("FAMILY_READ2_INDEX", 0);

        mTitleBar = (TitleActionBar) findViewById(R.id.read_title_bar);
        mTitleBar.setTitleActionBarListener(this);
        // In download mode the right button starts as "edit", and the adapter is built with this
        // activity.
        if (mShowType == SHOW_TYPE_DOWNLOAD) {
            curTitle = getString(R.string.common_downloaded);
            mTitleBar.setTitleActionBar(1, preTitle, preTitlePicId, curTitle, 0,
                    getString(R.string.common_edit), 0);
            mAdapter = new FamilyReadAdapter(this);
        } else {
            curTitle = getString(R.string.family_read_title);
            mTitleBar.setTitleActionBar(1, preTitle, preTitlePicId, curTitle, 0,
                    getString(R.string.common_downloaded), 0);
            // In normal mode the right button opens the downloaded list; it stays hidden until
            // updateTitleButton finds downloads.
            mTitleBar.setRightVisible(View.GONE);
            mAdapter = new FamilyReadAdapter();
        }

        multiCategorySelector = (MultiCategorySelector) findViewById(R.id.multi_category_selector);
        mEmptyText = (TextView) findViewById(R.id.family_read_empty_text);
        mListView = (PullToRefreshListView) findViewById(R.id.family_read_list);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions include header rows, so the row just past the last item (the footer)
                // loads more. Example: 1 header and 10 items, position 11 calls loadMore and
                // position 3 opens item 2.
                int headerCount = mListView.getHeaderViewsCount();
                if (position == (mAdapter.getCount() + headerCount)) {
                    loadMore();
                } else if ((position - headerCount) >= 0) {
                    startReadDetailActivity(position - headerCount);
                }
            }
        });
        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mRefreshingType = TYPE_FORWARD;
                doRefresh(false);
            }

            @Override
            public void onLoadMore() {
                loadMore();
            }
        });

        // Builds filters from cached categories and shows locally stored articles in the saved
        // sort order at once; getFilters then asks the server for categories and rebuilds the
        // filters when it succeeds.
        if (mShowType == SHOW_TYPE_NORMAL) {
            createFiltersView();
            getFilters();
            int sortType = getSortType();
            if (sortType == 0) {
                tempItems = ArticleDao.getArticlesByCreate();
            } else {
                tempItems = ArticleDao.getArticlesByHot();
            }
            mAdapter.setItems(tempItems);
            mAdapter.notifyDataSetChanged();
        } else {
            // Download mode has no selector above the list, so the top margin is dropped and both
            // pull gestures are turned off.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mListView.getLayoutParams();
            lp.topMargin = 0;
            mListView.setLayoutParams(lp);
            mListView.setPullLoadEnable(false);
            mListView.setPullRefreshEnable(false);
        }

        // isCreating lets the first onResume skip a second adapter notify.
        mRefreshingType = TYPE_NORMAL;
        isCreating = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Download mode reloads the downloaded rows on every resume, so deletions made elsewhere
        // show up.
        if (mShowType == SHOW_TYPE_DOWNLOAD) {
            mAdapter.setDownloadedItems(DownloadedArticleDao.getAll());
            finishLoading();
            updateTitleButton();
            mAdapter.notifyDataSetChanged();
        } else if (!isCreating) {
            updateTitleButton();
            mAdapter.notifyDataSetChanged();
        } else {
            updateTitleButton();
        }
        isCreating = false;
    }

    /**
     * Flips edit mode, relabels the right button, and redraws the rows; isEditing() exposes the
     * new state.
     */
    private void switchEditMode() {
        isEditing = !isEditing;
        if (isEditing) {
            mTitleBar.setRightText(getString(R.string.common_done));
        } else {
            mTitleBar.setRightText(getString(R.string.common_edit));
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Deletes the audio file stored for the article's url if one exists, then its database row,
     * then refreshes the empty view and title button. Only DownloadedArticle instances are
     * handled; anything else is ignored.
     */
    public void deleteDownloaded(Article article) {
        // It should be a DownloadedArticle
        if (article instanceof DownloadedArticle) {
            String path = mAudioManager.getFilePathIfExist(article.url);
            if (path != null) {
                FileUtil.fileDelete(path);
            }
            DownloadedArticleDao.deleteById(article.id);
            finishLoading();
            updateTitleButton();
        }
    }

    /**
     * The player receives the whole current list plus the tapped index, so it can move between
     * articles.
     */
    public void startReadDetailActivity(int index) {
        Intent intent = new Intent(this, FamilyReadingPlayerActivity.class);
        intent.putExtra("com.brinotro.xdddev.family_reading_player_activity.article_list",
                (Serializable) mAdapter.getCurrentItems());
        intent.putExtra("com.brinotro.xdddev.family_reading_player_activity.index", index);
        startActivityWithTitle(intent, curTitle, curTitlePicId);
        overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
    }

    /*
     * Check if any previous filter has changed, do something
     * if it is changed
     */
    public void checkSelectionStatus(ArrayList<Filter> newFilters) {
        // A null list is treated as empty. For each new filter with the same name as an old one,
        // when the indexes differ and the old index fits the new values, the old index and its
        // value are copied over. Example: old index 2 with 4 new values gives the new filter index
        // 2; old index 5 with 3 new values leaves index 0.
        if (newFilters == null)
            newFilters = new ArrayList<Filter>();

        // If original filters are not empty
        if (filters != null && filters.size() > 0) {
            for (Filter newFilter : newFilters) {
                for (Filter oldFilter : filters) {
                    // Check if same filter
                    if (newFilter.name.equals(oldFilter.name)) {
                        // If the old and new index are different and the old is
                        // a valid index
                        // then the selected value are modified
                        // else the selected value are discarded
                        if ((newFilter.selectedIndex != oldFilter.selectedIndex)
                                && (oldFilter.selectedIndex >= 0
                                        && oldFilter.selectedIndex < newFilter.values.size())) {
                            // Update new selectedIndex and selectedValue
                            newFilter.selectedIndex = oldFilter.selectedIndex;
                            newFilter.selectedValue = newFilter.values.get(newFilter.selectedIndex);
                        }
                    }
                }
            }
            // Replace with new filters
            filters = newFilters;
        } else { // If original filters list are empty, just replace with new
                 // filters
            filters = newFilters;
        }

    }

    /**
     * Index 0 sorts by time and 1 by hot, matching the choice between getArticlesByCreate and
     * getArticlesByHot in onCreate.
     */
    public Filter initSortFilter() {
        Filter filter = new Filter();
        filter.buttonTitle = getString(R.string.family_read_filter_title);
        filter.name = FILTER_SORT_KEY;
        filter.values = new ArrayList<String>();
        filter.values.add(getString(R.string.family_read_sort_by_time));
        filter.values.add(getString(R.string.family_read_sort_by_hot));
        filter.selectedIndex = 0;
        filter.selectedValue = filter.values.get(0);

        return filter;
    }

    /**
     * Builds one filter per category that has both a name and values, with an "all" entry first so
     * that index 0 means no restriction. The sort filter is always appended last. Existing
     * selections are carried over through checkSelectionStatus, and with no categories only the
     * sort filter remains.
     */
    public void configureFilters() {

        List<ArticleCat> readFilters = ArticleCatDao.listAll();
        if (readFilters != null && readFilters.size() > 0) {
            ArrayList<Filter> newFilters = new ArrayList<Filter>();
            for (ArticleCat articleCat : readFilters) {

                if (articleCat.name != null && articleCat.value != null) {
                    Filter filter = new Filter();
                    filter.name = articleCat.name;
                    filter.values = new ArrayList<String>();
                    filter.values.add(getString(R.string.family_read_filter_all));
                    filter.values.addAll(articleCat.value);
                    filter.selectedIndex = 0;
                    filter.selectedValue = filter.values.get(0);
                    newFilters.add(filter);
                }
            }

            newFilters.add(initSortFilter());

            if (newFilters.size() > 0) {
                if (filters != null && filters.size() > 0) {
                    checkSelectionStatus(newFilters);
                } else {
                    filters = newFilters;
                }
            } else {
                filters = new ArrayList<Filter>();
                filters.add(initSortFilter());
            }

        } else {
            filters = new ArrayList<Filter>();
            filters.add(initSortFilter());
        }

    }

    /**
     * A LinkedHashMap keeps the filters in list order, so the selector shows them in that order;
     * returns an empty map when there are no filters.
     */
    public Map<String, List<String>> getMultiCategorySelectorData() {
        Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();

        if (filters == null || filters.size() == 0) {
            return map;
        }

        for (Filter filter : filters) {
            map.put(filter.name, filter.values);
        }

        return map;
    }

    /**
     * Runs once in onCreate from cached categories and again after the category request completes.
     */
    public void createFiltersView() {

        configureFilters();

        if (filters == null) {
            return;
        }

        multiCategorySelector.init(mIndex, getMultiCategorySelectorData(), true, new onSelectedChangedListener());
    }

    /**
     * Receives filter name to chosen value pairs and finds each filter's index with indexOf, which
     * gives -1 for a value not in the list. It then reloads from page 0 with a progress bar.
     */
    private class onSelectedChangedListener implements MultiCategorySelector.onSelectedChangedListener {

        @Override
        public void onSelectedChanged(Map<String, String> map) {

            for (String key : map.keySet()) {
                for (Filter filter : filters) {
                    if (filter.name.equals(key)) {
                        filter.selectedValue = map.get(key);
                        filter.selectedIndex = filter.values.indexOf(filter.selectedValue);
                    }
                }
            }

            mRefreshingType = TYPE_NORMAL;
            doRefresh(true);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A request id of 0 is treated as success here, as in the load callback; on failure the
     * filters built in onCreate stay.
     */
    private void getFilters() {
        TaskUtil.executeProtocol(ArticleProtocol.getArticleCategoriesProtocol(),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int taskReqId, XddException error) {
                        if (taskReqId == 0) {
                            createFiltersView();
                        }
                    }
                });
    }

    /**
     * The menu key acts as back unless quitDirectly is set; every other key goes to the base
     * class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_MENU && !quitDirectly) {
            onBackPressed();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Only BACKWARD loads a later page, computed from the items already shown at 25 per page.
     * Example: 50 items gives page 2. Every other type reloads page 0.
     */
    private void doRefresh(boolean isShowProgressBar) {
        int page = 0;
        if (mRefreshingType == TYPE_BACKWARD) {
            // get page index
            page = mAdapter.getCount() / 25;
        }
        if (mLoadLocalDataTask != null && !mLoadLocalDataTask.isInterrupted()) {
            mLoadLocalDataTask.interrupt();
        }

        LoadDataTask loadDataTask = new LoadDataTask(page);
        mLoadLocalDataTask = TaskUtil.executeProtocol(
                loadDataTask, loadDataTask.mOnDataLoadDone);
        if (isShowProgressBar) {
            startProgressBar(R.string.loading_label, mLoadLocalDataTask);
        }

        // The thread is registered with the base activity, and with a progress bar it is also tied
        // to that bar.
        registerThread(mLoadLocalDataTask);
    }

    /**
     * execute runs on a worker thread and writes tempItems; mOnDataLoadDone then applies the
     * result to the views.
     */
    private class LoadDataTask extends AbstractTask {
        public TaskUtil.ProtocolCompletion mOnDataLoadDone = new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(
                    int taskReqId, XddException error) {
                // A canceled load only closes the progress bar and leaves the list unchanged.
                if (isCanceled()) {
                    closeProgressBar();
                } else {
                    if (taskReqId == 0) {
                        // BACKWARD replaces the list for page 0 and appends otherwise. FORWARD and
                        // NORMAL replace it, enable loadMore through isFirstRefresh, and reset the
                        // stored unread count to 0.
                        switch (mRefreshingType) {
                            case TYPE_BACKWARD:
                                if (mPage == 0) {
                                    mAdapter.setItems(tempItems);
                                } else {
                                	mAdapter.appendItems(tempItems);
                                }
                                break;
                            case TYPE_FORWARD:
                            case TYPE_NORMAL:
                                isFirstRefresh = false;
                                DictionaryDao.setFamilyReadUnreadCount(0);
                                mAdapter.setItems(tempItems);
                                break;
                        }
                        mAdapter.notifyDataSetChanged();

                        // The footer stays hidden once execute saw a short or empty page.
                        if (isHideFooterView) {
                            mListView.setPullLoadEnable(false);
                        } else {
                            mListView.setPullLoadEnable(true);
                        }

                        finishLoading();
                        updateTitleButton();
                        mRefreshingType = TYPE_NOT_REFRESHING;
                        tempItems.clear();
                    } else {
                        tempItems.clear();
                        // On failure the buffer is emptied and the error goes to onException;
                        // mRefreshingType is not reset.
                        onException(taskReqId, error, -1);
                    }
                }
            }

        };
        
        private int mPage;
        
        public LoadDataTask(int page) {
        	mPage = page;
        }

        @Override
        public void execute() throws Exception {
            // Sort order and category filters are read when the task runs, so a selection made
            // after doRefresh still applies.
            int sortType = getSortType();
            Map<String, String> filterMap = getSelectedFilter();

            switch (mRefreshingType) {
                case TYPE_FORWARD:
                case TYPE_NORMAL:
                    // Fetches page 0; an empty result leaves tempItems empty. Fewer than 25
                    // articles means there is no further page.
                    tempItems.clear();
                    try {
                        ArticleProtocol op = ArticleProtocol.getArticlesProtocol(mPage, sortType,
                                filterMap);
                        op.execute();
                        
                        if (op.getArticles().size() > 0) {
                        	tempItems = op.getArticles();
                        }

                        isHideFooterView = tempItems.size() < 25;
                    } catch (Exception error) {
                        // Fall back to the locally stored articles
                        tempItems = ArticleDao.getArticlesAll();
                        isHideFooterView = true;
                        // Rethrowing makes the task report a nonzero id, so the callback takes its
                        // error branch.
                        throw error;
                    }
                    break;
                case TYPE_BACKWARD:
                    // Fetches page mPage. Page 0 replaces the buffer; a later page adds only
                    // articles whose id is not already in the buffer.
                    ArticleProtocol op = ArticleProtocol.getArticlesProtocol(mPage, sortType, filterMap);
                    op.execute();
                    
                    if (op.getArticles().size() > 0) {
                    	if (mPage == 0) {
                    		tempItems.clear();
                    		tempItems.addAll(op.getArticles());
                    	} else if (tempItems.size() > 0) {
                    		ArrayList<String> ids = new ArrayList<String>();
                    		for (Article each : tempItems) {
                    			ids.add(each.id);
                    		}
                    		
                    		for (Article each : op.getArticles()) {
                    			if (!ids.contains(each.id)) {
                    				tempItems.add(each);
                    			}
                    		}
                    	} else {
                    		tempItems.addAll(op.getArticles());
                    	}
                    	
                    	if (tempItems.size() > 0) {
                    		ArrayList<String> ids = new ArrayList<String>();
                    		for (Article each : tempItems) {
                    			ids.add(each.id);
                    		}
                    		
                    		for (Article each : op.getArticles()) {
                    			if (!ids.contains(each.id)) {
                    				tempItems.add(each);
                    			}
                    		}
                    	} else {
                    		tempItems.addAll(op.getArticles());
                    	}
                    	
                    	// A page shorter than 25, or an empty one, marks the end, so the footer is
                    	// hidden.
                    	if (op.getArticles().size() < 25) {
                    		isHideFooterView = true;
                    	}
                    } else {
                    	isHideFooterView = true;
                    }
                    
                    break;
            }
        }

    }

    /**
     * Returns the sort filter's selected index, or 0 when there are no filters or no sort filter.
     */
    public int getSortType() {
        int sortType = 0;
        if (filters == null || filters.size() == 0) {
            return sortType;
        }
        for (Filter filter : filters) {
            if (filter.name.equals(FILTER_SORT_KEY)) {
                sortType = filter.selectedIndex;
                break;
            }
        }

        return sortType;
    }

    /**
     * Returns null when there are no filters. Otherwise it maps each category filter's name to its
     * chosen value, skipping the sort filter and indexes of 0 ("all") or below.
     */
    public Map<String, String> getSelectedFilter() {
        Map<String, String> map = null;
        if (filters == null || filters.size() == 0) {
            return map;
        }

        map = new HashMap<String, String>();
        for (Filter filter : filters) {
            if (!filter.name.equals(FILTER_SORT_KEY) && filter.selectedIndex > 0) {
                map.put(filter.name, filter.selectedValue);
            }
        }

        return map;
    }

    /**
     * Ignored until a forward or normal load has succeeded, so page numbers are based on a loaded
     * list.
     */
    private void loadMore() {
        if (!isFirstRefresh) {
            mRefreshingType = TYPE_BACKWARD;
            doRefresh(false);
        }
    }

    /**
     * Without external storage the right button is hidden and edit mode is left. Download mode
     * shows the button only while the adapter has rows; normal mode shows it only while any
     * downloads are stored.
     */
    private void updateTitleButton() {

        // No SDCARD
        if (!StorageUtil.isExtMediaMounted()) {
            if (mShowType == SHOW_TYPE_DOWNLOAD && isEditing) {
                switchEditMode();
            }
            mTitleBar.setRightVisible(View.GONE);
            return;
        }

        if (mShowType == SHOW_TYPE_DOWNLOAD) {
            if (mAdapter.getCount() <= 0) {
                if (isEditing) {
                    switchEditMode();
                }
                mTitleBar.setRightVisible(View.GONE);
            } else {
                mTitleBar.setRightVisible(View.VISIBLE);
            }
        } else {
            if (DownloadedArticleDao.count() <= 0) {
                mTitleBar.setRightVisible(View.GONE);
            } else {
                mTitleBar.setRightVisible(View.VISIBLE);
            }
        }
    }

    /**
     * Stops both pull animations, shows either the list or the empty text depending on the adapter
     * count, and closes any progress bar.
     */
    private void finishLoading() {
        mListView.stopRefresh();
        mListView.stopLoadMore();

        if (mAdapter.getCount() <= 0) {
            mListView.setVisibility(View.GONE);
            mEmptyText.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mEmptyText.setVisibility(View.GONE);
        }

        closeProgressBar();
    }

    /**
     * Opens a new instance of this activity in download mode under the current title.
     */
    private void showDownloaded() {
        Intent intent = new Intent(this, FamilyRead2Activity.class);
        intent.putExtra("com.brinotro.xdddev.jia.Type", SHOW_TYPE_DOWNLOAD);
        startActivityWithTitle(intent, curTitle, curTitlePicId);
    }

    /**
     * Type 8 notifications reload page 0 and return true; other types return false.
     */
    @Override
    protected boolean onNotificationReceived(PushNotification pn) {
        boolean shouldAbort = false;
        switch (pn.type) {
            case 8:
                mRefreshingType = TYPE_NORMAL;
                doRefresh(false);
                shouldAbort = true;
                break;
        }
        return shouldAbort;
    }

    /**
     * The right button toggles edit mode in download mode and opens the downloaded list in normal
     * mode.
     */
    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton id) {
        switch (id) {
            case LEFT:
                onBackPressed();
                break;
            case RIGHT:
                if (mShowType == SHOW_TYPE_DOWNLOAD) {
                    switchEditMode();
                } else {
                    showDownloaded();
                }
                break;
        }
    }

    public boolean isEditing() {
        return isEditing;
    }

    /**
     * One selector group. name is both the selector key and the key in getSelectedFilter, and
     * selectedIndex points into values. buttonTitle is set only for the sort filter.
     */
    private static class Filter {
        public String name;

        public String selectedValue;

        public String buttonTitle;

        public List<String> values;

        public int selectedIndex;
    }
}
