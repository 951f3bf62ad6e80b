package com.brinotro.xdddev.jia.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.widget.MediaController;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.system.FamilyReadingManager;
import com.brinotro.xdddev.jia.system.ImageManager;
import com.brinotro.xdddev.jia.util.EPlayerState;
import com.brinotro.xdddev.jia.util.LogUtils;
import com.brinotro.xdddev.jia.util.NotificationUtil;

import java.io.IOException;

/**
 * Plays the audio of a family reading article, from the downloaded file when there is one and
 * streamed from the server otherwise. The player activity starts it, binds to it and drives it
 * through AudioPlayingServiceBinder; playback goes on while the activity is in the background and
 * ends when the service is stopped.
 */
public class AudioPlayingService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener {

    private static final String TAG = "AudioPlayingService";

    /**
     * What the bound screen is told about the player. hasPrev/hasNext let the controls know
     * whether there is an article before or after the one playing.
     */
    public interface BinderCallBack {
        boolean hasPrev();

        boolean hasNext();

        void onPlayerStateChanged(EPlayerState state);

        void onPlayerSeeked();
    }

    private final AudioPlayingServiceBinder mBinder = new AudioPlayingServiceBinder();

    private MediaPlayer mPlayer;
    private EPlayerState mState = EPlayerState.EMPTY;
    private BinderCallBack mCallBack;
    private String mUrl;
    private String mTitle;
    private int mBufferPercent;
    private int mClients;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not restarted by the system: without its screen nobody knows what to play.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        hideNotifier();
        mCallBack = null;
        super.onDestroy();
    }

    /**
     * Drops the current track and starts preparing url; playback starts once it is prepared.
     * Preparing the url that is already loaded only restarts a stopped or finished track.
     */
    private void prepare(String url, String title) {
        if (url == null || url.length() == 0) {
            return;
        }
        if (url.equals(mUrl) && mPlayer != null
                && (mState == EPlayerState.STARTED || mState == EPlayerState.PAUSED
                || mState == EPlayerState.PREPARING || mState == EPlayerState.PREPARED)) {
            return;
        }
        releasePlayer();
        mUrl = url;
        mTitle = title;
        mBufferPercent = 0;

        String local = FamilyReadingManager.getInstance().getFilePathIfExist(url);
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnSeekCompleteListener(this);
        setState(EPlayerState.IDLE);
        try {
            if (local != null) {
                mPlayer.setDataSource(local);
                mBufferPercent = 100;
            } else {
                mPlayer.setDataSource(ImageManager.getNormalUrl(url));
            }
            setState(EPlayerState.INITIALIZED);
            setState(EPlayerState.PREPARING);
            mPlayer.prepareAsync();
        } catch (IOException e) {
            onPlayFailed(e);
        } catch (IllegalStateException e) {
            onPlayFailed(e);
        } catch (IllegalArgumentException e) {
            onPlayFailed(e);
        } catch (SecurityException e) {
            onPlayFailed(e);
        }
    }

    private void onPlayFailed(Exception e) {
        LogUtils.e(TAG, "Cannot play " + mUrl, e);
        releasePlayer();
        setState(EPlayerState.ERROR);
        Toast.makeText(this, R.string.voice_play_fail, Toast.LENGTH_SHORT).show();
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            try {
                mPlayer.reset();
                mPlayer.release();
            } catch (IllegalStateException ignore) {
            }
            mPlayer = null;
        }
        if (mState != EPlayerState.EMPTY) {
            setState(EPlayerState.EMPTY);
        }
    }

    private void setState(EPlayerState state) {
        mState = state;
        if (mCallBack != null) {
            mCallBack.onPlayerStateChanged(state);
        }
    }

    private boolean isPlayable() {
        return mPlayer != null && (mState == EPlayerState.PREPARED || mState == EPlayerState.STARTED
                || mState == EPlayerState.PAUSED || mState == EPlayerState.COMPLETED);
    }

    private void start() {
        if (isPlayable()) {
            mPlayer.start();
            setState(EPlayerState.STARTED);
            showNotifier();
        }
    }

    private void pause() {
        if (mPlayer != null && mState == EPlayerState.STARTED) {
            mPlayer.pause();
            setState(EPlayerState.PAUSED);
            hideNotifier();
        }
    }

    /**
     * The notifier is cosmetic, so a platform refusing to post it must not stop playback.
     */
    private void showNotifier() {
        try {
            Notification n = NotificationUtil.getAudioNotifier(this, mTitle != null ? mTitle : "");
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(NotificationUtil.AUDIO_NOTIFIER_ID, n);
        } catch (RuntimeException e) {
            LogUtils.w(TAG, "Audio notifier not shown", e);
        }
    }

    private void hideNotifier() {
        try {
            NotificationUtil.cancelAudioNotifier();
        } catch (RuntimeException e) {
            LogUtils.w(TAG, "Audio notifier not cancelled", e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != mPlayer) {
            return;
        }
        setState(EPlayerState.PREPARED);
        start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != mPlayer || mState == EPlayerState.ERROR) {
            return;
        }
        setState(EPlayerState.COMPLETED);
        hideNotifier();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp != mPlayer) {
            return true;
        }
        LogUtils.e(TAG, "Player error " + what + "/" + extra + " for " + mUrl);
        releasePlayer();
        setState(EPlayerState.ERROR);
        hideNotifier();
        Toast.makeText(this, R.string.voice_play_fail, Toast.LENGTH_SHORT).show();
        // Handled here, so the player does not call onCompletion as well.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (mp == mPlayer) {
            mBufferPercent = percent;
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp == mPlayer && mCallBack != null) {
            mCallBack.onPlayerSeeked();
        }
    }

    /**
     * The handle the player screen gets on bind. It is also the media player control the screen's
     * media controller drives.
     */
    public class AudioPlayingServiceBinder extends Binder implements MediaController.MediaPlayerControl {

        public void setCallBack(BinderCallBack callBack) {
            mCallBack = callBack;
        }

        public void clientBound() {
            mClients++;
        }

        /**
         * With no screen left the track stops; the service itself ends when it is stopped.
         */
        public void clientUnbound() {
            if (mClients > 0) {
                mClients--;
            }
            if (mClients == 0) {
                mCallBack = null;
            }
        }

        public void prepare(String url, String title) {
            AudioPlayingService.this.prepare(url, title);
        }

        public EPlayerState getState() {
            return mState;
        }

        public String getTitle() {
            return mTitle;
        }

        public boolean hasPrev() {
            return mCallBack != null && mCallBack.hasPrev();
        }

        public boolean hasNext() {
            return mCallBack != null && mCallBack.hasNext();
        }

        @Override
        public void start() {
            AudioPlayingService.this.start();
        }

        @Override
        public void pause() {
            AudioPlayingService.this.pause();
        }

        @Override
        public int getDuration() {
            if (isPlayable()) {
                return mPlayer.getDuration();
            }
            return 0;
        }

        @Override
        public int getCurrentPosition() {
            if (isPlayable()) {
                return mPlayer.getCurrentPosition();
            }
            return 0;
        }

        @Override
        public void seekTo(int pos) {
            if (isPlayable()) {
                mPlayer.seekTo(pos);
            }
        }

        @Override
        public boolean isPlaying() {
            return mPlayer != null && mState == EPlayerState.STARTED && mPlayer.isPlaying();
        }

        @Override
        public int getBufferPercentage() {
            return mBufferPercent;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            return mPlayer != null ? mPlayer.getAudioSessionId() : 0;
        }
    }
}
