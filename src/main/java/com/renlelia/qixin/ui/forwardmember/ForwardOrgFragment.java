/*
 * Shows a tenant's department tree beside a list of contacts, and opens a name card when a contact
 * is tapped. onCreate reads the tid, my_jid and forward_from arguments and resolves the top
 * department id. onActivityCreated then fetches the service managers, wires the views and builds
 * the tree. The contact list starts with every department under the top department. Tapping a tree
 * node gathers that department's id list on a background thread, caches it in mDepartmentIds and
 * restarts the same loader. The loader callback and the background task share that cache, keyed by
 * department id.
 */
package com.renlelia.qixin.ui.forwardmember;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renlelia.qixin.JeCursorLoader;
import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.DepartmentHelper;
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.service.Department;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.threadsupport.ThreadGlide;
import com.renlelia.qixin.threadsupport.core.Task;
import com.renlelia.qixin.threadsupport.target.SimpleTarget;
import com.renlelia.qixin.ui.ForwardMemberActivity;
import com.renlelia.qixin.ui.MyNameCardActivity;
import com.renlelia.qixin.ui.OfficeVcardActivity;
import com.renlelia.qixin.ui.adapter.ForwardOrgAdapter;
import com.renlelia.qixin.ui.adapter.OrganizationTreeAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeConfigurationException;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

/**
 * 类作用描述 ：公司 组织架构
 */

public class ForwardOrgFragment extends JeFragment {

    /**
     * Log tag; both Log and JeLog use it.
     */
    private static final String TAG = ForwardOrgFragment.class.getSimpleName();

    /**
     * 组织构架
     */
    protected ListView mOrgContactListView;
    protected ICoreService mCoreService;
    protected IContactManager mContactManager;
    protected IVcardManager mVcardManager;
    protected ForwardOrgAdapter mContactAdapter;
    private View mContactOfficeLayout;// 组织架构的信息
    private TreeViewList mTreeView;
    private OrganizationTreeAdapter mTreeAdapter;
    // 状态管理
    private TreeStateManager<Department> mTreeManager = null;
    /**
     * Department ids from the most recent background lookup in departmentSearch; the task replaces
     * the whole list.
     */
    private List<String> mDepartmentListID = new ArrayList<String>();
    /**
     * Cache from department id to a quoted, comma-joined id list ready for an SQL "in (...)"
     * clause. For example, ids a and b become 'a','b'. The default query stores its entry under
     * mGid.
     */
    private HashMap<String, StringBuffer> mDepartmentIds = new HashMap<String, StringBuffer>();
    /**
     * Tenant id from the "tid" argument; it scopes the department tree and is bound to t4.tid in
     * every query.
     */
    private String mTenementId = "";
    // 缓存 公司信息
    private Map<String, Department> departMap;
    // 跳转到createTeamActivity 请求码
    public static final int REQUEST_CREATE_TEAM = 1;
    // 创建成功
    public static final int RESULT_CREATE_SUCC = 1;
    // 创建群组后退
    public static final int RESULT_CREATE_BACK = 2;
    /**
     * Top department of the tenant, resolved in onCreate; it is the cache key for the default
     * contact query.
     */
    private String mGid = "";
    /**
     * Own jid, bound as a parameter so that forward_from type 2 leaves the user out of the list.
     */
    private String mMyJid = "";
    // 类型
    private int mType;
    /**
     * A single loader id serves every query, so each restartLoader replaces the previous
     * department's cursor.
     */
    protected static final int ORGCONTACT_LOADER_ID = 43652;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before the fragment is created; a missing bundle would throw here.
        mTenementId = getArguments().getString("tid");
        mMyJid = getArguments().getString("my_jid");
        mType = getArguments().getInt("forward_from");
        // Resolving the top department here means mGid is ready before initViews starts the
        // default loader.
        mGid = DepartmentHelper.getHelperInstance(getActivity()).getTopDepartmentIdByTid(mTenementId);

        JeLog.d(TAG, "onCreate");
    }

    @Override
    protected void initViews() {
        mContactOfficeLayout = getViewById(getView(), R.id.contact_office_layout);
        mTreeView = (TreeViewList) getViewById(getView(), R.id.official_tree_list);
        // The adapter receives mCoreService, so initOnService must run before initViews or it gets
        // null.
        mContactAdapter = new ForwardOrgAdapter(getActivity(), mCoreService);
        mOrgContactListView = (ListView) getViewById(getView(), R.id.sectionList);
        mOrgContactListView.setAdapter(mContactAdapter);
        Bundle arg = new Bundle();
        // The "default" value selects the mGid branch in onCreateLoader.
        arg.putString("where", "default");
        getLoaderManager().initLoader(ORGCONTACT_LOADER_ID, arg, mLoaderCallback);
    }

    @Override
    protected void setListeners() {
        mOrgContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MobclickAgent.onEvent(getActivity(), "SectionListViewClick");
                // For a cursor-backed list the item is the cursor moved to the clicked row; its
                // jid column goes to startVcard.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                if (cursor != null && !cursor.isClosed()) {
                    String participant = cursor.getString(cursor.getColumnIndex("jid"));
                    startVcard(participant);
                }
            }
        });
    }

    @Override
    protected void initOnService() {
        // 初始化CoreService的引用
        try {
            // The host must be a ForwardMemberActivity. On a RemoteException the managers keep
            // their earlier values.
            mCoreService = ((ForwardMemberActivity) getActivity()).getCoreService();
            mContactManager = mCoreService.getContactManager();
            mVcardManager = mCoreService.getVcardManager();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent, so the root view uses no layout parameters from a container.
        return inflater.inflate(R.layout.fragment_contact_office, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated called");
        // The order matters: services first (the adapter needs mCoreService), then views, then
        // listeners on those views, then the tree that fills mTreeView.
        initOnService();
        initViews();
        setListeners();
        mContactOfficeLayout.setVisibility(View.VISIBLE);
        loadData();
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Rebuilds the tree from scratch on each call, so a reload after team creation discards
        // the old tree state.
        try {
            // 初始化节点
            mTreeManager = new InMemoryTreeStateManager<Department>();
            // sequentiallyAddNextNode places each node by its level relative to the one added
            // before it, so the map's iteration order decides the shape. A node that does not fit
            // is skipped and only its exception is printed.
            final TreeBuilder<Department> treeBuilder = new TreeBuilder<>(mTreeManager);
            // Tracks the deepest level seen; the adapter is given max level + 1 levels. For
            // example, levels 0, 1 and 2 give 3.
            int hierarchyLevel = -1;
            departMap = DepartmentHelper.getHelperInstance(getActivity()).getTenementDepartTree(mTenementId);
            if (departMap != null && !departMap.isEmpty()) {
                mContactOfficeLayout.setVisibility(View.VISIBLE);
                for (Map.Entry<String, Department> e : departMap.entrySet()) {
                    try {
                        Department depart = e.getValue();
                        // The level is computed against departMap, which must already be assigned,
                        // as it is on the line above.
                        int level = getDerpatLevelByDepartment(depart);
                        hierarchyLevel = Math.max(level, hierarchyLevel);
                        treeBuilder.sequentiallyAddNextNode(depart, level);
                    } catch (TreeConfigurationException ee) {
                        ee.printStackTrace();
                    }
                }
                mTreeAdapter = new OrganizationTreeAdapter(this.getActivity(), mTreeManager, hierarchyLevel + 1);
                mTreeAdapter.setOnClickListener(mOnClickListener);
                mTreeView.setAdapter(mTreeAdapter);
                // Passing null collapses everything below the root, so only top-level departments
                // show at first.
                mTreeManager.collapseChildren(null);
            } else {
                // 当前租户无组织架构，则隐藏组织架构
                mContactOfficeLayout.setVisibility(View.GONE);
                // No departments: an adapter with zero levels over the empty manager keeps
                // mTreeView bound and the layout hidden.
                mTreeAdapter = new OrganizationTreeAdapter(this.getActivity(), mTreeManager, 0);
                mTreeAdapter.setOnClickListener(mOnClickListener);
                mTreeView.setAdapter(mTreeAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获得部门所在树的层级
     */
    protected int getDerpatLevelByDepartment(Department department) {
        // Counts ancestors by following parent ids through departMap until a parent is not in the
        // map. If A is the root, B's parent is A and C's parent is B, then C is at level 2. The
        // parent chain must end, or the loop never stops.
        int level = 0;
        Department cur = department;
        while ((cur = departMap.get(cur.getParentID())) != null) {
            level++;
        }
        return level;
    }

    /**
     * Handles taps on tree nodes: it refreshes leaf rows and then loads that department's
     * contacts.
     */
    private OrganizationTreeAdapter.OnClickListener mOnClickListener = new OrganizationTreeAdapter.OnClickListener() {
        @Override
        public void onItemClick(View view, Object object, int type) {
            Department department = (Department) object;
            TreeNodeInfo<Department> nodeInfo = mTreeManager.getNodeInfo(department);
            // For a node without children, the adapter is set again and the scroll position is
            // restored so the list redraws in place.
            if (!nodeInfo.isWithChildren()) {
                int position = mTreeView.getFirstVisiblePosition();
                mTreeView.setAdapter(mTreeAdapter);
                mTreeView.setSelection(position);
            }

            // The node's Department id becomes both the cache key and the loader's "where" value.
            String departId = nodeInfo.getId().getID();
            departmentSearch(departId);
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult resquestCode: " + requestCode + ", resultCode: " + resultCode);
        // Only REQUEST_CREATE_TEAM with a success result rebuilds the tree; a back result or any
        // other code leaves it as is.
        switch (requestCode) {
            case REQUEST_CREATE_TEAM:
                switch (resultCode) {
                    case RESULT_CREATE_SUCC:
                        mContactOfficeLayout.setVisibility(View.VISIBLE);
                        loadData();
                        break;
                    case RESULT_CREATE_BACK:
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy called");
        // Drops the id list, the tree map and the id cache, then destroys the loader so no cursor
        // stays open.
        if (mDepartmentListID != null) {
            mDepartmentListID.clear();
            mDepartmentListID = null;
        }
        if (departMap != null) {
            departMap.clear();
            departMap = null;
        }
        clearDepartmentId();
        getLoaderManager().destroyLoader(ORGCONTACT_LOADER_ID);
    }

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        // Remembers the last "where" value that onCreateLoader received.
        String key = "";

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Loader<Cursor> loader = null;
            key = args.getString("where");
            StringBuffer sbf = new StringBuffer();
            // The default branch builds the id list for mGid once and then reuses the cached
            // StringBuffer.
            if (key.equals("default")) {
                // 缓存
                if (TextUtils.isEmpty(mDepartmentIds.get(mGid))) {
                    List<String> departMentListID = new ArrayList<String>();
                    departMentListID.addAll(DepartmentHelper.getHelperInstance(getActivity()).getAllDepartmentIdsByPid(mGid));
                    for (String departmentId : departMentListID) {
                        sbf.append("'").append(departmentId).append("',");
                    }
                    if (!departMentListID.isEmpty()) {
                        // Removes the trailing comma. For example, 'a','b', becomes 'a','b'. It is
                        // skipped when the list is empty so that deleteCharAt does not get -1.
                        sbf.deleteCharAt(sbf.lastIndexOf(","));
                    }
                    mDepartmentIds.put(mGid, sbf);
                } else {
                    sbf = mDepartmentIds.get(mGid);
                }
            } else {
                // A department key reads the entry that departmentSearch stored before restarting.
                // A missing entry yields an empty in-list.
                sbf = mDepartmentIds.get(key);
                if (sbf == null) {
                    sbf = new StringBuffer();
                }
            }

            // Type 2 adds a bound jid filter. The selectionArgs order must match the placeholders:
            // jid first, then tid.
            if (mType == 2) {
                // Joins contacts to group membership, departments, positions and two vcard
                // aliases. GROUP BY jid collapses a contact listed in several departments into one
                // row. Rows are ordered by department sort order, then member sort order.
                final String sql = "select t1._id, t1.jid, t1.status, t1.sex, t1.name, t4.position, t5.avatar_url, t6.workCell" +
                        " from contacts t1 left join contactvsgroup t2 on t1.jid = t2.jid left join department t3 on t2.gid = t3.id left join positions t4 on t1.jid = t4.jid left join vcards t5 on t1.jid = t5.jid left join vcards t6 on t1.jid = t6.jid where t1.jid != ?" + " and t3.id in (" + sbf.toString() + ")" + " and t4.tid = ? group by t1.jid order by t3.sortnum , t2.sortnum;";
                // 参数绑定，避免拼接 jid 与 tid
                final String[] selectionArgs = new String[]{String.valueOf(mMyJid), String.valueOf(mTenementId)};
                loader = new JeCursorLoader(getActivity()) {
                    @Override
                    protected Cursor loadCursor() {
                        // Runs when JeCursorLoader loads, with the SQL and args captured as finals
                        // from this call.
                        Cursor cursor = UserDataProvider.getHelperInstance(getActivity()).getReadableDatabase()
                                .rawQuery(sql, selectionArgs);
                        return cursor;
                    }
                };

            } else {
                final String sql = "select t1._id, t1.jid, t1.status, t1.sex, t1.name, t4.position, t5.avatar_url, t6.workCell" +
                        " from contacts t1 left join contactvsgroup t2 on t1.jid = t2.jid left join department t3 on t2.gid = t3.id left join positions t4 on t1.jid = t4.jid left join vcards t5 on t1.jid = t5.jid left join vcards t6 on t1.jid = t6.jid where t3.id in (" + sbf.toString() + ")" + " and t4.tid = ? group by t1.jid order by t3.sortnum , t2.sortnum;";
                final String[] selectionArgs = new String[]{String.valueOf(mTenementId)};
                loader = new JeCursorLoader(getActivity()) {
                    @Override
                    protected Cursor loadCursor() {
                        Cursor cursor = UserDataProvider.getHelperInstance(getActivity()).getReadableDatabase()
                                .rawQuery(sql, selectionArgs);
                        return cursor;
                    }
                };
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // changeCursor swaps in the new cursor and closes the old one.
            mContactAdapter.changeCursor(data);
            data.getCount();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The reset detaches the cursor so the adapter holds no reference to a closed cursor.
            mContactAdapter.changeCursor(null);
        }
    };
    /**
     * 进行部门查询
     */
    private void departmentSearch(String departID) {
        Bundle bundle = new Bundle();
        bundle.putString("where", departID);
        // Ids containing "friend" restart the loader directly, with no id-list lookup.
        if (departID.contains("friend")) {// 我的好友
            getLoaderManager().restartLoader(ORGCONTACT_LOADER_ID, bundle, mLoaderCallback);
        } else {
            // 组织架构二级部门id集合
            mDepartmentListID.clear();
            ThreadGlide.with(getActivity())
                    .doInBackground("async_forward_department", new Task<HashMap<String, StringBuffer>>() {
                        @Override
                        public HashMap<String, StringBuffer> doInBackground() {
                            // A cache hit returns at once, so a department already visited needs
                            // no database walk.
                            if (!TextUtils.isEmpty(mDepartmentIds.get(bundle.getString("where")))) {
                                return mDepartmentIds;
                            } else {
                                mDepartmentListID = DepartmentHelper.getHelperInstance(getActivity())
                                        .getAllDepartmentIdsByPid(bundle.getString("where"));
                                StringBuffer sbf = new StringBuffer("");
                                for (String departmentId : mDepartmentListID) {
                                    sbf.append("'").append(departmentId).append("',");
                                }
                                if (!mDepartmentListID.isEmpty()) {
                                    sbf.deleteCharAt(sbf.lastIndexOf(","));
                                }
                                // Stored under the clicked id, which is the same key
                                // onCreateLoader reads from the bundle's "where" value.
                                mDepartmentIds.put(bundle.getString("where"), sbf);
                                return mDepartmentIds;
                            }
                        }
                    }).forTarget(new SimpleTarget<HashMap<String, StringBuffer>>() {
                @Override
                public void onFinished(HashMap<String, StringBuffer> value) {
                    super.onFinished(value);
                    // The loader restarts only after the cache entry exists, so onCreateLoader
                    // finds the id list.
                    restartLoader(bundle);
                }
            });
        }
    }

    private void restartLoader(Bundle bundle) {
        // Uses the same bundle, so the loader's "where" value matches the cache key.
        if (mLoaderCallback != null) {
            getLoaderManager().restartLoader(ORGCONTACT_LOADER_ID, bundle, mLoaderCallback);
        }
    }


    /**
     * 跳转到name card activity
     */
    private void startVcard(String jid) {
        Intent intent = null;
        try {
            //判断是否是我自己，
            if (StringUtils.parseBareAddress(jid).equals(StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser()))) {
                intent = new Intent(getActivity(), MyNameCardActivity.class);
            } else {
                intent = new Intent(getActivity(), OfficeVcardActivity.class);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        intent.putExtra("jid", jid);
        startActivity(intent);
    }

    /**
     * 部门tree缓存清空
     */
    public void clearDepartmentId() {
        // Empties the department id cache so the next query rebuilds its lists; onDestroy calls
        // it.
        if (mDepartmentIds != null) {
            mDepartmentIds.clear();
        }
    }
}
