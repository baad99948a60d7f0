package com.renlelia.qixin.ui.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.widget.CircleImageView;

public class TextMessageViewHolder extends BaseMessageViewHolder {
    public TextMessageViewHolder(View itemView, int viewType) {
        super(itemView, viewType);
        mViewType = viewType;
        // The lowest bit of viewType picks the layout: 3 has it set and is bound as a sent bubble,
        // 2 has it clear and is bound as a received bubble. A sent bubble also gets the failure
        // icon and progress spinner, while a received one gets the sender's name. Both read
        // R.id.avatar_view, but into different fields.
        if ((viewType & 1) != 0) {//send out
            chat_msg_text = (TextView) itemView.findViewById(R.id.chat_msg_text);
            chat_msg_date = (TextView) itemView.findViewById(R.id.chat_msg_date);
            send_fail = (ImageView) itemView.findViewById(R.id.send_fail);
            sending = (ProgressBar) itemView.findViewById(R.id.sending);
            avatar_send = (CircleImageView) itemView.findViewById(R.id.avatar_view);
        } else {//receive
            chat_msg_text = (TextView) itemView.findViewById(R.id.chat_msg_text);
            chat_msg_date = (TextView) itemView.findViewById(R.id.chat_msg_date);
            avatar_recv = (CircleImageView) itemView.findViewById(R.id.avatar_view);
            participant_name = (TextView) itemView.findViewById(R.id.participant_name);
        }
    }
}
