/*
 * Callbacks for tracking a row's audio playback state and refreshing.
 */
package com.brinotro.xdddev.jia.ui.adapter;

/**
 * 播放音频
 * */
public interface AudioPlayInterface {
	void setPlayState(int pos, int state, String rowId);
	void notfiyRefrsh();
}
