/*
 * Backs a list of comments on a note whose first row may be a "load more" marker, a Comment with
 * null userId. The activity fills the list with loadComments, adds the marker with insertLoadMore,
 * and prepends older pages with loadMoreComments. getFirstItemCreateAtInMillis reads the first
 * real comment's timestamp. getView draws a normal row or the marker from the same layout by
 * switching which half is visible. Clicks go back to the activity, which loads more, handles a
 * selected comment, or shows a user.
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
import com.brinotro.xdddev.jia.entity.Comment;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.ui.activity.NoteDetailsActivity;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.ui.widget.VoiceView;
import com.brinotro.xdddev.jia.util.DateUtil;
import com.brinotro.xdddev.jia.util.TextSpanUtils;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends BaseAdapter  {
	private List<Comment> mComments = new ArrayList<Comment>();
	private NoteDetailsActivity mActivity;
	/**
	 * Position of the last clicked real comment. It is set in OnCommentItemClickListener and
	 * counts the marker row when present.
	 */
	private int selectedPosition;
	private Boolean isSecretary = false;
	
	public CommentAdapter(NoteDetailsActivity activity, Boolean isSecretary) {
		mActivity = activity;
		this.isSecretary = isSecretary;
	}
	
	public void loadComments(List<Comment> comments) {
		// A null argument leaves the current list as it is instead of clearing it.
		if (comments != null) {
			mComments.clear();
			mComments.addAll(comments);
		}
	}
	
	public void loadMoreComments(List<Comment> comments) {
		// Older comments go right after the load-more row when it is present, otherwise at the
		// front: [more, c5, c6] plus [c3, c4] gives [more, c3, c4, c5, c6].
		int i =  hasMoreItem() ? 1 : 0;
		mComments.addAll(i, comments);
	}
	
	public void insertLoadMore() {
		if (!hasMoreItem()) {
			// The marker is recognised only by its null userId, which hasMoreItem, removeLoadMore
			// and getView all test; its null createAt means it has no time to read.
			Comment comment = new Comment();
			comment.userId = null;
			comment.createAt = null;
			mComments.add(0, comment);
		}
	}
	
	private boolean hasMoreItem() {
		// A list holding only the marker counts as true too.
		return mComments.size() > 0 && mComments.get(0).userId == null;
	}
	
	public void removeLoadMore() {
		if (mComments.size() > 0 && mComments.get(0).userId == null) {
			mComments.remove(0);
		}
	}
	
	/**
	 * Returns the createAt of the first real comment, skipping the marker, or -1 when there is
	 * none: [more, c3, c4] reads c3, and [more] alone returns -1.
	 */
	public long getFirstItemCreateAtInMillis() {
		long l = -1;
		int i =  hasMoreItem() ? 1 : 0;
		if (mComments.size() > i) {
			Comment cmt = mComments.get(i);
			if (cmt != null) {
				l = cmt.createAt.getTimeInMillis();
			}
		}
		return l;
	}
	
	@Override
	public int getCount() {
		return mComments != null ? mComments.size() : 0;
	}

	@Override
	public Comment getItem(int position) {
		// Positions past the end return null instead of throwing.
		return mComments != null && mComments.size() > position 
			? mComments.get(position) : null;
	}
	

	
	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	
	
	/**
	 * item点击事件
	 *
	 */
	class OnCommentItemClickListener implements View.OnClickListener{
		private int position;
		public OnCommentItemClickListener(int position) {
			this.position=position;
		}
		@Override
		public void onClick(View v) {
			// The marker row triggers a load in the activity and switches to the progress bar
			// right away, without waiting for getView to run again.
			Comment comment = mComments.get(position);
			if (comment != null && comment.userId == null){
				mActivity.loadMoreComment();
				Holder holder = (Holder)v.getTag();
				holder.showMoreProgressBar.setVisibility(View.VISIBLE);
				holder.showMoreText.setVisibility(View.GONE);
			} else {
				// Remembers the row before the activity handles it, so getSelectedPosition matches
				// the click.
				selectedPosition = position;
				mActivity.onCommentItemClicked(position);
			}
		}
		
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(
					R.layout.comment_item, parent, false);
			holder = new Holder();
			// normal状态
			holder.commentView = convertView.findViewById(R.id.comment_item_normal);
			holder.authorIcon = (ImageView) convertView
					.findViewById(R.id.comment_icon);
			holder.authorName = (TextView) convertView
					.findViewById(R.id.comment_author);
			holder.commentBody = (TextView) convertView
					.findViewById(R.id.comment_content_text);
			holder.commentVoice = (VoiceView) convertView
					.findViewById(R.id.comment_content_voice);
			holder.commentBody.setMovementMethod(LinkMovementMethod
					.getInstance());
			holder.commentTime = (TextView) convertView
					.findViewById(R.id.comment_time);

			// 加载更多状态
			holder.showMoreView = convertView.findViewById(R.id.refresh_more);
			holder.showMoreText = (TextView) convertView
					.findViewById(R.id.show_more_comments);
			holder.showMoreProgressBar = (ProgressBar) convertView
					.findViewById(R.id.progressbar);
			
			convertView.setTag(holder);
		} else {
			holder = (Holder)convertView.getTag();
		}

		final Comment comment = mComments.get(position);
		if (comment != null) {
			if (comment.userId != null) {
				convertView.setClickable(false);
				holder.showMoreView.setVisibility(View.GONE);
				holder.commentView.setVisibility(View.VISIBLE);
				// Author data comes from the local user store by id; the name goes through
				// EmotionManager so emoticon codes in names are rendered.
				User user = UserDao.getUserByID(comment.userId);

				ImageLoader.loadUserIcon(holder.authorIcon, mActivity, user);
				EmotionManager.dealContent(holder.authorName, user.getFullName());
				SpannableStringBuilder builder = new SpannableStringBuilder();
				// 如果被回复人员不为空
				if (comment.replyUserId!=null && comment.replyUserId.length() > 0){
					builder.append(mActivity.getString(R.string.comment_reply))//展示回复
							.append(TextSpanUtils.getSpannedUserName(mActivity
									, comment.replyUserId
									, holder.commentBody.getTextSize()))//展示被回复人姓名，并加上响应
						.append(mActivity.getString(R.string.common_colon));//展示：号
				}
				// Voice comments add no text to the builder, so the body can hold only the reply
				// prefix.
				if (comment.isVoice()) {//如果是语音类型
					holder.commentVoice.setVisibility(View.VISIBLE);
					holder.commentVoice.setContent(mActivity, comment.text, comment.len);
				} else {
					holder.commentVoice.setVisibility(View.GONE);
					holder.commentVoice.clearContent();
					builder.append(EmotionManager.buildExpression(comment.text
									, holder.commentBody.getTextSize()));//展示文本内容
				}
				// The body is hidden only when the builder is empty, which happens for a voice
				// comment with no reply target.
				if (builder.length() > 0) {
					holder.commentBody.setVisibility(View.VISIBLE);
					holder.commentBody.setText(builder);
					TextSpanUtils.removeUnderlines(holder.commentBody);//去掉下划线
				} else {
					holder.commentBody.setVisibility(View.GONE);
				}
				holder.authorName.setOnClickListener(new UserOnClickListener(comment.userId));
				
				holder.commentTime.setText(DateUtil.timeString(comment.createAt));
				
			} else {//加载更多
				holder.commentView.setVisibility(View.GONE);
				holder.showMoreView.setVisibility(View.VISIBLE);
				// The marker's state comes from the activity, so a recycled or redrawn marker row
				// still shows the spinner during a load.
				if (mActivity.isLoadingMore()) {
					holder.showMoreProgressBar.setVisibility(View.VISIBLE);
					holder.showMoreText.setVisibility(View.GONE);
				} else {
					holder.showMoreProgressBar.setVisibility(View.GONE);
					holder.showMoreText.setVisibility(View.VISIBLE);
				}

				// The listener set at the end of getView replaces this one, and that listener also
				// handles the marker row.
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mActivity.loadMoreComment();
						Holder holder = (Holder)v.getTag();
						holder.showMoreProgressBar.setVisibility(View.VISIBLE);
						holder.showMoreText.setVisibility(View.GONE);
					}
				});
			}
			// Runs for both row kinds after the branch, so the setClickable(false) for normal rows
			// does not last.
			convertView.setClickable(true);
			convertView.setLongClickable(true);
			// The body text gets the same listener as the row, because with LinkMovementMethod set
			// it would otherwise take touches meant for the row.
			holder.commentBody.setOnClickListener(new OnCommentItemClickListener(position));
			convertView.setOnClickListener(new OnCommentItemClickListener(position));

		}
		return convertView;
	}


	private static class Holder {
		private View commentView;
		private ImageView authorIcon;
		private TextView authorName;
		private TextView commentBody;
		private VoiceView commentVoice;
		private TextView commentTime;
		private View showMoreView;
		private TextView showMoreText;
		private ProgressBar showMoreProgressBar;
	}

	private class UserOnClickListener implements View.OnClickListener {
		private String mUserId;

		public UserOnClickListener(String userId) {
			mUserId = userId;
		}

		@Override
		public void onClick(View v) {
			mActivity.showUser(mUserId);
			
		}
		
	}
	
	/**
	 * 删除某一条点评
	 * @param i
	 */
	public void removePos(int i) {
		// Positions count the marker row when it is present, so a caller must pass the index as
		// the adapter shows it.
		if (mComments.size() > 0) {
			mComments.remove(i);
		}
	}
}
