/*
 * Shows a time-sorted list of system messages in a SystemMsgActivity, with each row showing an
 * avatar, linkified text and an optional date header. The constructor, updateMessage and
 * updateDataSource accept generic BaseMessage entries, keep only those of type "System", load the
 * full SystemMessage by bid and re-sort the shared synchronized list ascending with the timestamp
 * comparator. getView binds rows and attaches listeners for links, double-tap, and a long-press
 * menu with copy, delete and forward. delSingleMessage removes a message from the list and from
 * storage, and updates the session's last-message text when the newest row is deleted.
 */
package com.renlelia.qixin.ui.adapter;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.BaseMessageHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.SystemMessageHelper;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.service.BaseMessage;
import com.renlelia.qixin.service.SystemMessage;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.InCallActivity;
import com.renlelia.qixin.ui.ShowTextActivity;
import com.renlelia.qixin.ui.SystemMsgActivity;
import com.renlelia.qixin.ui.dialog.ContextMenuDialog;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.SmileyUtils;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.AndroidVersion;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.JeLinkify;
import com.renlelia.qixin.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class SystemMsgListAdapter extends BaseAdapter{
	
	private static final String TAG = SystemMsgListAdapter.class.getSimpleName();

	private Context mContext;

    /**
     * Only one row layout exists, so the ListView recycles every row into the same holder shape.
     */
    private static final int MESSAGE_TYPE_COUNT = 1;
    private static final int TEXT_RECV = 0;

    /**
     * Shared by all the update methods and the listeners; kept sorted ascending by timestamp after
     * every insertion, so index 0 is the oldest message and the last index is the newest.
     */
    private List<BaseMessage> mBaseMessages = Collections.synchronizedList(new ArrayList<BaseMessage>());
    private final ComparatorMessageListByTimestamp<BaseMessage> mComparator = new ComparatorMessageListByTimestamp<BaseMessage>();

    /**
     * Caches the row's child views in the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    public class ViewHolder {

        public TextView chat_msg_date;
        public TextView chat_msg_text;
        public CircleImageView avatar_view;

    }
    /**
     * Together with mLastClickId, records the last tap so that two taps on the same message within
     * 800 ms count as a double-tap.
     */
    private long mLastClikTime = 0;
    private String mLastClickId = "";
    /**
     * Refreshed on every getView call and read later by the link listener to decide whether the
     * IP-phone call option is offered.
     */
    private boolean isNtxUser = false;
    private ICoreService mCoreService;
	private String mParticipant;
	
	/**
	 * The context must be a SystemMsgActivity, because getView and the listeners cast it to that
	 * type.
	 */
	public SystemMsgListAdapter(Context context,List<BaseMessage> mBaseMessages,String participant, ICoreService service){
		 this.mContext = context;
		 mParticipant = participant;
		 mCoreService = service;
		// Entries whose type is not "System", or whose bid has no stored SystemMessage, are
		// dropped, so the adapter can hold fewer items than the list passed in.
		if(mBaseMessages.size() > 0){
	        for (BaseMessage m : mBaseMessages) {
	    		if(m.getType().equals("System")){
	    			String id = m.getBid();
	    			SystemMessage sMessage = SystemMessageHelper.getHelperInstance(mContext).getSystemMessageById(id);
	    			if(sMessage != null)
	    				this.mBaseMessages.add(sMessage);
	    		}
	        }
		}
		
		// Sorting here establishes the ascending order that the date-header logic in getView and
		// the last-message logic in delSingleMessage depend on.
		Collections.sort(this.mBaseMessages, mComparator);
		
	}

	public void updateMessage(BaseMessage baseMessage){

        // Removing through the iterator avoids a ConcurrentModificationException; this drops the
        // old copy, so the message appears once after it is re-added below.
        for (Iterator<BaseMessage> it = mBaseMessages.iterator(); it.hasNext(); ) {
            BaseMessage b = it.next();

            if (b.getBid().equals(baseMessage.getBid()))
                it.remove();
        }

		// The fresh SystemMessage is reloaded from storage by bid, so an edited message replaces
		// its stale entry; if the lookup returns null, the message stays removed.
		if(baseMessage.getType().equals("System")){
			String id = baseMessage.getBid();
			SystemMessage sMessage = SystemMessageHelper.getHelperInstance(mContext).getSystemMessageById(id);
			if(sMessage != null)
				this.mBaseMessages.add(sMessage);
		}
		
		Collections.sort(this.mBaseMessages, mComparator);
	}

	/**
	 * Appends the matching system messages to the current list. Unlike updateMessage, it does not
	 * first remove existing entries with the same bid.
	 */
	public void updateDataSource(List<BaseMessage> list) {


        for (BaseMessage m : list) {
            if (m.getType().equals("System")) {
                String id = m.getBid();
                SystemMessage sMessage = SystemMessageHelper.getHelperInstance(mContext).getSystemMessageById(id);
                if (sMessage != null)
                	mBaseMessages.add(sMessage);
            }
        }

        Collections.sort(mBaseMessages, mComparator);
	}
	
	public void clearBaseMessage() {
		mBaseMessages.clear();
	}

    @Override
    public int getCount() {
        // Guards against the null list that clearData leaves behind.
        return mBaseMessages != null ? mBaseMessages.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mBaseMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the message's hashCode, so it is not guaranteed unique across items.
        return mBaseMessages.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {

        BaseMessage message = mBaseMessages.get(position);

        // Any entry that is not a SystemMessage yields -1, which the switch statements in getView
        // do not handle.
        if (message instanceof SystemMessage)
            return TEXT_RECV;

        return -1;
    }

    @Override
    public int getViewTypeCount() {
        return MESSAGE_TYPE_COUNT;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final int type = getItemViewType(position);

        // The inflater is taken from the activity, so a context that is not a SystemMsgActivity
        // fails here with a ClassCastException.
        LayoutInflater mInflater = ((SystemMsgActivity) mContext).getLayoutInflater();

        final BaseMessage msg = mBaseMessages.get(position);

        final ViewHolder holder;

        // Inflates and caches child views only for new rows; recycled rows reuse the holder stored
        // in their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {

                case TEXT_RECV:
                    convertView = mInflater.inflate(R.layout.chat_system_msg_item, null);
                    holder.chat_msg_text = (TextView) convertView.findViewById(R.id.chat_msg_text);
                    holder.chat_msg_date = (TextView) convertView.findViewById(R.id.chat_msg_date);
                    holder.avatar_view = (CircleImageView) convertView.findViewById(R.id.avatar_view);
                    break;
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            // The bare address of the logged-in XMPP user decides whether a voice gateway is
            // available. On a RemoteException, isNtxUser keeps its previous value.
            String userId = StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser());
            isNtxUser = TenementHelper.getHelperInstance(mContext).hasVoiceGateWay(userId);
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
        switch (type) {
            case TEXT_RECV:
                final SystemMessage txtRecv = (SystemMessage) msg;
                holder.avatar_view.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getDefaultDYQX(holder.avatar_view.getContext()));
                // Smiley codes in the body are turned into image spans before link detection runs
                // on the same text.
                holder.chat_msg_text.setText(SmileyUtils.parseSmileySpans(mContext, txtRecv.getBody(), 38));

                JeLinkify.addLinks(holder.chat_msg_text, 5);

                // The listener is registered through a static call that receives no reference to
                // this row or message; it handles tel: links with a call-type dialog and opens any
                // other URL with ACTION_VIEW.
                JeLinkify.setListener(new JeLinkify.OnLinkClickListener() {
                    @Override
                    public void onUrlClick(String url,String msgBody) {
                        final Uri localUri = Uri.parse(url);
                        final String number = url.toString();
                        try {
                            // Returns without action while a SIP call is in progress, so a second
                            // call cannot start over it.
                            if (url.startsWith("tel:")){
                                try {
                                    if(mCoreService.getSipPhoneManager().isCalling()){
                                        return;
                                    }
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                                // Gateway users choose between an IP call (position 0) and a GSM
                                // call (position 1); other users get only the GSM option at
                                // position 0.
                                if(isNtxUser){
                                    int[] itemsCallTypeText = {R.string.call_ipphone, R.string.call_gsmphone};
                                    ContextMenuDialog dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(R.string.choice_type), itemsCallTypeText, 1);
                                    dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
                                        @Override
                                        public void clickItem(int pos, int id) {
                                            switch (pos) {
                                                case 0:
                                                    if (PhoneUtils.isAllowUseSoftphone(mContext)){
                                                        // The number is the text after the first colon, e.g.
                                                        // "tel:10086" gives "10086". Numbers longer than 24
                                                        // characters are rejected with a toast.
                                                        if (number.split(":")[1].length() <=24){
                                                            Intent intent = new Intent(mContext,InCallActivity.class);
                                                            intent.setAction("make_call_action");
                                                            intent.putExtra("makecall",number.split(":")[1]);
                                                            intent.putExtra("always_add_callprefix", true);
                                                            intent.putExtra("name", "");
                                                            intent.putExtra("participant", "");
                                                            mContext.startActivity(intent);
                                                            ((SystemMsgActivity) mContext).overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                                                        }else{
                                                            Toast.makeText(mContext,R.string.number_exceed_length,Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                    else{
                                                        DialogUtils.showNoSupportSipDialog(mContext);
                                                    }
                                                    break;
                                                case 1:
                                                    PhoneUtils.callPhone(mContext,number.split(":")[1]);
                                                    break;
                                            }
                                        }
                                    });
                                    dialog.show();
                                }else{
                                    int[] itemsCallTypeText = {R.string.call_gsmphone};
                                    ContextMenuDialog dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(R.string.choice_type), itemsCallTypeText, 1);
                                    dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
                                        @Override
                                        public void clickItem(int pos, int id) {
                                            switch (pos) {

                                                case 0:
                                                    PhoneUtils.callPhone(mContext,number.split(":")[1]);
                                                    break;
                                            }
                                        }
                                    });
                                    dialog.show();
                                }
                            }else{
                                Intent urlIntent = new Intent("android.intent.action.VIEW",localUri);
                                mContext.startActivity(urlIntent);
                            }
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });

                holder.chat_msg_text.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {


                        // Two taps on the same bid within 800 ms open the full text. For example,
                        // taps at t=1000 and t=1500 differ by 500, so the second tap opens
                        // ShowTextActivity. The fields are then reset, so a third tap starts a new
                        // pair instead of reopening the text.
                        if (txtRecv.getBid().equals(mLastClickId)
                                && (Math.abs(mLastClikTime - System.currentTimeMillis()) < 800)) {
                            Intent intent = new Intent(mContext, ShowTextActivity.class);
                            intent.putExtra("show_text", txtRecv.getBody());
                            mContext.startActivity(intent);
                            ((SystemMsgActivity) mContext).overridePendingTransition(R.anim.zoom_enter, 0);
                            mLastClikTime = 0;
                            mLastClickId = "";
                        } else {
                            // A first tap, a tap on a different message, or a tap after the 800 ms
                            // window only records this tap.
                            mLastClickId = txtRecv.getBid();
                            mLastClikTime = System.currentTimeMillis();
                        }
                    }

                });
                holder.chat_msg_text.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View arg0) {
                        // The menu positions follow the order of itemsText: 0 copy, 1 delete, 2
                        // forward.
                        ContextMenuDialog dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(R.string.contexual_menu), itemsText, 1);
                        dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {

                            @Override
                            @SuppressLint("NewApi")
                            public void clickItem(int pos, int id) {
                                switch (pos) {

                                    case 0:
                                        // ClipData and this ClipboardManager API need Honeycomb or
                                        // later; on older versions, choosing copy does nothing.
                                        if (AndroidVersion.isHoneycombOrHigher()) {
                                            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText(null, txtRecv.getBody());
                                            clipboard.setPrimaryClip(clip);
                                            Toast.makeText(mContext, R.string.copy_in_clipBroad, Toast.LENGTH_SHORT).show();
                                        }
                                        break;

                                    case 1:
                                        // The position captured at bind time is passed along, and
                                        // delSingleMessage uses it to tell whether the newest row
                                        // was deleted.
                                        delSingleMessage(txtRecv.getBid(), txtRecv.getParticipant(), position);
                                        break;
                                    case 2:
                                        ((SystemMsgActivity) mContext).forwardMessage(txtRecv, 7);
                                        break;
                                }
                            }
                        });
                        dialog.show();
                        return true;
                    }
                });

                // A date header is shown above the first row, and above any row more than
                // 5*60*1000 = 300000 ms after the one before it. For example, rows at 10:00:00 and
                // 10:06:00 differ by 360000 ms, so the second row shows its date.
                if(position -1 >=0 ){
                    BaseMessage previousMsg = mBaseMessages.get(position - 1);

                    if (txtRecv.getTime() - previousMsg.getTime() > 5*60*1000) {
                        holder.chat_msg_date.setVisibility(View.VISIBLE);
                        holder.chat_msg_date.setText(DateUtils.getFriendlyTimeStampByDate(mContext, txtRecv.getTimeStamp()));
                    }
                    else {
                        holder.chat_msg_date.setVisibility(View.GONE);
                    }
                }else{
                    holder.chat_msg_date.setVisibility(View.VISIBLE);
                    holder.chat_msg_date.setText(DateUtils.getFriendlyTimeStampByDate(mContext, txtRecv.getTimeStamp()));
                }

                break;
        }

        return convertView;
    }
	
    /**
     * Orders by timestamp, and on equal timestamps by the stored message ids, compared as numbers.
     * Returns 0 when either timestamp or either id is null, so such messages keep their relative
     * order under Collections.sort.
     */
    private class ComparatorMessageListByTimestamp<T extends Object>
    implements Comparator<T>
{
    /**
     * Compares its two arguments for order.  Returns a negative integer, zero, or a positive integer as the first argument is less
     * than, equal to, or greater than the second.<p>
     *
     * @param t1 the first time stamp to compare.
     * @param t2 the second time stamp to compare.
     * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second.
     */
    public int compare(T t1, T t2) {

    	BaseMessage m1 = (BaseMessage) t1;
    	BaseMessage m2 = (BaseMessage) t2;

        // Stays 0 when either timestamp is null, or when the ids on equal timestamps cannot be
        // loaded, so those pairs count as equal.
        int i = 0;
        if (m1.getTimeStamp() != null && m2.getTimeStamp() != null)
        {
            if (m1.getTimeStamp().getTime() == m2.getTimeStamp().getTime())
            {
            	
            	// Equal timestamps are broken by the stored message ids, looked up by bid.
            	String id_1 = BaseMessageHelper.getHelperInstance(mContext).getBasseMessageId(m1.getBid());
	        	String id_2 = BaseMessageHelper.getHelperInstance(mContext).getBasseMessageId(m2.getBid());
                             
            	if (id_1 != null&&id_2!= null)
				{
            		 // The ids are compared as numbers rather than strings, so "9" sorts before
            		 // "12". A non-numeric id would throw a NumberFormatException here.
            		 i = Long.valueOf(id_1).compareTo(Long.valueOf(id_2));
				}
            }
            else
            {
                i = m1.getTimeStamp().compareTo(m2.getTimeStamp());
            }
        }        
        
        return i;
    }
}
	
	/**
	 * After this call the list is null: getCount returns 0, and the other methods that use the
	 * list would throw a NullPointerException.
	 */
	public void clearData(){
		this.mBaseMessages.clear();
		this.mBaseMessages = null;
	}
	
	/**
	 * Finds the message by bid, removes it from the list and from both message tables, then
	 * refreshes the session's last message when the deleted row was the newest.
	 */
	public void delSingleMessage(String id,String pa,int position){
		
		String sessionLastMsg = "";
		String sessionName = "",sessionJid = "";
		int sessionSendStatus = 0;
		for (BaseMessage bm : mBaseMessages) {
			String mid = bm.getBid();
			if(mid.equals(id)){
				// The removal happens inside a for-each loop, so the break below must follow it.
				// Another pass of the loop after a removal would throw a
				// ConcurrentModificationException.
				mBaseMessages.remove(bm);
				BaseMessageHelper.getHelperInstance(mContext).delMessagesByMessageId(mid,mParticipant);
				if(bm instanceof SystemMessage)
					SystemMessageHelper.getHelperInstance(mContext).delSystemMessageId(mid);
				
				Log.d(TAG, "size "+mBaseMessages.size() + " position "+position);
				
				if (mBaseMessages.size() > 0) {
					BaseMessage tmp = mBaseMessages.get(0);
					// Marks the new oldest message to show its timestamp.
					tmp.setShowTimeStamp(true);
				}
				
				// Because the list is sorted ascending, a position equal to the new size means the
				// last, newest row was deleted. For example, with 3 messages, deleting position 2
				// leaves size 2, and index 1 becomes the session's last message. If the list is
				// now empty, the last message is set to an empty string.
				if(position == mBaseMessages.size()){
					if (position > 0) {
						BaseMessage msg = mBaseMessages.get(position - 1);
						if(msg instanceof SystemMessage){
							SystemMessage sMessage = (SystemMessage) msg;
							sessionLastMsg = sMessage.getBody();
						}
					}
					// Name, jid and send status are passed as an empty string, an empty string and
					// 0; only the last-message text carries data.
					SessionHelper.getHelperInstance(mContext).updateLastMsg("system_message",sessionName,sessionJid,sessionLastMsg,sessionSendStatus);
				}
				
				break;
			}
		}	
		// The ListView is notified even when no message matched the id.
		notifyDataSetChanged();
	}
    /**
     * The labels for the long-press menu; their order fixes the positions handled in the menu's
     * clickItem switch.
     */
    final int[] itemsText =
        {
        		R.string.copy, R.string.delete, 
        		R.string.forward
        };
}
