/*
 * Drives timed page flipping for the image pager of DiscoveryFragment: each MSG_UPDATE_IMAGE
 * advances the page and queues the next one MSG_DELAY later, MSG_BREAK_SILENT restarts that cycle,
 * and MSG_PAGE_CHANGED syncs the counter with a page chosen elsewhere. The fragment is reached
 * only through a weak reference, so queued messages do not keep it alive.
 */
package com.brinotro.xdddev.jia.util;

import android.os.Handler;
import android.os.Message;

import com.brinotro.xdddev.jia.ui.fragment.DiscoveryFragment;

import java.lang.ref.WeakReference;

public class ImageHandler1 extends Handler {
    public static final int MSG_UPDATE_IMAGE= 1;
    private int currentItem = 0;
    //消息发送的间隔 4s
    public static final long MSG_DELAY = 4000;
    //用于保存DiscoveryFragment的弱引用
    private WeakReference<DiscoveryFragment> weakReference;

    public static final int MSG_KEEP_SILENT = 2;
    public static final int MSG_BREAK_SILENT = 3;
    public static final int MSG_PAGE_CHANGED = 4;

    public ImageHandler1(WeakReference<DiscoveryFragment> wk){
        weakReference = wk;
    }

    //接收到消息后处理相应事件
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        DiscoveryFragment activity = weakReference.get();
        if(activity ==null){
            //Fragment已经回收，无需再处理UI了
            return ;
        }
        //检查消息队列并移除未发送的消息
        if(activity.vpHandler.hasMessages(MSG_UPDATE_IMAGE)){
            // Each message first clears pending updates on the fragment's vpHandler, so after
            // handling at most one stays queued there; MSG_KEEP_SILENT falls to default and thus
            // halts the cycle until MSG_BREAK_SILENT.
            activity.vpHandler.removeMessages(MSG_UPDATE_IMAGE);
        }
        switch (msg.what) {
            case MSG_UPDATE_IMAGE:
                currentItem ++;
                activity.mImgVp.setCurrentItem(currentItem);
                //准备下次播放
                activity.vpHandler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                break;
            case MSG_BREAK_SILENT:
                activity.vpHandler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                break;
            case MSG_PAGE_CHANGED:
                //记录当前的页号
                currentItem = msg.arg1;
                break;
            default:
                break;
        }
    }
}
