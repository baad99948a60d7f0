/*
 * Holds public references to the child views of one chat message row, from avatars, text, image
 * and voice views to file transfer controls, progress bars and status icons, plus the row's jid
 * and status values, for a RecyclerView adapter to fill and read.
 */
package com.renlelia.qixin.ui.chat;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.NumberProgressBar;
import com.renlelia.qixin.ui.widget.ReceiveLineProgressBar;
import com.renlelia.qixin.ui.widget.ScrollListView;
import com.renlelia.qixin.ui.widget.SendLineProgressBar;

/**
 * messages adapter viewholder
 *
 */
public class BaseMessageViewHolder extends RecyclerView.ViewHolder {
    /**
     * Stays -1 unless assigned outside the constructor, which does not store its viewType
     * argument.
     */
    public int mViewType = -1;
    public CircleImageView avatar_recv;
    public CircleImageView avatar_send;
    public TextView participant_name;
    public LinearLayout balloon;
    public TextView chat_msg_text;
    public ImageView chat_msg_image;
    public ImageView chat_msg_voice;
    public TextView chat_voice_length;
    public TextView downLoadFail;
    public ImageView file_icon;
    public TextView file_name;
    public TextView transfer_size;
    public TextView openFile;
    public TextView cancelDownLoad;
    public TextView downLoadFile;
    public TextView pauseDownLoad;
    public TextView cancelUpload;
    public TextView sendFileFail;
    public ReceiveLineProgressBar receive_image_progress;
    public SendLineProgressBar send_image_progress;
    public TextView chat_msg_date;
    public TextView chat_revmsg_date;
    public TextView chat_system_message;
    public NumberProgressBar custom_progress;
    public ImageView send_fail;
    public ImageView unread;
    public ProgressBar sending;
    public String jid;
    public int status;

    public ImageView recv_fail;

    public ViewStub chat_date_stub; //用于懒加载时间的变量

    public ScrollListView news_msg_list;

    public LinearLayout newsItemLayout;

    /**
     * Only passes the view to RecyclerView.ViewHolder; no child view is looked up here, so every
     * view field starts null and must be assigned before it is used.
     */
    public BaseMessageViewHolder(final View view, int viewType) {
        super(view);
    }
}
