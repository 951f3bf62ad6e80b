/*
 * Lists the device's local image albums and returns the one the user taps to the calling activity.
 * onCreate sets up the title bar and the list, then initData runs LoadDataTask through TaskUtil,
 * and that task replaces mLocalImages. The completion callback passes that list to the adapter and
 * refreshes the list view. A tap returns the album under the Object extra with RESULT_OK, while
 * back or the left title button returns RESULT_CANCELED.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.entity.LocalAlbum;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.AlbumsListAdapter;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地图片相册选择页面。
 */
public class AlbumsListActivity extends BaseActivity implements
        TitleActionBar.TitleActionBarListener
{
    /** The m title bar. */
    private TitleActionBar       mTitleBar;
    /** The m list view. */
    private ListView             mListView;
    /** The m adapter. */
    private AlbumsListAdapter    mAdapter;
    /** The m local images. */
    private List<LocalAlbum>     mLocalImages = (new ArrayList<LocalAlbum>());

    @Override
    public void onCreate(Bundle saveBundle)
    {
        super.onCreate(saveBundle);
        setContentView(R.layout.albums_list_activity);
        mTitleBar = (TitleActionBar) findViewById(R.id.tile_bar);
        mTitleBar.setTitleActionBarListener(this);
        mTitleBar.setTitleActionBar(
                3,
                (getResources()).getString(R.string.common_back),
                0,
                (getResources()).getString(R.string.select_wanted_albums),
                null);
        mAdapter = (new AlbumsListAdapter(this));
        mListView = (ListView) findViewById(R.id.lv_albums);
        mListView.setAdapter(mAdapter);
        mListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id)
                    {
                        // A null item ends the click without setting any result or closing the
                        // screen.
                        LocalAlbum localAlbum = mAdapter.getItem(position);
                        if (localAlbum == null)
                        {
                            return;
                        }
                        handleClick(localAlbum);
                    }
                });
        initData();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Handle click.
     * 
     * @param localAlbum
     *            the local album
     */
    private void handleClick(LocalAlbum localAlbum)
    {
        Intent intent = (new Intent());
        intent.putExtra("com.brinotro.xdddev.jia.Object", localAlbum);
        // -1 is RESULT_OK; putExtra accepts the album only because LocalAlbum is Serializable or
        // Parcelable.
        setResult(-1, intent);
        finish();
    }

    /**
     * Inits the data.
     */
    private void initData()
    {
        // The returned thread is handed to BaseActivity through registerThread.
        TaskUtil.TaskThread mRunnerThread = TaskUtil.executeProtocol(
                new LoadDataTask(), new TaskUtil.ProtocolCompletion()
                {
                    @Override
                    public void onComplete(int taskId, XddException e)
                    {
                        // e is not checked; the adapter takes whatever list mLocalImages refers to
                        // when the callback runs.
                        mAdapter.loadData(mLocalImages);
                        mAdapter.notifyDataSetChanged();
                    }
                });
        registerThread(mRunnerThread);
    }

    @Override
    public void onBackPressed()
    {
        Intent intent = (new Intent());
        // 0 is RESULT_CANCELED and the intent carries no extras; the LEFT title button also ends
        // up here.
        setResult(0, intent);
        finish();
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button)
    {
        switch (button)
        {
            case LEFT:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * The Class LoadDataTask.
     */
    private class LoadDataTask extends AbstractTask
    {

        @Override
        public void execute()
        {
            // Clearing empties the list object the field held before; the field then points to the
            // newly loaded list, which is the one onComplete reads.
            mLocalImages.clear();
            mLocalImages = LocalAlbum.loadImageAlbums(AlbumsListActivity.this);
        }
    }
}
