/*
 * Finds the date, the news-items layout and the news list of a news message row. Its view type is
 * always -1, and it has no sent or received branch.
 */
package com.renlelia.qixin.ui.chat;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.widget.ScrollListView;

public class NewsMessageViewHolder extends BaseMessageViewHolder {

    public NewsMessageViewHolder(View itemView) {
        super(itemView, -1);
        mViewType = -1;
        chat_msg_date = (TextView) itemView.findViewById(R.id.chat_msg_date);
        newsItemLayout = (LinearLayout) itemView.findViewById(R.id.news_items_layout);
        news_msg_list = (ScrollListView) itemView.findViewById(R.id.news_msg_list);

    }
}
