/*
 * Contract for screens that play a voice clip by URL and expose their player view.
 */
package com.brinotro.xdddev.jia.ui.activity.bases;

import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.ui.widget.AudioPlayerView;

public interface IAudioPlay {
	void handleVoice(String url, String id, TextView txtTimer, ImageView control, int timer);
	AudioPlayerView getAudioPlayer();
}
