/*
 * Binds each row of a call-log cursor to a call_user_details row that shows the date, weekday,
 * time of day, direction and duration of a call. newView inflates the row once and caches its
 * views in a ViewHolder tag, along with a separately inflated call menu view that is held in the
 * holder but not attached to the row. bindView then fills the cached views on every bind, recycled
 * rows included. The date formats are static, shared by all instances, and use the device's
 * default time zone.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.utils.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 通话详情列表适配器
 *
 */
public class CallDetailsAdapter extends CursorAdapter {
    /**
     * Holds the holder of whichever view was bound last; it is overwritten at the start of each
     * bindView and read only within that call.
     */
    private ViewHolder mViewHolder = null;
    /**
     * Formats the minutes and seconds of a millisecond count for durations under one hour; 125000
     * ms gives 02分05秒, and whole-hour time zone offsets do not change these fields.
     */
    private static DateFormat mSimpleDateFormat = new SimpleDateFormat("mm分ss秒", Locale.ENGLISH);
    private static DateFormat mSimpleDateFormat2 = new SimpleDateFormat("HH时mm分ss秒", Locale.ENGLISH);
    private LayoutInflater mInflater;

    /** 时间格式1 */
    public static DateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    /** 日期格式1（M月d日） */
    public static DateFormat dateFormater1 = new SimpleDateFormat("M月d日", Locale.ENGLISH);
    /** 时间格式（HH:mm） */
    private static DateFormat dateFormat2 = new SimpleDateFormat("HH:mm", Locale.ENGLISH);


    /**
     * Starts with no cursor and flags 0, so no content observer is registered and rows appear only
     * once a cursor is supplied.
     */
    public CallDetailsAdapter(Context context) {
        super(context, null, 0);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor currentItem, ViewGroup parent) {
        View rtn = mInflater.inflate(R.layout.call_user_details, null);
        ViewHolder holder = new ViewHolder();
        // The menu is inflated with the bind context's inflater, separately from the row, and is
        // never added to rtn; only its three option layouts are looked up.
        holder.mCallMenuView = LayoutInflater.from(context).inflate(R.layout.call_menu_layout, null);
        //打开企信电话
        holder.mQiXinCallLayout = (LinearLayout) holder.mCallMenuView.findViewById(R.id.menu_qixin_call);
        //打开普通电话
        holder.mGSMCallLayout = (LinearLayout) holder.mCallMenuView.findViewById(R.id.menu_gsm_call);
        //取消按钮
        holder.mCanceLayout = (LinearLayout) holder.mCallMenuView.findViewById(R.id.menu_cancel);
        //设置详情
        holder.mDetailsLayout = (LinearLayout) rtn.findViewById(R.id.details_layout);

        holder.mCallDate = (TextView) rtn.findViewById(R.id.call_date);
        holder.mCallForms = (TextView) rtn.findViewById(R.id.call_forms);
        holder.mCallType = (ImageView) rtn.findViewById(R.id.call_type);
        holder.mCallLen = (TextView) rtn.findViewById(R.id.call_len);
        holder.mCallDay = (TextView) rtn.findViewById(R.id.call_day);
        holder.mCallTime = (TextView) rtn.findViewById(R.id.call_time);

        rtn.setTag(holder);
        return rtn;
    }

    @Override
    public void bindView(View convertView, Context context, Cursor currentItem) {
        mViewHolder = (ViewHolder) convertView.getTag();

        final String jid = currentItem.getString(currentItem.getColumnIndex("call_jid"));
        //通话日期
        final String date = currentItem.getString(currentItem.getColumnIndex("call_date"));
        //通话类型
        final int type = currentItem.getInt(currentItem.getColumnIndex("call_type"));
        //通话时长
        final String dur = currentItem.getString(currentItem.getColumnIndex("call_duration"));
        //通话号码
        final String num = currentItem.getString(currentItem.getColumnIndex("call_num"));
        final String callName = currentItem.getString(currentItem.getColumnIndex("call_name"));

        // call_date is epoch milliseconds stored as text; a null or non-numeric value makes
        // Long.valueOf throw NumberFormatException.
        Date d = new Date(Long.valueOf(date));
        String str = dateFormater1.format(d).toString();

        //设置日期
        mViewHolder.mCallDate.setText(str);
        //设置星期几
        mViewHolder.mCallDay.setText(DateUtils.getWeekOfDate(context, d));
        //设置时间到分钟
        mViewHolder.mCallTime.setText(dateFormat2.format(d));
        String seconds = "";
        //如果通话时长为空
        if (TextUtils.isEmpty(dur)) {
            // An empty duration is shown as 00分00秒.
            seconds = mSimpleDateFormat.format(new Date(0));
        } else {
            // 一小时及以上显示时分秒
            if (Long.valueOf(dur) >= 3600000L) {
                // HH is rendered in the default time zone, so the raw offset is subtracted first:
                // for 3725000 ms in a UTC+8 zone, 3725000 - 28800000 formats back to 01时02分05秒.
                // The hour field covers only 0 to 23.
                seconds = mSimpleDateFormat2.format(new Date(Long.valueOf(dur) - TimeZone.getDefault().getRawOffset()));
            } else {
                seconds = mSimpleDateFormat.format(new Date(Long.valueOf(dur)));
            }
        }

        // Types 2 and 3 both show as incoming, 1 as outgoing, and 4 as missed with no length; any
        // other type leaves these three views as they were last bound.
        switch (type) {
            case 2:
            case 3:
                mViewHolder.mCallForms.setText(R.string.incoming_call);//呼入
                mViewHolder.mCallType.setBackgroundResource(R.drawable.call_in);
                mViewHolder.mCallLen.setText(String.format(convertView.getResources().getString(R.string.call_len), seconds));
                break;
            case 1:
                mViewHolder.mCallForms.setText(R.string.calling_out);//呼出
                mViewHolder.mCallType.setBackgroundResource(R.drawable.call_out);
                mViewHolder.mCallLen.setText(String.format(convertView.getResources().getString(R.string.call_len), seconds));
                break;
            case 4:
                mViewHolder.mCallForms.setText(R.string.calllog_miss);//未接
                mViewHolder.mCallType.setBackgroundResource(R.drawable.call_miss);
                mViewHolder.mCallLen.setText(null);
                break;
        }

    }

    private static class ViewHolder {
        public LinearLayout mCallLayout;
        //通话日期
        public TextView mCallDate;
        //通话形式
        public TextView mCallForms;
        //通话类型
        public ImageView mCallType;
        //通话时长
        public TextView mCallLen;
        //星期几
        public TextView mCallDay;
        //通话时间
        public TextView mCallTime;
        //通话号码
        public TextView mCallNum;

        //通话菜单布局
        public  View mCallMenuView;
        //企信电话
        public  LinearLayout mQiXinCallLayout;
        //普通电话
        public  LinearLayout mGSMCallLayout;
        //取消按钮
        public  LinearLayout mCanceLayout;

        //设置详情布局
        public LinearLayout mDetailsLayout;
    }

}
