/*
 * Shows tenements, friends and a customer-service public account together in one RecyclerView,
 * each fed by its own loader into a shared MultipleContactRecylerAdapter. Nothing is built until
 * onFirstUserVisible. It fetches the core service from the hosting MainActivity, then creates the
 * views and data source, then starts the three loaders. That order matters because the data source
 * and the public-account jid both need the service, and every loader callback writes into the
 * adapter. The three static loader classes turn query results into contact entities inside
 * loadInBackground or processCursorInBackground. Destroying the view tears down the tenement and
 * friend loaders.
 */
package com.renlelia.qixin.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.model.datasource.impl.MultipleContactDataSource;
import com.renlelia.qixin.model.entity.contacts.BaseContactMan;
import com.renlelia.qixin.model.entity.contacts.FriendContactMan;
import com.renlelia.qixin.model.entity.contacts.PublicAccountContactMan;
import com.renlelia.qixin.model.entity.contacts.TenementContactMan;
import com.renlelia.qixin.model.loaders.BaseCursorLoader;
import com.renlelia.qixin.model.loaders.BaseRawCursorLoader;
import com.renlelia.qixin.model.loaders.BaseRawLoader;
import com.renlelia.qixin.model.utils.log.LogWrapper;
import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.PublicAccount;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.adapter.MultipleContactRecylerAdapter;

import java.util.ArrayList;
import java.util.List;

public class MultipleContactFragment extends JeFragment {

    /**
     * Tag fot this {@code Fragment}
     */
    public static final String TAG = MultipleContactFragment.class.getSimpleName();

    /**
     * The three loader ids must differ from each other within this fragment's LoaderManager; the
     * public-account one comes from a resource id.
     */
    private static final int PUBLIC_ACCOUNT_LOADER_ID = R.id.public_account_loader_id;

    private static final int FRIEND_LOADER_ID = 43176;

    private static final int TENEMENT_LOADER_ID = 42662;

    private OnFragmentInteractionListener mListener;

    private MultipleContactRecylerAdapter<BaseContactMan> mAdapter;

    private RecyclerView mRecyclerView;

    private MultipleContactDataSource mDataSource;

    /**
     * Each callbacks field also acts as a guard: its setup method builds the callbacks and calls
     * initLoader only while the field is null.
     */
    private LoaderManager.LoaderCallbacks<List<TenementContactMan>> mTenementLoaderCallbacks;

    public LoaderManager.LoaderCallbacks<List<FriendContactMan>> mFriendLoaderCallback;

    private LoaderManager.LoaderCallbacks<PublicAccountContactMan> mPublicAccountLoaderCallback;

    /**
     * Taken from MainActivity in initOnService and used by the data source and by the
     * public-account jid lookup.
     */
    private ICoreService mCoreService;

    /**
     * Shown in initViews and hidden only when tenement data arrives.
     */
    private ProgressBar mProgressBar;


    /**
     * Creates a new instance of this fragment; the parameters are not used.
     *
     * @return A new instance of fragment MultipleContactFragment.
     */
    public static MultipleContactFragment newInstance(String param1, String param2) {
        MultipleContactFragment fragment = new MultipleContactFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public MultipleContactFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_multiple_contact, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destoryLoaders();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement OnFragmentInteractionListener; otherwise attaching fails
            // with a ClassCastException naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    protected void onFirstUserVisible() {
        super.onFirstUserVisible();
        // The service must be fetched before initViews builds the data source with it, and views
        // must exist before the loaders start, because their callbacks use mAdapter and
        // mProgressBar.
        initOnService();
        initViews();
        setupLoaders();
    }

    @Override
    protected void onUserVisible() {
        super.onUserVisible();
    }


    @Override
    protected void initOnService() {
        // Casts the host to MainActivity, so hosting this fragment in any other activity throws
        // ClassCastException here.
        mCoreService = ((MainActivity) getActivity()).getCoreService();
    }


    @Override
    protected void initViews() {

        View contentView = getView();
        mProgressBar = (ProgressBar) getViewById(contentView, R.id.progressBar);
        mProgressBar.setVisibility(View.VISIBLE);

        mRecyclerView = (RecyclerView) getViewById(contentView, R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // Fixed size and no item animator, so each list the loaders push is redrawn without change
        // animations.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(null);

        // Built with mCoreService, which initOnService must already have set.
        mDataSource = new MultipleContactDataSource(getActivity(), mCoreService);
        // Starts without data; the loader callbacks fill it through changeTenementContactData,
        // changeFriendContactData and changePublicAccountContactData.
        mAdapter = new MultipleContactRecylerAdapter<>(getActivity(), mDataSource, null);
        mRecyclerView.setAdapter(mAdapter);

    }

    private void setupLoaders() {
        setupTenementLoader();
        setupFriendLoader();
        setupPublicAccountLoader();
    }

    private void destoryLoaders() {
        getLoaderManager().destroyLoader(TENEMENT_LOADER_ID);
        getLoaderManager().destroyLoader(FRIEND_LOADER_ID);
    }

    private void setupTenementLoader() {

        if (mTenementLoaderCallbacks == null) {
            mTenementLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<TenementContactMan>>() {
                @Override
                public Loader<List<TenementContactMan>> onCreateLoader(int id, Bundle args) {

                    String TenementTableName = "tenements";

                    // Keeps only tenements whose tid has a department row with parentID '' and
                    // whose status equals the bound argument "active", ordered by that row's
                    // sortnum; the LEFT JOIN plus t1.tid IS NOT NULL acts as an inner join. For
                    // example, a tenement whose root department has sortnum 2 sorts before one
                    // with 5, a tenement with no root department is dropped, and one with two root
                    // department rows appears twice.
                    String sql = "SELECT _id,"
                            + TenementTableName + ".tid,"
                            + TenementTableName + ".has_newer,"
                            + TenementTableName + ".icon,"
                            + TenementTableName + ".superadmin,"
                            + TenementTableName + ".name"
                            + " FROM " + TenementTableName +
                            " LEFT JOIN ( SELECT department.tid,sortnum FROM department WHERE parentID = '') t1 ON " +
                            TenementTableName + ".tid = t1.tid WHERE t1.tid IS NOT NULL AND status = ? ORDER BY t1.sortnum";
                    // Both tables are passed as observed URIs because the query reads from each of
                    // them.
                    Uri[] uris = new Uri[]{UserDataMeta.TenementsTable.CONTENT_URI, UserDataMeta.DepartmentTable.CONTENT_URI};

                    TenementCursorLoader loader = new TenementCursorLoader(getActivity(),
                            uris, sql, new String[]{"active"});

                    return loader;
                }

                @Override
                public void onLoaderReset(Loader<List<TenementContactMan>> loader) {
                    // Hands the adapter null so it stops using the list the loader is about to
                    // release.
                    mAdapter.changeTenementContactData(null);
                }

                @Override
                public void onLoadFinished(Loader<List<TenementContactMan>> loader, List<TenementContactMan> data) {
                    // Only this callback hides the progress bar, so it stays visible until
                    // tenement data arrives even if friends load first; each tenement load then
                    // calls refreshContactHasNew on the hosting MainActivity.
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mAdapter.changeTenementContactData(data);
                    ((MainActivity) getActivity()).refreshContactHasNew();
                }
            };
            getLoaderManager().initLoader(TENEMENT_LOADER_ID,
                    null, mTenementLoaderCallbacks);
        }
    }

    private void setupFriendLoader() {

        if (mFriendLoaderCallback == null) {
            mFriendLoaderCallback = new LoaderManager.LoaderCallbacks<List<FriendContactMan>>() {

                @Override
                public Loader<List<FriendContactMan>> onCreateLoader(int loaderId,
                                                                     Bundle bundle) {
                    // avatar_url and workCell come from correlated subqueries on vcards matched by
                    // jid, so a friend without a vcard row still appears with both values null.
                    String[] projection = new String[]{
                            "_id",
                            "jid",
                            "name",
                            "(select vcards.avatar_url from vcards where vcards.jid=friends.jid) as avatar_url",
                            "(select vcards.workCell from vcards where vcards.jid=friends.jid) as workCell",
                    };
                    // With no selection every friend row is loaded, sorted by the pinyin column
                    // with the localized collation.
                    String sortOrder = "pinyin COLLATE LOCALIZED ASC";

                    FriendCursorLoader loader = new FriendCursorLoader(getActivity(),
                            UserDataMeta.FriendsTable.CONTENT_URI, projection, null, null, sortOrder);

                    return loader;
                }

                @Override
                public void onLoaderReset(Loader<List<FriendContactMan>> loader) {
                    mAdapter.changeFriendContactData(null);
                }

                @Override
                public void onLoadFinished(Loader<List<FriendContactMan>> loader, List<FriendContactMan> data) {
                    mAdapter.changeFriendContactData(data);
                }
            };
            getLoaderManager().initLoader(FRIEND_LOADER_ID,
                    null, mFriendLoaderCallback);
        }
    }

    private void setupPublicAccountLoader() {

        if (mPublicAccountLoaderCallback == null) {
            mPublicAccountLoaderCallback = new LoaderManager.LoaderCallbacks<PublicAccountContactMan>() {

                @Override
                public Loader<PublicAccountContactMan> onCreateLoader(int loaderId,
                                                                      Bundle bundle) {

                    // Reads the jid from the bundle built in setupPublicAccountLoader, so this
                    // loader needs a non-null bundle holding arg_jid.
                    PublicAccountLoader loader = new PublicAccountLoader(getActivity(),
                            new Uri[]{UserDataMeta.PublicAccountTable.CONTENT_URI}, bundle.getString("arg_jid"));

                    return loader;
                }

                @Override
                public void onLoaderReset(Loader<PublicAccountContactMan> loader) {
                }

                @Override
                public void onLoadFinished(Loader<PublicAccountContactMan> loader, PublicAccountContactMan data) {
                    // A null result, meaning no local public account matched the jid, is logged
                    // and still passed on, leaving the adapter with null.
                    if (data == null) {
                        LogWrapper.i(TAG, "no customer service!");
                    }
                    mAdapter.changePublicAccountContactData(data);
                }
            };

            String axinJid = null;
            try {
                // The jid is customerservice@jepublic. followed by the XMPP service name fetched
                // through ICoreService; if that call throws RemoteException, the jid stays null
                // and the loader is still started with it.
                axinJid = "customerservice@jepublic." + mCoreService.getXmppConnection().getServiceName();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            Bundle in = new Bundle();
            in.putString("arg_jid", axinJid);

            getLoaderManager().initLoader(PUBLIC_ACCOUNT_LOADER_ID,
                    in, mPublicAccountLoaderCallback);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
    }


    /**
     * 公众号查询
     */
    public static class PublicAccountLoader extends BaseRawLoader<PublicAccountContactMan> {

        private String mJid;

        public PublicAccountLoader(@NonNull Context context, @NonNull Uri[] observedUris, String jid) {
            super(context, observedUris);
            mJid = jid;
        }

        /**
         * Looks up the jid only in the local public-account store and returns null when nothing
         * matches; otherwise it builds an entity with row id -1 and a default avatar derived from
         * the jid.
         */
        @Override
        public PublicAccountContactMan loadInBackground() {
            // 查询本地公众号
            PublicAccount publicAccount = PublicAccountHelper.getHelperInstance(getContext()).getPublicAccount(mJid);
            PublicAccountContactMan man = null;
            if (publicAccount != null) { // 本地有公众号
                Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(
                        getContext(), mJid, "");
                man = PublicAccountContactMan.create(-1L, publicAccount.getName(), publicAccount.getIconUrl(),
                        defAvaterDrawable, publicAccount.getJid());
            }
            return man; // 没有公众号
        }

        /**
         * The result is a single entity, so there is no list to clear here.
         */
        @Override
        protected void onReleaseResources(PublicAccountContactMan PublicAccountContactMan) {
        }
    }

    /**
     * 好友联系人
     */
    public static class FriendCursorLoader extends BaseCursorLoader<List<FriendContactMan>> {

        public FriendCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            super(context, uri, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        protected List<FriendContactMan> processCursorInBackground(Cursor data) {

            // Presized to the cursor's row count. On an empty cursor moveToFirst fails and
            // isAfterLast is true, so the loop is skipped and an empty list is returned.
            List<FriendContactMan> result = new ArrayList<>(data.getCount());

            data.moveToFirst();
            while (!data.isAfterLast()) {
                long rowId = data.getLong(data.getColumnIndex("_id"));
                String name = data.getString(data.getColumnIndex("name"));
                String jid = data.getString(data.getColumnIndex("jid"));
                // avatar_url and workCell are the projection's aliases and may be null when no
                // vcard row exists.
                String avatarUrl = data.getString(data.getColumnIndex("avatar_url"));
                String cellPhoneNum = data.getString(data.getColumnIndex("workCell"));
                // Each friend gets its own default avatar drawable derived from the name.
                Drawable defAvatarDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(getContext(), name);
                FriendContactMan cM = FriendContactMan.create(rowId, name, avatarUrl, defAvatarDrawable, jid, cellPhoneNum);
                result.add(cM);
                data.moveToNext();
            }
            return result;
        }

        @Override
        protected void onReleaseResources(List<FriendContactMan> friendContactMans) {
            // Clears the list the loader is releasing; a null list is ignored.
            if (friendContactMans != null) {
                friendContactMans.clear();
            }
        }
    }

    /**
     * 租户联系人
     */
    public static class TenementCursorLoader extends BaseRawCursorLoader<List<TenementContactMan>> {

        public TenementCursorLoader(@NonNull Context context, @NonNull Uri[] observedUris, @NonNull String querySql, @Nullable String[] selectionArgs) {
            super(context, observedUris, querySql, selectionArgs);
        }

        @Override
        protected List<TenementContactMan> processCursorInBackground(Cursor data) {

            List<TenementContactMan> result = new ArrayList<>(data.getCount());

            // One default avatar drawable is created before the loop and shared by every tenement
            // entry, unlike the per-friend avatars.
            Drawable defAvatarDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(getContext(), true, null, null);

            data.moveToFirst();
            while (!data.isAfterLast()) {
                long rowId = data.getLong(data.getColumnIndex("_id"));
                String name = data.getString(data.getColumnIndex("name"));
                String avatarUrl = data.getString(data.getColumnIndex("icon"));
                // The tenement's tid serves as its jid.
                String jid = data.getString(data.getColumnIndex("tid"));
                // superadmin and has_newer are read as strings and passed to
                // TenementContactMan.create without parsing.
                String superAdmin = data.getString(data.getColumnIndex("superadmin"));
                String hasNewer = data.getString(data.getColumnIndex("has_newer"));

                TenementContactMan cM = TenementContactMan.create(rowId, name, avatarUrl, defAvatarDrawable, jid, superAdmin, hasNewer);
                result.add(cM);
                data.moveToNext();
            }
            return result;
        }

        @Override
        protected void onReleaseResources(List<TenementContactMan> tenementContactMans) {
            // Clears the released tenement list; a null list is ignored.
            if (tenementContactMans != null) {
                tenementContactMans.clear();
            }
        }
    }
}
