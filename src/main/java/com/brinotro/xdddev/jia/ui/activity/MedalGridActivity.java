/*
 * Shows a grid of medals for a class or a student, or of the students who hold one medal, and lets
 * a teacher tick medals to issue. onCreate reads the intent extras, checks them for the chosen
 * mode, sets up the title bar and attaches a MedalGridAdapter. The first onResume calls getMedals,
 * which fetches on a TaskUtil thread, fills and sorts mMedalList, and hands the list to the
 * adapter in its completion. The mode held in type decides which screen a tap opens through
 * onItemClicked, and whether the title bar's right button submits the selection through done.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.Medal;
import com.brinotro.xdddev.jia.entity.Medaling;
import com.brinotro.xdddev.jia.entity.PushNotification;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.MedalProtocol;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.ui.adapter.MedalGridAdapter;
import com.brinotro.xdddev.jia.util.NotificationUtil;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MedalGridActivity extends BaseActivity {
    
    /**
     * 往班级里学生颁奖
     */        
    static public final int TYPE_ISSUE_MULTIPLE_STUDENTS = 1;
    /**
     * 往一个学生身上颁多种奖
     */    
    static public final int TYPE_ISSUE_MULTIPLE_MEDALS = 2;  
    /**
     * 查看班级里的所有奖项情况
     */    
    static public final int TYPE_VIEW_CLASS = 3;
    /**
     * 查看所有小孩获得的某个奖项
     */    
    static public final int TYPE_VIEW_SPEC_MEDAL = 5;
      
    /**
     * 查看某个小孩获得的所有奖项
     */    
    static public final int TYPE_VIEW_SPEC_STUDENT = 4;
    
    /**
     * Display mode from the intent, one of the TYPE_ constants; -1 means none was given, and
     * onCreate rejects that. It picks the fetch in getMedals, the ordering in sortMedals and the
     * tap target in onItemClicked.
     */
    private int type = -1;
    /**
     * Class this screen belongs to; when it is missing it is taken from the student's stored
     * record through mUserId. It is passed on to every screen opened from here.
     */
    private String mClassUserId;
    private String mUserId;
    private String mMedalId;
    /**
     * Both flags go to the adapter: isIssuing is true for the two issuing modes and false for the
     * three viewing modes, and isMultiple is true only in TYPE_ISSUE_MULTIPLE_MEDALS, where one
     * student gets several ticked medals at once.
     */
    private boolean isIssuing = true;
    private boolean isMultiple = false;    
    
    private GridView mGridView;
    private MedalGridAdapter mAdapter;
    /**
     * Written on the task thread in getMedals and read in its completion; it stays null if the
     * fetch produced nothing.
     */
    private List<Medal> mMedalList;
    
    /**
     * Set in onCreate so the first onResume fetches data; later resumes only redraw the existing
     * items.
     */
    private boolean creating = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.medal_grid_activity);
        // Skips all further setup when mInitViewFail is set.
        if (mInitViewFail) return;
        
        Bundle params = getIntent().getExtras();
        // Without extras there is nothing to show, so the screen closes instead of throwing.
        if (params == null) {
            finish();
            return;
        }
        
        type = params.getInt("com.brinotro.xdddev.jia.Type", -1);
        mUserId = params.getString("com.brinotro.xdd.medal_grid.student_id");
        mMedalId = params.getString("com.brinotro.xdd.medal_grid.medal_id");
        mClassUserId = params.getString("com.brinotro.xdd.medal_grid.class_user_id");
        // An empty or missing class id is filled from the student's stored record, so callers may
        // pass only a student id.
        if ((mClassUserId == null || mClassUserId.length() <= 0) && mUserId != null
                && mUserId.length() > 0) {
            User user = UserDao.getUserByID(mUserId);
            if (user != null) {
                mClassUserId = user.clsUserId;
            }
        }
        // Only a null class id is rejected here, and TYPE_VIEW_SPEC_STUDENT is exempt because it
        // fetches by student id alone.
        if (type == -1 || (type != TYPE_VIEW_SPEC_STUDENT && mClassUserId == null)) {
            throw new XddException(20000, "ClassUserId or type is not provided.");
        }
        boolean notify = params.getBoolean("com.brinotro.xdddev.jia.notify", false);
        // When opened from a notification, the back label becomes the common back string and
        // notification 6 is cleared; onNotificationReceived reacts to the same number.
        if (notify) {
            preTitle = getResources().getString(R.string.common_back);
            NotificationUtil.clearNotification(6);
        }
        // set title
        int titleStrId = 0;
        // Title layout 3 is used in every mode except TYPE_ISSUE_MULTIPLE_MEDALS, which switches
        // to layout 1.
        int titleType = 3;
        // Stays null unless the student view builds a formatted title; the fallback after the
        // switch then uses the plain string for the mode.
        curTitle = null;
        switch (type) {
            case TYPE_VIEW_SPEC_STUDENT:
                isIssuing = false;
                if (mUserId == null) {
                    throw new XddException(20000, "userId is not provided.");
                }
                User user = UserDao.getUserByID(mUserId);
                titleStrId = R.string.medal_grid_title_string;
                if (user != null) {
                    // The student's full name is put into the format string; if the student is not
                    // stored locally, the unformatted string becomes the title through the
                    // fallback below.
                    curTitle = String.format(getString(titleStrId), user.getFullName());
                }
                break;

            case TYPE_ISSUE_MULTIPLE_STUDENTS:
                isIssuing = true;
                isMultiple = false;
                titleStrId = R.string.medal_issuing_title;
                break;

            case TYPE_ISSUE_MULTIPLE_MEDALS:
                isIssuing = true;
                isMultiple = true;
                if (mUserId == null) {
                    throw new XddException(20000, "userId is not provided.");
                }
                UserDao.getUserByID(mUserId);
                titleType = 1;
                titleStrId = R.string.medal_issuing_title;
                break;
                
            case TYPE_VIEW_CLASS:
                isIssuing = false;
                UserDao.getUserByID(mClassUserId);
                titleStrId = R.string.medal_grid_title;
                break;

            case TYPE_VIEW_SPEC_MEDAL:
                isIssuing = false;
                if (mMedalId == null) {
                    throw new XddException(20000, "medalId is not provided.");
                }
                titleStrId = R.string.medal_grid_title;
                break;
        }
        TitleActionBar titlebar = (TitleActionBar) findViewById(R.id.title_bar);
        if (curTitle == null) {
            curTitle = getString(titleStrId);
        }
        titlebar.setTitleActionBar(titleType, preTitle, preTitlePicId, curTitle,
                getString(R.string.common_done));
        titlebar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {

            public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
                switch (clicked) {
                case LEFT:
                    onBackPressed();
                    break;
                case RIGHT:
                    // Only the multi-medal mode submits; in every other mode the right button does
                    // nothing.
                    if (type == TYPE_ISSUE_MULTIPLE_MEDALS)
                        done();
                    break;
                }
            }
        });
        
        // init gridview
        mGridView = (GridView) findViewById(R.id.medal_issuing_list);
        mAdapter = new MedalGridAdapter(this, isMultiple, isIssuing);
        mGridView.setAdapter(mAdapter);
        
        creating = true;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (!creating) {
            mAdapter.notifyDataSetChanged();
        } else {
            getMedals();
            creating = false;
        }        
    }

    private void getMedals() {
        AbstractTask fetchTask = new AbstractTask() {
            public void execute() throws Exception {
                switch (type) {
                    case TYPE_ISSUE_MULTIPLE_STUDENTS:
                    case TYPE_ISSUE_MULTIPLE_MEDALS:
                    case TYPE_VIEW_CLASS:
                        // All three of these modes load the class's medal list from the server by
                        // class id.
                        MedalProtocol protocol = MedalProtocol.getFetchMedalsProtocol(mClassUserId);
                        protocol.execute();
                        mMedalList = protocol.getMedalResult();
                        break;
                        
                    case TYPE_VIEW_SPEC_STUDENT:
                        MedalProtocol userMedalMedalingProtocol = MedalProtocol.getUserMedals(mUserId);
                        userMedalMedalingProtocol.execute();
                        mMedalList = userMedalMedalingProtocol.getMedalResult();
                        break;
                        
                    case TYPE_VIEW_SPEC_MEDAL:
                        // Groups the class's medalings for one medal by student into Medal rows
                        // whose id, name and icon are the student's, with count as the number of
                        // times that student got it. For example, medalings for users A, A, B give
                        // A with count 2 and B with count 1. Medalings whose user is not stored
                        // locally are dropped.
                        List<Medaling> medalings = MedalProtocol.fetchAllMedalingsInClassByMedalId(mClassUserId, mMedalId);
                        Map<String, Medal> studentMedalItem = new HashMap<String, Medal>();
                        for (Medaling medaling : medalings) {
                            if (studentMedalItem.containsKey(medaling.userId)) {
                                studentMedalItem.get(medaling.userId).count++;
                            } else {
                                Medal medal = new Medal();
                                User u = UserDao.getUserByID(medaling.userId);
                                if (u != null) {
                                    medal.id = u.id;
                                    medal.name = u.getFullName();
                                    medal.icon = u.icon;
                                    medal.count = 1;
                                    studentMedalItem.put(medaling.userId, medal);
                                }
                            }
                        }
                        // HashMap iteration order is unspecified; sortMedals sets the final order.
                        mMedalList = new ArrayList<Medal>();
                        for (String userId : studentMedalItem.keySet()) {
                            mMedalList.add(studentMedalItem.get(userId));
                        }
                        break;
                }
                // Runs on the task thread before the completion, so the adapter always receives an
                // already sorted list.
                sortMedals();
            }
        };
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(fetchTask, new TaskUtil.ProtocolCompletion() {
            public void onComplete(int statusCode, XddException exception) {
                closeProgressBar();
                if (statusCode == 0) {
                    // A null list leaves the adapter's current items in place but still redraws.
                    if (mMedalList != null) {
                        mAdapter.setItems(mMedalList);
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    onException(statusCode, exception, -1);
                }
            }
        });
        startProgressBar(R.string.medal_issuing_loading, thread);
        registerThread(thread);
    }
    
    /**
     * Sends every ticked medal to mUserId in one request and closes the screen on success; with
     * nothing ticked it only shows a dialog and sends nothing.
     */
    private void done() {
        List<String> selected = mAdapter.getSelectMedalIds();
        if (selected.size() > 0) {
            TaskUtil.executeProtocol(MedalProtocol.IssueMultipleMedals(mUserId, selected), new TaskUtil.ProtocolCompletion() {
                public void onComplete(int statusCode, XddException exception) {
                    if (statusCode == 0) {
                        // The toast uses the application context, so it stays valid after finish()
                        // below.
                        Toast.makeText(XddApp.context, R.string.medal_issuing_done, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        onException(statusCode, exception, -1);
                    }
                }
            });
        } else {
            new AlertDialog.Builder(this)
                .setMessage(R.string.medal_issuing_no_medal_selected)
                .setNeutralButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
        }
    }
    
    /**
     * Opens another grid in TYPE_VIEW_SPEC_MEDAL mode for the same class, listing the students who
     * hold medalId.
     */
    private void showSpecMedal(String medalId) {
        Intent intent = new Intent(this, MedalGridActivity.class);
        intent.putExtra("com.brinotro.xdddev.jia.Type", TYPE_VIEW_SPEC_MEDAL);
        intent.putExtra("com.brinotro.xdd.medal_grid.medal_id", medalId);
        intent.putExtra("com.brinotro.xdd.medal_grid.class_user_id", mClassUserId);
        startActivityWithTitle(intent, curTitle);
    }
    
    /**
     * Opens the medaling list for one student and the medal this grid is showing.
     */
    private void showUserMedaling(String userId) {
        Intent intent = new Intent(this, MedalingActivity.class);
        intent.putExtra("com.brinotro.xdddev.jia.Type", MedalingActivity.TYPE_STUDENTS_MEDALING);
        intent.putExtra("com.brinotro.xdd.medal_grid.medal_id", mMedalId);
        intent.putExtra("com.brinotro.xdd.medal_grid.student_id", userId);
        intent.putExtra("com.brinotro.xdd.medal_grid.class_user_id", mClassUserId);
        startActivityWithTitle(intent, curTitle);
    }
    
    /**
     * Opens the medaling list for one medal and the student this grid is showing.
     */
    private void showMedalMedaling(String medalId) {
        Intent intent = new Intent(this, MedalingActivity.class);
        intent.putExtra("com.brinotro.xdddev.jia.Type", MedalingActivity.TYPE_MEDAL_MEDALING);
        intent.putExtra("com.brinotro.xdd.medal_grid.medal_id", medalId);
        intent.putExtra("com.brinotro.xdd.medal_grid.student_id", mUserId);
        intent.putExtra("com.brinotro.xdd.medal_grid.class_user_id", mClassUserId);
        startActivityWithTitle(intent, curTitle);
    }
    
    /**
     * Sorts in place for the three viewing modes only; issuing modes keep the server's order.
     */
    private void sortMedals() {
        if (mMedalList == null) {
            return;
        }
        
        switch (type) {
            case TYPE_VIEW_CLASS:
            case TYPE_VIEW_SPEC_STUDENT:
            case TYPE_VIEW_SPEC_MEDAL:
                Collections.sort(mMedalList, new Comparator<Medal>(){
                    public int compare(Medal object1, Medal object2) {
                        int result = 0;
                        // Higher count comes first: counts 3 and 5 give 5 - 3 = 2, which places
                        // object2 first.
                        if (object2.count != object1.count) {
                            result = object2.count - object1.count;
                        } else {
                            // Equal counts fall back to the latest medaling time, newer first. If
                            // either time is null the two compare equal, and because
                            // Collections.sort is stable they keep their earlier order.
                            if (object1.lastMedalingTime != null && object2.lastMedalingTime != null) {
                                long v1 = object2.lastMedalingTime.getTimeInMillis();
                                long v2 = object1.lastMedalingTime.getTimeInMillis();
                                if (v1 < v2) {
                                    result = -1;
                                } else if (v1 > v2) {
                                    result = 1;
                                }                                
                            }
                        }
                        return result;
                    }
                });
        }
    }
    
    /**
     * True when grid items are students rather than medals, which is only the TYPE_VIEW_SPEC_MEDAL
     * mode.
     */
    public boolean isUsers() {
        return type == TYPE_VIEW_SPEC_MEDAL;
    }
    
    /**
     * id is a medal id in the class and student views and a student id in the single-medal view;
     * taps in the issuing modes do nothing here.
     */
    public void onItemClicked(String id) {
        switch (type) {
            case TYPE_VIEW_CLASS:
                showSpecMedal(id);
                break;
            case TYPE_VIEW_SPEC_STUDENT:
                showMedalMedaling(id);
                break;
            case TYPE_VIEW_SPEC_MEDAL:
                showUserMedaling(id);
                break;
        }
    }

    @Override
    protected boolean onNotificationReceived(PushNotification notification) {
        boolean processed = false;
        // Notifications of type 6 refetch the list and are reported as handled; all others return
        // false.
        if (notification.type == 6) {
            getMedals();
            processed = true;
        }
        return processed;
    }
}
