/*
 * Shows a tenant's department tree next to a list of the members of the chosen department, and
 * lets the user check members into a pick list held by the remote contact manager.
 * onActivityCreated gets the core service, reads the "tid" and "my_jid" arguments and calls
 * loadData. When departments exist, a background task builds the tree and the first contact list,
 * and its onPostExecute creates both adapters before running initViews and setListeners. A tree
 * click runs departmentSearch, which refills the shared mDepartmentContactList and calls
 * refreshListViews. Single-row checks and the select-all checkbox write to the pick list and then
 * tell the host PickMemberListener to refresh its gallery and title.
 */
package com.renlelia.qixin.ui.pickmember;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.ContactHelper;
import com.renlelia.qixin.providers.DepartmentHelper;
import com.renlelia.qixin.providers.FriendHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.Department;
import com.renlelia.qixin.service.PickContact;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.adapter.OrganizationTreeAdapter;
import com.renlelia.qixin.ui.adapter.PickOrgListAdapter;
import com.renlelia.qixin.ui.dialog.DoingDialog;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.ProgressLayout;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeConfigurationException;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

/**
 * Also registers itself as the activity's PickMemberListener, so the activity can call
 * setCheckBoxDisable and refreshListViews on it.
 */
public class PickOrgContactFragment extends JeFragment
        implements PickMemberListener
{
    protected static final String TAG = PickOrgContactFragment.class.getSimpleName();

    private View mView;
    private ProgressLayout        mProgressLayout;
    private View mContactOfficeLayout;


    private IContactManager mContactManager;
    private ICoreService mCoreService;
    private TreeViewList mTreeView;
    private OrganizationTreeAdapter mTreeAdapter;

    private ListView       mSectionListView;
    private SectionAdapter mSectionListAdapter;
    /**
     * A copy-on-write list, because background tasks iterate or refill it while the UI thread
     * clears it or reads it from the adapter. Each iteration works on a snapshot, so a concurrent
     * clear does not break a running loop. The section adapter holds this same list object.
     */
    private List<Contact>  mDepartmentContactList     = new CopyOnWriteArrayList<Contact>();
    /**
     * Replaced with a fresh manager on every loadData call; initViews and the tree click listener
     * use it.
     */
    private TreeStateManager<Department> mTreeManager = null;
    /**
     * Department ids whose members queryGroupMember loads for any group name other than "all", and
     * for "default" when there are no top-level departments.
     */
    private List<String>   mDepartmentListID             = new ArrayList<String>();

    private String mTenementId   = "";
    private String mMyJid        = "";
    /**
     * Keyed by department id; getDerpatLevelByDepartment looks parents up by getParentID. A null
     * or empty map means there is no tree to show.
     */
    private Map<String, Department> departMap;


    private LinearLayout mCheckBoxLayout;
    private CheckBox     mSelectAllCheckBox;

    /**
     * Set through setCheckBoxDisable. While it is true, unchecked rows cannot be checked, and
     * tapping one shows the exceeded-max dialog.
     */
    private boolean isCheckBoxDisable = false;
    private PickMemberListener mPickMemberListener;

    private LoadMembersAsyncTask mLoadMembersAsyncTask;
    private DoingDialog mDoingDialog;

    /**
     * If getContactManager throws, the exception is only printed and mContactManager keeps its
     * earlier value.
     */
    @Override
    protected void initOnService()
    {
        mCoreService = ((PickMemberActivity)getActivity()).getCoreService();
        try
        {
            mContactManager = mCoreService.getContactManager();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs from the load task's onPostExecute, after mTreeAdapter, mTreeManager and
     * mSectionListAdapter exist. collapseChildren(null) collapses the whole tree so that only
     * top-level departments show at first.
     */
    @Override
    protected void initViews()
    {

        mTreeView = (TreeViewList) getViewById(getView(), R.id.official_tree_list);
        mTreeAdapter.setOnClickListener(mOnClickListener);
        mTreeView.setAdapter(mTreeAdapter);
        mTreeManager.collapseChildren(null);

        mSectionListView = (ListView) getViewById(getView(),R.id.sectionList);
        mSectionListView.setAdapter(mSectionListAdapter);

        mCheckBoxLayout = (LinearLayout)getViewById(getView(),R.id.check_layout);
        mSelectAllCheckBox = (CheckBox)getViewById(getView(),R.id.select_all_checkbox);
        // Type 305 hides the select-all row. Any type other than 300 or 304 shows it. For 300 or
        // 304 the layout's own visibility is kept.
        if (mPickMemberListener.isPickMemberType(305))
        {
            mCheckBoxLayout.setVisibility(View.GONE);
        }
        else if (!mPickMemberListener.isPickMemberType(300)
                && !mPickMemberListener.isPickMemberType(304))
        {
            mCheckBoxLayout.setVisibility(View.VISIBLE);
        }

        // With no departments the select-all row is always hidden, whatever the pick type.
        if (departMap == null || departMap.isEmpty())
        {
            mCheckBoxLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setListeners()
    {

        // Returning false lets the list still scroll and handle taps after the keyboard is hidden.
        mSectionListView.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utils.hideKeyBoard(getActivity());
                return false;
            }
        });

        // Holding the pressed state while toggling marks the change as a user action, which the
        // checked-change listener below requires.
        mCheckBoxLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                mSelectAllCheckBox.setPressed(true);
                if (mSelectAllCheckBox.isChecked())
                {
                    mSelectAllCheckBox.setChecked(false);
                }
                else
                {
                    mSelectAllCheckBox.setChecked(true);
                }
                mSelectAllCheckBox.setPressed(false);
            }
        });

        // The bulk add or remove runs only while the box is pressed. setChecked calls from
        // processSelecteAll therefore change the box without touching the pick list.
        mSelectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
            {
                MobclickAgent.onEvent(buttonView.getContext(), "mCheckBoxLayout");
                if (mSelectAllCheckBox.isPressed())
                {
                    // Walks the current contact list off the UI thread, because each pick-list
                    // call is a remote call. A progress dialog covers the work.
                    new AsyncTask<Boolean, Boolean, Boolean>()
                    {
                        @Override
                        protected void onPreExecute()
                        {
                            mDoingDialog = new DoingDialog();
                            mDoingDialog.setTitle(getActivity().getResources().getString(R.string.select_all));
                            mDoingDialog.setTip(getActivity().getResources().getString(R.string.make_conferenceing));
                            mDoingDialog.show(getChildFragmentManager(), "DoingDialog");

                        }

                        @Override
                        protected Boolean doInBackground(Boolean... params)
                        {
                            try
                            {
                                // Checking adds each member as a PickContact(jid, true);
                                // unchecking removes only editable picks. A RemoteException ends
                                // the loop early, but the gallery is still notified.
                                for (Contact contact : mDepartmentContactList)
                                {
                                    String jid = contact.getJid();
                                    if (isChecked)
                                        mContactManager.getPickList().addPickedContact(new PickContact(jid, true));
                                    else
                                        mContactManager.getPickList().removeEditablePickedContact(jid);
                                }
                            }
                            catch (RemoteException e)
                            {
                                e.printStackTrace();
                            }

                            // Runs on the background thread and passes "all" in place of a single
                            // jid.
                            mPickMemberListener.updateGalleryView("all", isChecked);
                            return true;
                        }
                        @Override
                        protected void onPostExecute(Boolean result)
                        {
                            // Back on the UI thread: refreshes the host's gallery and title,
                            // redraws the rows' checkboxes and closes the dialog.
                            mPickMemberListener.refreshGalleryAndTitle();
                            mSectionListAdapter.notifyDataSetChanged();
                            if(mDoingDialog!=null){
                                mDoingDialog.dismissAllowingStateLoss();
                            }
                        }

                    }.execute();

                }
            }
        });

        // Sets the select-all box's first checked and clickable state from the pick list.
        processSelecteAll();
    }

    /**
     * The host activity must implement PickMemberListener, or attaching fails with
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (activity instanceof PickMemberListener)
        {
            mPickMemberListener = (PickMemberListener)activity;
        }
        else
        {
            throw new ClassCastException(activity.toString() + " must implement PickMemberListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_contact_office, null);
        mProgressLayout = (ProgressLayout) getViewById(mView, R.id.progress_layout);
        mContactOfficeLayout = getViewById(mView,R.id.contact_office_layout);
        return mView;
    }


    /**
     * initOnService runs before loadData so that the contact manager exists when the load task's
     * onPostExecute reaches setListeners and processSelecteAll. The arguments must carry "tid" and
     * "my_jid".
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        ((PickMemberActivity)getActivity()).setPickListener(this);
        initOnService();
        mTenementId = this.getArguments().getString("tid");
        mMyJid      = this.getArguments().getString("my_jid");
        loadData();
    }

    /**
     * Cancelling the load task means its onPostExecute, which touches views and adapters, is not
     * run after the fragment is destroyed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mLoadMembersAsyncTask != null && !mLoadMembersAsyncTask.isCancelled()) {
            mLoadMembersAsyncTask.cancel(true);
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

/*=========================部门树=========================*/
    private OrganizationTreeAdapter.OnClickListener mOnClickListener = new OrganizationTreeAdapter.OnClickListener(){
        @Override
        public void onItemClick(View view, Object id, int position) {
            TreeNodeInfo<Department> info = mTreeManager.getNodeInfo((Department) id);
            if (!info.isWithChildren()) {
                int selection = mTreeView.getFirstVisiblePosition();
                mTreeView.setAdapter(mTreeAdapter);
                mTreeView.setSelection(selection);
            }
            String departID = info.getId().getID();
            departmentSearch(departID);
        }
    };

    /**
     * Reads the tenant's department map and starts the load task on a new cached thread pool. With
     * no departments it hides the contact layout and builds a tree adapter with 0 levels, and
     * initViews is not run. Any exception is printed and swallowed.
     */
    public void loadData(){
        try {
            departMap = DepartmentHelper.getHelperInstance(getActivity()).getTenementDepartTree(mTenementId);
            mTreeManager = new InMemoryTreeStateManager<Department>();
            if (departMap != null && !departMap.isEmpty()) {
                //显示联系人
                mLoadMembersAsyncTask = new LoadMembersAsyncTask();
                mLoadMembersAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
            } else {
                mContactOfficeLayout.setVisibility(View.GONE);
                mTreeAdapter = new OrganizationTreeAdapter(getActivity(), mTreeManager, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The TreeBuilder is bound to mTreeManager when the task is constructed, so loadData must
     * assign the new manager before creating the task.
     */
    class LoadMembersAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Tracks the deepest level seen; it stays -1 if no node is added.
         */
        int numberOfLevels = -1;
        int level = -1;
        final TreeBuilder<Department> treeBuilder = new TreeBuilder<Department>(mTreeManager);

        @Override
        protected Void doInBackground(Void... params)
        {
            // Nodes reach the builder in the map's iteration order, each with its computed depth.
            // A TreeConfigurationException skips only that node.
            for (Map.Entry<String, Department> entry : departMap.entrySet()) {
                try {
                    Department depart = entry.getValue();
                    level = getDerpatLevelByDepartment(depart);
                    numberOfLevels = Math.max(level, numberOfLevels);
                    treeBuilder.sequentiallyAddNextNode(depart, level);
                } catch (TreeConfigurationException e) {
                    e.printStackTrace();
                }
            }
            // Fills mDepartmentContactList on this background thread with the first list, shown
            // before any node is clicked.
            queryGroupMember("default");
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            mProgressLayout.showProgress();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            mProgressLayout.showContent();
            mContactOfficeLayout.setVisibility(View.VISIBLE);

            // Levels are counted from 0, so the adapter gets the count, not the deepest index. For
            // example, a deepest department at depth 2 gives 3 levels.
            mTreeAdapter = new OrganizationTreeAdapter(getActivity(), mTreeManager, numberOfLevels + 1);
            mSectionListAdapter = new SectionAdapter(getActivity().getLayoutInflater(),
                    mDepartmentContactList, PickOrgContactFragment.this,mCoreService);

            initViews();
            setListeners();
        }
    }

    /**
     * Climbs parent ids until a lookup misses. For example, if A's parent is not in the map, B's
     * parent is A and C's parent is B, then C gives B (1), then A (2), then a miss, so 2. Parent
     * links must not form a cycle, or the loop never ends.
     */
    protected int getDerpatLevelByDepartment(Department department) {
        int level = 0;
        while (true) {
            department = departMap.get(department.getParentID());
            if (department != null) {
                level++;
            } else
                break;
        }
        return level;
    }

    /**
     * Stops at the first listed contact missing from the pick list: not all selected, but
     * editable. Otherwise the list counts as editable if any picked contact is editable. For
     * example, three contacts all picked, one of them editable, gives a checked, clickable box. An
     * empty list gives a checked, unclickable box with the locked drawable.
     */
    private void processSelecteAll()
    {
        boolean isSelectAll = true;
        boolean isEditable = false;
        try
        {
            for (Contact contact : mDepartmentContactList)
            {
                PickContact pickContact = mContactManager.getPickList().getContactByJid(contact.getJid());
                if (pickContact == null)
                {
                    isSelectAll = false;
                    isEditable = true;
                    break;
                }
                else
                {
                    if (pickContact.isEditable())
                    {
                        isEditable = true;
                    }
                }
            }
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

        mSelectAllCheckBox.setChecked(isSelectAll);
        mSelectAllCheckBox.setClickable(isEditable);
        mCheckBoxLayout.setClickable(isEditable);
        mSelectAllCheckBox.setButtonDrawable(isEditable ? R.drawable.checkbox_bg : R.drawable.checked_p);
    }

    /**
     * Ids containing "friend" show the friend list instead of department members. Any other id
     * loads the members of every department id returned for it as a parent.
     */
    public void departmentSearch(String departID)
    {
        if (departID.contains("friend"))
        {
            if (mDepartmentContactList != null)
            {
                mDepartmentContactList.clear();
            }
            mDepartmentContactList.addAll(FriendHelper.getHelperInstance(getActivity()).getFriends());
            refreshListViews();
        }
        else
        {
            mDepartmentListID.clear();
            mDepartmentListID = DepartmentHelper.getHelperInstance(getActivity()).getAllDepartmentIdsByPid(departID);

            queryGroupMember(departID);
            refreshListViews();
        }
    }

    /**
     * 查询某个id下的联系人
     *
     * @param groupName
     */
    private void queryGroupMember(String groupName)
    {
        if (mDepartmentContactList != null)
        {
            mDepartmentContactList.clear();
        }
        try
        {
            if (groupName.equals("all"))
            {
                mDepartmentContactList.addAll(ContactHelper.getHelperInstance(getActivity()).getContacts());
            }
            //筛选一级部门
            else  if (groupName.equals("default"))
            {
                List<String> topIDs = DepartmentHelper.getHelperInstance(getActivity()).getTopDepartmentIds();
                if (!topIDs.isEmpty())
                {
                    List<String> gids = DepartmentHelper.getHelperInstance(getActivity()).getDepartmentGidByTid(mTenementId);
                    // The first argument is true only when the pick type is 305. It is passed
                    // along with the user's own jid.
                    mDepartmentContactList.addAll(ContactHelper.getHelperInstance(getActivity()).getContactsByGids(
                            PickMemberActivity.mPickMemberType == 305, mMyJid, gids));
                    return;
                }

                mDepartmentContactList.addAll(ContactHelper.getHelperInstance(getActivity()).getContactsByGids(
                        PickMemberActivity.mPickMemberType == 305, mMyJid, mDepartmentListID));
            }
            else
            {
                mDepartmentContactList.addAll(ContactHelper.getHelperInstance(getActivity()).getContactsByGids(
                        PickMemberActivity.mPickMemberType == 305, mMyJid, mDepartmentListID));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

/*=========================联系人列表显示=========================*/
    class SectionAdapter extends PickOrgListAdapter {
        private List<Contact> mDataSource;

        public SectionAdapter(LayoutInflater inflater,
                              List<Contact> contactList, Fragment context,
                              ICoreService contactService) {
            super(inflater, contactList, context, contactService);
            this.mDataSource = contactList;
        }

        public void setDataSource(List<Contact> dataSource) {
            this.mDataSource = dataSource;
        }

        public class ViewHolders extends PickOrgListAdapter.ViewHolder {
            public CheckBox check;
            public RadioGroup radioGroup;
        }

        /**
         * Builds or reuses a ViewHolders, then binds one contact. The name falls back to the work
         * cell number when the nickname is empty. The checkbox state comes from the pick list:
         * picked and editable means checked and clickable; picked and not editable means checked,
         * locked drawable and no row click; not picked means unchecked, and clickable unless the
         * limit flag is set.
         */
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            final ViewHolders holder;
            View view = convertView;
            if (view == null) {
                holder = new ViewHolders();
                view = mInflater.inflate(R.layout.conference_adr_section_list_item, null);
                mReusedListItemViews.add(view);
                holder.name = (TextView) PickOrgContactFragment.this.getViewById(view, R.id.nameText);
                holder.aview = (CircleImageView) PickOrgContactFragment.this.getViewById(view, R.id.headImage);
                holder.check  = (CheckBox) PickOrgContactFragment.this.getViewById(view, R.id.checkBox);
                holder.view = view;
                holder.aview.setTag(holder);
                holder.radioGroup = (RadioGroup) PickOrgContactFragment.this.getViewById(view, R.id.conf_pick_members_phone_list);

                view.setTag(holder);
            } else {
                holder = (ViewHolders) view.getTag();
            }
            try {
                final Contact contact = mDataSource.get(position);
                final PickContact pickContact = mContactManager.getPickList().getContactByJid(contact.getJid());

                // Resets clickability left from a recycled row; the branches below decide the
                // final value.
                holder.check.setClickable(true);

                String name = VcardHelper.getHelperInstance(getActivity()).getNickNameByJid(contact.getJid());
                if (TextUtils.isEmpty(name)) {
                    name = VcardHelper.getHelperInstance(getActivity()).getWorkCellByJid(contact.getJid());
                }
                holder.name.setText(name);

                holder.jid = contact.getJid();
                holder.aview.setTag(contact);
                // Positions are stored as tags so that the checked-change listener reads the row's
                // current position after recycling.
                holder.check.setTag(Integer.valueOf(position));
                holder.radioGroup.setTag(Integer.valueOf(position));

                //显示头像
                String avatarUrl = VcardHelper.getHelperInstance(getActivity()).getAvatarUrlByJid(holder.jid);
                Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(PickOrgContactFragment.this.getActivity(),holder.jid,name);
                GlideImageLoader.loadAvaterImage(PickOrgContactFragment.this.getActivity(), holder.aview, defAvaterDrawable, avatarUrl);

                final CheckBox tempChx = holder.check;
                //电话号码选择
                holder.radioGroup.setVisibility(View.GONE);
                if (pickContact != null) {
                    holder.check.setChecked(true);
                    if (pickContact.isEditable()) {
                        holder.check.setClickable(true);
                        holder.check.setButtonDrawable(R.drawable.checkbox_bg);
                    }
                    else
                    {
                        holder.check.setClickable(false);
                        holder.check.setButtonDrawable(R.drawable.checked_p);
                    }
                }
                else
                {
                    holder.check.setChecked(false);
                    holder.check.setClickable(!isCheckBoxDisable);
                    holder.check.setButtonDrawable(R.drawable.checkbox_bg);
                }


                // Locked picks get no row click, so tapping the row cannot toggle them.
                if (pickContact != null && !pickContact.isEditable()) {
                    view.setOnClickListener(null);
                } else {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // When the limit is reached, tapping an unchecked row shows a dialog
                            // instead of checking it.
                            if(isCheckBoxDisable && !tempChx.isChecked()) {
                                DialogUtils.showExceededMaxDialog(getActivity(),getResources().getString(R.string.exceeded_max_menber));
                            } else {
                                if (tempChx.isClickable()) {
                                    tempChx.setPressed(true);
                                    if (tempChx.isChecked()) {
                                        tempChx.setChecked(false);
                                    } else {
                                        tempChx.setChecked(true);
                                    }
                                    tempChx.setPressed(false);
                                }
                            }
                        }
                    });
                }

                // setChecked runs above, before this listener is replaced. A recycled row's old
                // listener may fire then, but it is not pressed, so it does nothing.
                holder.check
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton arg0,
                                                         boolean isCheck) {
                                int pos = (Integer) arg0.getTag();
                                String jid = mDataSource.get(pos).getJid();

                                if (tempChx.isPressed()) {
                                    try {
                                        if (isCheck) {
                                            String phone = VcardHelper.getHelperInstance(getActivity()).getWorkCellByJid(jid);
                                            // Checking adds the contact with its work cell number;
                                            // unchecking removes it only if it is editable.
                                            mContactManager.getPickList().addPickedContact(new PickContact(jid, phone, 1, true));
                                        }  else {
                                            mContactManager.getPickList().removeEditablePickedContact(jid);
                                        }
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Updates the select-all box after each single change, then
                                    // notifies the host.
                                    processSelecteAll();
                                    mPickMemberListener.updateGalleryView(contact.getJid(), isCheck);
                                    mPickMemberListener.refreshGalleryAndTitle();
                                }
                            }
                        });
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
            return view;
        }
    }


    /**
     * Does nothing here; the gallery is handled by the host listener captured in onAttach.
     */
    @Override
    public void updateGalleryView(String jid, boolean isChecked)
    {

    }

    @Override
    public void refreshGalleryAndTitle()
    {

    }

    @Override
    public void clearEditext()
    {

    }

    /**
     * Always answers false here. initViews asks the host listener captured in onAttach, not this
     * method.
     */
    @Override
    public boolean isPickMemberType(int pickmemberType)
    {
        return false;
    }

    /**
     * Stores the limit flag and redraws the rows so that unchecked boxes pick up the new
     * clickability.
     */
    @Override
    public void setCheckBoxDisable(boolean isDisable)
    {
        isCheckBoxDisable = isDisable;
        if (mSectionListAdapter != null)
        {
            mSectionListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Points the adapter back at the shared list and redraws it. The select-all row shows only for
     * pick types 302 or 301 with a non-empty list, which replaces the visibility set in initViews.
     */
    @Override
    public void refreshListViews()
    {
        processSelecteAll();
        if (mSectionListAdapter != null)
        {
            mSectionListAdapter.setDataSource(mDepartmentContactList);
            mSectionListAdapter.notifyDataSetChanged();
        }

        if ((PickMemberActivity.mPickMemberType == 302
                || PickMemberActivity.mPickMemberType == 301)
                && !mDepartmentContactList.isEmpty())
        {
            mCheckBoxLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            mCheckBoxLayout.setVisibility(View.GONE);
        }
    }

}
