/*
 * Shows one list row per validation request held in a Cursor, with either accept and refuse
 * buttons or a status label. newView inflates validate_message_item and caches its child views in
 * a ViewHolder set as the view's tag; bindView reads that tag, fills name, avatar, message, status
 * and time from the current cursor row, and attaches new click listeners that capture that row's
 * own values. Button clicks are forwarded to ValidateMessageActivity by casting the bound context,
 * so the buttons work only inside that activity. A row tap uses the ICoreService given to the
 * constructor to compare the participant with the signed-in user.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.ValidateMessageHelper;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.InviteFriendActivity;
import com.renlelia.qixin.ui.MyNameCardActivity;
import com.renlelia.qixin.ui.OfficeVcardActivity;
import com.renlelia.qixin.ui.ValidateMessageActivity;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.Utils;

/**
 * validate messages AdapterView
 */
public class ValidateMessageAdapter extends CursorAdapter {
    private static final String TAG = ValidateMessageAdapter.class.getSimpleName();
    /**
     * Holds the child views looked up once in newView, so bindView can reach them through the view
     * tag instead of calling findViewById on every bind.
     */
    private static class ViewHolder {
        CircleImageView avatar;
        RelativeLayout validateBtnLayout;
        RelativeLayout validateStateLayout;
        Button acceptBtn;
        TextView validateRefuse;
        TextView name;
        TextView validateMsg;
        TextView validateTime;
        TextView validateStatus;
        TextView validateUnread;
    }

    private LayoutInflater mInflater;
    public ValidateMessageAdapter(Context context, ICoreService coreService) {
        // Starts with no cursor and flags 0, so CursorAdapter neither requeries nor registers a
        // content observer; rows appear only after a cursor is supplied through changeCursor or
        // swapCursor.
        super(context, null, 0);
        mCoreService = coreService;
        pauseOnScroll = true;
        pauseOnFling = true;
        externalListener = null;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent, so the inflater applies no layout_* attributes from the item
        // root.
        View view = mInflater.inflate(R.layout.validate_message_item, null);
        ViewHolder holder = new ViewHolder();
        holder.avatar = (CircleImageView) view.findViewById(R.id.validate_avatar);
        holder.validateBtnLayout = (RelativeLayout) view.findViewById(R.id.validate_btn_lyt);
        holder.validateStateLayout = (RelativeLayout) view.findViewById(R.id.validate_state_lyt);
        holder.acceptBtn = (Button) view.findViewById(R.id.validate_accept);
        holder.validateRefuse = (TextView) view.findViewById(R.id.validate_refuse);
        holder.name = (TextView) view.findViewById(R.id.validate_name);
        holder.validateMsg = (TextView) view.findViewById(R.id.validate_msg);
        holder.validateTime = (TextView) view.findViewById(R.id.validate_timestamp);
        holder.validateStatus = (TextView) view.findViewById(R.id.validate_status);
        holder.validateUnread = (TextView) view.findViewById(R.id.validate_unread);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        // mViewHolder is overwritten on every bind and so refers to the row bound last; the
        // listeners below capture the final locals participant, operatorId, validateType and
        // validateState rather than the holder, so each click acts on its own row's data.
        mViewHolder = (ViewHolder) view.getTag();
        // Every column read here must be in the cursor's projection, since getColumnIndex returns
        // -1 for a missing one.
        final String participant = cursor.getString(cursor.getColumnIndex("participant"));
        String avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
        final String body = cursor.getString(cursor.getColumnIndex("body"));
        String dbName = cursor.getString(cursor.getColumnIndex("name"));
        String vcardName = cursor.getString(cursor.getColumnIndex("vcard_name"));
        final int validateState = cursor.getInt(cursor.getColumnIndex("validateState"));
        cursor.getInt(cursor.getColumnIndex("unread"));
        final String operatorId = cursor.getString(cursor.getColumnIndex("operator_jid"));
        final int validateType = cursor.getInt(cursor.getColumnIndex("validateType"));
        mViewHolder.avatar.setCharacterview(true);
        // Type 1 takes its display name from the name column, every other type from vcard_name; a
        // null or empty value falls back to the unknown_name string. The default avatar is built
        // from the participant and that shown name, then passed to the image loader together with
        // avatarUrl.
        if (validateType == 1) {
            mViewHolder.name.setText(TextUtils.isEmpty(dbName) ? mContext.getResources().getString(R.string.unknown_name):dbName);
            final Drawable defDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext, participant, mViewHolder.name.getText().toString());
            GlideImageLoader.loadAvaterImage(mContext, mViewHolder.avatar, defDrawable, avatarUrl);
        } else {
            mViewHolder.name.setText(TextUtils.isEmpty(vcardName) ? mContext.getResources().getString(R.string.unknown_name):vcardName);
            final Drawable defDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext, participant, mViewHolder.name.getText().toString());
            GlideImageLoader.loadAvaterImage(mContext, mViewHolder.avatar, defDrawable, avatarUrl);
        }

        // Refuse and accept both need the bound context to be a ValidateMessageActivity, otherwise
        // the cast throws ClassCastException on click. For type 1 the call gets operatorId then
        // participant; for any other type it gets participant then an empty string.
        mViewHolder.validateRefuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateType == 1) {
                    ((ValidateMessageActivity) context).refuseApply(validateType, operatorId, participant);
                } else {
                    ((ValidateMessageActivity) context).refuseApply(validateType, participant, "");
                }
            }
        });

        // Same argument order as the refuse handler: operatorId and participant for type 1,
        // participant and an empty string otherwise.
        mViewHolder.acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateType == 1) {
                    ((ValidateMessageActivity) context).acceptApply(validateType, operatorId, participant);
                } else {
                    ((ValidateMessageActivity) context).acceptApply(validateType, participant, "");
                }
            }
        });

        // Type 0 rows open a name card: if the participant equals the signed-in user's bare
        // address, MyNameCardActivity opens and the handler returns; a RemoteException is printed
        // and control falls through to the office vcard check. Every other type opens
        // InviteFriendActivity instead.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateType == 0) {
                    try {
                        if (validateType == 1) {
                            if (participant.equals(mCoreService.getXmppConnection().getServiceName())) {
                                return;
                            }
                        }
                        if (participant.equals(mCoreService.getXmppConnection().getBareXmppUser())) {
                            Utils.startVcard(mContext, MyNameCardActivity.class, participant);
                            return;
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // public accounts and conference rooms have no vcard to open
                    if (!participant.contains("@jepublic") && !participant.contains("conference")) {
                        Utils.startVcard(mContext, OfficeVcardActivity.class, participant);
                    }
                } else {
                    // A row still in state 0 is first written to the database as state 5 and the
                    // intent carries 5; any other state is passed on unchanged. For example,
                    // tapping a pending row stores 5 and sends validateState=5, while a row in
                    // state 2 sends 2 and stores nothing.
                    Intent intent = new Intent(mContext, InviteFriendActivity.class);
                    if (validateState == 0) {
                        ValidateMessageHelper.getHelperInstance(mContext).updateValidate(participant, 5);
                        intent.putExtra("validateState", 5);
                    } else {
                        intent.putExtra("validateState", validateState);
                    }
                    intent.putExtra("isValidate", true);
                    intent.putExtra("participant", participant);
                    intent.putExtra("validateType", validateType);
                    intent.putExtra("adminJid", operatorId);
                    mContext.startActivity(intent);
                }
            }
        });

        // hide or show validate button depends on validateState
        switch (validateState) {
        // States 0 and 5 show the button layout and hide the state layout; every other listed
        // state does the reverse. Each case sets both message and status text because views are
        // recycled and would otherwise keep the previous row's text: status is blank for 0, 1 and
        // 6, and a string resource for 2, 3, 4, 5 and 7.
        case 0:
            mViewHolder.validateBtnLayout.setVisibility(View.VISIBLE);
            mViewHolder.validateStateLayout.setVisibility(View.GONE);
            mViewHolder.validateMsg.setText(body);
            mViewHolder.validateStatus.setText("");
            break;
        case 1:
        case 6:
            mViewHolder.validateBtnLayout.setVisibility(View.GONE);
            mViewHolder.validateStateLayout.setVisibility(View.VISIBLE);
            mViewHolder.validateMsg.setText(body);
            mViewHolder.validateStatus.setText("");
            break;
        case 2:
            mViewHolder.validateBtnLayout.setVisibility(View.GONE);
            mViewHolder.validateStateLayout.setVisibility(View.VISIBLE);
            mViewHolder.validateMsg.setText(body);
            mViewHolder.validateStatus.setText(context.getResources().getString(R.string.accept_apply));
            break;
        case 3:
            mViewHolder.validateBtnLayout.setVisibility(View.GONE);
            mViewHolder.validateStateLayout.setVisibility(View.VISIBLE);
            mViewHolder.validateMsg.setText(body);
            mViewHolder.validateStatus.setText(context.getResources().getString(R.string.refuse_apply));
            break;
        case 4:
            mViewHolder.validateBtnLayout.setVisibility(View.GONE);
            mViewHolder.validateStateLayout.setVisibility(View.VISIBLE);
            mViewHolder.validateMsg.setText(body);
            // Only state 4 changes the avatar's clickable flag.
            mViewHolder.avatar.setClickable(false);
            mViewHolder.validateStatus.setText(context.getResources().getString(R.string.refused_apply));
            break;
        case 5:
            mViewHolder.validateBtnLayout.setVisibility(View.VISIBLE);
            mViewHolder.validateStateLayout.setVisibility(View.GONE);
            mViewHolder.validateMsg.setText(body);
            mViewHolder.validateStatus
                    .setText(context.getResources().getString(R.string.wait_apply));
            break;
        case 7:
            mViewHolder.validateBtnLayout.setVisibility(View.GONE);
            mViewHolder.validateStateLayout.setVisibility(View.VISIBLE);
            mViewHolder.validateMsg.setText(body);
            mViewHolder.validateStatus.setText(context.getResources().getString(R.string.org_canceled));
            break;
        // Unlisted states only switch to the state layout and set no text.
        default:
            mViewHolder.validateBtnLayout.setVisibility(View.GONE);
            mViewHolder.validateStateLayout.setVisibility(View.VISIBLE);
            break;
        }
        // The timestamp column is read as a string and formatted by DateUtils; if the result
        // contains the literal word yesterday, that word is replaced with the localized
        // yesterday_text resource.
        String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
        String time = DateUtils.getFriendlyFormatTimeByDate(timestamp);
        mViewHolder.validateTime.setText(time.replace("yesterday", context.getString(R.string.yesterday_text)));
    }

    public void onDestroy() {
    }

    /**
     * Core service binder given at construction; within this adapter it is read only by the type 0
     * row-click path to reach the XMPP connection.
     */
    private ICoreService mCoreService;

    private ViewHolder mViewHolder = null;

    private final boolean pauseOnScroll;

    private final boolean pauseOnFling;

    private final AbsListView.OnScrollListener externalListener;
}
