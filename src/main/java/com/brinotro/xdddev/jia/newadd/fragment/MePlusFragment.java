package com.brinotro.xdddev.jia.newadd.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.carbs.android.library.MDDialog;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.dao.AccountDao;
import com.brinotro.xdddev.jia.dao.DictionaryDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.entity.PointsOfInterest;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.newadd.NewUrls;
import com.brinotro.xdddev.jia.newadd.activity.MeBabylistActivity;
import com.brinotro.xdddev.jia.newadd.activity.MeSchoolActivity;
import com.brinotro.xdddev.jia.newadd.bean.PointsBean;
import com.brinotro.xdddev.jia.newadd.utils.StatusBarUtils;
import com.brinotro.xdddev.jia.protocol.CoverIconProtocol;
import com.brinotro.xdddev.jia.protocol.UserProtocol;
import com.brinotro.xdddev.jia.system.ImageLoader;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseFragment;
import com.brinotro.xdddev.jia.ui.activity.AccountManageActivity;
import com.brinotro.xdddev.jia.ui.activity.ChildGrowthTimelineActivity;
import com.brinotro.xdddev.jia.ui.activity.CreditsDetailsActivity;
import com.brinotro.xdddev.jia.ui.activity.DailyCheckHistoryActivity;
import com.brinotro.xdddev.jia.ui.activity.MedalGridActivity;
import com.brinotro.xdddev.jia.ui.activity.PhotoViewActivity;
import com.brinotro.xdddev.jia.ui.activity.ProfileEditActivity;
import com.brinotro.xdddev.jia.ui.activity.PublishActivity;
import com.brinotro.xdddev.jia.ui.activity.SettingActivity;
import com.brinotro.xdddev.jia.ui.activity.UserTimelineActivity;
import com.brinotro.xdddev.jia.ui.widget.LabelView;
import com.brinotro.xdddev.jia.util.AlarmUtil;
import com.brinotro.xdddev.jia.util.GsonUtil;
import com.brinotro.xdddev.jia.views.CircularImage;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.GetRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Request;
import okhttp3.Response;

public class MePlusFragment extends BaseFragment {

    private TextView mDot = null;

    private String mUserId;
    private Profile profile;

    private View rootView;//缓存Fragment加载的view
    private LinearLayout menuContainer;
    private ImageView ivSetting;
    private CircularImage coverUserPhoto;
    private TextView coverUserName;


    public static MePlusFragment newInstance() {
        MePlusFragment f = new MePlusFragment();
        return f;
    }

    private View.OnClickListener kidProfileOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), MeBabylistActivity.class);
            startActivityWithTitle(intent);
        }
    };
    private View.OnClickListener SchoolProfileOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), MeSchoolActivity.class);
            startActivityWithTitle(intent);
        }
    };
    private View.OnClickListener secretaryOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            DictionaryDao.setServiceNoteCount(0);

            Intent intent = new Intent(getActivity(), UserTimelineActivity.class);
            intent.putExtra("com.brinotro.xdddev.jia.String", AccountDao.secretaryId);
            startActivityWithTitle(intent);
        }
    };
    private View.OnClickListener dailyCheckOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (profile.hasBindedSchool) {
                Intent intent = new Intent(getActivity(), DailyCheckHistoryActivity.class);
                startActivityWithTitle(intent);
            } else {
                showDialog(R.drawable.ic_me_daily_check_bg);
            }
        }
    };
    private View.OnClickListener medalOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (profile.hasBindedSchool) {
                Intent intent = new Intent(getActivity(), MedalGridActivity.class);
                intent.putExtra("com.brinotro.xdddev.jia.Type", 4);
                intent.putExtra("com.brinotro.xdd.medal_grid.student_id", profile.kidUserId);
                startWithFamily(intent);
            } else {
                showDialog(R.drawable.ic_me_medal_bg);
            }
        }
    };
    private View.OnClickListener childGrowthOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), ChildGrowthTimelineActivity.class);
            startActivityWithTitle(intent);
        }
    };
    private View.OnClickListener myProfileOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), UserTimelineActivity.class);
            intent.putExtra("com.brinotro.xdddev.jia.String", mUserId);
            startActivityWithTitle(intent);
        }
    };

    private View.OnClickListener favoritesOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), UserTimelineActivity.class);
            intent.putExtra("com.brinotro.xdddev.jia.String", profile.id);
            intent.putExtra("com.brinotro.xdddev.jia.Int", 12);
            startActivityWithTitle(intent);
        }
    };

    private View.OnClickListener creditsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (profile.hasBindedSchool) {
                Intent intent = new Intent(getActivity(), CreditsDetailsActivity.class);
                intent.putExtra("com.brinotro.xdddev.jia.String", profile.id);
                startWithFamily(intent);
            } else {
                showNoBindPoint();
            }
        }
    };

    private View.OnClickListener accountManageOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent it = new Intent(getActivity(), AccountManageActivity.class);
            startActivityWithTitle(it);
        }
    };

    protected void onProfileLoaded() {
        profile = ProfileDao.getCurrent();
        if (profile != null) {
            if (profile.accountState != 0) {

                int titleString = R.string.alert_account_title;
                int descString = R.string.alert_account_disable_desc;
                if (profile.accountState == 2) {
                    titleString = R.string.alert_account_title;
                    descString = R.string.alert_account_disable_desc;
                } else if (profile.accountState == 3) {
                    titleString = R.string.alert_account_title;
                    descString = R.string.alert_account_forbid_desc;
                }

                new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(titleString)
                        .setMessage(descString).setNeutralButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        updateHeader();
                    }
                }).show();
            } else {
                // 启用状态
                updateHeader();

                Profile kidProfile = ProfileDao.getKidProfile();

                if (!DictionaryDao.getFirstTimeStatus()
                        && (profile.mobile == null || profile.mobile.length() <= 0
                        || ((kidProfile != null) && (kidProfile.icon == null || kidProfile.icon.length() <= 0)
                        && (kidProfile.birthDay == null || kidProfile.birthDay.getTimeInMillis() <= 0)))) {
                    AlarmUtil.setGuideNotCompletedAlarm();
                } else {
                    AlarmUtil.cancelGuideNotCompletedAlarm();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.home_me, null);
        mUserId = AccountDao.getCurrentUserId();
        profile = ProfileDao.getCurrent();


        ivSetting = (ImageView) rootView.findViewById(R.id.iv_setting);
        ivSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                startActivityWithTitle(intent);
            }
        });

        coverUserPhoto = (CircularImage) rootView.findViewById(R.id.cover_user_photo);

        coverUserPhoto.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                final String userIconUrl = profile.icon;
                if ((userIconUrl != null)
                        && (userIconUrl.length() > 0)) {
                    Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                    intent.putExtra("com.brinotro.xdddev.jia.String", userIconUrl);
                    intent.putExtra("com.brinotro.xdddev.jia.Type", 1);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.anim_photoview_zoom_enter, R.anim.anim_splash_fade_out);
                }
                return true;

            }
        });

        coverUserPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProfileEditActivity.class);
                startActivityWithTitle(intent);
            }
        });

        coverUserName = (TextView) rootView.findViewById(R.id.cover_user_name);
        coverUserName.setVisibility(View.VISIBLE);
        if (profile != null) {
            coverUserName.setText(profile.getFullName());
        }

        addMeun(rootView);

        updateHeader();

        readySecretaryUser();

        return rootView;
    }

    private void addMeun(View rootView) {
        menuContainer = (LinearLayout) rootView.findViewById(R.id.cover_menu_container);

        addMenuItem(menuContainer, R.drawable.ic_me_kid_profile, getString(R.string.me_label_kid_profile), false, kidProfileOnClickListener, true, false);
        addMenuItem(menuContainer, R.drawable.ic_me_kid_profile, getString(R.string.me_label_school), false, SchoolProfileOnClickListener, false, false);
        addMenuItem(menuContainer, R.drawable.ic_me_service, getString(R.string.me_label_Secretary), true, secretaryOnClickListener, false, false);
        addMenuItem(menuContainer, R.drawable.ic_me_daily_check, getString(R.string.me_label_daily_check), false, dailyCheckOnClickListener, false, false);
        addMenuItem(menuContainer, R.drawable.ic_me_medal, getString(R.string.me_label_medal), false, medalOnClickListener, false, false);
        addMenuItem(menuContainer, R.drawable.ic_me_child_growth, getString(R.string.me_label_child_growth), false, childGrowthOnClickListener, false, true);
        addMenuItem(menuContainer, R.drawable.ic_me_profile, getString(R.string.me_label_profile), false, myProfileOnClickListener, true, false);
        addMenuItem(menuContainer, R.drawable.ic_me_favorite, getString(R.string.me_label_favorites), false, favoritesOnClickListener, false, false);
        addMenuItem(menuContainer, R.drawable.ic_me_credits, getString(R.string.me_label_credits), false, creditsOnClickListener, false, false);
        addMenuItem(menuContainer, R.drawable.ic_me_account_manage, getString(R.string.me_label_account_manage), false, accountManageOnClickListener, false, true);

        menuContainer.setVisibility(View.VISIBLE);
    }

    private void addMenuItem(LinearLayout parent, int iconRes, CharSequence label, boolean isService,
                             View.OnClickListener listener, boolean isSectionStart, boolean isSectionEnd) {
        LabelView labelView = new LabelView(getActivity());

        labelView.setIcon(iconRes);
        labelView.setText(label);
        labelView.setOnClickListener(listener);
        labelView.setItemArrowVisibility(true);
        labelView.setDividerVisible(!isSectionEnd);
        labelView.mViewDivider.setBackgroundColor(Color.GRAY);

        if (isService) {
            mDot = labelView.coverSecretaryUnread;
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (isSectionStart) {
            layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.label_view_section_margin), 0, 0);
        }

        parent.addView(labelView, layoutParams);
    }

    /**
     * 更新头部展示信息
     */
    private void updateHeader() {
        profile = ProfileDao.getCurrent();

        if (profile != null) {
            ImageLoader.loadUserIcon(coverUserPhoto, getActivity(), profile);
            coverUserName.setText(profile.getFullName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        StatusBarUtils.setColor(getActivity(), Color.parseColor("#7fbe26"));

        onProfileLoaded();

        updateHeader();

        updateUnread(-1);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Intent launchIntent = new Intent(getBaseActivity(), PublishActivity.class);
            switch (requestCode) {
                case 12: {
                    launchIntent.putExtra("com.brinotro.xdddev.jia.Type", 3);
                    PointsOfInterest poi = (PointsOfInterest) data.getExtras().get("com.brinotro.xdddev.jia.Object");
                    launchIntent.putExtra("com.brinotro.xdddev.jia.Object", poi);
                    startActivityWithTitle(launchIntent);
                    break;
                }
                case 13: {
                    ArrayList<String> withPeople = data
                            .getStringArrayListExtra("people");
                    launchIntent.putExtra("com.brinotro.xdddev.jia.Type", 2);
                    launchIntent.putExtra("ENTRY_WITH", true);
                    launchIntent.putStringArrayListExtra("people",
                            withPeople);
                    startActivityWithTitle(launchIntent);
                    break;
                }
                case 14: {
                    boolean needToast = data.getExtras().getBoolean("com.brinotro.xdddev.jia.flag");
                    if (needToast) {
                        XddApp.handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity(), R.string.note_detail_note_not_exist, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    break;
                }
                case 20: {
                    if (data != null) {
                        String path = data.getStringExtra("com.brinotro.xdddev.jia.String");
                        int type = data.getIntExtra("com.brinotro.xdddev.jia.Type", -1);
                        if ((type != 10)
                                && (path != null) && (path.length() > 0)) {
                            if ((type == 0)
                                    || (type == 1)) {
                                uploadImage(type, path);
                            }
                        }
                    }
                    break;
                }
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    public void updateUnread(int newCount) {
        int count = newCount;
        // -1: read the count from storage
        if (count == -1) {
            count = DictionaryDao.getServiceNoteUnreadCount() + DictionaryDao.getServiceChatUnreadCount();
        }
        if (count <= 0) {
            if (mDot != null) {
                mDot.setVisibility(View.GONE);
            }
        } else {
            if (mDot != null) {
                mDot.setVisibility(View.VISIBLE);
                mDot.setText(count > 99 ? "99+" : "" + count);
            }
        }
    }

    private void uploadImage(int type, String imagePath) {
        CoverIconProtocol protocol = new CoverIconProtocol(type, imagePath);
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

            public void onComplete(int errorCode, XddException e) {
                closeProgressBar();
                if (errorCode == 0) {
                    updateHeader();
                } else {
                    onException(errorCode, e,
                            R.string.upload_cover_icon_fail_tip);
                }
            }

        });
        startProgressBar(R.string.photo_uploading_cover, thread);
        registerThread(thread);
    }

    /**
     * The kid's screens read the kid and both parents from UserDao, so they are fetched before
     * the screen opens.
     */
    private void startWithFamily(final Intent intent) {
        TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() throws Exception {
                Set<String> users = new HashSet<String>();
                users.add(profile.kidUserId);
                UserProtocol.fetchUsers(users, true);
                User kid = UserDao.getUserByID(profile.kidUserId);
                if (kid != null) {
                    users.add(kid.dadUserId);
                    users.add(kid.momUserId);
                    UserProtocol.fetchUsers(users, true);
                }
            }
        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errorCode, XddException e) {
                startActivityWithTitle(intent);
            }
        });
    }

    /**
     * 准备数据 家校通小助手
     */
    private void readySecretaryUser() {
        User user = UserDao.getUserByIdIfExist(AccountDao.secretaryId);
        if (user == null) {
            TaskUtil.executeProtocol(new AbstractTask() {
                @Override
                public void execute() throws Exception {
                    Set<String> users = new HashSet<String>();
                    users.add(AccountDao.secretaryId);
                    UserProtocol.fetchUsers(users, false);
                }
            }, null);
        }
    }

    /**
     * 没有绑定家长通子弹框
     */
    private void showDialog(final int icBg) {

        final MDDialog.Builder builder = new MDDialog.Builder(getContext(), 0);
        MDDialog mdDialog = builder
                .setContentView(R.layout.content_me_nobinded)
                .setContentViewOperator(new MDDialog.ContentViewOperator() {
                    @Override
                    public void operate(View contentView) {
                        ImageView ivNobinded = (ImageView) contentView.findViewById(R.id.iv_nobinded);
                        ivNobinded.setBackgroundResource(icBg);
                        ivNobinded.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                builder.getDialog().dismiss();
                            }
                        });

                    }
                })
                .setShowTitle(false)
                .setShowButtons(false)
                .setBackgroundCornerRadius(5)
                .setWidthMaxDp(400)
                .create();

        mdDialog.show();
    }

    /**
     * 未绑定学校 积分弹框显示
     */
    private void showNoBindPoint() {

        GetRequest request = OkHttpUtils
                .get(NewUrls.NEW_GET_POINTS).headers("Authorization", AccountDao.getAuthHeader())
                .tag(this);
        request.execute(new StringCallback() {
            @Override
            public void onResponse(boolean isFromCache, final String s, Request request, @Nullable Response response) {

                if (response != null && response.code() == 200) {
                    try {
                        final PointsBean pointsBean = GsonUtil.GsonToBean(s, PointsBean.class);
                        final MDDialog.Builder builder = new MDDialog.Builder(getContext(), 0);
                        MDDialog mdDialog = builder
                                .setContentView(R.layout.points_me_nobinded)
                                .setContentViewOperator(new MDDialog.ContentViewOperator() {
                                    @Override
                                    public void operate(View contentView) {
                                        TextView tvpoints = (TextView) contentView.findViewById(R.id.tv_points);
                                        tvpoints.setText(pointsBean.totalPoints + "积分");
                                        ImageButton ibPointsKnow = (ImageButton) contentView.findViewById(R.id.ib_points_know);
                                        ibPointsKnow.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                builder.getDialog().dismiss();
                                            }
                                        });

                                    }
                                })
                                .setShowTitle(false)
                                .setShowButtons(false)
                                .setBackgroundCornerRadius(5)
                                .setWidthMaxDp(400)
                                .create();

                        mdDialog.show();

                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    @Override
    protected void setStatusBar() {
        StatusBarUtils.setColor(getActivity(), Color.parseColor("#7fbe26"));
    }
}
