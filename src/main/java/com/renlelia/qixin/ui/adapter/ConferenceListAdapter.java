/*
 * Shows conferences as rows with a title and a status, plus a start-time description for appointed
 * ones; tapping a row or its button opens ConfOperationActivity for that conference. The list
 * comes from the constructor, and changeCursor refills it in place from the conferences table's
 * columns. When the core service reports a current SIP call, a tap first shows a confirm dialog:
 * "yes" hangs up that call and then opens the activity, "no" dismisses the dialog.
 * changeConfDialog holds the last dialog shown so its "no" button can dismiss it.
 */
package com.renlelia.qixin.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.DialogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ConferenceListAdapter extends BaseAdapter {
    private Activity mContext;
    /**
     * The constructor replaces this with the caller's list, so changeCursor and onDestroy clear
     * the caller's list object too.
     */
    private List<Conference> mConferences = new ArrayList<Conference>();
    /**
     * 24-hour clock, used for the start time of appointed conferences.
     */
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    private ICoreService mCoreService;
    /**
     * Shared by all rows; each tap during a call overwrites it with the new dialog.
     */
    private Dialog changeConfDialog = null;

    public ConferenceListAdapter(Activity context, List<Conference> confs, ICoreService coreService) {
        mContext = context;
        mConferences = confs;
        mCoreService = coreService;
    }

    /**
     * Shows the conferences of the cursor's rows (the conferences table) in place of the list's
     * contents; null empties it. The cursor stays its owner's.
     */
    public void changeCursor(Cursor cursor) {
        mConferences.clear();
        // The loop runs only when the cursor is non-null and has a first row, and moves one row
        // per pass until moveToNext fails; a null or empty cursor leaves the list empty.
        for (boolean row = cursor != null && cursor.moveToFirst(); row; row = cursor.moveToNext()) {
            Conference conference = new Conference();
            conference.setConfTitle(cursor.getString(cursor.getColumnIndex("conftitle")));
            conference.setStartTime(cursor.getString(cursor.getColumnIndex("starttime")));
            conference.setEndTime(cursor.getString(cursor.getColumnIndex("endtime")));
            conference.setChairMan(cursor.getString(cursor.getColumnIndex("chairman")));
            conference.setAvatarId(cursor.getString(cursor.getColumnIndex("conf_avatar")));
            conference.setLocalConfSerial(cursor.getString(cursor.getColumnIndex("confserial")));
            conference.setConfSerial(cursor.getString(cursor.getColumnIndex("server_confserial")));
            conference.setStatus(cursor.getInt(cursor.getColumnIndex("conf_status")));
            conference.setConfId(cursor.getString(cursor.getColumnIndex("conf_id")));
            mConferences.add(conference);
        }
        notifyDataSetChanged();
    }

    /**
     * Empties the list so its conferences aren't held after the screen closes.
     */
    public void onDestroy() {
        mConferences.clear();
    }

    @Override
    public int getCount() {
        return mConferences.size();
    }

    @Override
    public Object getItem(int position) {
        return mConferences.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View convertViewTemp = convertView;
        LayoutInflater mInflater = mContext.getLayoutInflater();
        final ViewHolder holder;
        if (null == convertViewTemp) {
            holder = new ViewHolder();
            convertViewTemp = mInflater.inflate(R.layout.conference_section_list_item, null);
            holder.confTitle = (TextView) convertViewTemp.findViewById(R.id.conference_title);
            holder.confStatus = (TextView) convertViewTemp.findViewById(R.id.conference_status);
            holder.confDesc = (TextView) convertViewTemp.findViewById(R.id.conference_desc);
            holder.confBtn = (ImageButton) convertViewTemp.findViewById(R.id.conference_button);
            convertViewTemp.setTag(holder);
        } else {
            holder = (ViewHolder) convertViewTemp.getTag();
        }

        // The start time is stored as epoch milliseconds in a string; a null or unparsable value
        // throws NumberFormatException and falls back to the current time.
        final Conference conference = mConferences.get(position);
        Date mStartTimeStamp = null;
        try {
            mStartTimeStamp = new Date(Long.parseLong(conference.getStartTime()));
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            mStartTimeStamp = new Date(new Date().getTime());
        }
        String timeStampFriendly = DateUtils.getFriendlyTimeStringByDate(mContext, mStartTimeStamp);
        holder.confTitle.setText(conference.getConfTitle());
        // type 1: running, type 5: appointed
        if (conference.getType() == 1) {
            holder.confStatus.setTextColor(mContext.getResources().getColor(R.color.red));
            holder.confStatus.setText(mContext.getResources().getString(R.string.conf_running));
            holder.confDesc.setVisibility(View.GONE);
        } else if (conference.getType() == 5) {
            holder.confStatus.setTextColor(mContext.getResources().getColor(R.color.green));
            holder.confStatus.setText(mContext.getResources().getString(R.string.conf_appointing));
            holder.confDesc.setVisibility(View.VISIBLE);
            holder.confDesc.setText(String.format(mContext.getResources().getString(R.string.conf_appoint_desc), timeStampFriendly + " " + mSimpleDateFormat.format(mStartTimeStamp)));
        }
        // A tap anywhere on the row runs the button's handler, so both paths behave the same.
        convertViewTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.confBtn.callOnClick();
            }
        });
        holder.confBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A current call exists only when the SIP phone manager and its current call
                    // are both non-null; otherwise the conference opens directly.
                    if (mCoreService.getSipPhoneManager() != null && mCoreService.getSipPhoneManager().getCurrentCall() != null) {
                        int tempCid = mCoreService.getSipPhoneManager().getCurrentCall().getCid();
                        // The call id is copied into a final local so the "yes" handler can hang
                        // up the same call later.
                        final int currentCid = tempCid;
                        changeConfDialog = DialogUtils.showCommonDialog(mContext,
                                null,
                                mContext.getResources().getString(R.string.conf_change_tips),
                                mContext.getResources().getString(R.string.no),
                                mContext.getResources().getString(R.string.yes),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (changeConfDialog != null && changeConfDialog.isShowing()) {
                                            changeConfDialog.dismiss();
                                        }
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // The running call is hung up before the conference
                                            // screen starts; a RemoteException here is printed and
                                            // the screen is not opened.
                                            mCoreService.getSipPhoneManager().hangupCall(currentCid);
                                            Intent intent = new Intent(mContext, ConfOperationActivity.class);
                                            intent.putExtra("view_flag", 0);
                                            intent.putExtra("conf_serial", conference.getConfSerial());
                                            intent.putExtra("conf_id", conference.getConfId());
                                            intent.putExtra("conference", conference);
                                            mContext.startActivity(intent);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                    } else {
                        // view_flag 0, both conference identifiers and the whole Conference object
                        // are passed, the same extras as after a confirmed hang-up.
                        Intent intent = new Intent(mContext, ConfOperationActivity.class);
                        intent.putExtra("view_flag", 0);
                        intent.putExtra("conf_serial", conference.getConfSerial());
                        intent.putExtra("conf_id", conference.getConfId());
                        intent.putExtra("conference", conference);
                        mContext.startActivity(intent);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        return convertViewTemp;
    }

    public class ViewHolder {
        public TextView confTitle;
        public TextView confStatus;
        public TextView confDesc;
        public ImageButton confBtn;
    }

}
