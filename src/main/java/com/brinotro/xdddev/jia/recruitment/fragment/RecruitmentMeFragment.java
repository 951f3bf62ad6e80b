/*
 * Shows the recruitment "me" screen: a header with the current profile's avatar above a grid of
 * shortcuts whose labels and icons depend on the stored user type. initView loads the avatar,
 * reads the user type from saveUtils and picks one of two pairs of parallel label and icon arrays
 * for the grid. If the type is neither known value, it sends the user to the login screen instead.
 * setListener maps a clicked grid position to a screen using the same user type, so the order of
 * entries in the arrays and the cases of the click switch must stay in step. Each entry opens a
 * detail screen, opens RecruitmentCommentActivity with a list type in its "type" extra, or
 * switches account.
 */
package com.brinotro.xdddev.jia.recruitment.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.newadd.adapter.MyGridAdapter;
import com.brinotro.xdddev.jia.newadd.view.MyGridView;
import com.brinotro.xdddev.jia.recruitment.activity.MeResumeActivity;
import com.brinotro.xdddev.jia.recruitment.activity.RecruitmentCommentActivity;
import com.brinotro.xdddev.jia.recruitment.activity.RecruitmentLoginActivity;
import com.brinotro.xdddev.jia.recruitment.activity.UploadPositionActivity;
import com.brinotro.xdddev.jia.recruitment.base.BaseFragment;
import com.brinotro.xdddev.jia.recruitment.utils.saveUtils;
import com.brinotro.xdddev.jia.views.CircularImage;

public class RecruitmentMeFragment extends BaseFragment {
    private Context context;
    private MyGridView gridview;
    /**
     * Labels for the four job-seeker entries, paired by index with interview_imgs. The click
     * switch treats positions 0 to 3 as MeResumeActivity, the "sendRecord" list, the
     * "interviewCollect" list and the login screen.
     */
    public String[] img_interview = {"我的简历", "投递记录", "我的收藏", "切换账号"};
    public int[] interview_imgs = {R.drawable.me_resume, R.drawable.me_record,
            R.drawable.me_collection, R.drawable.kindergarten_me_change};
    /**
     * Labels for the five employer entries, paired by index with employ_imgs. Positions 0 to 4
     * open UploadPositionActivity, the "employPosition", "employInterview" and "employCollect"
     * lists, then the login screen.
     */
    public String[] img_employ = {"发布职位", "已发布职位", "已收到的简历", "我的收藏", "切换账号"};
    public int[] employ_imgs = {R.drawable.teacher_upload, R.drawable.teacher_position,
            R.drawable.me_received, R.drawable.me_collection, R.drawable.kindergarten_me_change};
    private RelativeLayout rlBackground;
    private CircularImage clvHeaderImage;
    /**
     * Read once in initView; the click handler reuses this copy rather than reading saveUtils
     * again.
     */
    private String userType;

    public RecruitmentMeFragment() {
    }

    public RecruitmentMeFragment(Context context) {
        this.context = context;
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.fragment_kinder_me);
    }

    @Override
    protected void initView() {
        gridview = (MyGridView) getViewById(R.id.nearKinder_gridview);
        ((TextView) getViewById(R.id.tv_header)).setVisibility(View.GONE);
        clvHeaderImage = (CircularImage) getViewById(R.id.clv_header_image);
        rlBackground = (RelativeLayout) getViewById(R.id.rl_background);
        rlBackground.setBackgroundResource(R.drawable.me_background);
        Profile profile = ProfileDao.getCurrent();
        // DiskCacheStrategy.SOURCE keeps the downloaded original on disk, so later loads of the
        // same avatar can be served from disk.
        Glide.with(XddApp.context).load(profile.icon)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE).centerCrop().fitCenter()
                .into(clvHeaderImage);
        userType = saveUtils.getUserType();
        // Any type other than "interview" or "employ" leaves the grid without an adapter, starts
        // login and finishes the host activity.
        if (userType.equals("interview")) {
            gridview.setAdapter(new MyGridAdapter(XddApp.context, img_interview, interview_imgs));
        } else if (userType.equals("employ")) {
            gridview.setAdapter(new MyGridAdapter(XddApp.context, img_employ, employ_imgs));
        } else {
            startSwitchAccountActivity();
        }
    }

    @Override
    protected void otherLogic() {
    }

    @Override
    protected void setListener() {
        // Relies on gridview and userType having been set in initView. Position 4 exists only in
        // the five-entry employer grid, so case 4 needs no type check; for a job seeker, position
        // 3 is the last entry and switches account.
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        if (userType.equals("interview")) {
                            startMyResumeActivity();
                        } else if (userType.equals("employ")) {
                            startUploadPosition();
                        }
                        break;
                    case 1:
                        if (userType.equals("interview")) {
                            startCommentActivity("sendRecord");
                        } else if (userType.equals("employ")) {
                            startCommentActivity("employPosition");
                        }
                        break;
                    case 2:
                        if (userType.equals("interview")) {
                            startCommentActivity("interviewCollect");
                        } else if (userType.equals("employ")) {
                            startCommentActivity("employInterview");
                        }
                        break;
                    case 3:
                        if (userType.equals("interview")) {
                            startSwitchAccountActivity();
                        } else if (userType.equals("employ")) {
                            startCommentActivity("employCollect");
                        }
                        break;
                    case 4:
                        startSwitchAccountActivity();
                        break;
                }
            }
        });
    }

    private void startMyResumeActivity() {
        Intent intent = new Intent(getActivity(), MeResumeActivity.class);
        startActivity(intent);
    }

    private void startUploadPosition() {
        Intent intent = new Intent(getActivity(), UploadPositionActivity.class);
        startActivity(intent);
    }

    /**
     * The "type" extra is all that tells the four list screens apart, since all of them go to
     * RecruitmentCommentActivity.
     */
    private void startCommentActivity(String type) {
        Intent intent = new Intent(getActivity(), RecruitmentCommentActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    /**
     * Finishing the host activity after launching login drops this screen from the back stack, so
     * the user cannot go back to a grid built for the previous account's type.
     */
    private void startSwitchAccountActivity() {
        Intent intent = new Intent(getActivity(), RecruitmentLoginActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    protected void progressResult(Message msg) {
    }
}
