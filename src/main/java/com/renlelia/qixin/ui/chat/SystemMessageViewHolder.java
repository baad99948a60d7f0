/*
 * Holds the views of a system-message row, using view type -1 and binding only the date label and
 * the system text.
 */
package com.renlelia.qixin.ui.chat;

import android.view.View;
import android.widget.TextView;

import com.renlelia.qixin.R;

public class SystemMessageViewHolder extends BaseMessageViewHolder {
    public SystemMessageViewHolder(View itemView) {
        super(itemView, -1);
        mViewType = -1;
        chat_msg_date = (TextView) itemView.findViewById(R.id.chat_msg_date);
        chat_system_message = (TextView) itemView.findViewById(R.id.chat_sysmsg_text);
    }
}
