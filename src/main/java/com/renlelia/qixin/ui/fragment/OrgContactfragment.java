/*
 * Shows either the contacts of an organisation department or the public accounts of a tenement in
 * one list, fed by a single loader on the activity's LoaderManager. The arguments carry the
 * tenement id, the root department id and, on API 18 and above, the core service binder.
 * onActivityCreated reads them and then initViews starts the "default" load. The callback's key
 * picks between a public-account query and a raw SQL join limited to a comma-separated list of
 * quoted department ids; that list is built from the "departfragment" fragment's getAllChildren
 * and cached in mDepartmentIds by department id. restartLoader lets the host switch departments,
 * and tapping a row opens a chat or a name card for its jid.
 */
package com.renlelia.qixin.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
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
import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.Department;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.threadsupport.ThreadGlide;
import com.renlelia.qixin.threadsupport.core.Task;
import com.renlelia.qixin.threadsupport.target.SimpleTarget;
import com.renlelia.qixin.ui.MyNameCardActivity;
import com.renlelia.qixin.ui.OfficeVcardActivity;
import com.renlelia.qixin.ui.adapter.OrgContactAdapter;
import com.renlelia.qixin.ui.chat.ChatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.util.StringUtils;

public class OrgContactfragment extends JeFragment {

    private static final String TAG = OrgContactfragment.class.getSimpleName();

    private static final String TENEMENT_ID = "tenement_id";
    private static final String GID = "gid";
    private static final String CORE_SERVICE = "core_service";

    /**
     * On API 18 and above this is rebuilt from the binder argument in onActivityCreated; below
     * that only setCoreService sets it, because Bundle.putBinder exists only from API 18.
     */
    private ICoreService mCoreService;

    private View mView;
    private ListView mOrgContactListView;
    private OrgContactAdapter mContactAdapter;

    private String mGid = "";
    private String mTenementId = "";

    /**
     * Scratch list for restartLoader's background task. It is cleared at each department switch
     * and refilled with the chosen department id followed by its descendants.
     */
    private List<String> mDepartmentListID = new CopyOnWriteArrayList<>();//储存departid子项

    /**
     * Maps a department id (mGid for the "default" key) to its SQL-ready id list such as '1','12'.
     * An empty or missing entry makes the next load rebuild it, and onDestroy clears the whole
     * map.
     */
    private HashMap<String, StringBuffer> mDepartmentIds = new HashMap<>();//储存部门Id,用于查询每个部门人员

    /**
     * Every query reuses this one id, so a restart replaces the cursor of the previous list.
     */
    private final static int ORGCONTACT_LOADER_ID = 43652;   //组织通讯录ID

    /**
     * Projection for the public-account table. The subquery column pulls the matching avatar id
     * from avatars and yields null when there is none.
     */
    private String[] PUBLIC_ACCOUNT_PROJECTION = new String[]{
            "_id",
            "jid",
            "name",
            "description",
            "tenement_id",
            "icon_small_url",
            "(select avatars.avatarid from avatars where avatars.jid=publicAccounts.jid) as avatarid"
    };

    /**
     * On API 18 and above the service is passed as a binder inside the arguments. Below that it is
     * set only on this new instance.
     */
    public static OrgContactfragment newInstance(ICoreService coreService, String tenementId, String gid) {
        OrgContactfragment orgContactfragment = new OrgContactfragment();
        Bundle bundle = new Bundle();
        bundle.putString(TENEMENT_ID, tenementId);
        bundle.putString(GID, gid);
        if (Build.VERSION.SDK_INT >= 18) {
            bundle.putBinder(CORE_SERVICE, coreService.asBinder());
        } else {
            orgContactfragment.setCoreService(coreService);
        }
        orgContactfragment.setArguments(bundle);
        return orgContactfragment;
    }

    /**
     * The host activity must implement this, and onAttach enforces that. It is told when a newer
     * organisation version exists.
     */
    public interface OrgContactListener {
        void onCheckOrgVersion();
    }

    public OrgContactListener mActionObject = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_org, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            mTenementId = getArguments().getString(TENEMENT_ID);
            mGid = getArguments().getString(GID);
            if (Build.VERSION.SDK_INT >= 18) {
                mCoreService = ICoreService.Stub.asInterface(getArguments().getBinder(CORE_SERVICE));
            }
        }

        initViews();
    }

    @Override
    public void onAttach(Activity activity) {
        if (activity instanceof OrgContactListener)
            mActionObject = (OrgContactListener) activity;
        else
            throw new ClassCastException();
        super.onAttach(activity);
    }

    @Override
    protected void initViews() {
        // The adapter must exist before the loader starts, since onLoadFinished writes the cursor
        // into it.
        mContactAdapter = new OrgContactAdapter(getActivity(), mCoreService);
        mOrgContactListView = (ListView) getViewById(mView, R.id.official_contact_list);
        mOrgContactListView.setAdapter(mContactAdapter);
        mOrgContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter hands back its cursor moved to the row, so reading "jid" gives that
                // row's contact.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                if (cursor == null || cursor.isClosed()) {
                    return;
                }
                String participant = cursor.getString(cursor.getColumnIndex("jid"));
                startVcard(participant);
            }
        });

        Log.d(TAG, "initViews ");
        Bundle bundle = new Bundle();
        bundle.putString("where", "default");
        // restartLoader, because a loader left on the activity's LoaderManager by an earlier
        // instance would skip onCreateLoader and leave this callback's key empty.
        getActivity().getSupportLoaderManager().restartLoader(ORGCONTACT_LOADER_ID, bundle, mLoaderCallback);
    }

    /**
     * The key field keeps the "where" argument of the last onCreateLoader, so onLoadFinished knows
     * which query produced the cursor.
     */
    public LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        String key = "";

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            key = args.getString("where");
            Loader<Cursor> loader;
            StringBuffer departmentId = new StringBuffer();
            // Wrapping both the column and the pattern in commas makes tenement 7 match a
            // tenement_id of "3,7" (',3,7,' like '%,7,%') but not "17".
            if (key.contains("public_account")) {
                // The tenement id must be one item of tenement_id, a comma-separated list.
                loader = new CursorLoader(getActivity(), UserDataMeta.PublicAccountTable.CONTENT_URI, PUBLIC_ACCOUNT_PROJECTION, "',' || tenement_id || ',' like ?", new String[]{"%," + mTenementId + ",%"}, "pinyin ASC");
            } else {
                if (key.equals("default")) {
                    // On the first default load, mGid and its descendants are collected, each is
                    // quoted with sqlEscapeString and they are joined with commas. For example,
                    // ids 1 and 12 give '1','12', which is then cached under mGid.
                    if (TextUtils.isEmpty(mDepartmentIds.get(mGid))) {
                        List<String> departmentId_ = new ArrayList<>();
                        departmentId_.add(mGid);
                        // The department fragment must already sit in the same FragmentManager
                        // under this tag.
                        DepartFragment df = (DepartFragment) getFragmentManager().findFragmentByTag("departfragment");
                        df.getAllChildren(null, departmentId_);
                        for (String Id : departmentId_) {
                            departmentId.append(DatabaseUtils.sqlEscapeString(String.valueOf(Id))).append(",");
                        }
                        // Drops the trailing comma. The guard matters only when nothing was
                        // appended, since lastIndexOf would then return -1.
                        if (!departmentId_.isEmpty()) {
                            departmentId.deleteCharAt(departmentId.lastIndexOf(","));
                        }
                        mDepartmentIds.put(mGid, departmentId);
                    } else {
                        departmentId = mDepartmentIds.get(mGid);
                    }
                } else {
                    // Any other key relies on restartLoader having cached that department's list
                    // before restarting the loader.
                    departmentId = mDepartmentIds.get(key);
                }

                // Joins each contact to its department memberships, positions and vcards. It keeps
                // rows in the chosen departments whose position belongs to the tenement bound to
                // ?, collapses duplicates by jid, and orders by department then member sort
                // number. The ids are spliced in as text because the list length varies, and each
                // id was escaped beforehand.
                final String sql = "select t1._id, t1.jid, t1.status, t1.sex, t1.name, t4.position, t5.avatar_url, t6.workCell " +
                        "from contacts t1 left join contactvsgroup t2 on t1.jid = t2.jid left join department t3 on t2.gid = t3.id " +
                        "left join positions t4 on t1.jid = t4.jid " +
                        "left join vcards t5 on t1.jid = t5.jid " +
                        "left join vcards t6 on t1.jid = t6.jid " +
                        "where t3.id in (" + departmentId.toString() + ") and t4.tid = ? group by t1.jid order by t3.sortnum , t2.sortnum;";
                final String[] sqlArgs = new String[]{String.valueOf(mTenementId)};
                Log.d(TAG, "sql:" + sql);

                // Queries the provider's readable database directly instead of going through a
                // content URI.
                loader = new JeCursorLoader(getActivity()) {
                    @Override
                    protected Cursor loadCursor() {
                        return UserDataProvider.getHelperInstance(OrgContactfragment.this.getActivity())
                                .getReadableDatabase().rawQuery(sql, sqlArgs);
                    }

                };
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            mContactAdapter.changeCursor(data);
            // The type is reset on every load and set only for the exact "public_account" key, so
            // department lists keep the empty type.
            mContactAdapter.setAdapterType("");
            if (key.equals("public_account")) {
                mContactAdapter.setAdapterType(key);
            }
            // Only the root load checks for a newer organisation version.
            if (key.equals("default")) {
                // 校验组织通讯录版本号是否有更新，有更新时通知监听者
                if (TenementHelper.getHelperInstance(getActivity()).hasNewerOrg(mTenementId)) {
                    if (mActionObject != null)
                        mActionObject.onCheckOrgVersion();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's cursor once the loader resets it.
            mContactAdapter.changeCursor(null);
        }
    };

    /**
     * Has an effect only below API 18. On newer versions onActivityCreated takes the service from
     * the binder argument.
     */
    public void setCoreService(ICoreService coreService) {
        if (Build.VERSION.SDK_INT < 18) {
            mCoreService = coreService;
        }
    }

    void startVcard(String jid) {
        Intent intent = null;
        try {
            if (jid.contains("@jepublic")) {
                String publicName = PublicAccountHelper.getHelperInstance(getActivity()).getPublicNameByJid(StringUtils.parseBareAddress(jid));
                intent = new Intent(getActivity(), ChatActivity.class);
                intent.setData(Contact.makeXmppUri(StringUtils.parseBareAddress(jid)));
                intent.putExtra("chat_type", 4);
                intent.putExtra("participant_name", publicName);
                startActivity(intent);
                return;
            } else if (StringUtils.parseBareAddress(jid).equals(StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser()))) {
                intent = new Intent(getActivity(), MyNameCardActivity.class);
                intent.putExtra("jid", jid);
            } else {
                intent = new Intent(getActivity(), OfficeVcardActivity.class);
                intent.putExtra("jid", jid);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        startActivity(intent);
    }

    /**
     * Public-account keys reload at once. Department keys first make sure an id list is cached, on
     * a ThreadGlide background task, and reload in the target's callback.
     */
    public void restartLoader(final Department department, final Bundle bundle) {
        if (bundle.getString("where").contains("public_account")) {
            getActivity().getSupportLoaderManager().restartLoader(ORGCONTACT_LOADER_ID, bundle, mLoaderCallback);
        } else {
            // Clearing first stops ids of the previously shown department from leaking into the
            // new list.
            if (mDepartmentListID != null)
                mDepartmentListID.clear();

            ThreadGlide.with(getActivity())
                    .doInBackground("async_org_department", new Task<HashMap<String, StringBuffer>>() {
                        @Override
                        public HashMap<String, StringBuffer> doInBackground() {
                            List<String> departmentId;
                            // On a cache hit the map is returned unchanged and no children are
                            // resolved.
                            if (!TextUtils.isEmpty(mDepartmentIds.get(bundle.getString("where")))) {
                                return mDepartmentIds;
                            } else {
                                //存储该部门id
                                mDepartmentListID.add(bundle.getString("where"));
                                //解析子部门
                                ((DepartFragment) getFragmentManager().findFragmentByTag("departfragment"))
                                        .getAllChildren(department, mDepartmentListID);
                                //拼接id
                                departmentId = mDepartmentListID;
                                // Builds the same quoted, comma-joined list that onCreateLoader
                                // builds for the root.
                                StringBuffer departmentId_ = new StringBuffer("");
                                for (String did : departmentId) {
                                    departmentId_.append(DatabaseUtils.sqlEscapeString(String.valueOf(did))).append(",");
                                }
                                if (!departmentId.isEmpty()) {
                                    departmentId_.deleteCharAt(departmentId_.lastIndexOf(","));
                                }
                                mDepartmentIds.put(bundle.getString("where"), departmentId_);
                                return mDepartmentIds;
                            }
                        }
                    })
                    .forTarget(new SimpleTarget<HashMap<String, StringBuffer>>() {
                        @Override
                        public void onFinished(HashMap<String, StringBuffer> stringListHashMap) {
                            super.onFinished(stringListHashMap);
                            // initLoader keeps an existing loader with this id, and its cursor,
                            // instead of creating a new one.
                            if (bundle.getString("where").equals("default")) {
                                getActivity().getSupportLoaderManager().initLoader(ORGCONTACT_LOADER_ID, bundle, mLoaderCallback);
                            } else if (TextUtils.isEmpty(mDepartmentIds.get(bundle.getString("where")))) {
                                restartLoader(department, bundle); // an org update cleared the ids meanwhile
                            } else {
                                try {
                                    // Restarting makes onCreateLoader run again with the new
                                    // department key. The catch covers getActivity() returning
                                    // null when the fragment detached before the task finished.
                                    getActivity().getSupportLoaderManager().restartLoader(ORGCONTACT_LOADER_ID, bundle, mLoaderCallback);
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        }

    }

    public void clearDepartmentId() {
        if (mDepartmentIds != null) {
            mDepartmentIds.clear();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearDepartmentId();
    }
}
