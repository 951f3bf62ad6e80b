/*
 * Plays the audio of one article from a list passed in the launching intent, shows its text, and
 * lets the user step to the previous or next article or download the audio. Playback runs in
 * AudioPlayingService. The activity starts the service in onCreate, binds it in onResume and
 * unbinds it in onDestroy. Once connected, the binder drives the KMediaController and calls back
 * with player states. mCurrentIndex and mArticleList are the shared state: gotoArticle moves the
 * index, updateUI reloads mArticle and the title bar from it, and the binder prepares the new url.
 * Time spent on each article is reported through sendVisit.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.DownloadedArticleDao;
import com.brinotro.xdddev.jia.entity.Article;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.AbstractProtocol;
import com.brinotro.xdddev.jia.protocol.ArticleProtocol;
import com.brinotro.xdddev.jia.protocol.AudioProtocol;
import com.brinotro.xdddev.jia.services.AudioPlayingService;
import com.brinotro.xdddev.jia.system.AudioManager;
import com.brinotro.xdddev.jia.system.FamilyReadingManager;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.widget.KMediaController;
import com.brinotro.xdddev.jia.util.EPlayerState;
import com.brinotro.xdddev.jia.util.FileUtil;
import com.brinotro.xdddev.jia.util.StorageUtil;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements ServiceConnection itself, so this instance is the connection passed to bindService
 * and unbindService.
 */
public class FamilyReadingPlayerActivity extends BaseActivity implements
        ServiceConnection {

    /**
     * Keys shared by the intent extras and the saved state. The list must be an ArrayList of
     * Article because both readers cast it so, and the index must lie in 0..size-1 or onCreate
     * finishes.
     */
    public static final String EXTRA_ARTICLE_LIST = "com.brinotro.xdddev.family_reading_player_activity.article_list";
    public static final String EXTRA_CURRENT_INDEX = "com.brinotro.xdddev.family_reading_player_activity.index";

    private KMediaController mController;
    private TextView mTextView;
    private ScrollView mScrollView;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. gotoArticle, unbind and
     * downloadAudio check it for null because they can run before the connection arrives.
     */
    private AudioPlayingService.AudioPlayingServiceBinder mBinder;
    private Article mArticle;
    /**
     * Guards bind against binding a second time when onResume runs again.
     */
    private boolean isBound = false;
    /**
     * Position of mArticle in mArticleList; gotoArticle moves it and onRestoreInstanceState
     * restores it.
     */
    private int mCurrentIndex;
    private List<Article> mArticleList;

    // title bar, its right button starts the download
    private TitleActionBar mTitleBar;
    // local path of the downloaded audio, null if not downloaded
    private String mLocalPath;
    /**
     * Maps an article url to the path of its downloaded file, or to null when no such file exists.
     */
    private AudioManager mAudioManager = FamilyReadingManager.getInstance();

    // start time of the current visit in milliseconds
    private long mTimeStart = System.currentTimeMillis();

    /**
     * The service uses this to query navigation and to report player state. hasPrev and hasNext
     * read mCurrentIndex; with 3 articles at index 2, hasNext tests 3 < 3 and returns false.
     */
    private AudioPlayingService.BinderCallBack mBinderCallback = new AudioPlayingService.BinderCallBack() {

        @Override
        public boolean hasPrev() {
            return (mCurrentIndex - 1 >= 0);
        }

        @Override
        public boolean hasNext() {
            return (mCurrentIndex + 1 < mArticleList.size());
        }

        @Override
        public void onPlayerStateChanged(EPlayerState state) {
            // The loading indicator stays on from PREPARING until PREPARED or ERROR; EMPTY and
            // IDLE both reset the controller.
            switch (state) {
                case PREPARING:
                    mController.setInitializing(true);
                    break;
                case PREPARED:
                    mController.setInitializing(false);
                    mController.updateUI();
                    break;
                case STARTED:
                    mController.start();
                    break;
                case PAUSED:
                    mController.updateUI();
                    break;
                case COMPLETED:
                    mController.show();
                    break;
                case EMPTY:
                case IDLE:
                    mController.reset();
                    break;
                case ERROR:
                    mController.setInitializing(false);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPlayerSeeked() {
            mController.updateProgressBarImmediately();
        }
    };

    /**
     * Both buttons only request a neighbouring index, and gotoArticle refuses values outside the
     * list.
     */
    private View.OnClickListener mOnPrevClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            gotoArticle(mCurrentIndex - 1);
        }
    };

    private View.OnClickListener mOnNextClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            gotoArticle(mCurrentIndex + 1);
        }
    };

    /**
     * Forwards download progress to the progress bar only while isShowing() returns true.
     */
    private AbstractProtocol.ProgressListener mProgressListener = new AbstractProtocol.ProgressListener() {

        @Override
        public void onProgressChanged(int progress) {
            if (isShowing()) {
                setProgressBarProgress(progress);
            }
        }
    };

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast holds because AudioPlayingService is the only service this connection is bound
        // to.
        mBinder = (AudioPlayingService.AudioPlayingServiceBinder) service;
        mBinder.setCallBack(mBinderCallback);
        mBinder.clientBound();
        mController.setMediaPlayer(mBinder);
        mController.setPrevNextListeners(mOnNextClickedListener,
                mOnPrevClickedListener);
        // Only previous and next navigation is offered; fast-forward and rewind are turned off.
        mController.setFwdRewSupported(false);
        mController.setEnabled(true);
        // An article without a url has no audio, so nothing is prepared for it.
        if (mArticle.url != null) {
            mBinder.prepare(mArticle.url, mArticle.title);
        }
        // Already set by bind() once binding starts, so unbind() also works before this arrives.
        isBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Called only when the connection is lost unexpectedly. It detaches the controller and
        // callback before dropping the binder.
        mController.setEnabled(false);
        mController.setMediaPlayer(null);
        mBinder.setCallBack(null);
        mBinder.clientUnbound();
        mBinder = null;
        isBound = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_reading_player_activity);
        findViews();

        // A missing list or an index outside 0..size-1 finishes the activity at once; for example,
        // index 3 with 3 articles is refused.
        mArticleList = (ArrayList<Article>) getIntent().getSerializableExtra(EXTRA_ARTICLE_LIST);
        mCurrentIndex = getIntent().getIntExtra(EXTRA_CURRENT_INDEX, 0);
        if ((mArticleList == null) || (mCurrentIndex < 0) || (mCurrentIndex >= mArticleList.size())) {
            finish();
            return;
        }
        mArticle = mArticleList.get(mCurrentIndex);
        // Null means the audio is not downloaded, and setTitleBar uses this to choose between the
        // download label and the completed label.
        mLocalPath = mAudioManager.getFilePathIfExist(mArticle.url);
        setTitleBar();
        mTitleBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {

            @Override
            public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
                switch (clicked) {
                    case LEFT:
                        FamilyReadingPlayerActivity.this.onBackPressed();
                        break;

                    // The right button is the download button. It falls through to default, which
                    // only breaks.
                    case RIGHT:
                        downloadAudio();
                    default:
                        break;
                }
            }
        });
        // Starting the service, not just binding it, keeps it running across unbind; finish stops
        // it.
        Intent intent = new Intent(this, AudioPlayingService.class);
        startService(intent);
    }

    private void setTitleBar() {
        // When the audio is not downloaded, the button offers the download. It is disabled if
        // external storage is not mounted, and a toast warns when the database still lists the
        // article as downloaded.
        if (mLocalPath == null) {
            mTitleBar.setTitleActionBar(1, getString(R.string.common_back), 0, mArticle.title,
                    getString(R.string.family_reading_player_download));
            if (!StorageUtil.isExtMediaMounted()) {
                if (DownloadedArticleDao.exists(mArticle.id)) {
                    activityToast.show(R.string.family_reading_can_not_play_local_file, Toast.LENGTH_SHORT);
                }
                mTitleBar.setRightButtonClickable(false);
            }
        } else {
            mTitleBar.setTitleActionBar(1, getString(R.string.common_back), 0, mArticle.title,
                    getString(R.string.family_reading_player_download_completed));
            mTitleBar.setRightButtonClickable(false);
        }
    }

    private void findViews() {
        mController = (KMediaController) findViewById(R.id.media_controller);
        mTextView = (TextView) findViewById(R.id.reading_text);
        mScrollView = (ScrollView) findViewById(R.id.scroll_view);
        mTitleBar = (TitleActionBar) findViewById(R.id.title_bar);
    }

    /**
     * The url and title go with the bind intent, and onServiceConnected also prepares them on the
     * binder.
     */
    private void bind() {
        if (!isBound) {
            Intent intent = new Intent(this, AudioPlayingService.class);
            intent.putExtra("com.brinotro.xdd.audio_playing_service.extra.url", mArticle.url);
            intent.putExtra("com.brinotro.xdd.audio_playing_service.extra.title", mArticle.title);
            isBound = bindService(intent, this, BIND_AUTO_CREATE);
        }
    }

    /**
     * unbindService runs only when bindService returned true. A normal unbind does not trigger
     * onServiceDisconnected, so the controller and callback are detached here.
     */
    private void unbind() {
        if (isBound) {
            unbindService(this);
            mController.setEnabled(false);
            mController.setMediaPlayer(null);
            if (mBinder != null) {
                mBinder.setCallBack(null);
            }
        }
    }

    /**
     * Out-of-range requests show a first-article or last-article toast and disable that button. A
     * valid move re-enables both buttons, reports the visit to the article being left, reloads the
     * UI, prepares the new url and scrolls the text to the top. For example, at index 0 of 3, a
     * request for -1 is refused and a request for 1 switches articles.
     */
    private void gotoArticle(int index) {
        if (index < 0) {
            Toast.makeText(this, R.string.family_reading_player_is_first_article, Toast.LENGTH_SHORT).show();
            mController.setPrevButtonEnabled(false);
            return;
        } else if (index >= mArticleList.size()) {
            Toast.makeText(this, R.string.family_reading_player_is_last_article, Toast.LENGTH_SHORT).show();
            mController.setNextButtonEnabled(false);
            return;
        } else {
            mController.setNextButtonEnabled(true);
            mController.setPrevButtonEnabled(true);
        }
        // Runs before mCurrentIndex changes, so the elapsed time is credited to the article being
        // left.
        sendVisit();
        if (index < 0) {
            index = 0;
        } else if (index >= mArticleList.size()) {
            index = mArticleList.size() - 1;
        }
        // Selecting the index that is already current changes nothing.
        if (mCurrentIndex != index) {
            mCurrentIndex = index;
            updateUI();
            // mArticle is already the new article here, because updateUI reloaded it.
            if (mBinder != null && mArticle.url != null) {
                mBinder.prepare(mArticle.url, mArticle.title);
            }
            mScrollView.fullScroll(ScrollView.FOCUS_UP);
        }
    }

    /**
     * Reloads mArticle and mLocalPath from mCurrentIndex, so it must run after every change of the
     * index. The download button is enabled only when the audio is missing and external storage is
     * mounted.
     */
    private void updateUI() {
        mArticle = mArticleList.get(mCurrentIndex);
        mLocalPath = mAudioManager.getFilePathIfExist(mArticle.url);
        if (mLocalPath == null) {
            mTitleBar.setRightText(getString(R.string.family_reading_player_download));
            mTitleBar.setRightButtonClickable(StorageUtil.isExtMediaMounted());
        } else {
            mTitleBar.setRightText(getString(R.string.family_reading_player_download_completed));
            mTitleBar.setRightButtonClickable(false);
        }
        mTitleBar.setMiddleText(mArticle.title);
        mTextView.setText(mArticle.text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onRestoreInstanceState, so a restored index and list are shown before
        // binding.
        updateUI();
        bind();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onResume; the started service keeps running until finish
        // stops it.
        unbind();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Reports the time spent on the current article before the activity leaves.
        sendVisit();
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // Stops the service whenever the activity finishes, including the early finish in onCreate
        // on bad input.
        Intent intent = new Intent(this, AudioPlayingService.class);
        stopService(intent);
        super.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_CURRENT_INDEX, mCurrentIndex);
        outState.putSerializable(EXTRA_ARTICLE_LIST, (Serializable) mArticleList);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Replaces the values onCreate read from the intent; onResume then shows the restored
        // index.
        mCurrentIndex = savedInstanceState.getInt(EXTRA_CURRENT_INDEX, 0);
        mArticleList = (ArrayList<Article>) savedInstanceState.getSerializable(EXTRA_ARTICLE_LIST);
    }

    /*
     * download audio and update ui after finished
     */
    private void downloadAudio() {
        // If the file already exists, nothing is downloaded, and playback is prepared only when
        // the player is not already STARTED.
        String localPath = mAudioManager.getFilePathIfExist(mArticle.url);
        if (localPath != null) { // file exists, only prepare playback
            mLocalPath = localPath;
            if ((mBinder != null) && (mBinder.getState() != EPlayerState.STARTED)) {
                mBinder.prepare(mArticle.url, mArticle.title);
            }
        } else {
            // Runs DownloadTask on a task thread and hands that thread to the round progress bar.
            // Every completion closes the progress bar first.
            TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new DownloadTask(true), new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int resultCode, XddException exception) {
                    closeProgressBar();
                    // Result 0 is success: the article is recorded as downloaded, the title bar is
                    // refreshed and playback is prepared if not already playing.
                    if (resultCode == 0) {
                        mLocalPath = mAudioManager.getFilePathIfExist(mArticle.url);
                        // request to update UI
                        if (mLocalPath != null) {
                            DownloadedArticleDao.insertArticle(mArticle);
                            updateUI();
                            if ((mBinder != null) && (mBinder.getState() != EPlayerState.STARTED)) {
                                mBinder.prepare(mArticle.url, mArticle.title);
                            }
                        }
                    } else if (resultCode == 50000) {
                        String localFile = mAudioManager.getFilePathIfExist(mArticle.url);
                        if ((localFile != null) && (localFile.length() > 0) && (FileUtil.fileExists(localFile))) {
                            FileUtil.fileDelete(localFile);
                        }
                    } else {
                        onException(resultCode, exception, -1);
                    }
                }
            });
            startRoundProgressBar(R.string.family_reading_player_downloading, thread);
        }
    }

    /**
     * Downloads mArticle's audio through AudioProtocol; showProgress decides whether progress
     * reaches mProgressListener.
     */
    private class DownloadTask extends AbstractTask {
        private AudioProtocol protocol;
        private boolean showProgress = false;

        public DownloadTask(boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        public void execute() throws Exception {
            if (showProgress) {
                // mArticle is read when the task runs, so the task downloads whichever article is
                // current at that moment.
                protocol = new AudioProtocol(FamilyReadingManager.getInstance(), mArticle.url, mProgressListener);
            } else {
                protocol = new AudioProtocol(FamilyReadingManager.getInstance(), mArticle.url, null);
            }
            protocol.execute();
        }

        @Override
        public void cancel() {
            super.cancel();
            // Cancels a protocol that is still running and then drops the reference, so a later
            // cancel does nothing more.
            if (protocol != null && !protocol.isCanceled()) {
                protocol.cancel();
                protocol = null;
            }
        }
    }

    /*
     * Send the duration of the current visit and restart the timer
     */
    private void sendVisit() {
        // The timer is reset on every call, so a short visit is dropped rather than carried into
        // the next one. For example, 3200 ms is discarded, while 5000 ms or more is sent with
        // mArticle's id.
        long interval = (System.currentTimeMillis() - mTimeStart);
        mTimeStart = System.currentTimeMillis();
        if (interval >= 5000) {
            // only send visits of at least 5 seconds
            TaskUtil.executeProtocol(ArticleProtocol.visitProtocol(mArticle.id, interval), new TaskUtil.ProtocolCompletion() {
                // The result of the visit report is ignored.
                @Override
                public void onComplete(int resultCode, XddException exception) {
                }
            });
        }
    }
}
