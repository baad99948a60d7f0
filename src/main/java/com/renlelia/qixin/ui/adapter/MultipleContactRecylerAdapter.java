/*
 * Shows a mixed contact list in a RecyclerView, taking the row count, each row's type number and
 * item ids from a MultipleContactDataSource. Each type number selects one of five holder classes
 * in BaseContactViewHolder.onCreateViewHolder. Binding casts the position's item to that holder's
 * contact class, fills the avatar and name, and installs a per-row click handler that opens a
 * screen for that contact. Recycling cancels the avatar load and drops the handler. The change
 * methods put new data into the data source, request a full refresh and clear any list that was
 * swapped out.
 */
package com.renlelia.qixin.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renlelia.qixin.R;
import com.renlelia.qixin.model.datasource.impl.MultipleContactDataSource;
import com.renlelia.qixin.model.entity.contacts.BaseContactMan;
import com.renlelia.qixin.model.entity.contacts.FriendContactMan;
import com.renlelia.qixin.model.entity.contacts.LabelContactMan;
import com.renlelia.qixin.model.entity.contacts.PublicAccountContactMan;
import com.renlelia.qixin.model.entity.contacts.SimpleContactMan;
import com.renlelia.qixin.model.entity.contacts.TenementContactMan;
import com.renlelia.qixin.ui.OfficeVcardActivity;
import com.renlelia.qixin.ui.OrgContactActivity;
import com.renlelia.qixin.ui.PersonalContactActivity;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.chat.ChatRoomActivity;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.Utils;

import java.util.List;

public class MultipleContactRecylerAdapter<T extends BaseContactMan>
        extends RecyclerView.Adapter<MultipleContactRecylerAdapter.BaseContactViewHolder<T>> {


    private Context mContext;
    /**
     * Shared with SimpleContactViewHolder, which reaches it through the adapter of the clicked
     * row's RecyclerView to decide which range a position falls in.
     */
    private MultipleContactDataSource mContactsDataSource;
    private BaseContactViewHolder.OnItemClickListener mOnItemClickListener;
    public MultipleContactRecylerAdapter(Context context,
                                         MultipleContactDataSource dataSource,
                                         @Nullable BaseContactViewHolder.OnItemClickListener onItemClickListener) {
        mContext = context;
        mContactsDataSource = dataSource;
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public BaseContactViewHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row type number from getItemViewType decides the holder class; all row kinds are
        // built by the static factory in BaseContactViewHolder.
        return BaseContactViewHolder.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(MultipleContactRecylerAdapter.BaseContactViewHolder holder, int position) {
        // Unchecked cast: the item must be of the contact class the holder was created for, which
        // holds only while the data source's getItemType and getItem agree at the same position.
        // Otherwise the call below fails with a ClassCastException inside the holder.
        T contactData = (T) mContactsDataSource.getItem(position);
        holder.onBindViewHolder(contactData, position);
    }

    @Override
    public int getItemCount() {
        // Without a data source the list has no rows, so the view type and item id methods are not
        // reached through normal binding.
        return mContactsDataSource != null ? mContactsDataSource.getSize() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return mContactsDataSource != null ? mContactsDataSource.getItemType(position) : super.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the data source only after stable ids are enabled with
        // setHasStableIds(true); otherwise every row reports NO_ID.
        return hasStableIds() && mContactsDataSource != null ? mContactsDataSource.getItemId(position) : RecyclerView.NO_ID;
    }

    @Override
    public void onViewRecycled(BaseContactViewHolder holder) {
        super.onViewRecycled(holder);
        // Lets the concrete holder cancel its avatar load and remove its click handler so that a
        // reused row neither shows an old picture nor opens the previous contact.
        holder.onViewRecycled();
    }

    /**
     * The data is replaced and refreshed at once. The callers are loader callbacks, which run on
     * the main thread.
     */
    public void changePublicAccountContactData(PublicAccountContactMan contactMan){
        mContactsDataSource.setPublicAccountContactData(contactMan);
        notifyDataSetChanged();
    }

    public void changeTenementContactData(List<TenementContactMan> newData) {
        // The adapter takes over the list passed in. When a later call replaces it with a
        // different list, that earlier list is cleared here, so a caller must not keep using a
        // list after handing it over.
        List<TenementContactMan> old = swapTenementContactData(newData);
        if (old != null) {
            old.clear();
        }
    }

    public void changeFriendContactData(List<FriendContactMan> newData) {
        // Same ownership rule as for tenement data: the swapped-out friend list is emptied after
        // the data source already points to the new one.
        List<FriendContactMan> old = swapFriendContactData(newData);
        if (old != null) {
            old.clear();
        }
    }

    /**
     * Returns the list that was replaced so the caller can clear it, or null when the same
     * instance is passed again. This way a list still in use by the data source is never cleared.
     * A null newData is stored but triggers no refresh.
     */
    private List<TenementContactMan> swapTenementContactData(List<TenementContactMan> newData) {
        List<TenementContactMan> old = mContactsDataSource.getTenementContactData();
        final List<TenementContactMan> res;
        if (newData == old) {
            res = null;
        } else {
            res = old;
            mContactsDataSource.setTenementContactData(newData);
            if (newData != null) {
                // This runs on the main thread, so the refresh follows the data change at once.
                notifyDataSetChanged();
            }
        }
        return res;
    }

    /**
     * Mirrors swapTenementContactData: passing the current instance again does nothing and returns
     * null, and a null list is stored without a refresh.
     */
    private List<FriendContactMan> swapFriendContactData(List<FriendContactMan> newData) {
        List<FriendContactMan> old = mContactsDataSource.getFriendContactData();
        final List<FriendContactMan> res;
        if (newData == old) {
            res = null;
        } else {
            res = old;
            mContactsDataSource.setFriendContactData(newData);
            if (newData != null) {
                notifyDataSetChanged();
            }
        }
        return res;
    }

    public static class PublicAccountContactViewHolder extends BaseContactViewHolder<PublicAccountContactMan> {
        public ImageView mAvatar;
        public TextView mName;

        public PublicAccountContactViewHolder(View itemView) {
            super(itemView);
            mAvatar = (ImageView) itemView.findViewById(R.id.avatarView);
            mName = (TextView) itemView.findViewById(R.id.name);
        }

        public static PublicAccountContactViewHolder create(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contact_item_muti_base, parent, false);
            return new PublicAccountContactViewHolder(view);
        }

        @Override
        public void onViewRecycled() {
            // Cancels any pending Glide request for this view so a late result cannot land in the
            // row after it is reused.
            Glide.clear(mAvatar);
            mAvatar.setImageDrawable(null);
            setOnItemClickListener(null);
        }

        @Override
        public void onBindViewHolder(PublicAccountContactMan contactMan, int position) {
            final Context context = mAvatar.getContext();
            // The default drawable is passed along with the URL so the helper has an image for
            // contacts without a usable avatar URL.
            GlideImageLoader.loadCircleImage(context, mAvatar,
                    contactMan.getDefaultAvatarDrawable(), contactMan.getAvatarUrl());
            mName.setText(contactMan.getName());

            //set item click
            setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(ViewGroup parent, View itemView, int position, long id) {
                    String jid = contactMan.getJid();
                    String publicAccountName = contactMan.getName();
                    // Opens the chat screen with the account's jid and display name; the trailing
                    // number is handed to Utils.startChat unchanged.
                    Utils.startChat(context,ChatActivity.class,jid,publicAccountName,4);
                }
            });
        }
    }

    public static class FriendContactViewHolder extends BaseContactViewHolder<FriendContactMan> {
        public ImageView mAvatar;
        public TextView mName;

        protected FriendContactViewHolder(View itemView) {
            super(itemView);
            mAvatar = (ImageView) itemView.findViewById(R.id.avatarView);
            mName = (TextView) itemView.findViewById(R.id.name);
        }

        public static FriendContactViewHolder create(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contact_item_muti_base, parent, false);
            return new FriendContactViewHolder(view);
        }

        @Override
        public void onViewRecycled() {
            Glide.clear(mAvatar);
            mAvatar.setImageDrawable(null);
            setOnItemClickListener(null);
        }

        @Override
        public void onBindViewHolder(FriendContactMan contactMan, int position) {
            // The view's context is captured for the click handler; the later cast to Activity
            // requires the RecyclerView to have been inflated with an Activity context.
            final Context context = mAvatar.getContext();
            GlideImageLoader.loadCircleImage(context, mAvatar,
                    contactMan.getDefaultAvatarDrawable(), contactMan.getAvatarUrl());
            mName.setText(contactMan.getName());

            //set item click
            setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(ViewGroup parent, View itemView, int position, long id) {
                    String jid = contactMan.getJid();
                    Intent intent = new Intent(context,OfficeVcardActivity.class);
                    // Only the jid is passed on, and the vcard screen is started directly rather
                    // than through ActivityUtils.
                    intent.putExtra("jid",jid);
                    ((Activity)context).startActivity(intent);
                }
            });
        }
    }

    public static class TenementContactViewHolder extends BaseContactViewHolder<TenementContactMan> {
        public ImageView mAvatar;
        public ImageView mNewMsgIcon;
        public TextView mName;

        protected TenementContactViewHolder(View itemView) {
            super(itemView);
            mAvatar = (ImageView) itemView.findViewById(R.id.avatarView);
            mNewMsgIcon = (ImageView) itemView.findViewById(R.id.new_msg_icon);
            mName = (TextView) itemView.findViewById(R.id.name);
        }

        public static TenementContactViewHolder create(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contact_item_muti_base, parent, false);
            return new TenementContactViewHolder(view);
        }

        @Override
        public void onViewRecycled() {
            Glide.clear(mAvatar);
            mAvatar.setImageDrawable(null);
            setOnItemClickListener(null);
        }

        @Override
        public void onBindViewHolder(TenementContactMan contactMan, int position) {
            // Same binding as the other avatar rows, plus the new-message icon below.
            final Context context = mAvatar.getContext();
            GlideImageLoader.loadCircleImage(context, mAvatar,
                    contactMan.getDefaultAvatarDrawable(), contactMan.getAvatarUrl());
            mName.setText(contactMan.getName());

            String hasNewer = contactMan.getHasNewer();
            // Visibility is set on every bind, so a recycled row never keeps the icon from its
            // previous contact; any value other than "1" hides it with GONE, which also removes
            // its space.
            int visibility = hasNewer.equals("1") ? View.VISIBLE : View.GONE;
            mNewMsgIcon.setVisibility(visibility);

            //set item click
            setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(ViewGroup parent, View itemView, int position, long id) {
                    // The contact's jid is sent as the tenement id, together with its name and
                    // super admin value, as extras for the organisation screen.
                    String tid = contactMan.getJid();
                    String tName = contactMan.getName();
                    String tSuperAdmin = contactMan.getSuperAdmin();
                    Intent intent = new Intent(context, OrgContactActivity.class);
                    intent.putExtra("tenement_id", tid);
                    intent.putExtra("tenement_name", tName);
                    intent.putExtra("tenement_superadmin", tSuperAdmin);

                    ActivityUtils.showActivity(((Activity) context), intent);

                }
            });

        }
    }

    public static class SimpleContactViewHolder extends BaseContactViewHolder<SimpleContactMan> {
        public ImageView mAvatar;
        public TextView mName;

        protected SimpleContactViewHolder(View itemView) {
            super(itemView);
            mAvatar = (ImageView) itemView.findViewById(R.id.avatarView);
            mName = (TextView) itemView.findViewById(R.id.name);
        }

        public static SimpleContactViewHolder create(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item_muti_base, parent, false);
            return new SimpleContactViewHolder(view);
        }

        @Override
        public void onViewRecycled() {
            Glide.clear(mAvatar);
            mAvatar.setImageDrawable(null);
            setOnItemClickListener(null);
        }

        @Override
        public void onBindViewHolder(SimpleContactMan contactMan, int position) {
            final Context context = mAvatar.getContext();
            GlideImageLoader.loadCircleImage(context, mAvatar,
                    contactMan.getDefaultAvatarDrawable(), contactMan.getAvatarUrl());
            mName.setText(contactMan.getName());
            //set item click
            setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(ViewGroup parent, View itemView, int position, long id) {
                    // The adapter is found from the RecyclerView because this static holder has no
                    // reference to it; the position is the adapter position supplied by onClick.
                    MultipleContactRecylerAdapter adapter = (MultipleContactRecylerAdapter) ((RecyclerView) parent).getAdapter();
                    // The group range is checked first, so a position in both ranges opens the
                    // chat room list; a position in neither range ignores the click.
                    if (adapter.mContactsDataSource.isGroupRange(position)) {
                        ActivityUtils.showActivity(((Activity) context), ChatRoomActivity.class);
                    } else if (adapter.mContactsDataSource.isCellPhoneContactsRange(position)) {
                        ActivityUtils.showActivity(((Activity) context), PersonalContactActivity.class);
                    }
                }
            });
        }
    }


    public static class LabelContactViewHolder extends BaseContactViewHolder<LabelContactMan> {
        public TextView mName;

        protected LabelContactViewHolder(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.name);
        }

        public static LabelContactViewHolder create(ViewGroup parent) {
            // Label rows use their own layout with only a name, unlike the other four kinds, which
            // share contact_item_muti_base.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item_muti_label, parent, false);
            return new LabelContactViewHolder(view);
        }

        /**
         * Nothing to release: this holder loads no image and never installs a click handler.
         */
        @Override
        public void onViewRecycled() {
            // do nothing
        }

        @Override
        public void onBindViewHolder(LabelContactMan contactMan, int position) {
            mName.setText(contactMan.getName());
        }
    }

    public static abstract class BaseContactViewHolder<CONTACT_MAN extends BaseContactMan>
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private OnItemClickListener mOnItemClickListener;

        protected BaseContactViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public final void onClick(View view) {
            if (mOnItemClickListener != null)
                mOnItemClickListener.onItemClick((ViewGroup) view.getParent(), view, getAdapterPosition(), getAdapterPosition());
        }

        public final void setOnItemClickListener(OnItemClickListener listener) {
            // The holder itself is the view's click listener and forwards to the stored listener,
            // so passing null detaches it from the item view as well as clearing the field.
            if (listener != null) {
                itemView.setOnClickListener(this);
            } else {
                itemView.setOnClickListener(null);
            }
            mOnItemClickListener = listener;
        }

        /**
         * Maps the type numbers from the data source to holders, e.g. getItemType returning 2
         * gives a TenementContactViewHolder and 8 a LabelContactViewHolder; any number not listed
         * throws an IllegalArgumentException.
         */
        public static final BaseContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 4:
                    return FriendContactViewHolder.create(parent);
                case 2:
                    return TenementContactViewHolder.create(parent);
                case 1:
                    return SimpleContactViewHolder.create(parent);
                case 8:
                    return LabelContactViewHolder.create(parent);
                case 16:
                    return PublicAccountContactViewHolder.create(parent);
                default:
                    throw new IllegalArgumentException("no BaseContactMan.TYPE_***  == " + viewType);
            }
        }

        /**
         * Called from the adapter's onViewRecycled; implementations release whatever
         * onBindViewHolder attached.
         */
        public abstract void onViewRecycled();

        /**
         * Receives the item already cast to this holder's contact class by the adapter, along with
         * its adapter position.
         */
        public abstract void onBindViewHolder(CONTACT_MAN item, int position);

        public interface OnItemClickListener {
            /**
             * Called from onClick only while a listener is set, with the RecyclerView as parent
             * and the clicked item view.
             */
            void onItemClick(ViewGroup parent, View itemView, int position, long id);
        }

    }
}
