/*
 * List adapter for a room's members, kept as a list of jids. For each row, getView reads the
 * nickname and avatar URL from VcardHelper, and the presence status from the contact manager on
 * the XMPP connection. The first entry gets the admin mark. Rows show "name (status)" plus an
 * avatar that has a generated fallback.
 */
package com.renlelia.qixin.ui.adapter;

import android.app.Activity;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.Utils;

import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Members of a room card, one jid per row: avatar, name and presence. The first entry is the
 * room admin and carries the mark.
 */
public class RoomMemberListAdapter extends BaseAdapter {

    private final Activity mActivity;
    private final List<String> mMembers;
    /**
     * Only used for the contact lookup; the status falls back to 0 if that call fails.
     */
    private final IXmppConnection mXmppConnection;

    public RoomMemberListAdapter(Activity activity, List<String> members, IXmppConnection xmppConnection) {
        mActivity = activity;
        mMembers = members;
        mXmppConnection = xmppConnection;
    }

    @Override
    public int getCount() {
        return mMembers.size();
    }

    @Override
    public Object getItem(int position) {
        return mMembers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.chat_member_item, null);
        }
        TextView nameView = (TextView) convertView.findViewById(R.id.member_name);
        ImageView avatarView = (ImageView) convertView.findViewById(R.id.member_avatar);
        // The delete button is always hidden, because this list only displays members.
        convertView.findViewById(R.id.member_del_btn).setVisibility(View.GONE);
        // Set on every bind, so a recycled row that was once position 0 loses the mark.
        convertView.findViewById(R.id.status_image).setVisibility(position == 0 ? View.VISIBLE : View.GONE);

        // The jid is cut to its bare form so that the vcard and contact lookups use the account
        // address without a resource. For example, u1@host/phone becomes u1@host.
        String jid = StringUtils.parseBareAddress(mMembers.get(position));
        VcardHelper vcardHelper = VcardHelper.getHelperInstance(mActivity);
        String name = vcardHelper.getNickNameByJid(jid);
        if (TextUtils.isEmpty(name)) {
            // With no nickname stored, the local part of the jid is used instead, so u1@host shows
            // as u1.
            name = StringUtils.parseName(jid);
        }
        // 0 is used when the contact is unknown or the remote call fails.
        int status = 0;
        try {
            Contact contact = mXmppConnection.getContactManager().getContact(jid);
            if (contact != null) {
                status = contact.getStatus();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The status number is turned into text by Utils.getStatusString and shown in brackets
        // after the name.
        nameView.setText(name + " (" + Utils.getStatusString(mActivity, status) + ")");
        // The default drawable, built from the jid and name, is passed along with the stored
        // avatar URL.
        GlideImageLoader.loadAvaterImage(mActivity, avatarView,
                DefaultResourceFactorys.getDefaultAvaterDrawable(mActivity, jid, name),
                vcardHelper.getAvatarUrlByJid(jid));
        return convertView;
    }
}
