/*
 * Reuses AutoCompleteAdapter's matching and rows, but a tap starts a call to the picked phone
 * instead of filling an input box.
 */
package com.renlelia.qixin.ui.adapter;

import android.app.Activity;
import android.content.Intent;

import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.InCallActivity;

import java.util.List;

/**
 * Contacts matching the digits typed on the dial pad, one row per matching phone; a tap calls that
 * phone.
 */
public class PhoneCallListAdapter extends AutoCompleteAdapter {

    public PhoneCallListAdapter(Activity context, List<Vcard> vcards, IXmppConnection connection) {
        // No result cap (-1). The input box is null, which is only acceptable because onPick below
        // is overridden and never uses it.
        super(context, vcards, -1, null, connection);
    }

    @Override
    protected void onPick(Vcard vcard, PhoneNum phone) {
        // The call screen gets the action plus the number to dial, the card's nickname and its
        // jid.
        Intent intent = new Intent(mContext, InCallActivity.class);
        intent.setAction("make_call_action");
        intent.putExtra("makecall", phone.getPhoneNum());
        intent.putExtra("name", vcard.getNickName());
        intent.putExtra("participant", vcard.getJid());
        mContext.startActivity(intent);
    }
}
