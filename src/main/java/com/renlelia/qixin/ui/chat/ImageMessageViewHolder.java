/*
 * Finds the child views of an image message row; bit 4 of the view type selects the sent layout.
 * Sent rows get the send progress bar, avatar_send and send_fail, while received rows get the
 * receive progress bar, avatar_recv, participant_name and recv_fail. Both directions fill
 * chat_msg_date and the sending spinner.
 */
package com.renlelia.qixin.ui.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.ReceiveLineProgressBar;
import com.renlelia.qixin.ui.widget.SendLineProgressBar;

public class ImageMessageViewHolder extends  BaseMessageViewHolder{

    public ImageMessageViewHolder(View itemView, int viewType) {
        super(itemView, viewType);
        mViewType = viewType;
        if((viewType & 4) != 0){
            // 有发送的图片
            send_image_progress = (SendLineProgressBar) itemView.findViewById(R.id.send_image);
            chat_msg_date = (TextView) itemView.findViewById(R.id.chat_msg_date);
            avatar_send = (CircleImageView) itemView.findViewById(R.id.avatar_view);
            send_fail = (ImageView) itemView.findViewById(R.id.send_fail);
            sending = (ProgressBar) itemView.findViewById(R.id.sending);
        }else{
            receive_image_progress = (ReceiveLineProgressBar) itemView.findViewById(R.id.recevie_image);
            chat_msg_date = (TextView) itemView.findViewById(R.id.chat_msg_date);
            avatar_recv = (CircleImageView) itemView.findViewById(R.id.avatar_view);
            participant_name = (TextView) itemView.findViewById(R.id.participant_name);
            sending = (ProgressBar) itemView.findViewById(R.id.sending);
            recv_fail = (ImageView) itemView.findViewById(R.id.recv_fail);
        }
    }
}
