/*
 * Lists the stored drafts with their publish progress and keeps each row current from broadcasts
 * sent by PublishService. The receiver is registered in onResume and unregistered in onPause, so
 * rows only change while the screen is in the foreground; onPause also has the adapter save its
 * progress. Tapping any draft except the one being published offers to delete it, which removes
 * the note, its stored progress and its list row. On finish, the combined ids of deleted drafts go
 * back to the caller as the result.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.DictionaryDao;
import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.exception.XddNetworkException;
import com.brinotro.xdddev.jia.services.PublishService;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.PublishProgressAdapter;
import com.brinotro.xdddev.jia.util.MiscUtils;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

/***
 * 展示正在发布的草稿及其发布进度
 */
public class PublishProgressActivity extends BaseActivity {

    private static final String TAG = PublishProgressActivity.class.getSimpleName(); //$NON-NLS-1$

    private PublishProgressAdapter mAdapter;

    private ListView mListView;
    
    /**
     * Matches only the publish-manager action, so the receiver below hears nothing else.
     */
    private IntentFilter mPublishIntentFilter = new IntentFilter(PublishService.INTENT_ACTION_PUBLISH_MANAGER);
    private PublishManagerReceiver receiver = new PublishManagerReceiver(); 
    
    /**
     * Combined createAt/id keys of drafts deleted here, gathered for the result built in finish.
     */
    private ArrayList<String> idsToBeDeleted = new ArrayList<String>();
    /**
     * Stops a second dialog from opening on repeated taps; it is cleared when an item is chosen or
     * the dialog is cancelled.
     */
    private boolean isDialogShowing = false;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.publish_progress_activity);

        // When the base activity reports a view setup failure, nothing is bound and no drafts are
        // loaded.
        if(!mInitViewFail) {
            TitleActionBar titleBar = (TitleActionBar) findViewById(R.id.title_bar);
            titleBar.setTitleActionBar(3, null, R.drawable.ic_homepage,
                    getString(R.string.publish_progress_title), null);
            titleBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
                @Override
                public void onActionButtonClicked(TitleActionBar.TitleButton id) {
                    switch (id){
                        case LEFT: onBackPressed();
                    }
                }
            });
            mListView = (ListView) findViewById(R.id.progress_draft_list);
            mAdapter = new PublishProgressAdapter(PublishProgressActivity.this);
            mListView.setAdapter(mAdapter);
            mListView.setClickable(true);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    if (!isDialogShowing) {
                        final PublishProgressAdapter.DraftItem draft = mAdapter.getItem(position);
                        // The note the service is uploading right now gets no dialog, so it cannot
                        // be deleted mid-publish.
                        if (draft != null && !draft.id.equals(PublishService.getPublishingNoteId())){
                            isDialogShowing = true;
                            AlertDialog.Builder builder = new AlertDialog.Builder(PublishProgressActivity.this);
                            builder.setItems(R.array.publish_progress_dialog,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                            case 0:
                                                // The position is looked up again from the draft's
                                                // id. Item 0 of the array is delete, and any
                                                // other choice only closes the dialog.
                                                deleteDraft(mAdapter.getViewByNoteId(draft.id));
                                                break;
                                            default:
                                            }
                                            dialog.dismiss();
                                            isDialogShowing = false;
                                        }
                                    });
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    isDialogShowing = false;
                                }
                            });
                            builder.show();
                        }
                    }
                }
            });
            loadDrafts();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        // Dialog id 10 builds the same menu for a position read from the args; a missing key gives
        // -1, which deleteDraft ignores.
        if (id == 10) {
            final int position = args.getInt("com.brinotro.xdddev.jia.Int", -1);
            AlertDialog.Builder builder = new AlertDialog.Builder(PublishProgressActivity.this);
            builder.setItems(R.array.publish_progress_dialog,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case 0:
                                deleteDraft(position);
                                break;
                            default:
                            }
                            dialog.dismiss();
                        }
                    });
            dialog = builder.create();
        } else {
            dialog = super.onCreateDialog(id, args);
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle info) {
        super.onPrepareDialog(id, dialog, info);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so each resume/pause cycle
        // registers the receiver once.
        registerReceiver(receiver, mPublishIntentFilter);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
        mAdapter.saveProgress();
    }

    /** 结束时把 idsToBeDeleted 中的待删除数据作为结果返回*/
    @Override
    public void finish() {
        // The result must be set before super.finish so the caller receives it; with no deletions
        // it gets RESULT_CANCELED.
        if (idsToBeDeleted != null && idsToBeDeleted.size() > 0) {
            Intent returnedIntent = new Intent();
            returnedIntent.putStringArrayListExtra("com.brinotro.xdddev.jia.String", idsToBeDeleted);
            setResult(RESULT_OK, returnedIntent);
        } else{
            setResult(RESULT_CANCELED);
        }
        super.finish();
        // Runs after finish so the closing uses the slide-right animations.
        overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
    }

    /**
     * Rebuilds the adapter from the stored drafts; with none, the list is hidden, and the adapter
     * keeps its previous items.
     */
    private void loadDrafts() {
        List<Note> draftsList = NoteDao.getDrafts();
        if (draftsList != null && draftsList.size() > 0) {
            mListView.setVisibility(View.VISIBLE);
            mAdapter.loadItems(draftsList);
            mAdapter.notifyDataSetChanged();
        } else {
            mListView.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the note's stored error, resets its row status to -1 and restarts the publish
     * service.
     */
    public void resendDraft(int position) {
        PublishProgressAdapter.DraftItem d = mAdapter.getItem(position);
        if (d != null) {
            PublishService.clearError(d.id);
            // List children exist only for visible rows, so the adapter position is shifted by the
            // first visible one, e.g. position 7 with first visible 5 gives child 2.
            View v = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
            PublishProgressAdapter.Holder holder = (PublishProgressAdapter.Holder) v.getTag();
            mAdapter.setStatus(d.id, holder, -1);
            
            XddApp.startPublishService();
        }
    }

    private void deleteDraft(int position) {
        // -1 is what getViewByNoteId returns when the note has no known row.
        if (position != -1){
            PublishProgressAdapter.DraftItem d = mAdapter.getItem(position);
            if (d != null) {
                // The note, then its publish-progress entry, then the adapter item are removed,
                // and only then is the id recorded for the result.
                NoteDao.deleteNoteInStoreById(d.id);
                DictionaryDao.remove("com.brinotro.dictionary.key.publish_progress", d.id);
                mAdapter.removeItem(d);
                mAdapter.notifyDataSetChanged();
                // The key combines the draft's createAt and id, the form the caller receives in
                // finish.
                idsToBeDeleted.add(MiscUtils.getCombinId(d.createAt, d.id));
            }
        }
    }
    
    /*
     * 用于接收发布进度提示并操作相应的列表项
     */
    private class PublishManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(PublishService.INTENT_ACTION_PUBLISH_MANAGER)) {
                int messageKey = intent.getIntExtra(PublishService.EXTRA_PUBLISH_MANAGER_ACTION,
                        -1);
                // A missing action extra defaults to -1 and the broadcast is ignored.
                if (messageKey != -1) {
                    String noteId = intent.getStringExtra(PublishService.EXTRA_PUBLISH_MANAGER_NOTE_ID);
                    // Used only by message 5; a missing progress value counts as 0.
                    int process = intent.getIntExtra(PublishService.EXTRA_PUBLISH_MANAGER_PROGRESS, 0);
                    // -1 means the note's row has not been drawn since the list last changed;
                    // only a finished note (2) is handled then.
                    int position = mAdapter.getViewByNoteId(noteId);
                    if (position != -1 || messageKey == 2) {
                        // Same shift from adapter position to visible child as in resendDraft.
                        View v = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                        if(v != null || messageKey == 2){// 列表项尚未显示时 v 为 null
                            PublishProgressAdapter.Holder holder = v != null ? (PublishProgressAdapter.Holder) v.getTag() : null;
                            switch (messageKey) {
                            case 1:
                                // Message 1 reads the progress saved in the dictionary rather than
                                // a value from the broadcast.
                                mAdapter.setStatus(noteId, holder, DictionaryDao.getPublishProgress(noteId));
                                break;
                            case 2:
                                // Message 2 drops the stored progress and reloads the whole list
                                // from the store, so no row or holder is needed.
                                DictionaryDao.remove("com.brinotro.dictionary.key.publish_progress", noteId);
                                loadDrafts();
                                break;
                            case 3:
                            case 4:
                                // Messages 3 and 4 check the stored error; a 401 goes to the base
                                // activity's onException before the row is reset to status -1.
                                int errorCode = PublishService.getNoteError(noteId);
                                if (errorCode == 401) {
                                    onException(401, new XddNetworkException(
                                            401, null), -1);
                                }
                                mAdapter.saveProgress();
                                mAdapter.setStatus(noteId, holder, -1);
                                break;
                            case 5:
                                // Message 5 shows the progress value carried by the broadcast
                                // itself.
                                mAdapter.setStatus(noteId, holder, process);
                                break;
                            }
                        }
                    }
                }
            }

        }

    }

}
