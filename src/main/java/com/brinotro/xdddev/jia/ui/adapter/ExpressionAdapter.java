package com.brinotro.xdddev.jia.ui.adapter;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.publish_expression.PublishExpression;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.ui.widget.ExpressionLayout;

/**
 * Pages of the expression panel's gallery for the section in type: emoji (type 5) in pages of
 * 8 x 3 icons, or character faces (type 3) in pages of 4 x 3 texts. A tap on a cell hands the
 * expression to the Callback.
 */
@SuppressWarnings("deprecation")
public class ExpressionAdapter extends BaseAdapter {

    /**
     * Receives a picked expression: its input key, its icon (0 for character faces) and the
     * section type it came from.
     */
    public interface Callback {
        void action(String key, int resId, int type);
    }

    private static final int EMOJI_COLUMNS = 8;
    private static final int EMOJI_ROWS = 3;
    private static final int CHAR_COLUMNS = 4;
    private static final int CHAR_ROWS = 3;

    /**
     * The section shown: EmotionManager.TYPE_EMOJI_INPUT (5) or TYPE_CHAR (3). The panel sets it
     * when the user switches sections, then calls notifyDataSetChanged.
     */
    public int type = EmotionManager.TYPE_EMOJI_INPUT;

    private Callback mCallback;
    private int mEntry;
    private ExpressionLayout mFirstEmojiPage;
    /** Built pages by type and page, so a page is built only once. */
    private SparseArray<SparseArray<View>> mPages = new SparseArray<SparseArray<View>>();

    /**
     * firstEmojiPage is the panel's own first emoji page (indices 0 to 23, already wired to the
     * panel's callback); it is shown as page 0 of the emoji section.
     */
    public ExpressionAdapter(Callback callback, int entry, ExpressionLayout firstEmojiPage) {
        mCallback = callback;
        mEntry = entry;
        mFirstEmojiPage = firstEmojiPage;
        EmotionManager.initial();
    }

    private int getPageSize() {
        return type == EmotionManager.TYPE_CHAR ? CHAR_COLUMNS * CHAR_ROWS : EMOJI_COLUMNS * EMOJI_ROWS;
    }

    @Override
    public int getCount() {
        int count = EmotionManager.getCount(type);
        int pageSize = getPageSize();
        return (count + pageSize - 1) / pageSize;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SparseArray<View> pages = mPages.get(type);
        if (pages == null) {
            pages = new SparseArray<View>();
            mPages.put(type, pages);
        }
        View page = pages.get(position);
        if (page == null) {
            if (type == EmotionManager.TYPE_EMOJI_INPUT && position == 0 && mFirstEmojiPage != null) {
                page = mFirstEmojiPage;
            } else {
                page = buildPage(position);
            }
            page.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            pages.put(position, page);
        }
        // A page is one view; it can only sit in one parent at a time.
        if (page.getParent() instanceof ViewGroup && page.getParent() != parent) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        return page;
    }

    private View buildPage(int pageIndex) {
        final int pageType = type;
        LayoutInflater inflater = LayoutInflater.from(XddApp.context);
        ExpressionLayout page = (ExpressionLayout) inflater.inflate(R.layout.expression_page, null, false);
        boolean isChar = pageType == EmotionManager.TYPE_CHAR;
        page.setNumColumns(isChar ? CHAR_COLUMNS : EMOJI_COLUMNS);
        page.setNumRows(isChar ? CHAR_ROWS : EMOJI_ROWS);

        int pageSize = getPageSize();
        int count = EmotionManager.getCount(pageType);
        int end = Math.min(count, (pageIndex + 1) * pageSize);
        for (int i = pageIndex * pageSize; i < end; i++) {
            final String key = EmotionManager.getinputKey(pageType, i);
            final int resId = EmotionManager.getResId(pageType, i);
            View item;
            if (isChar) {
                TextView text = new TextView(XddApp.context);
                text.setGravity(Gravity.CENTER);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                text.setTextColor(XddApp.context.getResources().getColor(R.color.black));
                text.setSingleLine(true);
                text.setText(key);
                item = text;
            } else {
                item = inflater.inflate(R.layout.expression_icon_item, page, false);
                ImageView icon = (ImageView) item.findViewById(R.id.Expression_Item_Icon);
                icon.setImageResource(resId);
            }
            item.setBackgroundDrawable(getBackGroundDrawable());
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCallback != null) {
                        mCallback.action(key, resId, pageType);
                    }
                }
            });
            page.addView(item);
        }
        return page;
    }

    /**
     * The same cell backgrounds as the panel's first page: the comment look in note details and
     * chat, the submit look elsewhere.
     */
    private Drawable getBackGroundDrawable() {
        if (mEntry == PublishExpression.ENTRY_DETAIL || mEntry == PublishExpression.ENTRY_CHAT) {
            return XddApp.context.getResources().getDrawable(R.drawable.comment_expression_item_background);
        }
        return XddApp.context.getResources().getDrawable(R.drawable.submit_expression_item_background);
    }
}
