/*
 * Has no UI of its own. If the core service runs, it binds; once connected, it resets the shared
 * pick list to hold only the user's bare jid, opens PickMemberActivity in room mode with the
 * user's nickname as admin_name, and finishes. Without a running service it sends the user to
 * WelcomeActivity instead.
 */
package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.PickContact;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;

import org.jivesoftware.smack.util.StringUtils;

/**
 * First step of creating a group from the messages screen: the pick list is started with the user
 * as the room's admin, then the member picker (room mode) takes over and creates the room.
 */
public class CreateRoomStep1Activity extends JeActivity {

    private static final Intent CORE_SERVICE_INTENT = new Intent();
    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
    }

    /**
     * True only if bindService succeeded, so onDestroy unbinds only a real binding.
     */
    private boolean mBinded;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ICoreService coreService = ICoreService.Stub.asInterface(service);
            try {
                // parseBareAddress drops the resource, so "user@host/phone" becomes "user@host".
                String adminJid = StringUtils.parseBareAddress(coreService.getXmppConnection().getXmppUser());
                IContactManager contactManager = coreService.getContactManager();
                // Cleared first, so picks left from an earlier session do not carry into the new
                // room.
                contactManager.getPickList().clearPickList();
                contactManager.getPickList().addPickedContact(new PickContact(adminJid, false));
                Intent pickMemberIntent = new Intent(CreateRoomStep1Activity.this, PickMemberActivity.class);
                pickMemberIntent.putExtra("pick_member_type", PickMemberActivity.PICK_MEMBER_FOR_ROOM);
                pickMemberIntent.putExtra("admin_name",
                        VcardHelper.getHelperInstance(CreateRoomStep1Activity.this).getNickNameByJid(adminJid));
                startActivity(pickMemberIntent);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Runs after the try as well, so a RemoteException still closes this screen, but
            // without starting the picker.
            finish();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!JeApplication.isCoreServiceRunning(this)) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        } else {
            // BIND_AUTO_CREATE would create the service if needed, although onCreate binds only
            // after seeing that it is running.
            mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onDestroy() {
        if (mBinded) {
            unbindService(mServiceConnection);
            mBinded = false;
        }
        super.onDestroy();
    }

    @Override
    protected void initActionBar() {
    }

    @Override
    protected void initViews() {
    }
}
