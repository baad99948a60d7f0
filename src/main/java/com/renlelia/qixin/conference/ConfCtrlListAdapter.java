/*
 * Fills each row from the shared member list. Only while mInConference is set does it turn the
 * first checked phone's status and role into avatar codes, and whether XMPP is connected picks
 * which AvatarView overload receives them. onStartConf and onEndConf only flip the flag, so rows
 * change on the next notifyDataSetChanged.
 */
package com.renlelia.qixin.conference;

import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.widget.AvatarView;

import java.util.List;

/**
 * Member rows of ConferenceControllerFragment: each member's name and the phones picked for the
 * conference. While a conference runs, the avatar shows the state of the member's first picked
 * phone. The list is the fragment's own, so its changes show after notifyDataSetChanged.
 */
public class ConfCtrlListAdapter extends BaseAdapter {

    private final ConferenceControllerFragment mFragment;
    private final List<ConfMemberInfo> mListMember;
    private final IXmppConnection mXmppConnection;
    private boolean mInConference = false;

    public ConfCtrlListAdapter(ConferenceControllerFragment fragment, List<ConfMemberInfo> list,
            IXmppConnection connection) {
        mFragment = fragment;
        mListMember = list;
        mXmppConnection = connection;
    }

    public void onStartConf() {
        mInConference = true;
    }

    public void onEndConf() {
        mInConference = false;
    }

    @Override
    public int getCount() {
        return mListMember.size();
    }

    @Override
    public Object getItem(int position) {
        return mListMember.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The button rows are hidden only at inflation; recycled rows arrive with them already
        // hidden.
        if (convertView == null) {
            // The row is inflated without a parent, so the layout root's layout params are dropped
            // and the ListView supplies its own.
            convertView = mFragment.getActivity().getLayoutInflater().inflate(R.layout.conf_ctrl_item_layout, null);
            convertView.findViewById(R.id.conf_ctrl_host_calling_btn_layout).setVisibility(View.GONE);
            convertView.findViewById(R.id.conf_member_ctrl_btn_layout).setVisibility(View.GONE);
        }
        ConfMemberInfo info = mListMember.get(position);
        List<PhoneNum> phones = info.getVCard().getCheckedPhoneList();
        // Checked phones 100 and 200 become "100,200"; with no checked phones the text is empty.
        StringBuilder numbers = new StringBuilder();
        for (PhoneNum p : phones) {
            if (numbers.length() > 0) {
                numbers.append(',');
            }
            numbers.append(p.getPhoneNum());
        }
        ((TextView) convertView.findViewById(R.id.conf_ctrl_name_text)).setText(info.getVCard().getNickName());
        ((TextView) convertView.findViewById(R.id.conf_ctrl_phone_text)).setText(numbers.toString());
        ((TextView) convertView.findViewById(R.id.conf_ctrl_department_text)).setText("");

        // Phone status 1 (left), 2 (ringing) and 3 (talking) map to the avatar's 16, 32 and 48;
        // role 0 (muted) to 64.
        int status = -1;
        int role = -1;
        // Outside a conference, or with no checked phone, status and role stay -1.
        if (mInConference && !phones.isEmpty()) {
            // Only the first checked phone counts; a status outside 1 to 3 leaves -1.
            switch (phones.get(0).getStatus()) {
            case 1:
                status = 16;
                break;
            case 2:
                status = 32;
                break;
            case 3:
                status = 48;
                break;
            }
            // Any non-zero role passes through unchanged, so 1 stays 1.
            role = phones.get(0).getRole() == 0 ? 64 : phones.get(0).getRole();
        }
        AvatarView avatar = (AvatarView) convertView.findViewById(R.id.conf_ctrl_avatar_image);
        boolean connected = false;
        try {
            // A null connection or a failed remote call leaves connected false, so only the status
            // is shown.
            connected = mXmppConnection != null && mXmppConnection.isConnected();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (connected) {
            // When connected, the avatar also gets the role code, so a muted member who is talking
            // gets status 48 and role 64.
            avatar.setDefaultAvatar(status, role);
        } else {
            avatar.setDefaultAvatar(status);
        }
        return convertView;
    }
}
