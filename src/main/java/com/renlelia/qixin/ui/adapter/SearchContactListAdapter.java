/*
 * Lists vcards from a list the caller owns and keeps filling. The adapter reads that list live on
 * every getCount and getView, so after refilling it the caller must call notifyDataSetChanged or
 * setFilterNumber. For each row, getView picks a number through matchedNumber using the current
 * filter, then marks the filter digits inside that number. The avatar is reset to the default and
 * then loaded by the shared ImageLoader through the core service.
 */
package com.renlelia.qixin.ui.adapter;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.enhancedimageloader.ImageLoader;
import com.renlelia.qixin.service.AvatarBitmap;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.widget.AvatarView;

import java.util.List;

/**
 * Contacts whose numbers hold the digits typed on the dial pad: avatar, name and the matching
 * number with the typed digits in red. The list is the caller's own and is refilled in place;
 * setFilterNumber redraws it.
 */
public class SearchContactListAdapter extends BaseAdapter {

    private final Activity mActivity;
    /**
     * Held as given rather than copied, so changes the caller makes show on the next redraw.
     */
    private final List<Vcard> mVcards;
    private final ICoreService mCoreService;
    private final ImageLoader mImageLoader = ImageLoader.getInstance();
    private String mFilterNumber = "";

    public SearchContactListAdapter(Activity activity, List<Vcard> vcards, ICoreService coreService) {
        mActivity = activity;
        mVcards = vcards;
        mCoreService = coreService;
    }

    public void setFilterNumber(String number) {
        // Null is stored as "", which turns matching and highlighting off, so later code never
        // needs a null check.
        mFilterNumber = number == null ? "" : number;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mVcards.size();
    }

    @Override
    public Object getItem(int position) {
        return mVcards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row keeps its views; only a null convertView is inflated.
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.contact_search_list_item, null);
        }
        AvatarView avatar = (AvatarView) convertView.findViewById(R.id.headImage);
        TextView name = (TextView) convertView.findViewById(R.id.nameText);
        TextView number = (TextView) convertView.findViewById(R.id.markText);

        Vcard vcard = mVcards.get(position);
        name.setText(vcard.getNickName());
        String matched = matchedNumber(vcard);
        // The value is -1 when nothing is typed, or when matchedNumber fell back to a number
        // without the digits; in both cases the plain number is shown.
        int at = TextUtils.isEmpty(mFilterNumber) ? -1 : matched.indexOf(mFilterNumber);
        if (at < 0) {
            number.setText(matched);
        } else {
            // With number 13812345678 and filter 1234, at is 3 and the text becomes 138, a red
            // 1234, then 5678. Each piece is HTML-escaped so its characters are not read as
            // markup.
            number.setText(Html.fromHtml(TextUtils.htmlEncode(matched.substring(0, at))
                    + "<font color='#E00000'>" + TextUtils.htmlEncode(mFilterNumber) + "</font>"
                    + TextUtils.htmlEncode(matched.substring(at + mFilterNumber.length()))));
        }
        // Reset first so a recycled row does not keep the previous contact's picture while the new
        // one loads.
        avatar.setDefaultAvatar();
        mImageLoader.loadAndDisplayImage(mActivity, avatar, new AvatarBitmap(vcard.getJid()), mCoreService);
        return convertView;
    }

    /** The first number of the card holding the typed digits, else its first number, else "". */
    private String matchedNumber(Vcard vcard) {
        String first = null;
        for (PhoneNum phone : vcard.getPhoneList()) {
            String num = phone.getPhoneNum();
            if (TextUtils.isEmpty(num)) {
                continue;
            }
            // With phones "", "555" and "91234", filter 123 returns 91234 and filter 7 returns
            // 555, the first non-empty number. A card with no usable number yields "".
            if (!TextUtils.isEmpty(mFilterNumber) && num.contains(mFilterNumber)) {
                return num;
            }
            if (first == null) {
                first = num;
            }
        }
        return first == null ? "" : first;
    }
}
