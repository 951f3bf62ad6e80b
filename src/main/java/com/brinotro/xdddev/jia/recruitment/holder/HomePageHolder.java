/*
 * Binds one recruitment list row, which shows either a job posting card or a candidate card from
 * the same layout. The card is chosen by two values stored in saveUtils. Job seekers (user type
 * "interview") and employers viewing their "employPosition" list get the job card; employers
 * viewing any other list get the candidate card. onInitializeView hides the unused card and looks
 * up only the chosen card's views, setData fills those same fields, and onItemViewClick opens
 * PositionDetailActivity with the matching id and name. All three methods branch on the same
 * stored values, so those values must stay the same between a row's creation and its binding for
 * setData to find its views looked up.
 */
package com.brinotro.xdddev.jia.recruitment.holder;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.newadd.view.recycleview.adapter.BaseViewHolder;
import com.brinotro.xdddev.jia.recruitment.activity.PositionDetailActivity;
import com.brinotro.xdddev.jia.recruitment.bean.HomePageBean;
import com.brinotro.xdddev.jia.recruitment.utils.saveUtils;

public class HomePageHolder extends BaseViewHolder<HomePageBean.Infos.Info> {
    /**
     * Context used both for the Glide photo load and for starting PositionDetailActivity on click.
     */
    private final Context mContext;
    private TextView tvJobName;
    private TextView tvJobPay;
    private TextView tvSchoolName;
    private TextView tvJobLocation;
    private TextView tvJobTime;
    private int position;
    private ImageView ivInterviewPhoto;
    private TextView tvInterviewTime;
    private TextView tvInterviewName;
    private TextView tvInterviewYear;
    private TextView tvInterviewLocation;
    private TextView tvInterviewPosition;
    private TextView tvInterviewPay;
    private TextView tvInterviewCourse;

    public HomePageHolder(ViewGroup parent, int viewType, Context context) {
        // Always inflates the combined layout; onInitializeView later decides which half is
        // visible, not viewType.
        super(parent, R.layout.holder_recruitment_home_page_employ);
        mContext = context;
        position = viewType;
    }

    /**
     * For the candidate card, the photo URL is the server host with one trailing slash removed,
     * followed by object.image. So a host ending in "/" and an image of "/a.jpg" join with a
     * single slash. Pay and job are shown after fixed text prefixes. If the user type is neither
     * known value, nothing beyond the base binding is set.
     */
    @Override
    public void setData(HomePageBean.Infos.Info object) {
        super.setData(object);
        if (saveUtils.getUserType().equals("interview")) {
            tvJobName.setText(object.job);
            tvJobPay.setText(object.pay);
            tvSchoolName.setText(object.schoolName);
            tvJobLocation.setText(object.workPlace);
            tvJobTime.setText(object.publish);
        } else if (saveUtils.getUserType().equals("employ")) {
            if (saveUtils.getListType().equals("employPosition")) {
                tvJobName.setText(object.job);
                tvJobPay.setText(object.pay);
                tvSchoolName.setText(object.schoolName);
                tvJobLocation.setText(object.workPlace);
                tvJobTime.setText(object.publish);
            } else {
                // object.image is a path on the app's server, appended to its host.
                Glide.with(mContext).load(XddApp.SYSTEM_HOST.replaceFirst("/$", "") + object.image)
                        .centerCrop().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(ivInterviewPhoto);
                tvInterviewName.setText(object.personName);
                tvInterviewYear.setText(object.workYear);
                tvInterviewLocation.setText(object.bornPlace);
                tvInterviewPay.setText("薪资" + object.pay);
                tvInterviewPosition.setText("在找 " + object.job);
                tvInterviewCourse.setText(object.degree);
                tvInterviewTime.setText(object.born);
            }
        }
    }

    @Override
    public void onInitializeView() {
        super.onInitializeView();
        RelativeLayout rlEmploy = (RelativeLayout) findViewById(R.id.rl_employ);
        RelativeLayout rlInterview = (RelativeLayout) findViewById(R.id.rl_interview);
        // Both sections live in one layout, and only the visible one has its views stored in
        // fields; the other section's fields stay null for this holder.
        if (saveUtils.getUserType().equals("interview")) {
            rlEmploy.setVisibility(View.VISIBLE);
            rlInterview.setVisibility(View.GONE);
            tvJobName = (TextView) findViewById(R.id.tv_job_name);
            tvJobPay = (TextView) findViewById(R.id.tv_job_pay);
            tvSchoolName = (TextView) findViewById(R.id.tv_school_name);
            tvJobLocation = (TextView) findViewById(R.id.tv_job_location);
            tvJobTime = (TextView) findViewById(R.id.tv_job_time);
        } else if (saveUtils.getUserType().equals("employ")) {
            if (saveUtils.getListType().equals("employPosition")) {
                rlEmploy.setVisibility(View.VISIBLE);
                rlInterview.setVisibility(View.GONE);
                tvJobName = (TextView) findViewById(R.id.tv_job_name);
                tvJobPay = (TextView) findViewById(R.id.tv_job_pay);
                tvSchoolName = (TextView) findViewById(R.id.tv_school_name);
                tvJobLocation = (TextView) findViewById(R.id.tv_job_location);
                tvJobTime = (TextView) findViewById(R.id.tv_job_time);
            } else {
                rlEmploy.setVisibility(View.GONE);
                rlInterview.setVisibility(View.VISIBLE);
                ivInterviewPhoto = (ImageView) findViewById(R.id.iv_interview_photo);
                tvInterviewName = (TextView) findViewById(R.id.tv_interview_name);
                tvInterviewTime = (TextView) findViewById(R.id.tv_interview_time);
                tvInterviewYear = (TextView) findViewById(R.id.tv_interview_year);
                tvInterviewLocation = (TextView) findViewById(R.id.tv_interview_location);
                tvInterviewPosition = (TextView) findViewById(R.id.tv_interview_position);
                tvInterviewPay = (TextView)findViewById(R.id.tv_interview_pay);
                tvInterviewCourse = (TextView) findViewById(R.id.tv_interview_course);
            }
        }
    }

    /**
     * The "id" extra carries employJobID for job cards and userID for candidate cards, and "name"
     * carries the school or person name to match. With an unknown user type the activity still
     * starts, but with no extras.
     */
    @Override
    public void onItemViewClick(HomePageBean.Infos.Info object) {
        super.onItemViewClick(object);
        Intent intent = new Intent(mContext,PositionDetailActivity.class);
        if (saveUtils.getUserType().equals("interview")) {
            intent.putExtra("id", object.employJobID);
            intent.putExtra("name", object.schoolName);
        } else if (saveUtils.getUserType().equals("employ")) {
            if (saveUtils.getListType().equals("employPosition")) {
                intent.putExtra("id", object.employJobID);
                intent.putExtra("name", object.schoolName);
            } else {
                intent.putExtra("id", object.userID);
                intent.putExtra("name", object.personName);
            }
        }
        mContext.startActivity(intent);
    }
}
