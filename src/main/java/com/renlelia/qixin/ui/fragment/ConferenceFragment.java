/*
 * Shows a pull-to-refresh list of stored conferences and lets the user reopen a past conference or
 * convene a new one. onActivityCreated takes the core service from the hosting MainActivity and
 * then calls buildView, which fetches the remote managers, registers the conference listener,
 * attaches the adapter and starts a CursorLoader on the conferences table. The loader callbacks
 * feed the adapter and switch between the list and the empty text. Tapping a row rebuilds the
 * conference manager's shared member list from the stored members before opening
 * ConfOperationActivity. The convene button seeds that same list with the logged-in user and opens
 * PickMemberActivity.
 */
package com.renlelia.qixin.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.AvatarHelper;
import com.renlelia.qixin.providers.ConferenceHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IConferenceListener;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.IConferenceSavedListener;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.adapter.ConferenceListAdapter;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;
import com.renlelia.qixin.ui.pulltorefresh.PullToRefreshBase;
import com.renlelia.qixin.ui.pulltorefresh.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.util.StringUtils;

@SuppressLint("NewApi")
public class ConferenceFragment extends Fragment implements View.OnClickListener {
    /**
     * Declared tag string; nothing in this class logs with it.
     */
    private static final String TAG = ConferenceFragment.class.getSimpleName();

    /**
     * One id is used to init, destroy and restart the same conference loader, so all three calls
     * must keep passing this constant.
     */
    private static final int CONFERENCE_LOADER_ID = 0x3553;

    private Resources mRes;

    private PullToRefreshListView mConfHistoryListView;

    private View mConfEmptyText;

    private Button mConveneBtn;

    private ConferenceListAdapter mConfSectionListAdapter;

    /**
     * Taken from MainActivity in onActivityCreated; buildView and every click handler use it, so
     * it must be set before buildView runs.
     */
    private ICoreService mCoreService;

    /**
     * Created in the constructor so the same binder object is added in buildView and removed in
     * onDestroy.
     */
    private ConferenceListener mConferenceListener;

    private IXmppConnection mXmppConnection;

    /**
     * Holds the latest refresh task so onDestroy can cancel it, and so the task itself can read
     * its cancelled flag.
     */
    private LoadConfHistoryTask mLoadConfHistoryTask;

    private IContactManager mContactManager;
    private IConferenceManager mConferenceManager;

    private ConferenceHelper mConferenceHelper;

    /**
     * Cleared and nulled in onDestroy; no other method here reads or fills it.
     */
    private List<Conference> mListConference = new ArrayList<Conference>();

    private AvatarHelper mAvatarHelper;

    public ConferenceFragment() {
        mConferenceListener = new ConferenceListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_conference, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the fragment to be hosted by MainActivity, because the core service is
        // read from that activity.
        mRes = getActivity().getResources();
        MainActivity mainActivity = (MainActivity) getActivity();
        mCoreService = mainActivity.getCoreService();
        // Runs only after mCoreService is assigned, since buildView dereferences it straight away.
        buildView();

    }

    @Override
    public void onDestroyView() {
        // Destroys the loader while the adapter still exists. The loader manager calls
        // onLoaderReset if data had been delivered, and that callback uses
        // mConfSectionListAdapter, so nulling the adapter first would break it.
        getLoaderManager().destroyLoader(CONFERENCE_LOADER_ID);
        mConfSectionListAdapter.onDestroy();
        mConfSectionListAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    /**
     * Wires the managers, the list, the loader and the three user actions. It returns early
     * without doing anything when the fragment has no activity or no view yet.
     */
    private void buildView() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        View view = getView();
        if (view == null) {
            return;
        }
        try {
            // Assignments run in order, so a RemoteException here leaves the later manager fields
            // at their previous values.
            mXmppConnection = mCoreService.getXmppConnection();
            mContactManager = mCoreService.getContactManager();
            mConferenceManager = mCoreService.getConferenceManager();
            mConferenceHelper = ConferenceHelper.getHelperInstance(getActivity());
            mAvatarHelper = new AvatarHelper(getActivity());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        try {
            // Registering the listener lets conference-end notifications update the stored status.
            // onDestroy removes the same object.
            mConferenceManager.addConferenceListener(mConferenceListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        mConfHistoryListView = (PullToRefreshListView) view.findViewById(R.id.conference_list);
        // 会议历史记录
        mConfSectionListAdapter = new ConferenceListAdapter(mainActivity, new ArrayList<Conference>(), mCoreService);
        mConfHistoryListView.setAdapter(mConfSectionListAdapter);
        mConfEmptyText = view.findViewById(R.id.conferenceEmptyText);
        mConveneBtn = (Button) view.findViewById(R.id.include_button);
        mConveneBtn.setText(R.string.convene_conf);
        // onCreateLoader returns null when mXmppConnection is null, so this depends on the
        // assignments made earlier in this method.
        getLoaderManager().initLoader(CONFERENCE_LOADER_ID, null, mConferenceLoaderCallback);

        mConfHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
                MobclickAgent.onEvent(ConferenceFragment.this.getActivity(), "ConfHistoryClick");
                Activity activity = ConferenceFragment.this.getActivity();
                if (activity == null) {
                    return;
                }
                // Each row is read through the cursor the adapter view returns for the clicked
                // position. A null or closed cursor ends the click with no action.
                Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
                if (cursor == null || cursor.isClosed()) {
                    return;
                }

                String conftitle = cursor.getString(cursor.getColumnIndex("conftitle"));
                String starttime = cursor.getString(cursor.getColumnIndex("starttime"));
                String chairman = cursor.getString(cursor.getColumnIndex("chairman"));
                String endTime = cursor.getString(cursor.getColumnIndex("endtime"));
                String avatarId = cursor.getString(cursor.getColumnIndex("conf_avatar"));
                String localConfSerial = cursor.getString(cursor.getColumnIndex("confserial"));
                String confSerial = cursor.getString(cursor.getColumnIndex("server_confserial"));
                int status = cursor.getInt(cursor.getColumnIndex("conf_status"));
                String confId = cursor.getString(cursor.getColumnIndex("conf_id"));
                // Copies the row into a Conference. The same object is passed to the next activity
                // and supplies the chairman and serials that are used below.
                Conference confHistory = new Conference();
                confHistory.setEndTime(endTime);
                confHistory.setAvatarId(avatarId);
                confHistory.setConfTitle(conftitle);
                confHistory.setStartTime(starttime);
                confHistory.setChairMan(chairman);
                confHistory.setLocalConfSerial(localConfSerial);
                confHistory.setConfSerial(confSerial);
                confHistory.setStatus(status);
                confHistory.setConfId(confId);

                ConfMemberInfo member = null;
                try {
                    // Both the picked-contact state and the shared member list are cleared first,
                    // so the rebuilt list holds only this conference's members.
                    mContactManager.clearPickConference();
                    mConferenceManager.clearMembersList();
                } catch (RemoteException e2) {
                    e2.printStackTrace();
                }
                // Stored members are looked up by the server serial. Each key is a member id, and
                // its value is the list of that member's phone numbers used in the conference.
                Map<String, List<String>> usersAndPhone = mConferenceHelper.getConferenceMembersAndPhone(getActivity(), confHistory
                        .getConfSerial());
                List<String> outPhoneList = new ArrayList<String>();
                Set<String> users = usersAndPhone.keySet();
                for (String name : users) {
                    boolean isExist = false;
                    // Keys containing "OutPhone_" are outside numbers. Their phones are only
                    // collected here and are added after all other keys, through addTempPhoneNum.
                    if (name.contains("OutPhone_")) {
                        List<String> phoneList = usersAndPhone.get(name);
                        for (String phone : phoneList) {
                            String outName = phone;
                            outPhoneList.add(outName);
                        }
                        continue;
                    }
                    try {
                        // Each key is matched against the contact list by jid. isExist records
                        // whether any contact matched, and the stored phones of that key are then
                        // handled one by one.
                        List<Vcard> mPickList = mContactManager.getVcardList();
                        for (Vcard vcard : mPickList) {
                            if (vcard.getJid().equals(name)) {
                                isExist = true;
                                for (String phone : usersAndPhone.get(name)) {
                                    // A stored phone that the contact does not list becomes a
                                    // separate "stranger" entry, except when the contact is the
                                    // logged-in user. For the logged-in user, control falls to the
                                    // else branch instead.
                                    if (!vcard.getPhoneNumList().contains(phone)
                                            && !vcard.getJid().equals(
                                                    StringUtils.parseBareAddress(mCoreService.getXmppConnection()
                                                            .getXmppUser()))) {
                                        Vcard tempVcard = new Vcard(phone);
                                        tempVcard.setNickName(mRes.getString(R.string.stranger));
                                        tempVcard.setWorkCell(new PhoneNum(phone, true, 1));
                                        tempVcard.setCheckInConference(true);
                                        // Uses a pattern repeated throughout this method. If the
                                        // manager already knows the jid, the entry is built with
                                        // false and the existing member's phone list; otherwise it
                                        // is built with true and null.
                                        if (mCoreService.getConferenceManager().containJid(tempVcard.getJid())) {
                                            // The chairman's entry is also kept in member so it
                                            // can be moved to the front of the list afterwards. If
                                            // several entries qualify, the last one assigned is
                                            // kept.
                                            if (name.equals(confHistory.getChairMan())) {
                                                member = new ConfMemberInfo(tempVcard, tempVcard.getWorkCell()
                                                        .getPhoneNum(), false, mCoreService
                                                        .getConferenceManager()
                                                        .getSpecificMemberByJid(tempVcard.getJid()).getPhoneList());
                                                mCoreService.getConferenceManager().getMembersList().add(member);

                                            } else {
                                                mCoreService.getConferenceManager()
                                                        .getMembersList()
                                                        .add(new ConfMemberInfo(tempVcard, tempVcard.getWorkCell()
                                                                .getPhoneNum(), false, mCoreService
                                                                .getConferenceManager()
                                                                .getSpecificMemberByJid(tempVcard.getJid())
                                                                .getPhoneList()));
                                            }
                                        } else {
                                            if (name.equals(confHistory.getChairMan())) {
                                                member = new ConfMemberInfo(tempVcard, tempVcard.getWorkCell()
                                                        .getPhoneNum(), true, null);
                                                mCoreService.getConferenceManager().getMembersList().add(member);

                                            } else {
                                                mCoreService.getConferenceManager()
                                                        .getMembersList()
                                                        .add(new ConfMemberInfo(tempVcard, tempVcard.getWorkCell()
                                                                .getPhoneNum(), true, null));
                                            }
                                        }
                                    } else {
                                        // Marks the contact's matching phone as checked, and
                                        // checks the same number in the manager's existing copy of
                                        // the member too. It then adds one entry and stops at the
                                        // first match. If the logged-in user's stored phone is
                                        // missing from their card, no entry is added here.
                                        for (PhoneNum _phone : vcard.getPhoneList()) {
                                            if (_phone.getPhoneNum().equals(phone)) {
                                                _phone.setCheck(true);
                                                if (mCoreService.getConferenceManager().containJid(vcard.getJid())) {
                                                    List<PhoneNum> phoneList = mCoreService.getConferenceManager()
                                                            .getSpecificMemberByJid(vcard.getJid()).getPhoneList();
                                                    for (PhoneNum num : phoneList) {
                                                        if (num.getPhoneNum().equals(_phone.getPhoneNum())) {
                                                            num.setCheck(true);
                                                        }
                                                    }
                                                    if (vcard.getJid().equals(confHistory.getChairMan())) {
                                                        member = new ConfMemberInfo(vcard, _phone.getPhoneNum(), false,
                                                                mCoreService.getConferenceManager()
                                                                        .getSpecificMemberByJid(vcard.getJid())
                                                                        .getPhoneList());
                                                        mCoreService.getConferenceManager().getMembersList().add(member);

                                                    } else {
                                                        mCoreService
                                                                .getConferenceManager()
                                                                .getMembersList()
                                                                .add(new ConfMemberInfo(vcard, _phone.getPhoneNum(),
                                                                        false, mCoreService.getConferenceManager()
                                                                                .getSpecificMemberByJid(vcard.getJid())
                                                                                .getPhoneList()));
                                                    }
                                                } else {
                                                    if (vcard.getJid().equals(confHistory.getChairMan())) {
                                                        member = new ConfMemberInfo(vcard, _phone.getPhoneNum(), true,
                                                                null);
                                                        mCoreService.getConferenceManager().getMembersList().add(member);

                                                    } else {
                                                        mCoreService.getConferenceManager().getMembersList()
                                                                .add(new ConfMemberInfo(vcard, _phone.getPhoneNum(),
                                                                        true, null));
                                                    }
                                                }
                                                break;

                                            }
                                        }
                                        // Runs for every stored phone that reaches this branch,
                                        // whether or not a matching number was found.
                                        vcard.setCheckInConference(true);
                                    }
                                }
                            }
                        }
                        // No contact has this jid, so each stored phone becomes a stranger entry.
                        // These entries are never recorded as the chairman.
                        if (!isExist) {
                            for (String phone : usersAndPhone.get(name)) {
                                Vcard tempVcard = new Vcard(phone);
                                tempVcard.setNickName(mRes.getString(R.string.stranger));
                                tempVcard
                                        .setWorkCell(new PhoneNum(phone, true, 1));
                                tempVcard.setCheckInConference(true);
                                if (mCoreService.getConferenceManager().containJid(tempVcard.getJid())) {
                                    mCoreService
                                            .getConferenceManager()
                                            .getMembersList()
                                            .add(new ConfMemberInfo(tempVcard, tempVcard.getWorkCell().getPhoneNum(),
                                                    false, mCoreService.getConferenceManager()
                                                            .getSpecificMemberByJid(tempVcard.getJid()).getPhoneList()));
                                } else {
                                    mCoreService.getConferenceManager().getMembersList()
                                            .add(new ConfMemberInfo(tempVcard, tempVcard.getWorkCell().getPhoneNum(),
                                                    true, null));
                                }
                            }

                        }
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                }

                for (String str : outPhoneList) {
                    try {
                        // addTempPhoneNum returns the Vcard used for the outside number. The
                        // containJid check then picks which form of entry to add, as above.
                        Vcard tempVcard = mContactManager.addTempPhoneNum(str);
                        if (mCoreService.getConferenceManager().containJid(tempVcard.getJid())) {
                            mCoreService.getConferenceManager()
                                    .getMembersList()
                                    .add(new ConfMemberInfo(tempVcard, str, false, mCoreService.getConferenceManager()
                                            .getSpecificMemberByJid(tempVcard.getJid()).getPhoneList()));
                        } else {
                            mCoreService.getConferenceManager().getMembersList()
                                    .add(new ConfMemberInfo(tempVcard, str, true, null));
                        }

                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                }
                // Moves the chairman to index 0. remove drops the first equal element. For
                // example, [A, chairman, B] becomes [chairman, A, B].
                if (member != null) {
                    try {
                        mCoreService.getConferenceManager().getMembersList().remove(member);
                        mCoreService.getConferenceManager().getMembersList().add(0, member);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // The avatar id is derived from the finished member list, so this must come
                    // after every add above. It is stored under the local serial in both helpers.
                    String avatarid = mCoreService.getConferenceManager().createConfAvatar(
                            mCoreService.getConferenceManager().getMembersList());
                    mConferenceHelper.updateAvatarId(getActivity(), confHistory.getLocalConfSerial(), avatarid);

                    mAvatarHelper.updateAvatarId(confHistory.getLocalConfSerial(), avatarid);
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }

                Intent intent = new Intent(getActivity(), ConfOperationActivity.class);
                // view_flag 0 and the server serial are passed with the conference object. The
                // member list itself stays in the conference manager and is not put in the intent.
                intent.putExtra("view_flag", 0);
                intent.putExtra("conf_serial", confHistory.getConfSerial());
                intent.putExtra("conf_id", confHistory.getConfId());
                intent.putExtra("conference", confHistory);
                startActivity(intent);

            }
        });
        mConfHistoryListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                try {
                    // A refresh starts a task only when the service exists and the connection is
                    // up. Otherwise the indicator is stopped at once so it does not spin forever.
                    if (mCoreService != null && mCoreService.getXmppConnection().isConnected()) {
                        mLoadConfHistoryTask = new LoadConfHistoryTask();
                        mLoadConfHistoryTask.execute();
                    } else {
                        mConfHistoryListView.onRefreshComplete();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        mConveneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(ConferenceFragment.this.getActivity(), "ConveneBtn");
                try {
                    // 设置默认的主持人
                    String chairmanJid = StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser());
                    Vcard chairmanVcard = mContactManager.getPickVcard(chairmanJid);

                    // The previous member list is cleared before the chairman is added, so the
                    // picker opens with the chairman as its only member.
                    mCoreService.getConferenceManager().clearMembersList();

                    // The chairman's number is chosen in order: work pager, then short mobile,
                    // then work cell, moving on only when a number is null or empty. For example,
                    // a null pager and an empty short mobile lead to the work cell.
                    PhoneNum chairManNum = chairmanVcard.getWorkPager();
                    if (chairManNum == null || TextUtils.isEmpty(chairManNum.getPhoneNum())) {
                        chairManNum = chairmanVcard.getMobileShort();
                    }
                    if (chairManNum == null || TextUtils.isEmpty(chairManNum.getPhoneNum())) {
                        chairManNum = chairmanVcard.getWorkCell();
                    }
                    String telString = "";
                    // telString is the first listed phone shorter than 16 characters. It is used
                    // only when no preferred number was found; if none qualifies, it stays "".
                    for (PhoneNum phoneNum : chairmanVcard.getPhoneList()) {
                        if (phoneNum.getPhoneNum().length() < 16) {
                            telString = phoneNum.getPhoneNum();
                            break;
                        }
                    }
                    if (chairManNum != null) {
                        chairManNum.setCheck(true);
                    } else {
                        // With no preferred number object, the first listed phone is marked
                        // checked instead, provided the list is not empty.
                        if (chairmanVcard.getPhoneList().size() != 0 && chairmanVcard.getPhoneList().get(0) != null) {
                            ((PhoneNum) (chairmanVcard.getPhoneList().get(0))).setCheck(true);
                        }
                    }
                    mConferenceManager.getMembersList().add(
                            new ConfMemberInfo(chairmanVcard, chairManNum != null
                                    && !TextUtils.isEmpty(chairManNum.getPhoneNum()) ? chairManNum.getPhoneNum()
                                    : telString, true, null));
                    chairmanVcard.setCheckInConference(true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(getActivity(), PickMemberActivity.class);
                // "from" is 1 for this path into PickMemberActivity.
                intent.putExtra("from", 1);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page tracking is paired with onPageEnd in onPause, and both use the same page name.
        MobclickAgent.onPageStart("ConferenceFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ConferenceFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a running refresh with interruption, so its onPostExecute does not run on views
        // that are nulled below.
        if (mLoadConfHistoryTask != null && !mLoadConfHistoryTask.isCancelled()) {
            mLoadConfHistoryTask.cancel(true);
        }
        try {
            // Unregisters the listener that buildView added, so remote conference-end callbacks
            // stop reaching this fragment.
            mConferenceManager.removeConferenceListener(mConferenceListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        mListConference.clear();
        mListConference = null;
        mConferenceManager = null;
        mContactManager = null;
        mConfSectionListAdapter = null;
        mConfHistoryListView = null;
    }

    /**
     * The loader callbacks are what actually fill the list; no other code in this class sets the
     * list's data.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mConferenceLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Hides the list and drops the cursor when the loader resets, which happens during
            // onDestroyView while the adapter still exists.
            mConfHistoryListView.setVisibility(View.GONE);
            mConfSectionListAdapter.changeCursor(null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // A null cursor counts as zero rows. Zero rows makes the list INVISIBLE and shows the
            // empty text; any rows hide the empty text with GONE and show the list.
            int count = 0;
            if (data != null) {
                count = data.getCount();
            }
            if (count == 0) {
                // 空状态
                if (mConfHistoryListView != null && mConfHistoryListView.getVisibility() != View.INVISIBLE)
                    mConfHistoryListView.setVisibility(View.INVISIBLE);
                if (mConfEmptyText.getVisibility() != View.VISIBLE)
                    mConfEmptyText.setVisibility(View.VISIBLE);
                mConfEmptyText.requestFocus();
            } else {
                if (mConfHistoryListView != null && mConfHistoryListView.getVisibility() != View.VISIBLE)
                    mConfHistoryListView.setVisibility(View.VISIBLE);
                if (mConfEmptyText.getVisibility() != View.GONE)
                    mConfEmptyText.setVisibility(View.GONE);
            }
            // The cursor goes to the adapter in both cases, so an empty cursor also replaces any
            // earlier rows.
            mConfSectionListAdapter.changeCursor(data);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader loader = null;
            Activity activity = ConferenceFragment.this.getActivity();
            if (activity != null && mXmppConnection != null) {
                StringBuilder buff = new StringBuilder();
                buff.append("conf_status").append(" ASC,");
                buff.append("starttime").append(" DESC");

                loader = new CursorLoader(activity,
                        UserDataMeta.ConferencesTable.CONTENT_URI,
                        null,
                        null,
                        null,
                        buff.toString());
            }
            // null is returned when the fragment has no activity or the XMPP connection was never
            // obtained.
            return loader;
        }
    };

    /**
     * Asks the conference manager for the conference list off the main thread. The result is not
     * used here; the list shown still comes from the loader.
     */
    class LoadConfHistoryTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The cancelled check reads the fragment's mLoadConfHistoryTask field, which
                // refers to this task only while no newer refresh has replaced it.
                if (!mLoadConfHistoryTask.isCancelled() && mCoreService.getXmppConnection().isConnected()) {
                    mCoreService.getConferenceManager().getConfList();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Stops the pull-to-refresh indicator once the request returns or fails. AsyncTask
            // skips this method for a cancelled task.
            mConfHistoryListView.onRefreshComplete();
        }
    }

    /**
     * Only the status notification is handled; the other two callbacks are empty.
     */
    class ConferenceListener extends IConferenceListener.Stub {

        @Override
        public void onConferenceConnectNotify(int confReason) throws RemoteException {
        }

        @Override
        public void onConfMemberStatusNty(ConfMemberInfo memberInfo, String confId, String onLine) throws RemoteException {
        }

        @Override
        public void onConferenceStatusNotify(String confSerial, String confId, int confState) throws RemoteException {
            // AIDL callbacks arrive on a binder thread. confState 0 means the conference was
            // dismissed.
            if (confState == 0) {// 会议结束，更新会议状态和结束时间
                // The end time is the current time in epoch milliseconds, written as a decimal
                // string, and status 3 is stored for this conference.
                String time = String.valueOf(new Date().getTime());
                mConferenceHelper.updateConfStatus(getActivity(), confSerial, 3, time);
            }
        }
    }

    /**
     * When notified that a conference was saved, it restarts the loader so the list queries the
     * table again. getLoaderManager is called on the binder thread.
     */
    class ConferenceSavedListener extends IConferenceSavedListener.Stub {

        @Override
        public void onConferenceSaved() throws RemoteException {
            getLoaderManager().restartLoader(CONFERENCE_LOADER_ID, null, mConferenceLoaderCallback);
        }
    }

    /**
     * Always returns false, so the key event is left unhandled by this fragment.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
