/*
 * Drives automatic paging of an image ViewPager on SchoolDetileActivity. Each update message
 * advances one page and schedules the next after MSG_DELAY. The other messages pause the cycle,
 * resume it or resynchronise the page counter, and all scheduling goes through the activity's
 * vpHandler field.
 */
package com.brinotro.xdddev.jia.newadd.adapter.holder;

import android.os.Handler;
import android.os.Message;

import com.brinotro.xdddev.jia.NearKindergarten.activity.SchoolDetileActivity;

public class SchoolLocationHandler extends Handler {

    public static final int MSG_UPDATE_IMAGE = 1;
    public static final int MSG_KEEP_SILENT = 2;
    public static final int MSG_BREAK_SILENT = 3;
    public static final int MSG_PAGE_CHANGED = 4;

    // 轮播间隔时间
    public static final long MSG_DELAY = 3000;

    /**
     * Page index for the next advance; it only grows, and MSG_PAGE_CHANGED overwrites it with the
     * page the user moved to.
     */
    private int currentItem = 0;
    private SchoolDetileActivity activity;

    public SchoolLocationHandler(SchoolDetileActivity schoolActivity) {
        this.activity = schoolActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // With a null activity, every message is ignored.
        if(activity != null){
            // 先清除队列中待处理的轮播消息，避免重复轮播
            if (activity.vpHandler.hasMessages(MSG_UPDATE_IMAGE)) {
                activity.vpHandler.removeMessages(MSG_UPDATE_IMAGE);
            }
            switch (msg.what) {
                // Example: currentItem 3 becomes 4, page 4 is shown, and another update is queued
                // 3000 ms later.
                case MSG_UPDATE_IMAGE:
                    currentItem++;
                    // 自动切换到下一页面
                    activity.mImgVp.setCurrentItem(currentItem);
                    // 准备下次播放
                    activity.vpHandler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                    break;
                // Because pending updates were removed above, not rescheduling here stops the
                // cycle.
                case MSG_KEEP_SILENT:
                    // 只要不发送消息就暂停了
                    break;
                case MSG_BREAK_SILENT:
                    activity.vpHandler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                    break;
                // If the user swipes to page 7 while currentItem is 3, arg1 holds 7 and is stored,
                // so the next update shows page 8.
                case MSG_PAGE_CHANGED:
                    // 记录当前的页号，避免播放的时候页面显示不正确
                    currentItem = msg.arg1;
                    break;
                default:
                    break;
            }
        }
    }
}
