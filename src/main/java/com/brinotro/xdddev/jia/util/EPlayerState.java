package com.brinotro.xdddev.jia.util;

/**
 * 播放器状态
 */
public enum EPlayerState {
    // mediaplayer doesn't exist at all
    /*空*/
    EMPTY,
    // mediaplayer was just created using constructor
    /*刚调用构造函数创建*/
    IDLE,
    // mediaplayer was just created using setDataSource
    /*加载了多媒体资源*/
    INITIALIZED,
    // mediaplayer was just created using prepare()
    /*该状态下才能播放，创建完成*/
    PREPARED,
    /*播放状态*/
    STARTED,
    /*暂停*/
    PAUSED,
    /*播放完成*/
    COMPLETED,
    /**
     * 正在缓冲
     */
    PREPARING,
    /*错误状态*/
    ERROR; 
}
