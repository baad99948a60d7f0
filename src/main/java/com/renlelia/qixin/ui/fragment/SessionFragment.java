/*
 * Shows the sessions table through a CursorLoader whose projection pulls each participant's
 * nickname from vcards and its avatar from whichever of vcards, chat rooms, tenements or public
 * accounts holds that jid. onActivityCreated takes the core service from MainActivity, finds the
 * views, wires the listeners and starts the loader, in that order. Each load first totals unread
 * counts for MainActivity's badge, then goes to SessionAdapter. The adapter draws rows with
 * getDisplayName, the same name the tap and long-press handlers pass on. The network banner and
 * the call tip change only through the two public update methods, which do nothing until the views
 * exist.
 */
package com.renlelia.qixin.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.Session;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.InCallActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.SystemMsgActivity;
import com.renlelia.qixin.ui.ValidateMessageActivity;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.dialog.ContextMenuDialog;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.SmileyUtils;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.PrefUtils;

/**
 * Messages tab of MainActivity: the recent sessions from the sessions table, pinned ones
 * (_priority) first, then the newest. A tap opens the conversation (system and verification
 * sessions open their own screens), a long press offers to delete the session. Above the list a
 * banner tells when the connection is down and another leads back to a running call.
 */
public class SessionFragment extends JeFragment {

    /**
     * Loader id within this fragment's LoaderManager; onDestroyView destroys the loader by the
     * same id.
     */
    private static final int SESSION_LOADER_ID = 43653;

    /**
     * name is the participant's vcard nickname, or NULL. avatar_url is a scalar subquery over four
     * UNION ALL branches, one per kind of participant, and it yields a single row, so only one
     * avatar is used even when several tables hold the jid.
     */
    private static final String[] PROJECTION = {
            "_id",
            "participant",
            "participant_name",
            "session_id",
            "lastmessage",
            "lastmessage_owner",
            "mimetype",
            "timestamp",
            "unread",
            "send_state",
            "remind_me_flag",
            "_priority",
            "(SELECT vcards.nickname FROM vcards WHERE vcards.jid=sessions.participant) as name",
            "(SELECT vcards.avatar_url FROM vcards WHERE vcards.jid=sessions.participant "
                    + "UNION ALL SELECT chatRooms.avatar_url FROM chatRooms WHERE chatRooms.jid=sessions.participant "
                    + "UNION ALL SELECT tenements.icon FROM tenements WHERE tenements.tid=sessions.participant "
                    + "UNION ALL SELECT publicAccounts.icon_small_url FROM publicAccounts WHERE publicAccounts.jid=sessions.participant"
                    + ") as avatar_url"
    };

    private ICoreService mCoreService;
    private ListView mSessionListView;
    private TextView mEmptyView;
    private View mNetworkWarningLayout;
    private TextView mNetworkWarningText;
    private TextView mInCallTip;
    private SessionAdapter mSessionAdapter;
    /**
     * Only one menu is kept; a new long press dismisses any menu still open.
     */
    private ContextMenuDialog mMenuDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_session, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order matters: initViews builds the adapter that setListeners and the loader
        // callbacks use, and initViews calls updateInCallTip, which needs mCoreService from
        // initOnService.
        initOnService();
        initViews();
        setListeners();
        getLoaderManager().initLoader(SESSION_LOADER_ID, null, mSessionLoaderCallback);
    }

    @Override
    protected void initOnService() {
        // Outside MainActivity, mCoreService stays null, so the call tip stays hidden and the
        // service-side delete is skipped.
        if (getActivity() instanceof MainActivity) {
            mCoreService = ((MainActivity) getActivity()).getCoreService();
        }
    }

    @Override
    protected void initViews() {
        View root = getView();
        mSessionListView = getViewById(root, R.id.session_list);
        mEmptyView = getViewById(root, R.id.session_empty);
        mNetworkWarningLayout = getViewById(root, R.id.network_warning_layout);
        mNetworkWarningText = getViewById(root, R.id.network_warning_text);
        mInCallTip = getViewById(root, R.id.in_call_tip);
        mSessionAdapter = new SessionAdapter(getActivity());
        mSessionListView.setAdapter(mSessionAdapter);
        // The empty view replaces the list whenever the cursor has no rows.
        mSessionListView.setEmptyView(mEmptyView);
        // Hidden until updateNetworkWarning reports a failure.
        mNetworkWarningLayout.setVisibility(View.GONE);
        updateInCallTip();
    }

    @Override
    protected void setListeners() {
        mSessionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                // Ignores a row whose cursor is missing or already closed.
                if (cursor == null || cursor.isClosed()) {
                    return;
                }
                // A remind_me_flag of 1 makes openSession add remind_flag and send session_id as
                // message_id.
                openSession(cursor.getString(cursor.getColumnIndex("participant")),
                        getDisplayName(cursor),
                        cursor.getInt(cursor.getColumnIndex("remind_me_flag")) == 1,
                        cursor.getString(cursor.getColumnIndex("session_id")));
            }
        });
        mSessionListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                if (cursor == null || cursor.isClosed()) {
                    return false;
                }
                // Returning true consumes the long press, so no tap follows it.
                showSessionMenu(cursor.getString(cursor.getColumnIndex("participant")), getDisplayName(cursor));
                return true;
            }
        });
        mInCallTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), InCallActivity.class);
                ActivityUtils.showActivity(getActivity(), intent);
            }
        });
    }

    /**
     * System and verification sessions have their own screens; a room opens the chat as type 2, a
     * public account as type 4 and anyone else as type 1.
     */
    private void openSession(String participant, String name, boolean remind, String messageId) {
        if (TextUtils.isEmpty(participant) || getActivity() == null) {
            return;
        }
        // Verification and tenement sessions both open the validation screen and need no xmpp uri.
        if (Session.VERIFICATION_ID.equals(participant) || Session.TENEMENT_ID.equals(participant)) {
            ActivityUtils.showActivity(getActivity(), ValidateMessageActivity.class);
            return;
        }
        Intent intent;
        if (Session.SYSTEM_ID.equals(participant)) {
            intent = new Intent(getActivity(), SystemMsgActivity.class);
        } else {
            int chatType = 1;
            // Checked in this order, so a jid containing both markers counts as a room.
            if (participant.contains("@jeconference")) {
                chatType = 2;
            } else if (participant.contains("@jepublic")) {
                chatType = 4;
            }
            intent = new Intent(getActivity(), ChatActivity.class);
            intent.putExtra("chat_type", chatType);
            intent.putExtra("participant_name", name);
            if (remind) {
                intent.putExtra("remind_flag", true);
                intent.putExtra("message_id", messageId);
            }
        }
        // Both SystemMsgActivity and ChatActivity receive the participant as an xmpp uri in the
        // intent data.
        intent.setData(Contact.makeXmppUri(participant));
        ActivityUtils.showActivity(getActivity(), intent);
    }

    private void showSessionMenu(final String participant, String name) {
        // Dismissing first keeps only one menu window on screen.
        if (mMenuDialog != null && mMenuDialog.isShowing()) {
            mMenuDialog.dismiss();
        }
        mMenuDialog = new ContextMenuDialog(getActivity(), name, new int[]{R.string.delete_session}, 1);
        mMenuDialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
            @Override
            public void clickItem(int which, int resId) {
                if (resId == R.string.delete_session) {
                    deleteSession(participant);
                }
            }
        });
        mMenuDialog.show();
    }

    private void deleteSession(String participant) {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        // The stored row goes first and the service's live session second; notifyChanged comes
        // last, once both are gone.
        SessionHelper.getHelperInstance(context).delSession(participant);
        // Without the service, only the stored session is removed.
        if (mCoreService != null) {
            try {
                mCoreService.getSessionManager().destroySession(participant);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        SessionHelper.getHelperInstance(context).notifyChanged();
    }

    /**
     * failed: the connection is down; interval: seconds until the next reconnect try, 0 when none
     * is planned.
     */
    public void updateNetworkWarning(boolean failed, int interval) {
        // Calls before the view exists or while the fragment is detached are ignored, since
        // getString needs an attached fragment.
        if (mNetworkWarningLayout == null || !isAdded()) {
            return;
        }
        if (!failed) {
            mNetworkWarningLayout.setVisibility(View.GONE);
            return;
        }
        // A failure with interval 5 shows the reconnect text formatted with 5; with 0 or a
        // negative interval it shows the plain unavailable text.
        if (interval > 0) {
            mNetworkWarningText.setText(getString(R.string.network_reconnect_in, interval));
        } else {
            mNetworkWarningText.setText(R.string.network_unavailable);
        }
        mNetworkWarningLayout.setVisibility(View.VISIBLE);
    }

    /** Shows the "back to the call" tip while a SIP call runs. */
    public void updateInCallTip() {
        // Before initViews there is no view to update.
        if (mInCallTip == null) {
            return;
        }
        boolean calling = false;
        if (mCoreService != null) {
            try {
                // A failed remote call counts as not calling and hides the tip.
                calling = mCoreService.getSipPhoneManager().isCalling();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mInCallTip.setVisibility(calling ? View.VISIBLE : View.GONE);
    }

    private String getDisplayName(Cursor cursor) {
        // Precedence runs vcard nickname, then the name stored with the session. System and
        // verification sessions then get fixed titles whatever those hold, and anything still
        // empty becomes the unknown-name string.
        String name = cursor.getString(cursor.getColumnIndex("name"));
        if (TextUtils.isEmpty(name)) {
            name = cursor.getString(cursor.getColumnIndex("participant_name"));
        }
        String participant = cursor.getString(cursor.getColumnIndex("participant"));
        if (Session.SYSTEM_ID.equals(participant)) {
            name = getString(R.string.system_remind);
        } else if (Session.VERIFICATION_ID.equals(participant)) {
            name = getString(R.string.validate_message_title);
        }
        if (TextUtils.isEmpty(name)) {
            name = getString(R.string.unknown_name);
        }
        return name;
    }

    private void refreshUnreadBadge(Cursor cursor) {
        int total = 0;
        // A null or empty cursor gives a total of 0 and hides the badge; unread values 2, 0 and 3
        // give 5 and show it.
        if (cursor != null && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex("unread");
            do {
                total += cursor.getInt(index);
            } while (cursor.moveToNext());
        }
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).refreshUnReadMsg(total > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private final LoaderManager.LoaderCallbacks<Cursor> mSessionLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(getActivity(), UserDataMeta.SessionsTable.CONTENT_URI, PROJECTION,
                    null, null, "_priority DESC, timestamp DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Totalled before the adapter takes the cursor; the adapter moves the cursor to each
            // row itself.
            refreshUnreadBadge(data);
            mSessionAdapter.changeCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the cursor the loader is about to close.
            mSessionAdapter.changeCursor(null);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume, since a call may have started or ended while another screen was
        // showing.
        updateInCallTip();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loader is destroyed with the view; onActivityCreated starts a new one when the view
        // is rebuilt.
        getLoaderManager().destroyLoader(SESSION_LOADER_ID);
        // Dismissed so the menu does not outlive the view its delete acts on.
        if (mMenuDialog != null && mMenuDialog.isShowing()) {
            mMenuDialog.dismiss();
        }
    }

    /**
     * One row per session: avatar, name, time, last message (with its sender in rooms, or the
     * saved draft) and the unread count.
     */
    private class SessionAdapter extends CursorAdapter {

        SessionAdapter(Context context) {
            // No cursor and no flags; rows come only from the loader through changeCursor.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.message_session_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.avatarView = (CircleImageView) view.findViewById(R.id.session_participant_avatar);
            holder.titleView = (TextView) view.findViewById(R.id.session_title);
            holder.timestampView = (TextView) view.findViewById(R.id.session_timestamp);
            holder.messageView = (TextView) view.findViewById(R.id.session_last_message);
            holder.unreadView = (TextView) view.findViewById(R.id.session_unread);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            String participant = cursor.getString(cursor.getColumnIndex("participant"));
            String name = getDisplayName(cursor);
            holder.titleView.setText(name);

            // The default avatar depends on participant and name, and is passed to
            // GlideImageLoader together with avatar_url.
            Drawable drawable = DefaultResourceFactorys.getDefaultAvaterDrawable(context, participant, name);
            GlideImageLoader.loadAvaterImage(context, holder.avatarView, drawable,
                    cursor.getString(cursor.getColumnIndex("avatar_url")));

            String time = DateUtils.getFriendlyFormatTimeByDate(cursor.getString(cursor.getColumnIndex("timestamp")));
            // The formatter's English "yesterday" is swapped for the localized string.
            holder.timestampView.setText(time.replace("yesterday", context.getString(R.string.yesterday_text)));

            // A saved draft for this participant replaces the last message in the preview.
            String draft = PrefUtils.getDraftText(context, participant);
            CharSequence message;
            if (!TextUtils.isEmpty(draft)) {
                message = context.getString(R.string.session_draft, draft);
            } else {
                String last = cursor.getString(cursor.getColumnIndex("lastmessage"));
                String owner = cursor.getString(cursor.getColumnIndex("lastmessage_owner"));
                if (last == null) {
                    last = "";
                }
                // In a room, the sender is put before the text through session_room_who_say; with
                // no sender, the text shows alone.
                if (participant != null && participant.contains("@jeconference") && !TextUtils.isEmpty(owner)) {
                    last = String.format(context.getString(R.string.session_room_who_say), owner, last);
                }
                message = last;
            }
            holder.messageView.setText(SmileyUtils.parseSmileySpans(context, message, 30));

            int unread = cursor.getInt(cursor.getColumnIndex("unread"));
            if (unread > 0) {
                holder.unreadView.setVisibility(View.VISIBLE);
                // Counts above 99 show as 99+: 150 shows 99+ and 7 shows 7.
                holder.unreadView.setText(unread > 99 ? "99+" : String.valueOf(unread));
            } else {
                // Hidden explicitly, since a recycled row may still show another session's count.
                holder.unreadView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Made once per row in newView and found again in bindView through the view tag, so each row's
     * views are looked up only once.
     */
    private static class ViewHolder {
        CircleImageView avatarView;
        TextView titleView;
        TextView timestampView;
        TextView messageView;
        TextView unreadView;
    }
}
