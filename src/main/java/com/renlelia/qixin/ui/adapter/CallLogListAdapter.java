/*
 * List adapter over the caller's list of calls. It keeps a reference to that list, not a copy, so
 * the caller edits the list and then calls notifyDataSetChanged. Each row shows the call's number
 * as its name and the call's date.
 */
package com.renlelia.qixin.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.service.SipPhoneCall;

import java.util.List;

/**
 * The dial-pad screen's call history: the called number and the time of each call, from the
 * caller's own list (changes show after notifyDataSetChanged).
 */
public class CallLogListAdapter extends BaseAdapter {

    private final Activity mContext;
    private final List<SipPhoneCall> mCalls;

    public CallLogListAdapter(Activity context, List<SipPhoneCall> calls) {
        mContext = context;
        // The list is stored as passed; the caller must keep it non-null, because getCount reads
        // its size.
        mCalls = calls;
    }

    @Override
    public int getCount() {
        return mCalls.size();
    }

    @Override
    public Object getItem(int position) {
        return mCalls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mContext.getLayoutInflater().inflate(R.layout.call_log_list_item, parent, false);
            // These views are hidden only when a row is first inflated; recycled rows keep them
            // hidden because nothing here shows them again.
            convertView.findViewById(R.id.button_info).setVisibility(View.GONE);
            convertView.findViewById(R.id.call_count).setVisibility(View.GONE);
        }
        // The number goes into the name slot, since this list shows no contact name.
        SipPhoneCall call = mCalls.get(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(call.getNum());
        ((TextView) convertView.findViewById(R.id.call_count_and_date)).setText(call.getDate());
        return convertView;
    }
}
