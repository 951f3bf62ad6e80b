/*
 * Shows a forum's name, icon, description and member count, reading the forum from ForumDao by the
 * id passed in the intent extras, and finishes at once when no id is given. setViews fills each
 * row and wires its listeners; the edit paths (name field, icon chooser, description editor)
 * attach only when canEdit is true. Results from those editors return through onActivityResult
 * into mFilePath and mForumDesc. isDoneButtonEnabled compares these pending values with the stored
 * Forum, and both the back confirmation and the title bar's right button depend on it. doUpdate
 * sends the changes through ForumProtocol and returns RESULT_OK on success.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.ForumDao;
import com.brinotro.xdddev.jia.entity.Forum;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.ForumProtocol;
import com.brinotro.xdddev.jia.protocol.ImageProtocol;
import com.brinotro.xdddev.jia.system.DownloadedImageManager;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.emotion.EmotionManager;
import com.brinotro.xdddev.jia.ui.emotion.EmotionTextWatcher;
import com.brinotro.xdddev.jia.ui.widget.KAlertDialog;
import com.brinotro.xdddev.jia.views.RoundedCornersImage;
import com.brinotro.xdddev.jia.views.TitleActionBar;

public class ForumInfoActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Gates every editing control, the done-button logic and the unsaved-change check; onCreate
     * assigns it false before any reader runs.
     */
    private boolean canEdit;

    private TitleActionBar mTitleActionBar;

    private RoundedCornersImage mIcon;
    private EditText mEditName;
    private TextView mDecs;
    private TextView mMemberCount;
    

    private String mForumId;
    private Forum mForum;

    /**
     * Local path of an image picked through ImageChooseActivity; it is null until one is chosen,
     * and any non-empty value counts as a pending change.
     */
    private String mFilePath;  // 图片文件

    /**
     * Description returned by the multiline editor; it stays null until that editor returns
     * RESULT_OK, and it is what doUpdate sends as the new description.
     */
    private String mForumDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_info_activity);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The forum id arrives under the shared string extra key; a missing bundle leaves it
            // null, which ends the activity below.
            mForumId = bundle.getString("com.brinotro.xdddev.jia.String");
        }

        if (mForumId == null) {
            finish();
        } else {
            // With canEdit false, the title bar below takes mode 3 with no right-button text, so
            // this path builds the read-only layout.
            canEdit = false;

            curTitle = getString(R.string.forum_info);
            mTitleActionBar = (TitleActionBar) findViewById(R.id.forum_info_title);
            mTitleActionBar.setTitleActionBarListener(this);

            if (canEdit) {
                mTitleActionBar.setTitleActionBar(1, getString(R.string.common_back),
                        preTitlePicId, curTitle, getString(R.string.common_done));
            } else {
                mTitleActionBar.setTitleActionBar(3, getResources().getString(R.string.common_back), preTitlePicId,
                        curTitle, null);
            }

            // Starts with no chosen image so that isDoneButtonEnabled reports no icon change.
            mFilePath = null;

            setViews();
        }
    }

    private void setViews() {
        // Forum Name
        mForum = ForumDao.getObject(mForumId);
        // mForum, read from ForumDao just above, is the baseline that isDoneButtonEnabled compares
        // edits against; each row reuses the same key, value and arrow view ids inside its own
        // container.
        View v = findViewById(R.id.forum_name);
        TextView tv = (TextView) v.findViewById(R.id.setting_key);
        tv.setText(R.string.forum_name);
        mEditName = (EditText) v.findViewById(R.id.setting_edit_value);
        mEditName.setEnabled(canEdit);
        mEditName.setText(mForum.name);
        // The emotion watcher is added before the done-button watcher, so it runs first on each
        // change.
        mEditName.addTextChangedListener(new EmotionTextWatcher(mEditName, null));
        ImageView iv = (ImageView) v.findViewById(R.id.item_arrow);
        if (canEdit) {
            mEditName.setHint(R.string.forum_name_placeholder);
            iv.setVisibility(View.VISIBLE);
        } else {
            iv.setVisibility(View.INVISIBLE);
        }
        // Re-evaluates the done button after every name edit, so clearing the name or typing it
        // back to the stored value disables the button again.
        mEditName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                mTitleActionBar.setRightButtonClickable(isDoneButtonEnabled());
            }
        });

        // Forum Icon
        View mSetPicture = findViewById(R.id.forum_icon);
        tv = (TextView) mSetPicture.findViewById(R.id.setting_icon_key);
        tv.setText(R.string.forum_icon);
        mIcon = (RoundedCornersImage) mSetPicture.findViewById(R.id.iv_forum_icon);
        // Shows the stored icon as a thumbnail, falling back to forum_default_icon.
        ImageLoader.load(DownloadedImageManager.getInstance(), mForum.icon, ImageProtocol.Shrink.THUMBNAIL,
                mIcon, this, R.drawable.forum_default_icon);
        iv = (ImageView) mSetPicture.findViewById(R.id.icon_item_arrow);
        if (canEdit) {
            iv.setVisibility(View.VISIBLE);
            mSetPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseImage();
                }
            });
        } else {
            iv.setVisibility(View.INVISIBLE);
        }

        // Forum Desc
        v = findViewById(R.id.forum_desc);
        tv = (TextView) v.findViewById(R.id.setting_key);
        tv.setText(R.string.forum_detail);
        mDecs = (TextView) v.findViewById(R.id.setting_text_value);
        mDecs.setText(mForum.desc);
        iv = (ImageView) v.findViewById(R.id.item_arrow);
        if (canEdit) {
            mDecs.setHint(R.string.forum_detail_placeholder);
            iv.setVisibility(View.VISIBLE);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editDesc();
                }
            });
        } else {
            iv.setVisibility(View.INVISIBLE);
        }

        // Forum Member
        v = findViewById(R.id.forum_member_count);
        tv = (TextView) v.findViewById(R.id.setting_key);
        tv.setText(R.string.forum_member);
        mMemberCount = (TextView) v.findViewById(R.id.setting_text_value);
        // Formats the stored member count into the forum_member_count string; the text view is
        // disabled while the whole row stays clickable.
        mMemberCount.setText(getString(R.string.forum_member_count, mForum.memberCount));
        mMemberCount.setEnabled(false);
        iv = (ImageView) v.findViewById(R.id.item_arrow);
        iv.setVisibility(View.VISIBLE);
        // This row opens the member list whatever canEdit is, passing the forum id under the same
        // extra key.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ForumInfoActivity.this, ForumMembersActivity.class);
                intent.putExtra("com.brinotro.xdddev.jia.String", mForumId);
                startActivityWithTitle(intent, curTitle);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation only when there is an unsaved change; otherwise back behaves as
        // usual.
        if (isDoneButtonEnabled()) {
            new KAlertDialog.Builder(this)
            .setTitle(R.string.forum_cancel_create_confirm)
            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Leaves without saving and plays the slide-right exit animation.
                    finish();
                    overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
                    dialog.dismiss();
                }
            })
            .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
        case LEFT:
            onBackPressed();
            break;
        case RIGHT:
            // The right button saves only in edit mode; in read-only mode a right click does
            // nothing.
            if (canEdit) {
                doUpdate();
            }
            break;
        default:
            break;
        }
    }

    /**
     * True only in edit mode when at least one field differs: a non-empty name unequal to
     * mForum.name, any chosen image path, or non-empty description text unequal to mForum.desc.
     * Example: a name of "Club" stored as "Club", no image and an unchanged description give
     * false; typing "Club2" gives true. An emptied name or description never counts as a change.
     */
    private boolean isDoneButtonEnabled() {
        boolean result = false;
        if (canEdit) {
            if (mEditName.getText() != null  && mEditName.getText().length() > 0 && !mEditName.getText().toString().equals(mForum.name)) {
                result = true;
            } else if (mFilePath != null && mFilePath.length() > 0) {
                result = true;
            } else if (mDecs.getText() != null  && mDecs.getText().length() > 0 && !mDecs.getText().toString().equals(mForum.desc)) {
                result = true;
            }
        }

        return result;
    }

    private void doUpdate() {
        // Sends the name text, the editor-returned description (null if it was never edited) and
        // the image path together in one request.
        ForumProtocol p = ForumProtocol.setForumProfile(mForumId, mEditName.getText().toString(), mForumDesc, mFilePath);

        TaskUtil.TaskThread tst = TaskUtil.executeProtocol(p, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int resultCode, XddException exception) {
                // Closes the progress bar started below; on success it returns RESULT_OK with an
                // empty intent and finishes, otherwise the base class handles the error code.
                closeProgressBar();
                if (resultCode == 0) {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    onException(resultCode, exception, -1);
                }
            }
        });
        // The thread is registered with the activity before the progress bar is shown for it.
        registerThread(tst);
        startProgressBar(R.string.common_processing, tst);
    }

    public void editDesc() {
        Intent intent = new Intent(this, MultilineEditorActivity.class);
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.title_text", getString(R.string.forum_detail));
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.hint_text", getString(R.string.forum_desc_placeholder));
        // Seeds the editor with mForumDesc, so the first opening starts from null rather than from
        // the stored description; input is capped at 140 characters and the result returns under
        // request code 50.
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.input_text", mForumDesc);
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.text_max_length", 140);
        startActivityForResult(intent, 50);
    }

    private void chooseImage() {
        Intent intent = new Intent(ForumInfoActivity.this, ImageChooseActivity.class);
        intent.putExtra("com.brinotro.xdddev.jia.Type", 1);
        // Request code 20 routes the chosen path back through onActivityResult; the Type extra of
        // 1 is passed to the chooser as-is.
        startActivityForResultWithTitle(intent, 20, curTitle, curTitlePicId);
    }

    /**
     * Previews the chosen file at MEDIUM size; a null or recycled bitmap leaves the current icon
     * in place.
     */
    private void updateIconAndCover() {
        Bitmap b = ImageLoader.loadLocalImage(DownloadedImageManager.getInstance(), mFilePath, ImageProtocol.Shrink.MEDIUM);
        if (b != null && !b.isRecycled()) {
            mIcon.setImageBitmap(b);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 20:
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // Both editor results use the shared string extra key; a cancelled result or a
                    // null intent keeps the previous value.
                    mFilePath = data.getStringExtra("com.brinotro.xdddev.jia.String");
                    updateIconAndCover();
                }
            }
            break;

        case 50:
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    mForumDesc = data.getStringExtra("com.brinotro.xdddev.jia.String");
                    // Renders the new description with emotion handling into the description row,
                    // and the mDecs text then feeds the description check in isDoneButtonEnabled.
                    EmotionManager.dealContent(mDecs, mForumDesc);
                }
            }
            break;

        default:
            break;
        }
    }

}
