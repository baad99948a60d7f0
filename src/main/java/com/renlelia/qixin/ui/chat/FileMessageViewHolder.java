/*
 * Finds the child views of a file message row in the chat list, using a bit of the view type to
 * choose between the sent and received layouts. When bit 0x40 is set, the upload-side fields are
 * filled, such as cancelUpload, sendFileFail and avatar_send. Otherwise the download-side fields
 * are filled, such as cancelDownLoad, downLoadFail, pauseDownLoad, avatar_recv and
 * participant_name. Fields outside the chosen branch are not assigned here, so binding code must
 * check the direction before using them.
 */
package com.renlelia.qixin.ui.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.NumberProgressBar;

public class FileMessageViewHolder extends BaseMessageViewHolder {

    public FileMessageViewHolder(View itemView,int viewType) {
        super(itemView, viewType);
        // Keeps the view type so later binding can tell sent rows from received ones.
        mViewType = viewType;
        // sent file message
        if ((viewType & 0x40) != 0) {
            chat_msg_date = (TextView) itemView.findViewById(R.id.chat_msg_date);
            custom_progress = (NumberProgressBar) itemView.findViewById(R.id.custom_progress);
            file_name = (TextView) itemView.findViewById(R.id.file_name);
            // Sent and received rows both fill file_icon, but from different view ids.
            file_icon = (ImageView) itemView.findViewById(R.id.send_file_icon);
            transfer_size = (TextView) itemView.findViewById(R.id.transfer_size);
            openFile = (TextView) itemView.findViewById(R.id.open_file);
            cancelUpload = (TextView) itemView.findViewById(R.id.cancel_upload);
            sendFileFail = (TextView) itemView.findViewById(R.id.sendFile_fail);
            balloon = (LinearLayout) itemView.findViewById(R.id.balloon);
            avatar_send = (CircleImageView) itemView.findViewById(R.id.avatar_view);
            send_fail = (ImageView) itemView.findViewById(R.id.send_fail);
            // Sent rows also look up the download action, so both directions can offer it.
            downLoadFile = (TextView) itemView.findViewById(R.id.download_file);
        } else {
            chat_msg_date = (TextView) itemView.findViewById(R.id.chat_msg_date);
            custom_progress = (NumberProgressBar) itemView.findViewById(R.id.custom_progress);
            file_name = (TextView) itemView.findViewById(R.id.file_name);
            downLoadFile = (TextView) itemView.findViewById(R.id.download_file);
            openFile = (TextView) itemView.findViewById(R.id.open_file);
            cancelDownLoad = (TextView) itemView.findViewById(R.id.cancel_download);
            downLoadFail = (TextView) itemView.findViewById(R.id.download_fail);
            pauseDownLoad = (TextView) itemView.findViewById(R.id.pause_download);
            file_icon = (ImageView) itemView.findViewById(R.id.receive_file_icon);
            transfer_size = (TextView) itemView.findViewById(R.id.transfer_size);
            balloon = (LinearLayout) itemView.findViewById(R.id.balloon);
            avatar_recv = (CircleImageView) itemView.findViewById(R.id.avatar_view);
            participant_name = (TextView) itemView.findViewById(R.id.participant_name);
            send_fail = (ImageView) itemView.findViewById(R.id.send_fail);
        }
    }
}
