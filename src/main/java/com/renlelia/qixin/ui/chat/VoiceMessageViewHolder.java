/*
 * Binds the child views of a voice message row to the holder's fields, choosing between the sent
 * and received layouts by the 0x10 bit of viewType. Each branch sets a different animation
 * resource as the background of the voice icon.
 */
package com.renlelia.qixin.ui.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.widget.CircleImageView;

/**
 * ViewHolder for VoiceMessage items.
 * 
 */
public class VoiceMessageViewHolder extends BaseMessageViewHolder {

	public VoiceMessageViewHolder(View itemView, int viewType) {
		super(itemView, viewType);
		mViewType = viewType;
		// 0x10 marks a sent voice message
		if ((viewType & 0x10) != 0) {
			// Only the sent layout is searched for a sending progress bar and a failure icon, and
			// its avatar goes to avatar_send, leaving the received-only fields unset.
			sending = (ProgressBar) itemView.findViewById(R.id.voice_sending);
			chat_msg_date = (TextView) itemView.findViewById(R.id.chat_msg_date);
			chat_msg_voice = (ImageView) itemView.findViewById(R.id.chat_msg_voice);
			send_fail = (ImageView) itemView.findViewById(R.id.send_fail);
			chat_voice_length = (TextView) itemView.findViewById(R.id.chat_voice_length);
			balloon = (LinearLayout) itemView.findViewById(R.id.balloon);
			chat_msg_voice.setBackgroundResource(R.anim.send_voice);
			avatar_send = (CircleImageView) itemView.findViewById(R.id.avatar_view);
		} else {
			// Any viewType without 0x10 lands here, including 0x20; the avatar goes to
			// avatar_recv, and unread and participant_name are looked up only for received rows.
			chat_msg_date = (TextView) itemView.findViewById(R.id.chat_msg_date);
			chat_msg_voice = (ImageView) itemView.findViewById(R.id.chat_msg_voice);
			chat_voice_length = (TextView) itemView.findViewById(R.id.chat_voice_length);
			balloon = (LinearLayout) itemView.findViewById(R.id.balloon);
			chat_msg_voice.setBackgroundResource(R.anim.receive_voice);
			avatar_recv = (CircleImageView) itemView.findViewById(R.id.avatar_view);
			unread = (ImageView) itemView.findViewById(R.id.unread);
			participant_name = (TextView) itemView.findViewById(R.id.participant_name);
		}
	}
}
