/*
 * Sends content to one of four social platforms through the Umeng share API and reports the
 * outcome in a toast. The constructor picks one of two modes: a note, whose type decides the text
 * and media, or a plain link with an icon URL and a title. shareNote maps a position constant to a
 * platform and dispatches to the matching mode. The isArch flag must match the constructor used,
 * since link mode reads only the url, icon and title fields and note mode reads only the note.
 */
package com.brinotro.xdddev.jia.ui.widget;

import android.app.Activity;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.entity.Note;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;
import com.umeng.socialize.media.UMusic;
import com.umeng.socialize.utils.Log;

public class ShareDataToPlatform {
	
	/**
	 * Values passed as position to shareNote; any other value matches no case, and nothing is
	 * shared.
	 */
	public static final int SHARE_WEIXIN = 0;
	public static final int SHARE_WEIXINCIRCLE = 1;
	public static final int SHARE_QQ = 2;
	public static final int SHARE_QZONE = 3;

	private Note mNote;
	private UMImage umImage;
	
	private Activity mCtxActivity;
	private String mUrl;
	private String mTitle;
	private String mIcon;
	
	private SHARE_MEDIA[] mediaType = new SHARE_MEDIA[] {SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
	        SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE};
    /**
     * One listener serves both modes; each callback shows a short toast naming the platform, and
     * the error case appends the throwable's message.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(mCtxActivity, platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
            Log.d("plat","platform"+platform);
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(mCtxActivity, platform + " 分享失败啦" + t.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(mCtxActivity, platform + " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };
	
	public ShareDataToPlatform(Activity activity, Note aNote) {
		this.mCtxActivity = activity;
		this.mNote = aNote;
	}
	public ShareDataToPlatform(Activity activity, String url, String icon, String title) {
		this.mCtxActivity = activity;
		this.mUrl = url;
		this.mIcon = icon;
		this.mTitle = title;
	}
	
	/**
	 * The platform is set on the action before the content, and the cases differ only in the
	 * platform value and in passing that position along.
	 */
	public void shareNote(int position, boolean isArch) {
	    ShareAction shareAction = new ShareAction(mCtxActivity);
		switch (position) {
		case SHARE_WEIXIN: //微信
            shareAction.setPlatform(SHARE_MEDIA.WEIXIN);
            if (isArch) {
                shareArchData(shareAction, position);
            } else {
                shareData(shareAction, position, false);
            }
			break;
		case SHARE_WEIXINCIRCLE: //微信朋友圈
            shareAction.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE);
            if ( isArch) {
                shareArchData(shareAction, position);
            }else {
                shareData(shareAction, position, false);
            }
			break;
		case SHARE_QQ:
		    shareAction.setPlatform( SHARE_MEDIA.QQ);
		    if (isArch) {
		        shareArchData(shareAction, position);
		    }else {
                shareData(shareAction, position, false);
            }
		    break;
		case SHARE_QZONE:
		    shareAction.setPlatform( SHARE_MEDIA.QZONE);
		    if (isArch) {
                shareArchData(shareAction, position);
            }else {
                shareData(shareAction, position, false);
            }
		    break;
		}
	}
	
	private void shareArchData(ShareAction shareAction, int position) {
	    // An empty or null icon URL falls back to a bundled image, so the share always carries an
	    // image.
	    if (mIcon != null && !mIcon.isEmpty()) {
            umImage = new UMImage(mCtxActivity, mIcon);
        } else {
            umImage = new UMImage(mCtxActivity, R.drawable.splash);
        }
	    // The link title goes out as the share text, while the heading is a fixed string resource.
	    shareAction.withText(mTitle)
	    
        .withMedia(umImage)
        .withTitle(mCtxActivity.getString(R.string.share_default_text))
        .withTargetUrl(mUrl)
        .setCallback(umShareListener).share();
	    return;
	}
	
	/**
	 * Builds text and media from the note type using separate if blocks. A note type outside the
	 * five handled values gets no text or media, only the common title and link set at the end.
	 * Every call from shareNote passes false for isSina.
	 */
	public void shareData(ShareAction shareAction, int position, boolean isSina) {
        // For photo and video notes, the note's own text is used only when the note has no voice
        // and its text is non-empty; otherwise a per-type string resource is used.
        if (mNote.noteType == 2) { // photo
            if (mNote.images.size() > 0) { //分享图片
                umImage = new UMImage(mCtxActivity, mNote.images.get(0).url);
            } else {
                umImage = new UMImage(mCtxActivity, R.drawable.umeng_socialize_share_pic);
            }
            shareAction.withMedia(umImage);
            //分享文字内容
            if (!mNote.hasVoice() && getTextString()) { //文字
                shareAction.withText(mNote.text);
                // With isSina false this expression yields an empty string; when it is true, it
                // yields the note's share URL with a short prefix.
                shareAction.withTargetUrl(isSina ? " ："+String.format(XddApp.SHARE_URL, mNote.id) : "");
            } else { // 录音
                shareAction.withText(mCtxActivity.getString(R.string.share_message_photo));
                shareAction.withTargetUrl(isSina ? " ："+String.format(XddApp.SHARE_URL, mNote.id) : "");
            }
        }
        
        if (mNote.noteType == 1) { // text
            umImage = new UMImage(mCtxActivity, R.drawable.umeng_socialize_share_pic);
            shareAction.withMedia(umImage);
            
            if (getTextString()) {
                shareAction.withText(mNote.text);
                shareAction.withTargetUrl( isSina ? " ："+String.format(XddApp.SHARE_URL, mNote.id) : "");
            } else {
                shareAction.withText(mCtxActivity.getString(R.string.share_message_text));
                shareAction.withTargetUrl(isSina ? " ："+String.format(XddApp.SHARE_URL, mNote.id) : "");
            }
        }
        
		if (mNote.noteType == 17) { // voice
            UMusic uMusic = null;
            umImage = new UMImage(mCtxActivity, R.drawable.umeng_socialize_share_pic);
            shareAction.withMedia(umImage);
            shareAction.withText(mCtxActivity.getString(R.string.share_message_voice));
            // The music item is built from the same conditional URL, so a call from shareNote
            // gives it an empty string.
            uMusic = new UMusic(isSina ? " ："+String.format(XddApp.SHARE_URL, mNote.id) : "");
            shareAction.withMedia(uMusic);
        }
		
		if (mNote.noteType == 10) { // video
            UMVideo uMVideo = null;
            if (!mNote.hasVoice() && getTextString()) {
                shareAction.withText(mNote.text);
                uMVideo = new UMVideo(isSina ? " ："+String.format(XddApp.SHARE_URL, mNote.id) : "");
            } else {
                shareAction.withText(mCtxActivity.getString(R.string.share_message_video));
                uMVideo = new UMVideo(isSina ? " ："+String.format(XddApp.SHARE_URL, mNote.id) : "");
            }
            shareAction.withMedia(uMVideo);
            if (mNote.images.size() > 0) { 
                // The first image URL with /i appended serves as the video image; with no images a
                // bundled picture is used.
                umImage = new UMImage(mCtxActivity, mNote.images.get(0).url+"/i");
            } else {
                umImage = new UMImage(mCtxActivity, R.drawable.umeng_socialize_share_pic);
            }
            shareAction.withMedia(umImage);
        }
		
        if (mNote.noteType == 18) { // repost
            if (mNote.images.size() > 0) {
                umImage = new UMImage(mCtxActivity, mNote.images.get(0).url);
            } else {
                umImage = new UMImage(mCtxActivity, R.drawable.umeng_socialize_share_pic);
            }
            shareAction.withMedia(umImage);
            //分享文字
            if (mNote.repostText != null && mNote.repostText.length() > 0) { 
                shareAction.withText(mNote.repostText);
                shareAction.withTargetUrl(isSina ? " ："+String.format(XddApp.SHARE_URL, mNote.id) : "");
            } else {
                if (!mNote.hasVoice() && getTextString()) {
                    shareAction.withText(mNote.text);
                    shareAction.withTargetUrl(isSina ? " ："+String.format(XddApp.SHARE_URL, mNote.id) : "");
                } else {
                    shareAction.withText(mCtxActivity.getString(R.string.share_message_repost));
                    shareAction.withTargetUrl(isSina ? " ："+String.format(XddApp.SHARE_URL, mNote.id) : "");
                }
            }
        }
         
		// These run for every note type after the branches, so the target URL set here, the share
		// URL formatted with the note id, is the last one applied.
		shareAction.withTitle(mCtxActivity.getString(R.string.share_default_text));
		shareAction.withTargetUrl(String.format(XddApp.SHARE_URL, mNote.id));
		shareAction.setCallback(umShareListener).share();
	}
	
	//判断文字内容
	private boolean getTextString() {
		return mNote.text != null && mNote.text.length() > 0;
	}
}
