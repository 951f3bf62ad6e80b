/*
 * Shows the current profile's contacts in an expandable list with two groups: the friends group
 * (type 3) and the class group (type 2), whose id is the profile's clsUserId. On each resume,
 * BuildGroupTask builds the groups and reads each group's users from the local DAOs into
 * mLoadingGroupMap on a background thread. Its completion callback then pushes the groups and
 * children into the adapter and runs a second, local build that shows the empty label when there
 * are no groups. Expanding a group that has no real children fetches that group from the server,
 * then reloads it from the local store. Three lock objects guard the loading flag, the shared map
 * and adapter updates.
 */
package com.brinotro.xdddev.jia.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.TextView;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.ConnectionDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.dao.UserDao;
import com.brinotro.xdddev.jia.dao.UserManagerDao;
import com.brinotro.xdddev.jia.entity.Connection;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.entity.User;
import com.brinotro.xdddev.jia.entity.UserManager;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.ConnectionProtocol;
import com.brinotro.xdddev.jia.protocol.UserProtocol;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.task.util.TaskUtil.ProtocolCompletion;
import com.brinotro.xdddev.jia.task.util.TaskUtil.TaskThread;
import com.brinotro.xdddev.jia.ui.BaseFragment;
import com.brinotro.xdddev.jia.ui.activity.InviteActivity;
import com.brinotro.xdddev.jia.ui.adapter.ContactsExpandableAdapter;
import com.brinotro.xdddev.jia.ui.adapter.ContactsExpandableAdapter.ContactGroup;
import com.brinotro.xdddev.jia.ui.adapter.ContactsExpandableAdapter.ContactItem;
import com.brinotro.xdddev.jia.ui.widget.LabelView;
import com.brinotro.xdddev.jia.ui.widget.ProgressView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsFragment extends BaseFragment implements OnGroupExpandListener, OnGroupCollapseListener,
        OnChildClickListener {

    /**
     * Guards isLoadingGroup so that only one group build runs at a time; the flag is set before
     * the task starts and cleared in its completion callback.
     */
    private final Object groupLoadingLock = new Object();

    private boolean isLoadingGroup = false;

    /**
     * Set to true when a server fetch starts in refreshContact and back to false when the local
     * reload for a group completes.
     */
    public static boolean isLoadingContacts = false;

    private final Object contactLoadingLock = new Object();

    /**
     * Keyed by group id: a null value marks a load in progress, and a list holds users stored by
     * LoadContactsTask that are not yet applied to the adapter; guarded by contactLoadingLock.
     */
    private HashMap<String, List<User>> mLoadingGroupMap = new HashMap<String, List<User>>();

    /**
     * Serializes setGroups/setChildren and notifyDataSetChanged calls on the adapter.
     */
    private final Object adapterUpdatingLock = new Object();

    private TextView mEmptyText;

    private ExpandableListView mListView;

    private Profile mProfile;

    private ContactsExpandableAdapter mAdapter;
    
    private ProgressView mProgressBar;
    
    /**
     * Written at the end of BuildGroupTask and read by its completion callback; it keeps the last
     * built list if a later build stops before assigning it.
     */
    private List<ContactGroup> mTmpGroups;

    public static ContactsFragment newInstance() {
        ContactsFragment fragment = new ContactsFragment();
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.contacts_fragment, container, false);
        mProfile = ProfileDao.getCurrent();
        mEmptyText = (TextView) rootView.findViewById(R.id.contacts_empty_label);
        mEmptyText.setVisibility(View.GONE);
        mProgressBar=(ProgressView) rootView.findViewById(R.id.progress_bar);
        mProgressBar.setVisibility(View.GONE);
        LabelView addFriends= (LabelView)rootView.findViewById(R.id.label_contact_add);
        addFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getActivity(),InviteActivity.class);
                startActivityWithTitle(intent);		
            }
        });
        mListView = (ExpandableListView) rootView.findViewById(R.id.contacts_list);
        mListView.setOnGroupExpandListener(this);
        mListView.setOnGroupCollapseListener(this);
        mListView.setOnChildClickListener(this);
        mAdapter = new ContactsExpandableAdapter(getBaseActivity());
        mListView.setAdapter(mAdapter);
        return rootView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Passing false makes the completion start a second pass with local set to true, and that
        // pass closes the progress bar and decides whether to show the empty label.
        loadLocalGroup(false);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        boolean result = false;
        ContactItem child = mAdapter.getChild(groupPosition, childPosition);
        // Dummy rows are not handled, so the list keeps its default click behaviour for them.
        if (child != null && !child.isDummyItem()) {
            getBaseActivity().showUser(child.id);
            result = true;
        }

        return result;
    }

    @Override
    public void onGroupCollapse(int groupPosition) {

    }

    @Override
    public void onGroupExpand(int groupPosition) {
        ContactGroup group = mAdapter.getGroup(groupPosition);
        // A server fetch happens only when the adapter reports no real children for the group;
        // groups that are already filled just expand.
        if (mAdapter.getRealChildrenCount(groupPosition) <= 0) {
            refreshContact(group.id, group.type);
        }
    }

    private void onGroupChildrenLoaded(String groupId, List<User> users) {
        // A null or empty list leaves the group's current children unchanged, and null users
        // inside the list are skipped.
        if (users != null && users.size() > 0) {
            synchronized (adapterUpdatingLock) {
                List<ContactItem> children = new ArrayList<ContactItem>();
                for (User user : users) {
                    if (user != null) {
                        children.add(new ContactItem(user.id, groupId, user
                                .getFullName(), user.icon));
                    }
                }
                mAdapter.setChildren(groupId, children);
                mAdapter.notifyDataSetChanged();
            }
        }
    }
    
    private void onGroupLoaded(List<ContactGroup> tmpGroups) {
        if (tmpGroups != null) {
            synchronized (adapterUpdatingLock) {
                mAdapter.setGroups(tmpGroups);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void refreshGroups() {
        loadLocalGroup(true);
    }

    private void refreshContact(final String groupId, final int groupType) {
        isLoadingContacts = true;
        TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {

            @Override
            public void execute() throws Exception {
                // Type 2 fetches the teachers of the class organization and type 3 the current
                // user's connections. Any other type does no work, but the completion still runs
                // with its status.
                switch (groupType) {

                case 2:
                    UserProtocol.getOrgTeacherProtocol(mProfile.clsUserId).execute();
                    break;
                case 3:
                    ConnectionProtocol.getMeConnectionProtocol().execute();
                    break;
                default:
                        break;
                }
            }
        }, new ProtocolCompletion() {

            @Override
            public void onComplete(int status, XddException e) {
                
                // Status 0 reloads the group from the local store; status 50000 is passed over
                // without reporting; any other status is reported.
                if (status == 0) {
                    loadLocalContact(true, groupId, groupType);
                } else if (status != 50000) {
                    ContactsFragment.this.onException(status, e, -1);
                }
                
            }
        });
        this.registerThread(thread);
    }

    private void loadLocalGroup(final boolean local) {
        synchronized (groupLoadingLock) {
            // A second call while a build is running returns at once, so repeated resumes do not
            // start parallel builds.
            if (isLoadingGroup) {
                return;
            } else {
                isLoadingGroup = true;
            }
        }
        mEmptyText.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        TaskThread thread = TaskUtil.executeProtocol(new BuildGroupTask(), new ProtocolCompletion() {

            @Override
            public void onComplete(int status, XddException e) {
                synchronized(groupLoadingLock) {
                    isLoadingGroup = false;
                }
                // Any nonzero status is reported, but only 50000 skips applying data. Other
                // failures still apply whatever mTmpGroups holds.
                if (status != 0) {
                    ContactsFragment.this.onException(status, e, -1);
                }
                if (status == 50000) {
                    mProgressBar.close();
                } else {
                    
                    onGroupLoaded(mTmpGroups);
                    // 更新前几个组的人员
                    synchronized(contactLoadingLock) {
                        // Applies the children that BuildGroupTask collected. Entries still null
                        // are skipped by onGroupChildrenLoaded, and clearing the map drops their
                        // in-progress markers too.
                        for (String groupId: mLoadingGroupMap.keySet()) {
                            onGroupChildrenLoaded(groupId, mLoadingGroupMap.get(groupId));
                        }
                        mLoadingGroupMap.clear();
                    }
                    
                    // isLoadingGroup is already cleared at this point, so the second pass started
                    // by refreshGroups is not rejected by the guard.
                    if (!local) {
                        refreshGroups();
                    } else {
                        // The empty label replaces the list only after the local pass, when the
                        // adapter ends up with zero groups.
                        if(mAdapter.getGroupCount() == 0) {
                            mEmptyText.setVisibility(View.VISIBLE);
                            mListView.setVisibility(View.GONE);
                        } 
                        mProgressBar.close();                       
                    }
                }
            }
        });
        mProgressBar.show();
        this.registerThread(thread);
    }

    private void loadLocalContact(final boolean local, final String groupId, final int groupType) {
        
        synchronized (contactLoadingLock) {
            // A group that already has an entry, for example one still being filled by
            // BuildGroupTask, is skipped so that the same group is never loaded twice at once.
            if (mLoadingGroupMap.containsKey(groupId)) {
                return;
            }
            
            // The null marker claims the group before the task starts, which closes the gap
            // between the check and the task run.
            mLoadingGroupMap.put(groupId, null);
        }
        
        TaskThread thread = TaskUtil.executeProtocol(new LoadContactsTask(groupId, groupType),
                new ProtocolCompletion() {

                    @Override
                    public void onComplete(int status, XddException e) {
                        ContactsFragment.isLoadingContacts = false;
                        // Reads the list the task stored and then removes the entry, so a later
                        // expand of the same group can load it again.
                        ContactsFragment.this.onGroupChildrenLoaded(groupId, mLoadingGroupMap.get(groupId));
                        synchronized (contactLoadingLock) {
                            mLoadingGroupMap.remove(groupId);
                        }
                        if (status != 0) {
                            ContactsFragment.this.onException(status, e, -1);
                        }
                        // refreshContact passes true, so that path never triggers a group rebuild;
                        // false would rebuild all groups after this group loads.
                        if (!local) {
                            refreshGroups();
                        }
                    }
                });
        this.registerThread(thread);
    }

    private class LoadContactsTask extends AbstractTask {

        private String groupId;

        private int groupType;

        public LoadContactsTask(String groupId, int groupType) {

            this.groupId = groupId;
            this.groupType = groupType;
        }

        @Override
        public void execute() throws Exception {
            switch (groupType) {
            case 2:
                // UserDao results are added as returned; null users are kept here and dropped in
                // onGroupChildrenLoaded.
                List<User> teachers = new ArrayList<User>();
                List<UserManager> managers = UserManagerDao.getUsersManagerByOrgIdAndType(
                        mProfile.clsUserId, 2);
                for (UserManager manager : managers) {
                    User teacher = UserDao.getUserByID(manager.userId);
                    teachers.add(teacher);
                }
                synchronized (contactLoadingLock) {
                    // Replaces the group's null marker with the result, which completion callbacks
                    // then apply to the adapter.
                    mLoadingGroupMap.put(groupId, teachers);
                }
                break;

            case 3:
                List<User> users = new ArrayList<User>();
                // Friends are the connected connections of the current profile id, and each one is
                // resolved through its friendId.
                List<Connection> connections = ConnectionDao.getConnectedConnections(mProfile.id);
                for (Connection conn : connections) {
                    users.add(UserDao.getUserByID(conn.friendId));
                }
                synchronized (contactLoadingLock) {
                    mLoadingGroupMap.put(groupId, users);
                }
                break;

            default:
                break;
            }
        }
    }

    private class BuildGroupTask extends AbstractTask {

        @Override
        public void execute() throws Exception {
            // build group
            List<ContactGroup> tmpGroups = new ArrayList<ContactGroup>();
            // The friends group has a fixed id. The class group uses clsUserId as its id, and its
            // label falls back to a generic string when no user with that id is stored.
            tmpGroups.add(new ContactGroup("group.friends", getString(R.string.contact_label_friends), 3));
            User clsUser = UserDao.getUserByID(mProfile.clsUserId);
            CharSequence labelClass = clsUser == null ? getString(R.string.contact_label_class)
                    : clsUser.getFullName();
            tmpGroups.add(new ContactGroup(mProfile.clsUserId, labelClass, 2));
            // load local contacts
            for (ContactGroup group : tmpGroups) {
                checkCancel();
                // Both groups built above have non-zero types, so both are loaded locally here.
                if (group.type != 0) {
                    synchronized(contactLoadingLock) {
                        // The marker makes a loadLocalContact call for the same group return early
                        // while this build is filling it.
                        mLoadingGroupMap.put(group.id, null);
                    }
                    // This runs on the current background thread rather than through TaskUtil, so
                    // the users are in mLoadingGroupMap before the completion callback reads the
                    // map.
                    new LoadContactsTask(group.id, group.type).execute();
                }
            }
            checkCancel();
            // Assigned only after every group has loaded and the last cancellation check has run,
            // so the callback never sees a half-built list.
            mTmpGroups = tmpGroups;
        }
    }

}
