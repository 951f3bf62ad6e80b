/*
 * A list row that shows one forum topic: title, text, comment count, sender name, avatar and
 * creation time. setTopic fills the views from a Topic and from the sender looked up by its id. It
 * also makes both the avatar and the sender name open that user's profile through the given
 * activity. setTopicCommentCountImg and updateCommentCount each touch only their own view, so the
 * count can be refreshed without binding the whole row again.
 */
package com.brinotro.xdddev.jia.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Topic;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.activity.UserProfileActivity;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.util.DateUtil;
import com.brinotro.xdddev.jia.views.CircularImage;

public class TopicItemView extends RelativeLayout {
    private TextView mSenderName;
    private TextView mSenderTime;
    private TextView mTopicName;
    private TextView mTopicMessage;
    private ImageView mCommentCountImg;
    private TextView mCommentCount;
    private CircularImage mUserIcon;
    /**
     * Kept so that initialize, which runs from the constructor, can reach the inflater.
     */
    private Context mContext;
    
    public TopicItemView(Context context){
        this(context, null, 0);
    }
    
    public TopicItemView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }
    
    public TopicItemView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initialize();
    }

    private void initialize(){
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // The two-argument inflate attaches the layout to this view and returns this view, so root
        // is the row itself.
        View root = inflater.inflate(R.layout.forum_topic_item, this);
        
        mUserIcon = (CircularImage) root.findViewById(R.id.image_user_icon);
        mSenderName = (TextView) root.findViewById(R.id.sender_name);
        mSenderTime = (TextView) root.findViewById(R.id.send_topic_time);
        mTopicName = (TextView) root.findViewById(R.id.topic_name);
        mTopicMessage = (TextView) root.findViewById(R.id.topic_message);
        mCommentCountImg = (ImageView)root.findViewById(R.id.comment_count_img);
        mCommentCount =  (TextView) root.findViewById(R.id.comment_count);
    }
    
    /**
     * Each call replaces both click listeners with new ones that capture this topic, so a reused
     * row opens the profile of the sender it currently shows.
     */
    public void setTopic(final Topic topic, final BaseActivity activity){
        // Title, text and sender name go through dealContent, so emotion markup is handled in
        // them. The count and the time are set as plain text.
        EmotionManager.dealContent(mTopicName, topic.title);
        EmotionManager.dealContent(mTopicMessage, topic.text);
        // The count is turned into a String first, because setText(int) would treat the number as
        // a resource id.
        mCommentCount.setText("" + topic.commentCount);
        User user = UserDao.getUserByID(topic.userId);
        EmotionManager.dealContent(mSenderName, user.getFullName());
        // A non-empty icon URL is loaded together with the user's gender. Otherwise the overload
        // that takes the whole User is used.
        if(user.icon!=null && user.icon.length()!=0){
            ImageLoader.loadUserIcon(mUserIcon, activity, user.icon, user.gender);
        }else{
            ImageLoader.loadUserIcon(mUserIcon, activity, user);
        }
        mSenderTime.setText(DateUtil.timeString(topic.createAt));
        mUserIcon.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, UserProfileActivity.class);
                // The profile screen receives the sender's id under this extra key. The activity's
                // current title and title picture go along through startActivityWithTitle.
                intent.putExtra("com.brinotro.xdddev.jia.String", topic.userId);
                activity.startActivityWithTitle(intent, activity.curTitle, activity.curTitlePicId);
            }
        });
        mSenderName.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, UserProfileActivity.class);
                intent.putExtra("com.brinotro.xdddev.jia.String", topic.userId);
                activity.startActivityWithTitle(intent, activity.curTitle, activity.curTitlePicId);
            }
        });
    }
    
    public void setTopicCommentCountImg(int resid){
        mCommentCountImg.setImageResource(resid);
    }
    
    public void updateCommentCount(Topic topic){
        // This gives the same text as the conversion in setTopic.
        mCommentCount.setText(String.valueOf(topic.commentCount));
    }
}
