/*
 * Keeps the topic's comments in one list that the activity fills with loadComments, grows with
 * addCommentsAtPos and trims with removePos; none of these redraw, so the activity calls
 * notifyDataSetChanged afterwards. getView draws each comment with its author, an optional reply
 * prefix, the text with emotions and the time. A row without userId is drawn as the load-more row,
 * whose spinner follows the activity's isLoadingMore. Row taps go either to loadMoreComment or to
 * onCommentItemClicked, and the second also records the tapped position in mSelectedPosition for
 * the activity to read back.
 */
package com.brinotro.xdddev.jia.ui.adapter;

import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.TopicComment;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.ui.activity.ForumTopicCommentsActivity;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.util.DateUtil;
import com.brinotro.xdddev.jia.util.TextSpanUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments of a forum topic, oldest first. A comment without userId stands for the "show
 * more" row that loads older comments. A tap on a comment selects it and lets the activity start
 * a reply; a long press opens the list's context menu.
 */
public class ForumTopicCommentsAdapter extends BaseAdapter {

    private ForumTopicCommentsActivity mActivity;
    private List<TopicComment> mComments = new ArrayList<TopicComment>();
    /**
     * Position of the last tapped comment, -1 until one is tapped; set on tap and through
     * setSelectedPosition, and not shifted here when rows are inserted or removed.
     */
    private int mSelectedPosition = -1;

    public ForumTopicCommentsAdapter(ForumTopicCommentsActivity activity) {
        mActivity = activity;
    }

    /**
     * Replaces the comments; null leaves them as they are.
     */
    public void loadComments(List<TopicComment> comments) {
        // Null keeps the old list, unlike an empty list, which clears it.
        if (comments != null) {
            mComments.clear();
            mComments.addAll(comments);
        }
    }

    /**
     * Inserts older comments at pos, which is clamped into the list.
     */
    public void addCommentsAtPos(List<TopicComment> comments, int pos) {
        if (comments == null || comments.isEmpty()) {
            return;
        }
        // Clamping keeps addAll from throwing: with 3 comments, pos 5 inserts at 3 (the end) and
        // pos -2 inserts at 0.
        int at = Math.max(0, Math.min(pos, mComments.size()));
        mComments.addAll(at, comments);
    }

    /**
     * The index of the "show more" row, or -1 when there is none.
     */
    public int getRefreshMorePos() {
        // Only the first row without userId is found; the -1 for none can be passed straight to
        // removePos, which ignores it.
        for (int i = 0; i < mComments.size(); i++) {
            if (mComments.get(i).userId == null) {
                return i;
            }
        }
        return -1;
    }

    public void removePos(int pos) {
        // Out-of-range positions, including -1, are ignored, and the list is not redrawn here.
        if (pos >= 0 && pos < mComments.size()) {
            mComments.remove(pos);
        }
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
    }

    @Override
    public int getCount() {
        return mComments.size();
    }

    @Override
    public Object getItem(int position) {
        return (position >= 0 && position < mComments.size()) ? mComments.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Holder holder;
        if (convertView == null) {
            // Each row layout holds both the comment view and the load-more view, so one recycled
            // view can serve either kind; every bind therefore sets both visibilities.
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.comment_item, parent, false);
            holder = new Holder();
            holder.commentView = convertView.findViewById(R.id.comment_item_normal);
            holder.authorIcon = (ImageView) convertView.findViewById(R.id.comment_icon);
            holder.authorName = (TextView) convertView.findViewById(R.id.comment_author);
            holder.commentBody = (TextView) convertView.findViewById(R.id.comment_content_text);
            // Set once per inflated view so clickable spans in the body, such as the replied
            // user's name, respond to taps.
            holder.commentBody.setMovementMethod(LinkMovementMethod.getInstance());
            holder.commentVoice = convertView.findViewById(R.id.comment_content_voice);
            holder.commentTime = (TextView) convertView.findViewById(R.id.comment_time);
            holder.showMoreView = convertView.findViewById(R.id.refresh_more);
            holder.showMoreText = (TextView) convertView.findViewById(R.id.show_more_comments);
            holder.showMoreProgressBar = (ProgressBar) convertView.findViewById(R.id.progressbar);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        final TopicComment comment = mComments.get(position);
        if (comment.userId != null) {
            holder.showMoreView.setVisibility(View.GONE);
            holder.commentView.setVisibility(View.VISIBLE);
            // Topic comments are text only.
            holder.commentVoice.setVisibility(View.GONE);

            // The author comes from the local user store and can be null; then the name is blank
            // and loadUserIcon gets null.
            User user = UserDao.getUserByID(comment.userId);
            ImageLoader.loadUserIcon(holder.authorIcon, mActivity, user);
            EmotionManager.dealContent(holder.authorName, user != null ? user.getFullName() : "");

            SpannableStringBuilder builder = new SpannableStringBuilder();
            // A non-empty replyUserId prefixes the body with the reply word, the replied user's
            // name sized to the body text, and a colon, ahead of the comment text.
            if (comment.replyUserId != null && comment.replyUserId.length() > 0) {
                builder.append(mActivity.getString(R.string.comment_reply))
                        .append(TextSpanUtils.getSpannedUserName(mActivity, comment.replyUserId,
                                holder.commentBody.getTextSize()))
                        .append(mActivity.getString(R.string.common_colon));
            }
            if (comment.text != null) {
                builder.append(EmotionManager.buildExpression(comment.text, holder.commentBody.getTextSize()));
            }
            holder.commentBody.setText(builder);
            TextSpanUtils.removeUnderlines(holder.commentBody);
            holder.commentTime.setText(comment.createAt != null ? DateUtil.timeString(comment.createAt) : "");
            // Listeners are set again on each bind because the captured comment changes when the
            // view is recycled for another row.
            holder.authorName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.showUser(comment.userId);
                }
            });
            holder.authorIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.showUser(comment.userId);
                }
            });
        } else {
            holder.commentView.setVisibility(View.GONE);
            holder.showMoreView.setVisibility(View.VISIBLE);
            // The spinner state is read from the activity on every bind, so a redraw after loading
            // ends puts the text back.
            showLoading(holder, mActivity.isLoadingMore());
        }

        // The list has no item listeners, so the row takes the taps; a long press still reaches
        // the list and opens its context menu.
        convertView.setLongClickable(true);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the load-more row a tap while a load runs does nothing; otherwise it starts
                // the load and flips this row to the spinner at once, without waiting for a
                // redraw.
                if (comment.userId == null) {
                    if (!mActivity.isLoadingMore()) {
                        mActivity.loadMoreComment();
                        showLoading(holder, true);
                    }
                } else {
                    // The position captured at bind time is stored, so it matches mComments only
                    // while the list is unchanged since the last redraw.
                    mSelectedPosition = position;
                    mActivity.onCommentItemClicked(position);
                }
            }
        });
        return convertView;
    }

    /**
     * Shows either the spinner or the show-more text, never both.
     */
    private static void showLoading(Holder holder, boolean loading) {
        holder.showMoreProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        holder.showMoreText.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    private static class Holder {
        View commentView;
        ImageView authorIcon;
        TextView authorName;
        TextView commentBody;
        View commentVoice;
        TextView commentTime;
        View showMoreView;
        TextView showMoreText;
        ProgressBar showMoreProgressBar;
    }
}
