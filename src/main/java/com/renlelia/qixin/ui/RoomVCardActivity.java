/*
 * Shows a group room's card: the room subject, description, member list with an online count, plus
 * buttons to text, conference with or chat with the room. onCreate binds to the core XMPP service.
 * Once it connects and the user is logged in, initOnService fetches the managers and the room
 * named by the "jid" extra, registers presence and avatar listeners and calls initView to fill the
 * views. Admin-only actions (add member, delete room, long-press remove) and quit-room are
 * confirmed in other activities. Their results come back through onActivityResult, which runs
 * MyAsyncTask off the UI thread and then returns to MainActivity. Listener callbacks arrive on
 * binder threads and are posted to mHandler, which refreshes the list and count on the UI thread.
 */
package com.renlelia.qixin.ui;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.service.Avatar;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.PresenceAdapter;
import com.renlelia.qixin.service.Room;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IAvatarListener;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IPresenceListener;
import com.renlelia.qixin.service.aidl.IRoomManager;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.adapter.RoomMemberListAdapter;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;
import com.renlelia.qixin.utils.Utils;
import com.renlelia.qixin.ui.dialog.ContextMenuDialog;
import com.renlelia.qixin.ui.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Most fields below stay null until initOnService runs after the service connects; the button and
 * list listeners that read them are only attached by initView, which runs after that point.
 */
public class RoomVCardActivity extends SherlockActivity {
    /**
     * Explicit component intent naming the core service by package and class; onCreate binds with
     * it through mServConn, and onDestroy unbinds the same connection.
     */
    private final static Intent XMPPSERVICE_INTENT = new Intent();
    static {
        XMPPSERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
                "com.renlelia.qixin.CoreService"));
    }
    private String TAG = "RoomVCardActivity";
    private final ServiceConnection mServConn = new MyServiceConnection();
    /**
     * Holds bindService's return value so onDestroy only unbinds after a successful bind; it stays
     * false when onCreate redirects to the welcome screen.
     */
    private boolean mBinded = false;
    private Button mSendMsgBtn = null;
    private Button mCreateConfBtn = null;
    private Button mStartChatBtn = null;
    private TextView mNameText = null;
    private TextView mSignText = null;
    private TextView mTotalText = null;
    private ListView mListView = null;

    private IXmppConnection mXmppConnection = null;
    private IContactManager mContactManager = null;
    private IConferenceManager mConferenceManager = null;
    private IVcardManager mVcardManager = null;
    private PresenceListener mPresenceListener = null;
    private AvatarUpdateListener mAvatarUpdateListener = null;
    private RoomMemberListAdapter mRoomMemberListAdapter = null;
    private IRoomManager mRoomManager = null;

    private Room mRoom = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * Admin first, then each room user the contact manager knows; adapter rows are built from this
     * same list, so a clicked row position indexes it directly.
     */
    private List<String> mListMember = null;
    /**
     * Room JID from the launching intent's "jid" extra; used to look up the room and as the chat
     * target, and null when the extra is absent.
     */
    private String mToJID = null;
    /**
     * Written by doInBackground on the worker thread and read by onPostExecute on the UI thread to
     * decide how to report the result.
     */
    private String mCmdType = null;
    /**
     * Set by the long-press dialog just before a "delete_member" task starts; doInBackground reads
     * it as the member to remove.
     */
    private String mDeleteMemJid = null;

    protected Resources mRes = null;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // When the service is not running, the user is sent to the welcome screen and no bind is
        // attempted, so mBinded stays false and the managers stay null.
        if (!JeApplication.isXmppServiceRunning(this)){
            Intent i = new Intent(this, WelcomeActivity.class);
            startActivity(i);
            finish();
        } else {
            setContentView(R.layout.roomcard);
            getSupportActionBar().setTitle(
                    getResources().getString(R.string.vcard));
            // BIND_AUTO_CREATE starts the service if needed; the rest of setup waits for
            // onServiceConnected.
            mBinded = bindService(XMPPSERVICE_INTENT, mServConn, BIND_AUTO_CREATE);
            mToJID = this.getIntent().getStringExtra("jid");
            mRes = getResources();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try{
            // Until the service connects mRoom is null, so only the quit item is added. The menu
            // is built again once it connects.
            // Short-circuiting keeps mXmppConnection from being touched while mRoom is null.
            if (mRoom != null && mRoom.getAdmin().equals(StringUtils.parseBareAddress(mXmppConnection.getXmppUser()))){
                // Item ids 100 and 101 are the ones onOptionsItemSelected handles; 101 means
                // delete for the admin and quit for others, and the handler checks admin status
                // again to pick which.
                menu.add(0, 100, 0, mRes.getString(R.string.add_member)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                menu.add(0, 101, 1, mRes.getString(R.string.delete_room)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else {
                menu.add(0, 101, 1, mRes.getString(R.string.quit_room)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        // Returning true displays the menu even when only the quit item was added, or when an
        // exception stopped it partway.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i = null;
        switch (item.getItemId()) {
            case 100:
                try {
                    // The room's selection state is reset in the contact manager and the room JID
                    // is marked before the picker opens. addMember later receives only the room
                    // JID, so the chosen members are not passed back through this activity.
                    mContactManager.clearCheckInRoom();
                    mContactManager.setCheckedVcard(mRoom.getJid());
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }

                i = new Intent(RoomVCardActivity.this, PickMemberActivity.class);
                // The same code 302 goes in as the picker type and as the request code that
                // onActivityResult matches.
                i.putExtra("pick_member_type", 302);
                i.putExtra("room_title", mRoom.getSubject());
                i.putExtra("room_desc", mRoom.getDescription());
                startActivityForResult(i, 302);
                break;
            case 101:
                i = new Intent(RoomVCardActivity.this, DialogActivity.class);
                try {
                    // The request_code extra matches the code passed to startActivityForResult, so
                    // a confirmed 20 deletes the room and a confirmed 21 quits it.
                    if (mRoom != null && mRoom.getAdmin().equals(StringUtils.parseBareAddress(mXmppConnection.getXmppUser()))){
                        i.putExtra("request_code", 20);
                        startActivityForResult(i, 20);
                    } else {
                        i.putExtra("request_code", 21);
                        startActivityForResult(i, 21);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case android.R.id.home:
            	finish();
            	break;
            default:
                break;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result intent means nothing is done; a missing "YES" extra defaults to false,
        // which also skips the action.
        if (data != null) {
            boolean yes = data.getBooleanExtra("YES", false);
            // Each confirmed case creates a new MyAsyncTask because an AsyncTask instance can be
            // executed only once.
            switch (requestCode) {
                case 302:
                    // Add the picked members to the room.
                    if (yes) {
                        MyAsyncTask task = new MyAsyncTask();
                        task.execute(new String[] { "add_member" });
                    }
                    break;
                case 20:
                    // Delete the room.
                    if (yes) {
                        MyAsyncTask task = new MyAsyncTask();
                        task.execute(new String[] { "delete_room" });
                    }
                    break;
                case 21:
                    // Quit the room.
                    if (yes) {
                        MyAsyncTask task = new MyAsyncTask();
                        task.execute(new String[] { "quit_room" });
                    }
                    break;
                default:
                    break;
            }
        }
    }
    /*
     * Initializes the views and their listeners.
     */
    private void initView() {
        // Requires mRoom, mContactManager and mXmppConnection to be set, which holds because
        // initOnService calls this only after fetching them.
        mNameText = (TextView) findViewById(R.id.nameText);
        mTotalText = (TextView) findViewById(R.id.totalPersonText);
        mSignText = (TextView) findViewById(R.id.signText);
        mListView = (ListView) findViewById(R.id.roomList);
        mNameText.setText(mRoom.getSubject());
        mSignText.setText(mRoom.getDescription());

        mListMember = new ArrayList<String>();
        // The admin is added unconditionally, users only when getContact returns non-null.
        // Example: admin A with users B and C, where only B is a known contact, gives [A, B] and a
        // total of 2.
        mListMember.add(mRoom.getAdmin());
        for(final String jid : mRoom.getUsers()){
            try {
                if (mContactManager.getContact(jid) != null){
                    mListMember.add(jid);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        mRoomMemberListAdapter = new RoomMemberListAdapter(this, mListMember, mXmppConnection);
        mListView.setAdapter(mRoomMemberListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into mListMember because the adapter wraps that list.
                startMemberVCard(mListMember.get(position));
            }
        });

        try {
            // The long-press listener is registered only when the current user's bare address
            // equals the room admin, so for other users long presses do nothing.
            if (mRoom != null && mRoom.getAdmin().equals(StringUtils.parseBareAddress(mXmppConnection.getXmppUser()))){
                mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        mPos = position;
                        final String jid = mListMember.get(mPos);
                        // The admin's own row returns false and opens no dialog. Any other row
                        // opens a one-item menu built from items, so dialog position 0 is the
                        // delete action.
                        if (!jid.equals(StringUtils.parseBareAddress(mRoom.getAdmin()))){
                            mDialog = new ContextMenuDialog(RoomVCardActivity.this, mListMember.get(position), items, 1);
                            mDialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener(){
                                @Override
                                public void clickItem(int pos, int resId) {
                                    switch(pos){
                                    case 0:
                                        mDeleteMemJid = jid;
                                        MyAsyncTask task = new MyAsyncTask();
                                        task.execute(new String[] { "delete_member" });
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            });
                            mDialog.show();
                            return true;
                        }
                        return false;
                    }
                });
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        mSendMsgBtn = (Button)findViewById(R.id.gstartmessage_Btn);
        mSendMsgBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                // A SENDTO intent with an smsto: URI opens the SMS composer addressed to every
                // collected number.
                intent.setAction("android.intent.action.SENDTO");
                String phones = "";
                // The separator goes after every number; for the one brand matched below a
                // semicolon is used instead.
                String splitStr = ",";
                // xiaomi use ";" split  numbers ,others use ","
                if(Build.BRAND.equalsIgnoreCase("xiaomi")){
                    splitStr = ";";
                }
                Log.d(TAG,"splitStr:"+splitStr+"BRAND:"+Build.BRAND);
                try {
                	Vcard v1;
                    // A non-admin texts the admin plus every room user except themselves. The
                    // admin instead texts either the one user's numbers, when the room has
                    // exactly one user, or every user in the room.
                    if(!mRoom.getAdmin().equals(StringUtils.parseBareAddress(mXmppConnection.getXmppUser()))){
                        v1 = mVcardManager.getVcard(mRoom.getAdmin());
                        // Only entries of type 1 with a non-empty number are kept, and one leading
                        // "0" is removed. For example "0123" is added as "123" followed by the
                        // separator.
                        for(PhoneNum c : v1.getPhoneList()){
                            if(c.getType() == 1
                            		&& c != null
                            		&& !c.getPhoneNum().equals("")){
                            	String m_phone = c.getPhoneNum();
                            	if(m_phone.startsWith("0")){
                            		m_phone = m_phone.substring(1);
                            	}
                                phones += m_phone + splitStr;
                            }
                        }
                        for( String jid : mRoom.getUsers()){
                            v1 = mVcardManager.getVcard(jid);
                            // The current user's own numbers are skipped, so a member does not
                            // text themselves.
                            if (!jid.equals(StringUtils.parseBareAddress(mXmppConnection.getXmppUser()))){
                                for(PhoneNum c : v1.getPhoneList()){
                                    if(c.getType() == 1
                                    		&& c != null
                                    		&& !c.getPhoneNum().equals("")){
                                    	String m_phone = c.getPhoneNum();
                                    	if(m_phone.startsWith("0")){
                                    		m_phone = m_phone.substring(1);
                                    	}
                                        phones += m_phone + splitStr;
                                    }
                                }
                            }
                        }
                    } else {
                        Log.d(TAG,"room size:"+mRoom.getUsers().size());
                        if(mRoom.getUsers().size() == 1 ){
                            v1 = mVcardManager.getVcard(mRoom.getUsers().get(0));
                            for(PhoneNum c : v1.getPhoneList()){
                                if(c.getType() == 1
                                		&& c != null
                                		&& !c.getPhoneNum().equals("")){
                                	String m_phone = c.getPhoneNum();
                                	if(m_phone.startsWith("0")){
                                		m_phone = m_phone.substring(1);
                                	}
                                    phones += m_phone + splitStr;
                                }
                            }
                        }else{
                            for( String jid : mRoom.getUsers()){
                                v1 = mVcardManager.getVcard(jid);
                                for(PhoneNum c : v1.getPhoneList()){
                                    if(c.getType() == 1
                                    		&& c != null
                                    		&& !c.getPhoneNum().equals("")){
                                    	String m_phone = c.getPhoneNum();
                                    	if(m_phone.startsWith("0")){
                                    		m_phone = m_phone.substring(1);
                                    	}
                                        phones += m_phone + splitStr;
                                    }
                                }
                            }
                        }
                    }
                    // The trailing separator is cut off before building the URI: "111,222,"
                    // becomes "smsto:111,222". When nothing was collected, no intent is started.
                    if(!"".equals(phones)){
                        Log.d(TAG,"phones:"+phones.substring(0, phones.length()-1));
                        intent.setData(Uri.parse("smsto:" + phones.substring(0, phones.length()-1)));
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mCreateConfBtn = (Button)findViewById(R.id.gstartconfrence_Btn);
        mCreateConfBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The limit counts only room users, not the admin; a room with 60 users shows the
                // limit toast and stays on this screen.
                if (mRoom.getUsers().size() <= 59){
                    try {
                        // Each vcard in the check list is first unmarked, then marked only if its
                        // JID is the admin's or one of the room users'. The admin match skips the
                        // user loop via continue.
                        mContactManager.clearCheckInConference();
                        for(Vcard v : mContactManager.getCheckList()){
                            v.setCheckInConference(false);
                            if (v.getJid().equals(mRoom.getAdmin())){
                                v.setCheckInConference(true);
                                continue;
                            }
                            for(final String jid : mRoom.getUsers()){
                                if(v.getJid().equals(jid)){
                                    v.setCheckInConference(true);
                                }
                            }
                        }
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }

                    // MainActivity is opened with the extra value 500, and this card is finished
                    // so back does not return to it.
                    Intent i = new Intent(RoomVCardActivity.this,MainActivity.class);
                    i.putExtra("main_new_intent", 500);
                    startActivity(i);
                    RoomVCardActivity.this.finish();
                } else{
                    Toast.makeText(RoomVCardActivity.this, mRes.getString(R.string.conf_member_limited), Toast.LENGTH_SHORT).show();
                }
            }
        });

        mStartChatBtn = (Button)findViewById(R.id.gstartchat_Btn);
        mStartChatBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // mToJID is null when the activity was started without a "jid" extra.
                if(mToJID == null){
                    Log.v(TAG, "mToJID is null");
                    return;
                }
                startChat(mToJID);
            }
        });
        // The count is written once here and refreshed afterwards by mHandler on each presence or
        // avatar change.
        mTotalText.setText(getOnLineNum());
    }

    /**
     * Runs one room command named by its first parameter: "delete_room", "quit_room", "add_member"
     * or "delete_member". Any other name leaves the result false.
     */
    class MyAsyncTask extends AsyncTask<String, Integer, Boolean> {
        /*
         * Shows a progress dialog that the back key cannot dismiss.
         */
        @Override
        protected void onPreExecute() {
            mProgressDialog = Utils.showProgressDialog(RoomVCardActivity.this,
                    RoomVCardActivity.this.getResources().getString(R.string.waiting));
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning true for the back key consumes it, so the dialog stays up until
                    // onPostExecute dismisses it.
                    return (keyCode == KeyEvent.KEYCODE_BACK);
                }
            });
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // params[0] must be present; every caller passes a one-element array.
            mCmdType = params[0];
            boolean result = false;
            try {
                if (mCmdType.equals("delete_room")){
                    result = mRoomManager.deleteRoom(mRoom.getJid());
                } else if (mCmdType.equals("quit_room")){
                    result = mRoomManager.quitRoom(mRoom.getJid());
                } else if (mCmdType.equals("add_member")){
                    result = mContactManager.addMember(mRoom.getJid());
                } else if (mCmdType.equals("delete_member")){
                    result = mRoomManager.deleteMember(mRoom.getJid(), mDeleteMemJid);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            return result;
        }
        /*
         * Reports the result and returns to the main screen.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The isShowing check avoids dismissing a dialog that is no longer shown.
            if(mProgressDialog.isShowing()) mProgressDialog.dismiss();
            if (result) {
                Toast.makeText(RoomVCardActivity.this, R.string.do_succ, Toast.LENGTH_SHORT).show();
                if (mCmdType.equals("delete_room")){
                } else if (mCmdType.equals("quit_room")){
                }
            } else {
                Toast.makeText(RoomVCardActivity.this, R.string.do_fail, Toast.LENGTH_SHORT).show();
            }
            // Success or failure, the user is sent to MainActivity and this card finishes, so it
            // is never redrawn after a command.
            Intent intent = new Intent(RoomVCardActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
    /*
     * Opens the vCard of a single member.
     */
    private void startMemberVCard(String jid){
        // The member's JID is passed under "jid" to the member card activity.
        Intent intent = new Intent(this, OfficeVcardActivity.class);
        intent.putExtra("jid", jid);
        startActivity(intent);
    }

    /*
     * Opens the room chat, unless jid is the current user.
     */
    private void startChat(String jid){
        try {
            // The current user's full address is reduced to its bare form before comparing with
            // jid. On RemoteException the check is skipped and the chat opens anyway.
            String myJid = mXmppConnection.getXmppUser();
            if (StringUtils.parseBareAddress(myJid).equals(jid)) {
                Toast.makeText(RoomVCardActivity.this, getResources().getString(R.string.cannot_chat_with_myself), Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, ChatActivity.class);
        // The chat target URI is built from mToJID and flagged as a room chat; the card finishes
        // so back does not return to it.
        intent.putExtra("isRoom", true);
        intent.setData(com.renlelia.qixin.service.Contact.makeXmppUri(mToJID));
        this.startActivity(intent);
        finish();
    }

    private class PresenceListener extends IPresenceListener.Stub{
        @Override
        public void onPresenceChanged(PresenceAdapter presence){
            // Runs on a binder thread, so instead of touching views it sends message 203 to
            // mHandler, which handles it on the main thread.
            Message msg = new Message();
            msg.what = 203;
            mHandler.sendMessage(msg);
        }
    }

    private class AvatarUpdateListener extends IAvatarListener.Stub {
        @Override
        public void onAvatarChange(String jid, String hash) {
        }

        @Override
        public void onAvatarChange2(Avatar avatar) {
            Message msg = new Message();
            msg.what = 203;
            mHandler.sendMessage(msg);
        }
    }
    /*
     * Connection to the XMPP service.
     */
    private final class MyServiceConnection implements ServiceConnection {
        public MyServiceConnection() {
            super();
        }
        /*
         * Returns to the welcome screen if not logged in, otherwise initializes.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder bindService) {
            try {
                // The connection comes from the bound core service. When not logged in, the user
                // is redirected and the return skips initOnService; a RemoteException skips the
                // check and initialisation still runs.
                mXmppConnection = ICoreService.Stub.asInterface(bindService).getXmppConnection();
                if (!mXmppConnection.isDidLogin()){
                    Intent i = new Intent(RoomVCardActivity.this, WelcomeActivity.class);
                    startActivity(i);
                    finish();
                    return;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            initOnService();
        }
        /*
         * Does nothing.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
        }

    }
    /*
     * Fetches the managers and the room, registers the listeners and
     * initializes the views.
     */
    private void initOnService() {
        try {
            mVcardManager = mXmppConnection.getVcardManager();
            mConferenceManager = mXmppConnection.getConferenceManager();
            mContactManager = mXmppConnection.getContactManager();
            mRoomManager = mXmppConnection.getRoomManager();
            // mRoom stays null if the room lookup fails, and the menu then keeps only the quit
            // item.
            mRoom = mRoomManager.getRoom(mToJID);
            mPresenceListener = new PresenceListener();
            mAvatarUpdateListener = new AvatarUpdateListener();
            // Both listeners registered here are removed again in onDestroy.
            mVcardManager.addAvatarListener(mAvatarUpdateListener);
            mContactManager.addPresenceListener(mPresenceListener);
            initView();
            // The menu was built before mRoom was known; build it again for the admin.
            supportInvalidateOptionsMenu();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    /*
     * Unregisters the listeners and unbinds the service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Listeners are removed only while still logged in. The NullPointerException catch
            // covers the path where the service never connected and mXmppConnection is still null.
            if (mXmppConnection.isDidLogin()) {
                mVcardManager.removeAvatarListener(mAvatarUpdateListener);
                mContactManager.removePresenceListener(mPresenceListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Unbinds only when onCreate's bind succeeded; unbinding an unbound connection would
        // throw.
        if (mBinded){
            unbindService(mServConn);
        }
    }

    private String getOnLineNum(){
        // Counts offline members; a member with no contact entry, such as an admin who is not a
        // contact, is treated as status 0 and counted offline.
        int offAdjust = 0;
        for(String jid : mListMember){
            try {
                Contact contact = mContactManager.getContact(jid);
                int status = (contact == null) ? 0 : contact.getStatus();
                // Statuses 100, 400 and 0 count as offline
                if(status == 100
                		|| status == 400
                		||status == 0){
                    offAdjust ++;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // The total includes the admin. Example: three members with one at status 400 gives "2/3".
        int entrant = mListMember.size();
        return (entrant - offAdjust) + "/" + entrant;
    }
    /*
     * Refreshes the member list and the online count.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 203 is the only message sent, by both listeners, so all refreshes go through this
            // branch on the main thread.
            switch (msg.what) {
                case 203:
                    mRoomMemberListAdapter.notifyDataSetChanged();
                    mTotalText.setText(getOnLineNum());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Position of the last long-pressed row, set before the delete dialog opens.
     */
    int mPos;
    /**
     * The delete dialog currently shown, replaced on each long press.
     */
    ContextMenuDialog mDialog;
    /**
     * One entry, so the dialog's position 0 is the only action clickItem handles.
     */
    int[] items = new int[] { R.string.delete_member};
}
