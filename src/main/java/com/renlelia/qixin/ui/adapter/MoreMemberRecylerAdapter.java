/*
 * Shows the members of a chat room as RecyclerView rows read from a Cursor, and routes each row's
 * clicks according to a manage mode. onBindViewHolder copies the member_jid, nickname, role,
 * orgunit and avatar_url columns into the cached ViewHolder views. The mMode field is shared
 * between binding and the click listeners. setManageMode changes it and rebinds every row, so
 * buttons and click targets follow the new mode. Dialogs and finish() go through the hosting
 * context cast to ChatRoomCheckAllActivity, so the adapter works only inside that activity. A row
 * with no nickname starts a background request to the core service for a temporary vcard.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ShareExecutorService;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.JeMap;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.MyNameCardActivity;
import com.renlelia.qixin.ui.OfficeVcardActivity;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.chat.ChatRoomCheckAllActivity;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.Utils;

import org.jivesoftware.smack.util.StringUtils;

public class MoreMemberRecylerAdapter extends RecyclerViewCursorAdapter<MoreMemberRecylerAdapter.ViewHolder> {

    private static final String TAG = MoreMemberRecylerAdapter.class.getSimpleName();
    private Context mContext;
    private ICoreService mCoreService;
    /**
     * Stays 0 until setManageMode is called. DELETE_MODE, TRANSFER_MODE and REMIND_MODE each get
     * their own click behaviour, and any other value opens the member's name card.
     */
    private int mMode;
    private final boolean pauseOnScroll;
    private final boolean pauseOnFling;
    private final AbsListView.OnScrollListener externalListener = null;

    public MoreMemberRecylerAdapter(Context c,ICoreService service) {
        super(c, null);
        this.mContext = c;
        this.mCoreService = service;
        this.pauseOnScroll = false;
        this.pauseOnFling = true;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        // Each column is looked up by name, so the cursor must supply member_jid, nickname, role,
        // orgunit and avatar_url.
        final String memberJid = cursor.getString(cursor.getColumnIndex("member_jid"));
        String name = cursor.getString(cursor.getColumnIndex("nickname"));
        final int role = cursor.getInt(cursor.getColumnIndex("role"));
        String orgUnit = cursor.getString(cursor.getColumnIndex("orgunit"));
        String avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));

        viewHolder.mName.setText(TextUtils.isEmpty(name) ? mContext.getResources().getString(R.string.unknown_name) : name);
        viewHolder.mOrgUnit.setText(orgUnit);

        // The check compares the text actually shown, so it also fires when a nickname literally
        // equals the unknown-name string. The remote vcard call runs on the shared executor rather
        // than on the binding thread, and it is issued each time such a row is bound.
        if(viewHolder.mName.getText().equals(mContext.getResources().getString(R.string.unknown_name))) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        JeLog.d(TAG,"bindView getTempVcard " + memberJid);
                        mCoreService.getVcardManager().getTempVcard(
                                new JeMap(memberJid), false, "jid");
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            };

            ShareExecutorService.execute(r);
        }

        // The fallback avatar is derived from the jid and the shown name, so a nameless member's
        // placeholder is built from the unknown-name text. It is used while avatar_url loads or
        // when it is missing.
        Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext,memberJid,viewHolder.mName.getText().toString());
        GlideImageLoader.loadAvaterImage(mContext,viewHolder.mAvatar,defAvaterDrawable,avatarUrl);

        // Role 1 marks a room admin and shows the badge. Other roles hide it.
        viewHolder.mAdmin.setVisibility(role == 1 ? View.VISIBLE : View.GONE);
        viewHolder.mAdmin.setText(mContext.getResources().getString(R.string.room_admin));
        // Holders are recycled, so the button is reset before the mode check decides whether to
        // show it.
        viewHolder.mDeleteBtn.setVisibility(View.GONE);
        // Only role 0 members get a delete button, so admins (role 1) cannot be removed from this
        // row.
        if (mMode == Constant.DELETE_MODE && role == 0) {
            viewHolder.mDeleteBtn.setVisibility(View.VISIBLE);
            viewHolder.mDeleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //弹出删除对话框
                    try {
                        // When the connection reports offline, a toast replaces the dialog. When
                        // the remote check itself throws, the exception is printed and the dialog
                        // is still shown.
                        if(!mCoreService.getXmppConnection().isConnected()){
                            Toast.makeText(view.getContext(), R.string.network_wrong, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    ((ChatRoomCheckAllActivity)mContext).showDialog(mContext,"delete_member",memberJid);
                }
            });
        } else {
            viewHolder.mDeleteBtn.setVisibility(View.GONE);
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Row taps follow mMode. Transfer and delete open the activity's confirmation
                // dialog, keyed by a string action and the member jid.
                if (mMode == Constant.TRANSFER_MODE) {
                    //移交管理员权限
                    ((ChatRoomCheckAllActivity)mContext).showDialog(mContext,"transfer_admin",memberJid);
                } else if (mMode == Constant.DELETE_MODE) {
                    //弹出删除对话框
                    ((ChatRoomCheckAllActivity)mContext).showDialog(mContext,"delete_member",memberJid);
                } else if (mMode == Constant.REMIND_MODE) {
                    // Remind mode hands the member's display name back to ChatActivity with
                    // remind=true. It then closes the member list using the zoom_exit animation.
                    Intent intent = new Intent(mContext, ChatActivity.class);
                    intent.putExtra("name", Utils.getUserName(mContext, memberJid));
                    intent.putExtra("remind", true);
                    mContext.startActivity(intent);
                    ((ChatRoomCheckAllActivity)mContext).finish();
                    ((ChatRoomCheckAllActivity)mContext).overridePendingTransition(0, R.anim.zoom_exit);
                } else {
                    Intent intent = null;
                    try {
                        // Both sides are reduced to bare addresses, so "a@host/phone" matches the
                        // logged-in "a@host" and opens the user's own card instead of another
                        // member's vcard.
                        if(StringUtils.parseBareAddress(memberJid).equals(StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser()))){
                            intent = new Intent(mContext, MyNameCardActivity.class);
                        } else {
                            intent = new Intent(mContext, OfficeVcardActivity.class);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        // When the service call fails, no intent has been chosen, so nothing is
                        // started.
                        return;
                    }
                    intent.putExtra("jid",StringUtils.parseBareAddress(memberJid));
                    intent.putExtra("from_room_more_member",true);
                    mContext.startActivity(intent);
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with a null parent means the layout root's XML layout params are not applied
        // to the row.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.room_more_members_item_layout, null);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    /**
     * Calls notifyDataSetChanged so that every bound row redraws its delete button and click
     * handling for the new mode.
     */
    public void setManageMode(int mode) {
        mMode = mode;
        this.notifyDataSetChanged();
    }

    public int getManageMode() {
        return mMode;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView mAvatar;
        public TextView mName,mAdmin,mOrgUnit;
        public Button mDeleteBtn;

        public ViewHolder(View view) {
            super(view);
            mAvatar = (CircleImageView)view.findViewById(R.id.room_more_members_item_head_image);
            mName = (TextView)view.findViewById(R.id.room_more_members_item_name_text_view);
            mDeleteBtn = (Button)view.findViewById(R.id.room_more_members_item_del_btn);
            mAdmin = (TextView)view.findViewById(R.id.room_more_members_item_admin_text);
            mOrgUnit = (TextView)view.findViewById(R.id.room_more_members_org_unit);
        }
    }
}
