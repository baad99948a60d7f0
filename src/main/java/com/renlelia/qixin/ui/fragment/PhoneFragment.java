/*
 * Shows the phone tab: a dial pad with a digit field, live contact search on the typed digits, and
 * one list that puts active conferences above the stored call logs. Call logs arrive through a
 * CursorLoader, and conferences come from the remote conference manager through
 * GetConfListAsyncTask. Both write the shared mCallLogInfos list, which CallLogsAdapter renders.
 * Service managers and listeners are bound in onActivityCreated, views and listeners are built
 * only on the first user visit, and everything registered is released in onDestroy. Dial pad keys
 * flow from onTrigger into keyPressed, which either edits the digit field or starts a call.
 */
package com.renlelia.qixin.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.pjsip.PJSIP_ROLE;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.search.SearchUpshot;
import com.renlelia.qixin.search.UniversalSearcher;
import com.renlelia.qixin.service.CallLogsInfo;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.ConferenceProperty;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.ISipPhoneManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.AXinVcardActivity;
import com.renlelia.qixin.ui.InCallActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.adapter.CallLogsAdapter;
import com.renlelia.qixin.ui.adapter.CallLogsRecylerAdapter;
import com.renlelia.qixin.ui.adapter.SearchUpshotAdapter;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.listener.ConferenceListener;
import com.renlelia.qixin.ui.listener.ConferenceOverListener;
import com.renlelia.qixin.ui.listener.ConnectionListener;
import com.renlelia.qixin.ui.listener.SipPhoneListener;
import com.renlelia.qixin.ui.widget.Dialpad;
import com.renlelia.qixin.ui.widget.DigitsEditText;
import com.renlelia.qixin.ui.widget.MaterialImageView;
import com.renlelia.qixin.ui.widget.ProgressLayout;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.CallMenuUtils;
import com.renlelia.qixin.utils.DialingFeedback;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.FullyLinearLayoutManager;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Implements Dialpad.OnDialKeyListener so the dial pad widget reports taps through onTrigger and
 * long presses through onLongPressed.
 */
public class PhoneFragment extends JeFragment implements View.OnClickListener, Dialpad.OnDialKeyListener {
    private static final String TAG = PhoneFragment.class.getSimpleName();
    /**
     * Id under which the call-log CursorLoader is registered with this fragment's LoaderManager in
     * initViews.
     */
    private static final int CALLLOGS_LOADER_ID = 0xf8a4;

    /**
     * onAttach casts the host activity to this interface, so attaching to an activity that does
     * not implement it throws ClassCastException.
     */
    public interface Callbacks {
        int getAppBarLayoutOffset();
    }


    /**
     * Holds the dialled digits; it is the source for both searching and calling.
     */
    private DigitsEditText mNumInpuText;
    private ListView mSearchContactListView;
    private AudioManager mAudioManager;
    private DialingFeedback mDialFeedback;
    /* 搜索结果适配器 */
    private SearchUpshotAdapter mSearchUpshotAdapter = null;

    private RecyclerView mCallHistorywRecyclerView;
    private TextView mNoCallHistoryText;
    private LinearLayout mNoCalllogEmpty;
    private CallLogsAdapter mCallLogsAdapter;

    /* 通话记录适配器 */
    private CallLogsRecylerAdapter mCallLogsRecylerAdapter;
    /**
     * Filled in initOnService, and fetched again inside GetConfListAsyncTask if it is still null
     * when the task runs.
     */
    private IConferenceManager mConferenceManager;
    private ISipPhoneManager mSipPhoneManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * doInBackground replaces this reference with the list from the conference manager, and
     * getConferenceByConfId searches it.
     */
    private List<Conference> mConferences = new ArrayList<>(); // 会议列表
    /**
     * Call logs (type 0), conferences (type 1) and the single separator (type 2) share this list.
     * It is changed by the loader and by GetConfListAsyncTask, both on the main thread, where the
     * list reads it. A CopyOnWriteArrayList lets each for-each loop work on a snapshot.
     */
    private List<CallLogsInfo> mCallLogInfos = new CopyOnWriteArrayList<>(); // 组合后显示通话记录的列表
    /**
     * These three listeners are kept as fields so onDestroy can unregister the same instances that
     * initOnService registered.
     */
    private MyConnectionListener mConnectionListener = new MyConnectionListener();
    private IXmppConnection mXmppConnection;
    private MyConferenceListener mConferenceListener = new MyConferenceListener();
    private MyConferenceOverListener mConfOverListener = new MyConferenceOverListener();
    /**
     * The last column is a subquery that takes the nickname from vcards whose jid matches the
     * log's call_user; onLoadFinished reads it back as caller_name.
     */
    private static final String[] PROJECTION = new String[]{
            "_id",
            "call_user",
            "call_name",
            "call_avatarId",
            "call_type",
            "call_id",
            "call_state",
            "call_num",

            "data_type",
            "starttime",
            "(select vcards.nickname from vcards where vcards.jid=converseLogs.call_user) as caller_name"

    };
    private ICoreService mCoreService;

    /**
     * Turns the converseLogs table into type 0 entries of mCallLogInfos each time the loader
     * delivers a cursor.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mCallLogsLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Detaches the old cursor so the recycler adapter holds no reference to it once the
            // loader resets.
            mCallLogsRecylerAdapter.changeCursor(null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Hands the cursor to the recycler adapter, but the rows that are shown are copied
            // into mCallLogInfos below.
            mCallLogsRecylerAdapter.changeCursor(cursor);
            if (mCallLogInfos != null) {
                // Drops every old call-log entry and keeps only conferences and the separator, so
                // a reload does not duplicate rows.
                List<CallLogsInfo> delList = new ArrayList<>();
                for (CallLogsInfo info : mCallLogInfos) {
                    if (info.getCallLogsType() == 0) {
                        delList.add(info);
                    }
                }
                mCallLogInfos.removeAll(delList);
                // A list that is still non-empty here holds conference entries, so a separator
                // must exist between them and the call logs that follow. It is added only when
                // none is present, which keeps the separator single.
                if (!mCallLogInfos.isEmpty()) {
                    final CallLogsInfo callLogInfo = new CallLogsInfo();
                    callLogInfo.setCallJid("");
                    callLogInfo.setGroupId("");
                    callLogInfo.setCallType(-1);
                    callLogInfo.setDataType(-1);
                    callLogInfo.setCallDate("");
                    callLogInfo.setCallName("");
                    callLogInfo.setCallerName("");
                    callLogInfo.setCallNum("");
                    callLogInfo.setCallLogsType(2);
                    boolean isExist = false;
                    for (CallLogsInfo info : mCallLogInfos) {
                        if (info.getCallLogsType() == 2) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        mCallLogInfos.add(callLogInfo);
                    }
                }
            }
            Log.d(TAG, "cursor.getCount: " + cursor.getCount());
            // Rows are appended in cursor order (starttime DESC), after any conference block. The
            // loader hands the same cursor again when the screen comes back, so it is read from
            // its start.
            cursor.moveToPosition(-1);
            while (cursor != null && cursor.moveToNext()) {
                final CallLogsInfo callLogInfo = new CallLogsInfo();
                final String callJid = cursor.getString(cursor.getColumnIndex("call_user"));
                final String groupId = cursor.getString(cursor.getColumnIndex("call_id"));
                final int callType = cursor.getInt(cursor.getColumnIndex("call_type"));
                final int dataType = cursor.getInt(cursor.getColumnIndex("data_type"));
                final String callDate = cursor.getString(cursor.getColumnIndex("starttime"));
                final String callNum = cursor.getString(cursor.getColumnIndex("call_num"));
                final String callName = cursor.getString(cursor.getColumnIndex("call_name"));
                final String callerName = cursor.getString(cursor.getColumnIndex("caller_name"));
                callLogInfo.setCallJid(callJid);

                callLogInfo.setGroupId(groupId);
                callLogInfo.setCallType(callType);
                callLogInfo.setDataType(dataType);
                callLogInfo.setCallDate(callDate);
                callLogInfo.setCallName(callName);
                callLogInfo.setCallerName(callerName);
                callLogInfo.setCallNum(callNum);
                // Type 0 marks a call-log row; a conf type of -1 shows the row is not a
                // conference.
                callLogInfo.setCallLogsType(0);
                callLogInfo.setConfType(-1);

                mCallLogInfos.add(callLogInfo);
            }

            Log.d(TAG, "callLog.size: " + mCallLogInfos.size());
            // The empty-history text appears only when there are no conferences, separators or
            // call logs at all.
            mNoCallHistoryText.setVisibility(mCallLogInfos.size() == 0 ? View.VISIBLE : View.GONE);
            mCallLogsAdapter.notifyDataSetChanged();
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Returns null when the fragment has no activity, so the loader is created only while
            // attached.
            CursorLoader cursorLoader = null;
            final Activity activity = getActivity();
            if (activity != null) {
                final String selection = null;
                final String sortOrder = "starttime DESC";
                // Passes a limit of "0,100" as a query parameter on the content URI. Together with
                // the starttime DESC order, this asks the provider for the newest 100 rows from
                // offset 0.
                final Uri uri = UserDataMeta.ConverseLogTable.CONTENT_URI.buildUpon()
                        .appendQueryParameter("limit", "0,100")
                        .build();
                cursorLoader = new CursorLoader(activity, uri, PROJECTION, selection, null, sortOrder);
            }
            return cursorLoader;
        }
    };

    /**
     * what codes for mHandler, which lets binder listener callbacks reach the main thread before
     * touching MainActivity.
     */
    private static final int CALLLOG_UPDATE = 100;
    private static final int MISSCONF_UPDATE = 101; // 刷新会议红点
    private static final int MISSCALL_UPDATE = 102; // 显示未接来电红点

    private static int callLogType = 301;
    private ISipPhoneManager mPhoneManager;
    private MySipPhoneListener mSipPhoneListener;
    private boolean isNTXUser = false;
    private boolean isFreeUser = false;
    private MaterialImageView mShowDialPadButton;
    private MaterialImageView mCloseDiaplad;
    private LinearLayout mIncludeBtnLayout;
    private LinearLayout mDialPadLayout;
    private FrameLayout mCallResultLayout;
    /**
     * Runs on the thread that created the fragment. It casts getActivity() to MainActivity, so it
     * needs the fragment to still be attached when a message arrives.
     */
    public final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                // msg.obj carries a Boolean from MyConferenceListener; true shows the missed-call
                // mark and false hides it.
                case MISSCONF_UPDATE:
                    ((MainActivity) getActivity()).refreshMissedCall(((boolean) msg.obj) ? View.VISIBLE : View.GONE);
                    break;
                case MISSCALL_UPDATE:
                    ((MainActivity) getActivity()).refreshMissedCall(View.VISIBLE);
                    break;
            }
        }
    };
    private Dialpad mDialPad;
    private ProgressLayout mProgressLayout;
    public boolean isFirstUserVisible;

    /**
     * Voice gateway users get the call menu. Other users go straight to InCallActivity with the
     * matched number, the bare JID and the display name.
     */
    private void makeCall(SearchUpshot result) {
        if (isNTXUser) {
            CallMenuUtils.showCallMenu(getActivity(), mCoreService, result.getUpshotString(), StringUtils.parseBareAddress(result.getJid()), result.getName());
        } else {
            // always_add_callprefix is true here, while the digit-field path in keyPressed sends
            // false.
            Intent intent = new Intent(getActivity(), InCallActivity.class);
            intent.setAction("make_call_action");
            intent.putExtra("makecall", result.getUpshotString());
            intent.putExtra("always_add_callprefix", true);
            intent.putExtra("participant", StringUtils.parseBareAddress(result.getJid()));
            intent.putExtra("name", result.getName());
            ActivityUtils.showActivity(PhoneFragment.this.getActivity(), intent);
        }
    }

    /* ListView事件监听 */
    private AdapterView.OnItemClickListener mOnPhoneCallItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Each search result is a SearchUpshot; types 1 and 2 place a call, while types 7 and
            // 4 open a chat or card instead. Any other type is ignored.
            final SearchUpshot result = (SearchUpshot) parent.getItemAtPosition(position);
            if (result != null) {
                if (result.getUpshotType() == 2) {
                    makeCall(result);
                } else if (result.getUpshotType() == 1) {
                    makeCall(result);
                } else if (result.getUpshotType() == 7) {
                    // A bare JID containing customerservice@jepublic opens AXinVcardActivity
                    // rather than a chat.
                    if (StringUtils.parseBareAddress(result.getJid())
                            .contains("customerservice@jepublic")) {
                        Intent intent = new Intent(getActivity(), AXinVcardActivity.class);
                        intent.putExtra("jid", result.getJid());
                        ActivityUtils.showActivity(getActivity(), intent);
                    } else {
                        Utils.startChat(getActivity(), ChatActivity.class,
                                result.getJid(), result.getName(), 4);
                    }
                } else if (result.getUpshotType() == 4) {
                    Utils.startChat(getActivity(), ChatActivity.class, result.getJid(), result.getName(), 2);
                }
            }
        }
    };

    /**
     * Raises the missed-call mark when a call in which this side has the UAS role is terminated by
     * the caller.
     */
    private class MySipPhoneListener extends SipPhoneListener {
        @Override
        public void onCallerRequestTerminated(int callId, int callRole) throws RemoteException {
            // 呼出方取消拨号
            if (callRole == PJSIP_ROLE.PJSIP_ROLE_UAS.ordinal()) {
                // The callback arrives on a binder thread, so the update is posted to mHandler
                // instead of touching the activity directly.
                Message message = mHandler.obtainMessage();
                message.what = MISSCALL_UPDATE;
                mHandler.sendMessage(message);
            }
        }

    }

    /**
     * 断网重连进行加载重新加载
     */
    private class MyConnectionListener extends ConnectionListener {
        /**
         * Conferences may have changed while the connection was down, so the conference list is
         * fetched again after a reconnect.
         */
        @Override
        public void reconnectionSuccessful() throws RemoteException {
            getConfList();
        }
    }

    /**
     * 会议主动被动销毁时刷新
     */
    private class MyConferenceOverListener extends ConferenceOverListener {
        /**
         * Reloads the conference list so a conference that ended disappears from the top of the
         * call history.
         */
        @Override
        public void onConferenceOverNotify(ConferenceProperty property) throws RemoteException {
            getConfList();
        }
    }

    /**
     * 会议状态监听器
     */
    private class MyConferenceListener extends ConferenceListener {
        /**
         * Every status change reloads the conference list. States 5 and 10 show the missed-call
         * mark, and every other state hides it.
         */
        @Override
        public void onConferenceStatusNotify(String confSerial, String confId, int confState) throws RemoteException {
            getConfList();

            // Both branches build a MISSCONF_UPDATE message; only the Boolean in msg.obj differs.
            switch (confState) {
                case 5:
                case 10:
                    Message message = mHandler.obtainMessage();
                    message.what = MISSCONF_UPDATE;
                    message.obj = true; // 显示通话记录的红点
                    mHandler.sendMessage(message);
                    break;
                default:
                    message = mHandler.obtainMessage();
                    message.what = MISSCONF_UPDATE;
                    message.obj = false; // 隐藏通话记录的红点
                    mHandler.sendMessage(message);
                    break;
            }
        }
    }

    /**
     * Fetches the conference list off the main thread and then rebuilds the head of mCallLogInfos
     * on the main thread in onPostExecute.
     */
    public class GetConfListAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Lazily binds the conference manager in case initOnService failed or has not run
                // yet. If mCoreService is null as well, mConferences keeps its earlier value.
                if (mConferenceManager == null && mCoreService != null) {
                    mConferenceManager = mCoreService.getConferenceManager();
                }
                if (mConferenceManager != null) {
                    // A RemoteException from either call is printed and leaves mConferences
                    // unchanged, so onPostExecute then rebuilds from the previous list.
                    mConferences = mConferenceManager.getConfList();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // 移除列表头部的会议及分隔项，只保留通话记录
            while (mCallLogInfos.size() != 0 && mCallLogInfos.get(0).getCallLogsType() != 0) {
                // Entries of type 1 and 2 only ever sit at the head, ahead of all type 0 rows, so
                // this loop clears exactly the old conference block.
                mCallLogInfos.remove(0);
            }

            // With no conferences, the list is left holding call logs only, and no separator is
            // added.
            if (mConferences != null && !mConferences.isEmpty()) {

                final CallLogsInfo callLogInfo = new CallLogsInfo();
                callLogInfo.setCallJid("");
                callLogInfo.setGroupId("");
                callLogInfo.setCallType(-1);
                callLogInfo.setDataType(-1);
                callLogInfo.setCallDate("");
                callLogInfo.setCallName("");
                callLogInfo.setCallerName("");
                callLogInfo.setCallNum("");
                callLogInfo.setCallLogsType(2);

                // The separator is inserted first so the conferences added after it land above it.
                // It is skipped when there are no call logs to separate.
                if (mCallLogInfos.size() != 0 && mConferences.size() != 0) {
                    mCallLogInfos.add(0, callLogInfo); // 在通话记录头部添加 一个分隔符将通话记录与会议统一
                }

                // Inserting at index 0 while walking backwards keeps mConferences' order. For
                // example, conferences [A, B] with logs [L1] become [sep, L1], then [B, sep, L1],
                // then [A, B, sep, L1].
                for (int i = mConferences.size() - 1; i >= 0; --i) {
                    final CallLogsInfo confInfo = new CallLogsInfo();
                    confInfo.setCallJid("");
                    confInfo.setGroupId("");
                    confInfo.setCallType(-1);
                    confInfo.setDataType(-1);
                    confInfo.setCallDate("");
                    confInfo.setCallName("");
                    confInfo.setCallerName("");
                    confInfo.setCallNum("");
                    confInfo.setConfId(mConferences.get(i).getConfId());
                    confInfo.setConfSerial(mConferences.get(i).getConfSerial());
                    confInfo.setConfType(mConferences.get(i).getType());
                    confInfo.setCallLogsType(1);
                    mCallLogInfos.add(0, confInfo);
                }
            }
            // The adapter is null when the task finishes before initViews has run.
            if (mCallLogsAdapter != null) { // 会议下拉刷新 通知适配器更新
                mCallLogsAdapter.setDataSource(mCallLogInfos);
                mCallLogsAdapter.notifyDataSetChanged();
            }
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            // The empty text is changed only when the history list or the empty text is currently
            // shown, so a visible dial pad layout is not disturbed.
            if (mNoCallHistoryText != null && mCallHistorywRecyclerView != null) {
                if (mCallHistorywRecyclerView.getVisibility() == View.VISIBLE || mNoCallHistoryText.getVisibility() == View.VISIBLE) {
                    mNoCallHistoryText.setVisibility(mCallLogInfos.size() == 0 ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Called from onActivityCreated. It binds the core service managers and registers the phone,
     * conference and connection listeners that onDestroy later removes. A RemoteException at any
     * step stops the remaining registrations, and they are not retried.
     */
    @Override
    protected void initOnService() {
        try {
            mCoreService = ((MainActivity) getActivity()).getCoreService(); // 初始化核心服务

            // mPhoneManager and mSipPhoneManager are both taken from getSipPhoneManager();
            // mPhoneManager is the one used to add and remove the listener.
            mPhoneManager = mCoreService.getSipPhoneManager();
            mSipPhoneListener = new MySipPhoneListener();
            mPhoneManager.addPhoneListener(mSipPhoneListener);

            mSipPhoneManager = mCoreService.getSipPhoneManager();
            mConferenceManager = mCoreService.getConferenceManager();
            mXmppConnection = mCoreService.getXmppConnection();
            mConferenceManager.addConferenceListener(mConferenceListener);
            mConferenceManager.addConferenceOverListener(mConfOverListener);
            mXmppConnection.addConnectionListener(mConnectionListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * KEYCODE_CALL places a call from the digit field. Codes other than KEYCODE_CALL and 83 are
     * replayed into the field as key presses, so digits and deletes act at the cursor.
     */
    private void keyPressed(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_CALL) {
            // The calling path runs through runOnUiThread because it reads the edit text and
            // starts activities or dialogs.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // A RemoteException here is only printed, and the call attempt then goes
                        // on.
                        if (PhoneFragment.this.mCoreService.getSipPhoneManager().isCalling()) {
                            // 如果正在通话中不允许重复拨号
                            return;
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    // 拨号盘呼叫免费用户号码的时候，如果有软电话则直接使用软电话呼叫
                    if (VcardHelper.getHelperInstance(getActivity()).isSipAccountExist(mNumInpuText.getText().toString())) {
                        // The number belongs to a known SIP account, but calling it still requires
                        // that softphone use is allowed; otherwise a dialog explains this and
                        // nothing is dialled.
                        if (!PhoneUtils.isAllowUseSoftphone(getActivity())) {
                            DialogUtils.showNoSupportSipDialog(getActivity());
                            return;
                        }
                        // Gets this user's own SIP number so that dialling yourself is refused
                        // with a toast.
                        String num = PhoneUtils.replaceSipCodeFromWorkPager(getActivity(),
                                PrefUtils.getSipAccountFromPreference(getActivity()));
                        if (!num.equals(mNumInpuText.getText().toString())) {
                            // Dashes are stripped before dialling, so a formatted input like
                            // 123-456 is dialled as 123456.
                            String callNum = mNumInpuText.getText().toString().replaceAll("-", "");
                            Intent intent = new Intent(getActivity(), InCallActivity.class);
                            intent.setAction("make_call_action");
                            intent.putExtra("makecall", callNum);
                            intent.putExtra("always_add_callprefix", false);
                            intent.putExtra("name", "");
                            intent.putExtra("participant", "");
                            getActivity().startActivity(intent);
                        } else {
                            Toast.makeText(getActivity(), getActivity()
                                    .getResources()
                                    .getString(R.string.not_support_call_myself), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Numbers without a SIP account go through the call menu, with a name
                        // looked up from the phone contacts for the stripped number.
                        String callNum = mNumInpuText.getText().toString().replaceAll("-", "");
                        String name = PhoneUtils.getContactNameFromPhoneNum(getActivity(), callNum);
                        CallMenuUtils.showCallMenu(getActivity(), mCoreService, callNum, "", name);
                    }
                }
            });

        } else if (keyCode != 83) {
            // Builds an ACTION_DOWN event for the code so the DigitsEditText processes the dial
            // pad tap as a hardware key.
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
            mNumInpuText.onKeyDown(keyCode, event);
        }
    }

    /**
     * Runs from onFirstUserVisible rather than onCreateView, so view fields stay null until the
     * tab is first shown. It reads the user type from preferences, wires the lists and adapters,
     * starts the call-log loader and builds the contact searcher.
     */
    @Override
    protected void initViews() {
        View contentView = getView();
        // These two flags decide whether the show-dial-pad button appears and whether search
        // results call through the call menu.
        isNTXUser = PrefUtils.getIsVoiceGatawayEnabledFromPreferece(getActivity());
        isFreeUser = PrefUtils.isFreeUser(getActivity());
        mNoCallHistoryText = (TextView) getViewById(contentView, R.id.call_log_empty);
        mNoCalllogEmpty = (LinearLayout) getViewById(contentView, R.id.call_log_empty_layout);

        mSwipeRefreshLayout = (SwipeRefreshLayout) getViewById(contentView, R.id.swipe_refresh);
        // 设置进度条大小
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        //  设置进度动画的颜色
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light);
        mCallHistorywRecyclerView = (RecyclerView) getViewById(contentView, R.id.call_history_list);// 通话记录列表

        // setHasFixedSize below tells the RecyclerView that adapter changes do not alter its own
        // size.
        mCallHistorywRecyclerView.setLayoutManager(new FullyLinearLayoutManager(getActivity()));
        mCallHistorywRecyclerView.setHasFixedSize(true);
        // Receives loader cursors in onLoadFinished and onLoaderReset, while mCallLogsAdapter is
        // the adapter attached to the view.
        mCallLogsRecylerAdapter = new CallLogsRecylerAdapter(getActivity(), isNTXUser);

        // Shares the mCallLogInfos instance, so changes made elsewhere show after
        // notifyDataSetChanged. GetConfListAsyncTask passes the same list again through
        // setDataSource.
        mCallLogsAdapter = new CallLogsAdapter(this, mCallLogInfos, isNTXUser);
        mCallHistorywRecyclerView.setAdapter(mCallLogsAdapter);

        mSearchContactListView = (ListView) getViewById(contentView, R.id.search_result_list); // 搜索联系人的View
        mSearchContactListView.setOnItemClickListener(mOnPhoneCallItemClickListener);
        // 初始化搜索结果Adapter
        mSearchUpshotAdapter = new SearchUpshotAdapter(getActivity(), mCoreService, 67);
        mSearchContactListView.setAdapter(mSearchUpshotAdapter);

        mDialPadLayout = (LinearLayout) getViewById(contentView, R.id.dialpad_layout);
        mDialPadLayout.setVisibility(View.GONE);
        mDialPad = (Dialpad) getViewById(contentView, R.id.dialpad);
        mCloseDiaplad = (MaterialImageView) getViewById(contentView, R.id.close_dialpad);
        mNumInpuText = (DigitsEditText) getViewById(contentView, R.id.num_input);
        mNumInpuText.setCursorVisible(true);
        mNumInpuText.setFocusable(true);
        mNumInpuText.setFocusableInTouchMode(true);
        mNumInpuText.requestFocus();
        mNumInpuText.setSelection(0);
        // Limits key input to digits, star and hash. onLongPressed adds + and , through the
        // Editable instead of through key input.
        mNumInpuText.setKeyListener(DigitsKeyListener.getInstance("1234567890*#"));

        mCallResultLayout = (FrameLayout) getViewById(contentView, R.id.call_result_layout);
        mIncludeBtnLayout = (LinearLayout) getViewById(contentView, R.id.include_layout);
        // The button that opens the dial pad is shown only for users who are not free users and
        // have the voice gateway enabled; refreshDialpadVisiable applies the same rule later.
        mIncludeBtnLayout.setVisibility(!isFreeUser && isNTXUser ? View.VISIBLE : View.GONE);
        JeLog.e(TAG, "1.isFreeUser:" + isFreeUser + "---isNTXUser:" + isNTXUser);
        mShowDialPadButton = (MaterialImageView) getViewById(contentView, R.id.include_button);
        // initLoader reuses an existing loader with this id, so the callbacks may receive an
        // already used cursor again.
        getLoaderManager().initLoader(CALLLOGS_LOADER_ID, null, mCallLogsLoaderCallback);

        // Subclasses the searcher to route finished queries into the search adapter.
        mUniversalSearcher = new UniversalSearcher(getActivity(), getActivity().getContentResolver(), mCoreService) {

            @Override
            protected void onQueryComplete(int token, Object cookie, Object results) {
                super.onQueryComplete(token, cookie, results);
                if (results != null) {
                    switch (token) {
                        // The cookie is the query string that was passed to startQuery, so the
                        // adapter can match its results to the text that produced them.
                        case 67:
                            List<SearchUpshot> queryResults = (List<SearchUpshot>) results;
                            mSearchUpshotAdapter.setSearchUpshot((String) cookie, queryResults);
                            // Removes still-pending messages for this token.
                            removeMessages(token);
                            break;
                        default:
                            break;
                    }
                }
            }
        };

    }

    /**
     * Created in initViews, so searches posted from the text watcher assume initViews has run.
     */
    private UniversalSearcher mUniversalSearcher;

    /**
     * 获取会议列表
     */
    public void getConfList() {
        // A new task instance is used each time, since an AsyncTask can execute only once.
        // Overlapping refreshes each rebuild the list when they finish.
        GetConfListAsyncTask getConfListAsyncTask = new GetConfListAsyncTask();
        getConfListAsyncTask.execute();
    }

    /**
     * 根据会议ID查找会议，找不到时返回null
     */
    public Conference getConferenceByConfId(String confId) {
        // Returns the first conference whose id equals confId, or null. A conference with a null
        // id would throw here.
        for (Conference conference : mConferences) {
            if (conference.getConfId().equals(confId)) {
                return conference;
            }
        }
        return null;
    }

    /**
     * Called right after initViews, because every view used here is looked up there.
     */
    @Override
    protected void setListeners() {

        mDialPad.setOnDialKeyListener(this);
        mNumInpuText.setOnClickListener(this);
        mShowDialPadButton.setOnClickListener(this);
        mCallResultLayout.setOnClickListener(this);
        // Closing the dial pad shows the open button again before the hide animation starts.
        mCloseDiaplad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIncludeBtnLayout.setVisibility(View.VISIBLE);
                setDialpadStatus(false);
            }
        });
        // Pull to refresh reloads only conferences; onPostExecute stops the spinner.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getConfList(); // 更新会议列表（下拉刷新）
            }
        });

        // Drives the live contact search and switches between the search results and the call
        // history as the digits change.
        mNumInpuText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only input counts as empty and hides the results list.
                String inputString = s.toString().trim();
                if (TextUtils.isEmpty(inputString)) {// 如果号码为空
                    mSearchContactListView.setVisibility(View.GONE);
                    mCallResultLayout.setBackgroundColor(getResources().getColor(R.color.tipsGray));
                } else {
                    mSearchContactListView.setVisibility(View.VISIBLE);
                    mCallResultLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    mSearchContactListView.setTextFilterEnabled(true);
                    // Set again on each non-empty change. A touch scroll of the results closes an
                    // open dial pad so more results can be seen.
                    mSearchContactListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            if (scrollState == SCROLL_STATE_TOUCH_SCROLL && mDialPadLayout.getVisibility() == View.VISIBLE) {
                                mIncludeBtnLayout.setVisibility(View.VISIBLE);
                                setDialpadStatus(false);
                            }
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                        }
                    });
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 在输入搜索时清空搜索结果，以免搜索结果不新鲜
                mSearchUpshotAdapter.setSearchUpshot(null, null);
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Posting defers the search until the current edit has been applied, and the text
                // is read from the Editable when the Runnable runs.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        searchByInput(s.toString());
                    }

                    private void searchByInput(String inputed) {
                        // The trimmed and lowercased text is used only for the emptiness check;
                        // the untrimmed text is what gets searched.
                        if (inputed.trim().toLowerCase(Locale.ENGLISH).length() == 0) {
                            mSearchUpshotAdapter.setSearchUpshot(null, null);
                        } else {
                            mUniversalSearcher.startQuery(67, s.toString());
                        }
                    }
                });
            }
        });
    }

    /**
     * Uses the deprecated onAttach(Activity) variant to capture the host's Callbacks.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated without a parent, so root layout parameters from the XML are not
        // applied by inflate.
        View result = inflater.inflate(R.layout.fragment_phone, null);
        mProgressLayout = (ProgressLayout) getViewById(result, // 显示加载动画 (当没看到就是加载结束）
                R.id.progress_layout);
        // The progress view stays up until onFirstUserVisible calls showContent.
        mProgressLayout.showProgress();
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * initOnService runs here, once the host activity exists, because it casts getActivity() to
     * MainActivity for the core service.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initOnService();
    }

    /**
     * Builds the tab on its first visit: audio and feedback setup, views, listeners, then a first
     * conference fetch. It also clears the missed-call mark and its stored flag.
     */
    @Override
    protected void onFirstUserVisible() {
        // Cached for onTrigger, which reads the ringer mode on every key press.
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        if (mDialFeedback == null) {
            mDialFeedback = new DialingFeedback(getActivity(), false);
        }
        mDialFeedback.resume();
        if (mProgressLayout != null) {
            mProgressLayout.showContent();
        }
        // initViews must come before setListeners, which dereferences the views it finds.
        initViews();
        setListeners();
        ((MainActivity) getActivity()).refreshMissedCall(View.GONE);
        PrefUtils.setShowMissedCallFlag(getActivity(), false);
        // The first conference fetch runs here, while call logs come from the loader started in
        // initViews, so the two may finish in either order.
        getConfList();
        // Public flag that is set once the first-visit setup above has run.
        isFirstUserVisible = true;
    }

    /**
     * Later visits only clear the missed-call mark and its stored flag; the list is not reloaded.
     */
    @Override
    protected void onUserVisible() {
        ((MainActivity) getActivity()).refreshMissedCall(View.GONE);
        PrefUtils.setShowMissedCallFlag(getActivity(), false);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private Callbacks mCallbacks;

    /**
     * Handles taps on the digit field, the result area and the show-dial-pad button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.num_input:// 输入框
                // The cursor is shown again only when there are digits to edit.
                if (mNumInpuText.length() != 0) {
                    mNumInpuText.setCursorVisible(true);
                }
                break;
            case R.id.call_result_layout:// 搜索结果处
                // Tapping the result area closes the dial pad only while the open button is
                // hidden, which is the state while the pad is shown.
                if (mIncludeBtnLayout.getVisibility() != View.VISIBLE) {
                    mIncludeBtnLayout.setVisibility(View.VISIBLE);
                    setDialpadStatus(false);
                }
                break;
            case R.id.include_button:// 显示拨号盘的按钮
                // On the first open the pad has never been laid out, and a GONE view reports
                // height 0, which setDialpadStatus would use as its slide distance. Setting it
                // INVISIBLE gets it measured, and the one-shot layout listener then shows and
                // animates it with its real height.
                if (isFirstShowDialpad) {
                    isFirstShowDialpad = false;

                    mDialPadLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            mDialPadLayout.setVisibility(View.VISIBLE);
                            setDialpadStatus(true);
                            mDialPadLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    });
                    // INVISIBLE, unlike GONE, takes part in layout, which is what triggers the
                    // global layout callback above.
                    mDialPadLayout.setVisibility(View.INVISIBLE);
                } else {
                    mDialPadLayout.setVisibility(View.VISIBLE);
                    setDialpadStatus(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 拨号盘任何键按下时都会回调这个方法
     */
    @Override
    public void onTrigger(int keyCode, int dialTone) {
        // 每次按键时重新获取铃声模式
        mDialFeedback.mRingerMode = mAudioManager.getRingerMode();

        // A dialTone of 501 skips the tone; other tones play only when the keyboard-sound
        // preference allows it.
        if (dialTone != 501) {
            if (PrefUtils
                    .isSoftphoneKeyboardSoundConditionToSystemConf(getActivity())) {
                mDialFeedback.giveFeedback(dialTone);
            }
        }

        // The tone is given before keyPressed, so feedback plays even when the key starts a call.
        keyPressed(keyCode);
    }

    /**
     * 根据状态控制拨号软键盘布局显示
     */
    private void setDialpadStatus(final boolean isShow) {
        // With an empty field, showing the pad hides the history and hiding it brings the history
        // back, with the empty text shown when mCallLogInfos has no entries. With digits typed,
        // the history stays hidden either way because the search results own the space.
        if (mNumInpuText.length() == 0) {
            if (!isShow) {
                mCallResultLayout.setBackgroundColor(getResources().getColor(R.color.white));

                if (mCallLogInfos.size() > 0) {
                    mNoCallHistoryText.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                } else {
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                    mNoCallHistoryText.setVisibility(View.VISIBLE);
                }
            } else {
                mCallResultLayout.setBackgroundColor(getResources().getColor(R.color.tipsGray));
                mNoCallHistoryText.setVisibility(View.GONE);
                mSwipeRefreshLayout.setVisibility(View.GONE);
            }
        } else {
            mSwipeRefreshLayout.setVisibility(View.GONE);
        }

        // Slide distances are the current layout heights, which is why the first open waits for a
        // layout pass.
        int offYDialpad = mDialPadLayout.getHeight();
        int offYButton = mIncludeBtnLayout.getHeight();

        TranslateAnimation translateDialpad, translateButton;
        // Brings the button above its siblings so it draws over the pad while both slide.
        mIncludeBtnLayout.bringToFront();
        mProgressLayout.invalidate();
        // Hiding slides the pad down by its height and the button up from one button height to its
        // resting place; showing does the reverse.
        if (!isShow) {
            translateDialpad = new TranslateAnimation(0, 0, 0, offYDialpad);
            translateButton = new TranslateAnimation(0, 0, offYButton, 0);

        } else {
            translateDialpad = new TranslateAnimation(0, 0, offYDialpad, 0);
            translateButton = new TranslateAnimation(0, 0, 0, offYButton);
        }
        // setFillAfter keeps each view at its end position until its listener calls
        // clearAnimation.
        translateDialpad.setDuration(400);
        translateDialpad.setFillAfter(true);
        translateButton.setDuration(300);
        translateButton.setFillAfter(true);
        mIncludeBtnLayout.startAnimation(translateButton);
        mDialPadLayout.startAnimation(translateDialpad);
        // The listener is attached after startAnimation; the listener calls are made while the
        // animation runs on later frames.
        translateButton.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After showing, the pad is raised above other views and the button hidden so it
                // no longer takes taps.
                if (isShow) {
                    mDialPadLayout.bringToFront();
                    mIncludeBtnLayout.setVisibility(View.INVISIBLE);
                    mProgressLayout.invalidate();
                }
                mIncludeBtnLayout.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The pad's visibility is changed only at the end of its own animation, so hiding it does
        // not cut the slide short.
        translateDialpad.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Making the pad GONE at the end of a hide is what onKeyDown and the scroll
                // listener check to know it is closed.
                if (!isShow) {
                    mDialPadLayout.setVisibility(View.GONE);
                }
                mDialPadLayout.clearAnimation();
            }
        });
    }

    /**
     * Undoes the setup from initOnService and onFirstUserVisible: feedback, dial pad callbacks and
     * all three service listeners. Each removal is attempted separately so one RemoteException
     * does not block the others.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // mDialFeedback is null if the tab was never shown, because onFirstUserVisible creates it.
        if (mDialFeedback != null) {
            mDialFeedback.pause();
        }
        if (mDialPad != null) {
            mDialPad.setOnDialKeyListener(null);
        }
        mSearchUpshotAdapter = null;
        if (mConferenceManager != null) {
            try {
                mConferenceManager.removeConferenceListener(mConferenceListener);
                mConferenceManager.removeConferenceOverListener(mConfOverListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (mXmppConnection != null) {
            try {
                mXmppConnection.removeConnectionListener(mConnectionListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (mPhoneManager != null) {
            try {
                mPhoneManager.removePhoneListener(mSipPhoneListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Clearing the shared list also empties the adapter's data, since both refer to the same
        // list.
        if (mCallLogInfos != null) {
            mCallLogInfos.clear();
        }
    }

    /**
     * Long press on delete clears the field, on 0 appends a plus, and on star appends a comma.
     */
    @Override
    public void onLongPressed(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            mNumInpuText.setText("");
        } else if (keyCode == KeyEvent.KEYCODE_0) {
            // The plus is appended at the end of the text, not at the cursor.
            mNumInpuText.getText().append("+");
            if (mNumInpuText.length() != 0) {
                mNumInpuText.setCursorVisible(true);
            }
        } else if (keyCode == KeyEvent.KEYCODE_STAR) {// 电话号码中加入等待号，在拨打电话时需要输入密码或密匙时需要输入等待（如果直接输入了，拨打时会非常快，某些铃声还未播完，直接输入密码或密匙会导致输入错误）
            mNumInpuText.getText().append(",");
            if (mNumInpuText.length() != 0) {
                mNumInpuText.setCursorVisible(true);
            }
        }
    }

    /**
     * Returns true to report the key handled when it closed an open dial pad, and false otherwise,
     * so the caller can go on to its own key handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key closes a visible pad, not only back. This uses mDialPadLayout from initViews, so
        // it must not be reached before the tab has been shown.
        if (mDialPadLayout.getVisibility() == View.VISIBLE) {
            mIncludeBtnLayout.setVisibility(View.VISIBLE);
            setDialpadStatus(false);
            return true;
        }
        return false;
    }

    /**
     * Cleared on the first open of the dial pad, so the layout-listener path in onClick runs only
     * once.
     */
    public boolean isFirstShowDialpad = true;

    /**
     * 根据用户类型刷新拨号盘按钮的显示
     */
    public void refreshDialpadVisiable() {
        // Reads both preferences again so the button follows changes to the user type. Both
        // branches close the dial pad.
        try {
            isNTXUser = PrefUtils.getIsVoiceGatawayEnabledFromPreferece(getActivity());
            isFreeUser = PrefUtils.isFreeUser(getActivity());
            JeLog.e(TAG, "2.isFreeUser:" + isFreeUser + "---isNTXUser:" + isNTXUser);
            // A call before initViews finds the layout fields still null; the exception is caught
            // below and only printed.
            if (!isFreeUser && isNTXUser) {
                mDialPadLayout.setVisibility(View.GONE);
                mIncludeBtnLayout.setVisibility(View.VISIBLE);
            } else {
                mDialPadLayout.setVisibility(View.GONE);
                mIncludeBtnLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
