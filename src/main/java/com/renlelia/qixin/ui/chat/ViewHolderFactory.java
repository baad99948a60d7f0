/*
 * Builds the chat list's row holders: createViewHolder tests viewType bits in a fixed order,
 * inflates the matching layout from parent's context and wraps it in the holder type for that
 * message kind. Text, image, voice and file holders also receive the full viewType, so they can
 * pick the sent or received views of their layout; system and news holders do not.
 */
package com.renlelia.qixin.ui.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlelia.qixin.R;

/**
 * Factory class to produce a valid ViewHolder for different typed chat message.
 * 
 */
public class ViewHolderFactory {
	/**
	 * Because 0x100 is tested first, a type such as 0x101 gets the system layout, not sent text,
	 * while 0x201 gets sent text because 0x200 is tested last. With none of the tested bits set,
	 * for example viewType 0, both locals stay null and null is returned.
	 */
	public static BaseMessageViewHolder createViewHolder(ViewGroup parent, int viewType) {
		BaseMessageViewHolder holder = null;
		View view = null;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// viewType is a bit mask; the first matching bit picks the layout
		if ((viewType & 0x100) != 0) {
			// attachToRoot is false, so the row takes layout params from parent without being
			// added to it.
			view = inflater.inflate(R.layout.chat_sysmsg_item, parent, false);
			holder = new SystemMessageViewHolder(view);
 		} else if ((viewType & 1) != 0) {
			view = inflater.inflate(R.layout.chat_send_text_item, parent, false);
			holder = new TextMessageViewHolder(view, viewType);
		} else if ((viewType & 2) != 0) {
			view = inflater.inflate(R.layout.chat_recv_text_item, parent, false);
			holder = new TextMessageViewHolder(view, viewType);
		} else if ((viewType & 4) != 0) {
			view = inflater.inflate(R.layout.chat_send_mime_image_item, parent, false);
			holder = new ImageMessageViewHolder(view, viewType);
		} else if ((viewType & 8) != 0) {
			view = inflater.inflate(R.layout.chat_recv_mime_image_item, parent, false);
			holder = new ImageMessageViewHolder(view, viewType);
		} else if ((viewType & 0x10) != 0) {
			view = inflater.inflate(R.layout.chat_send_mime_voice_item, parent, false);
			holder = new VoiceMessageViewHolder(view, viewType);
		} else if ((viewType & 0x20) != 0) {
			view = inflater.inflate(R.layout.chat_recv_mime_voice_item, parent, false);
			holder = new VoiceMessageViewHolder(view, viewType);
		} else if ((viewType & 0x40) != 0) {
			view = inflater.inflate(R.layout.chat_send_file_item, parent, false);
			holder = new FileMessageViewHolder(view, viewType);
		} else if ((viewType & 0x80) != 0) {
			view = inflater.inflate(R.layout.chat_recv_file_item, parent, false);
			holder = new FileMessageViewHolder(view, viewType);
		}else if ((viewType & 0x200) != 0) {
			view = inflater.inflate(R.layout.chat_news_msg_item, parent, false);
			holder = new NewsMessageViewHolder(view);
		} 
		return holder;
	}
}
