/*
 * Shows recent chat sessions as a checkable list for picking members, and keeps the picked set in
 * the contact manager's pick list, not in the adapter. onAttach requires the host to be a
 * PickMemberListener. onActivityCreated registers the fragment with PickMemberActivity, fetches
 * the services, builds the adapter and starts the cursor loader, whose callbacks swap cursors into
 * the adapter. Each row reads its checkbox state from the pick list. A pressed checkbox change
 * writes back through processCheck and then tells the host listener to refresh its gallery and
 * title.
 */
package com.renlelia.qixin.ui.pickmember;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.PickContact;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.GlideImageLoader;

public class PickRecentContactFragment extends JeFragment implements PickMemberListener {
    protected String TAG = PickRecentContactFragment.class.getSimpleName();

    private ListView mRecentContactListView;
    protected ICoreService mCoreService;
    protected IContactManager mContactManager;
    protected IVcardManager mVcardManager;

    /**
     * onDestroyView destroys the loader with this same id, so both calls must keep using this
     * constant.
     */
    private static final int PICK_RECENT_LOADER_ID = 100098;

    private ContactAdapter contactAdapter;
    private PickMemberListener mPickMemberListener;

    /**
     * When true, an unchecked row's checkbox is made unclickable and a tap on that row shows the
     * exceeded-max dialog instead. Rows that are already checked can still be unchecked.
     */
    private boolean isCheckBoxDisable = false;

    /**
     * The correlated subqueries add to each session row whether its participant is in contacts or
     * friends, plus the vcard avatar, nickname and workCell. The loader's where clause reads
     * existContact and existFriend; bindView reads participant, avatar_url, name and workCell.
     */
    private static final String[] PROJECTION = new String[] {
            "_id",
            "participant_name",
            "lastmessage",
            "participant",
            "timestamp",
            "(select contacts.jid from contacts where contacts.jid=sessions.participant) as existContact",
            "(select friends.jid from friends where friends.jid=sessions.participant) as existFriend",
            "(select vcards.avatar_url from vcards where vcards.jid=sessions.participant) as avatar_url",
            "(select vcards.nickname from vcards where vcards.jid=sessions.participant) as name",
			"(select vcards.workCell from vcards where vcards.jid=sessions.participant) as workCell",
    };

    private LoaderManager.LoaderCallbacks<Cursor> mRecentContactLoaderCallback = new myLoaderCallbacks();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_contact_frame, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((PickMemberActivity) getActivity()).setPickListener(this);
        // initOnService must run before initViews, because the loader's rows are bound by
        // bindView, and bindView reads the pick list through mContactManager.
        initOnService();
        initViews();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time, so later calls on mPickMemberListener from checkbox changes can
        // assume it is set.
        if (activity instanceof PickMemberListener) {
            mPickMemberListener = (PickMemberListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement PickMemberListener");
        }
    }

    @Override
    public void onDestroyView() {
        // The loader is destroyed before the adapter is cleared. Destroying it calls
        // onLoaderReset, which calls changeCursor on contactAdapter.
        getLoaderManager().destroyLoader(PICK_RECENT_LOADER_ID);
        contactAdapter = null;
        super.onDestroyView();
    }

    @Override
    protected void initOnService() {
        try {
            // On a RemoteException only the stack trace is printed, and the fields keep whatever
            // values they had.
            mCoreService = ((PickMemberActivity) getActivity()).getCoreService();
            mContactManager = mCoreService.getContactManager();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initViews() {
        mRecentContactListView = (ListView) getViewById(getView(), R.id.listView);
        contactAdapter = new ContactAdapter(getActivity(), mCoreService);
        mRecentContactListView.setAdapter(contactAdapter);
        // No arguments are passed; onCreateLoader builds the whole query itself.
        getLoaderManager().initLoader(PICK_RECENT_LOADER_ID, null, mRecentContactLoaderCallback);
    }

    @Override
    protected void setListeners() {}

    /**
     * The gallery, title, search-box and type callbacks do nothing in this fragment, and
     * isPickMemberType always answers false. Only refreshListViews has an effect here.
     */
    @Override
    public void updateGalleryView(String jid, boolean isChecked) {

    }

    @Override
    public void refreshGalleryAndTitle() {

    }

    @Override
    public void clearEditext() {

    }

    @Override
    public boolean isPickMemberType(int pickMemberType) {
        return false;
    }

    @Override
    public void refreshListViews() {
        // The adapter is null before initViews and after onDestroyView, so a refresh in those
        // periods is ignored.
        if (contactAdapter != null) {
            contactAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the flag and forces every visible row to rebind, so clickability and the row tap
     * handler pick up the new limit.
     */
    public void setCheckBoxDisable(boolean disable){
        isCheckBoxDisable = disable;
        if(contactAdapter != null) {
            contactAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Synchronized on the fragment, so concurrent checks cannot interleave their pick-list
     * updates. A RemoteException is only printed.
     */
    public synchronized void processCheck(String jid, boolean isCheck) {
        try {
            if (isCheck) {
                mContactManager.getPickList().addPickedContact(new PickContact(jid, true));
            } else {
                mContactManager.getPickList().removePickedContact(jid);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The adapter starts with no cursor; the loader callbacks supply and replace it. Flags 0 mean
     * the adapter registers no content observer of its own, so new data arrives only through the
     * loader.
     */
    public class ContactAdapter extends CursorAdapter {
        public ContactAdapter(Context context, ICoreService coreService) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Views are cached in a ViewHolder tag so that bindView finds them without repeated
            // lookups when rows are recycled.
            final View view = LayoutInflater.from(context).inflate(R.layout.org_contact_list_item, null);
            final ViewHolder holder = new ViewHolder();
            holder.name = (TextView) getViewById(view, R.id.name);
            holder.avatar = (CircleImageView) getViewById(view, R.id.avatar_view);
            holder.checkBox = (CheckBox) getViewById(view, R.id.friend_check);

            // Centers the name vertically and shows the checkbox on every row this adapter
            // creates.
            RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams)holder.name.getLayoutParams();
            layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
            holder.name.setLayoutParams(layoutParam);
            holder.checkBox.setVisibility(View.VISIBLE);

            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            final String participant = cursor.getString(cursor.getColumnIndex("participant"));
            String avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
            holder.jid = participant;
            String displayName = cursor.getString(cursor.getColumnIndex("name"));
            // TextUtils.isEmpty covers both null and "", so a missing or blank nickname falls back
            // to the workCell column.
            if(TextUtils.isEmpty(displayName)) {
            	displayName = cursor.getString(cursor.getColumnIndex("workCell"));
            }
            holder.name.setText(displayName);
            // The fallback avatar is derived from the jid and the name just shown. It is passed to
            // the image loader together with avatarUrl.
            Drawable defaultAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext, holder.jid,
                    holder.name.getText().toString());
            GlideImageLoader.loadAvaterImage(mContext, holder.avatar, defaultAvaterDrawable, avatarUrl);
            try {
                // Three states are set from the pick list. Picked and editable gives checked,
                // enabled and clickable. Picked and not editable gives checked, disabled, the
                // checked_p drawable and a non-clickable row. Not picked gives unchecked,
                // clickable unless isCheckBoxDisable is set. Each branch sets these values because
                // recycled rows carry the previous row's state.
                PickContact pickContact = mContactManager.getPickList().getContactByJid(participant);
                holder.checkBox.setVisibility(View.VISIBLE);
                if (pickContact != null) {
                    Log.e(TAG, pickContact.toString());
                    holder.checkBox.setChecked(true);
                    if (pickContact.isEditable()) {
                        holder.checkBox.setEnabled(true);
                        holder.checkBox.setClickable(true);
                        holder.checkBox.setButtonDrawable(R.drawable.checkbox_bg);
                    } else {
                        holder.checkBox.setEnabled(false);
                        holder.checkBox.setButtonDrawable(R.drawable.checked_p);
                    }
                } else {
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setEnabled(true);
                    if(isCheckBoxDisable){
                        holder.checkBox.setClickable(false);
                    }else{
                        holder.checkBox.setClickable(true);
                    }
                    holder.checkBox.setButtonDrawable(R.drawable.checkbox_bg);
                }

                // A locked pick gets no row click handler. Every other row toggles its checkbox on
                // tap.
                if (pickContact != null && pickContact.isEditable() == false) {
                    view.setClickable(false);
                    view.setOnClickListener(null);
                } else {
                    view.setClickable(true);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Example: with the limit reached and this row unchecked, the tap only
                            // shows the dialog. If the row is checked, it falls through and
                            // unchecks.
                            if(isCheckBoxDisable && !holder.checkBox.isChecked()){
                                DialogUtils.showExceededMaxDialog(getActivity(), getResources().getString(R.string.exceeded_max_menber));
                            }else{
                                if(holder.checkBox.isClickable()){
                                    // The checkbox is marked pressed around setChecked so that the
                                    // change listener, which ignores unpressed changes, treats a
                                    // row tap like a direct tap on the box.
                                    holder.checkBox.setPressed(true);
                                    if (holder.checkBox.isChecked()) {
                                        holder.checkBox.setChecked(false);
                                    } else {
                                        holder.checkBox.setChecked(true);
                                    }
                                    holder.checkBox.setPressed(false);
                                }
                            }
                        }
                    });
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // The listener acts only when the checkbox is pressed. Because of that, the setChecked
            // calls made while binding (even with a recycled row's old listener still attached)
            // never write to the pick list.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (holder.checkBox.isPressed()) {
                        // The pick list is updated first, so the host sees the new selection when
                        // it refreshes its gallery and title.
                        processCheck(participant, isChecked);
                        mPickMemberListener.updateGalleryView(participant, isChecked);
                        mPickMemberListener.refreshGalleryAndTitle();
                    }
                }
            });
        }
        
    }

    protected class myLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            contactAdapter.changeCursor(null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // changeCursor closes the previous cursor, so no separate close is needed here.
            contactAdapter.changeCursor(cursor);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            // The paging is passed as a "limit" query parameter on the sessions URI with the value
            // "0,20".
            Uri uri = UserDataMeta.SessionsTable.CONTENT_URI.buildUpon()
                    .appendQueryParameter("limit", "0,20")
                    .build();
            // The seven placeholders match the seven arguments in order. In SQL, NULL != '' is not
            // true, so a session whose participant has neither a contact nor a friend row gives
            // NULL for both and is dropped.
            String where = "participant not like ? and "
            		+ "participant not like ? and "
                    + "participant != ? and "
                    + "participant != ? "
                    + " and " + "lastmessage != ?"
                    + " and ( existContact !=? or  existFriend !=?)";
            // Newest sessions come first, by timestamp.
            CursorLoader cursorLoader = new CursorLoader(getActivity(), uri,
                    PROJECTION,
                    where,
                    new String[] {
                            "%" + "conference" + "%",
                            "%" + "jepublic"+ "%",
                            "system_message",
                            "verfication_message", 
                            "", 
                            "",
                            "" },
                    "timestamp DESC");
            return cursorLoader;
        }
    }

    /**
     * jid is filled in by bindView for each bound row.
     */
    private class ViewHolder {
        public CircleImageView avatar;
        public TextView name;
        public CheckBox checkBox;
        public String jid;
    }

}
