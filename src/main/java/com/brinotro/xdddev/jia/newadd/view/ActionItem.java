package com.brinotro.xdddev.jia.newadd.view;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One entry of a TitlePopup: an icon and a title.
 */
public class ActionItem {

    public Drawable mDrawable;

    public CharSequence mTitle;

    @SuppressWarnings("deprecation")
    public ActionItem(Context context, CharSequence title, int drawableId) {
        this.mTitle = title;
        this.mDrawable = context.getResources().getDrawable(drawableId);
    }
}
