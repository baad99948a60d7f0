/*
 * Filtering adapter over a fixed list of cards. getFilter builds a Filter once: performFiltering
 * walks the cards, collects {Vcard, PhoneNum} pairs that match and caps them at mLimit, and
 * publishResults replaces mResults and refreshes the list. getView shows each pair, and a tap goes
 * to onPick, which subclasses can override to act instead of filling the input.
 */
package com.renlelia.qixin.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IXmppConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Search results for a typed name or number: one row per phone of the given cards whose number
 * contains the text, or every phone of a card whose name contains it. A tap puts the row's number
 * into the input box, ready to be added. limit caps the rows, -1 for no cap.
 */
public class AutoCompleteAdapter extends BaseAdapter implements Filterable {

    protected final Activity mContext;
    private final List<Vcard> mVcards;
    private final int mLimit;
    private final EditText mInput;
    /**
     * Each entry is a pair {Vcard, PhoneNum}; getView reads index 0 as the card and index 1 as the
     * phone.
     */
    private final List<Object[]> mResults = new ArrayList<Object[]>();
    private Filter mFilter;

    public AutoCompleteAdapter(Activity context, List<Vcard> vcards, int limit, EditText input,
            IXmppConnection connection) {
        mContext = context;
        // A null card list becomes an empty one, so filtering simply finds nothing.
        mVcards = vcards != null ? vcards : new ArrayList<Vcard>();
        mLimit = limit;
        mInput = input;
    }

    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public Object getItem(int position) {
        return mResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mContext.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        final Vcard vcard = (Vcard) mResults.get(position)[0];
        final PhoneNum phone = (PhoneNum) mResults.get(position)[1];
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(vcard.getNickName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(phone.getPhoneNum());
        // The listener is set again on every bind because recycled row views would otherwise keep
        // an earlier row's card and phone.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPick(vcard, phone);
            }
        });
        return convertView;
    }

    /** A row was tapped. */
    protected void onPick(Vcard vcard, PhoneNum phone) {
        mInput.setText(phone.getPhoneNum());
        // Moves the cursor to the end of the inserted number.
        mInput.setSelection(mInput.getText().length());
    }

    @Override
    public Filter getFilter() {
        // Created on first use and reused for every later filter call.
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // The key is lowercased for name matching; numbers are compared with the same
                    // key, which leaves digits unchanged. An empty or null key matches nothing, so
                    // the results become empty.
                    String key = constraint == null ? "" : constraint.toString().toLowerCase();
                    List<Object[]> found = new ArrayList<Object[]>();
                    for (Vcard v : mVcards) {
                        String name = v.getNickName();
                        // A name match adds every non-empty phone of that card, whatever the
                        // numbers contain.
                        boolean nameMatches = key.length() > 0 && name != null && name.toLowerCase().contains(key);
                        for (PhoneNum p : v.getPhoneList()) {
                            String num = p.getPhoneNum();
                            // Phones with an empty number are never listed, even when the name
                            // matches.
                            if (num == null || num.length() == 0) {
                                continue;
                            }
                            if (nameMatches || (key.length() > 0 && num.contains(key))) {
                                found.add(new Object[]{v, p});
                            }
                        }
                        // The cap is checked only after a whole card has been scanned, so one card
                        // can push the list past mLimit. The trim below corrects this.
                        if (mLimit >= 0 && found.size() >= mLimit) {
                            break;
                        }
                    }
                    // For example, with mLimit 2 and a first card holding 3 matching phones, found
                    // reaches 3, the loop breaks, and the list is cut to the first 2.
                    if (mLimit >= 0 && found.size() > mLimit) {
                        found = new ArrayList<Object[]>(found.subList(0, mLimit));
                    }
                    FilterResults results = new FilterResults();
                    results.values = found;
                    results.count = found.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    mResults.clear();
                    // The values always come from performFiltering above, which stores a List of
                    // Object[] pairs.
                    mResults.addAll((List<Object[]>) results.values);
                    notifyDataSetChanged();
                }
            };
        }
        return mFilter;
    }
}
