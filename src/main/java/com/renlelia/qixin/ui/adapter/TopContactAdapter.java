/*
 * Binds rows of a contacts cursor to list items, where the jid column decides whether a row is a
 * chat room, a public account or a person. The adapter starts with no cursor, so no rows appear
 * until the caller hands it one. Each bind sets the name, the description and a placeholder avatar
 * from the row. It then asks the shared ImageLoader to fetch the real avatar through the core
 * service. The adapter also serves as the list's scroll listener, so image loading pauses while
 * the list flings and resumes once it stops.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.enhancedimageloader.ImageLoader;
import com.renlelia.qixin.providers.DepartmentHelper;
import com.renlelia.qixin.service.AvatarBitmap;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.widget.ReusedBitmap;

public class TopContactAdapter extends CursorAdapter implements OnScrollListener{
	
	private static final String TAG = TopContactAdapter.class.getSimpleName();
	private ViewHolder mViewHolder = null;
    protected ImageLoader imageLoader = ImageLoader.getInstance();

	private ICoreService mCoreService;

	private final boolean pauseOnScroll;
	private final boolean pauseOnFling;
	private final OnScrollListener externalListener;
	
	private DepartmentHelper mDepartmentHelper;
	private VcardHelper mVcardHelper;
	
	public TopContactAdapter(Context context, ICoreService coreService) {
		// Starts with a null cursor, and flags 0 turn off automatic requery and content observing;
		// the mContext used below is stored by this super call.
		super(context, null, 0);
		mCoreService = coreService;
		mDepartmentHelper = DepartmentHelper.getHelperInstance(mContext);
		mVcardHelper = new VcardHelper(this.mContext);
		// Touch scrolls leave image loading running, flings pause it, and there is no outer
		// listener to forward events to.
		this.pauseOnScroll = false;
		this.pauseOnFling = true;
		this.externalListener = null;
	}
	
	@Override
	public int getCount() {
		return super.getCount();
	}
	
	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View viewEntity = LayoutInflater.from(context).inflate(R.layout.topcontact_list_item, null);
		ViewHolder vHolder = new ViewHolder();
		vHolder.name = (TextView) viewEntity.findViewById(R.id.name);
		vHolder.description = (TextView) viewEntity.findViewById(R.id.description);
		vHolder.avatar = (ImageView)viewEntity.findViewById(R.id.contact_avatar);
		vHolder.adminFlag = (ImageView)viewEntity.findViewById(R.id.admin_flag);
		vHolder.statusView = (ImageView) viewEntity.findViewById(R.id.session_participant_status);
		viewEntity.setTag(vHolder);
		return viewEntity;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder is kept in a field, so renderStatusView acts on whichever row was bound most
		// recently.
		mViewHolder = (ViewHolder) view.getTag();
		String jid = cursor.getString(cursor.getColumnIndex("jid"));
		String name;
		
		// The jid's domain picks the columns: rooms use room_name and room_desc, public accounts
		// use public_account_name and public_account_desc, and any other jid uses contact_name
		// plus the org unit looked up from contact_group.
		if (jid.contains("@jeconference")) {
			name = cursor.getString(cursor.getColumnIndex("room_name"));
			mViewHolder.name.setText(name);
		} else if (jid.contains("@jepublic")) {
			/*for pubUser*/
			name = cursor.getString(cursor.getColumnIndex("public_account_name"));
			mViewHolder.name.setText(name);
		} else {
			name = cursor.getString(cursor.getColumnIndex("contact_name"));
			mViewHolder.name.setText(name);
		}
		
		if (jid.contains("@jeconference")) {
			String desc = cursor.getString(cursor.getColumnIndex("room_desc"));
			mViewHolder.description.setText(desc);
		} else if (jid.contains("@jepublic")) {
			String desc = cursor.getString(cursor.getColumnIndex("public_account_desc"));
			mViewHolder.description.setText(desc);
		} else {
			String group = cursor.getString(cursor.getColumnIndex("contact_group"));
			mViewHolder.description.setText(mVcardHelper.getOrgUnitByJid(group));
		}
		
		// The placeholder is set before the async load so a recycled row never keeps the previous
		// row's picture; the customerservice check must come before the general @jepublic one,
		// which would also match it.
		if (jid.contains("conference")) {
			mViewHolder.avatar.setImageBitmap(ReusedBitmap.mDefaultRoomBmp);
		} else if (jid.contains("customerservice@jepublic")) {
			mViewHolder.avatar.setImageBitmap(ReusedBitmap.mDefaultAXin);
		} else if (jid.contains("@jepublic")) {
			mViewHolder.avatar.setImageBitmap(ReusedBitmap.mDefaultDYQX);
		} else {
			mViewHolder.avatar.setImageBitmap(ReusedBitmap.mDefaultMaleBmp);
		}
		
		// Without a core service the row keeps its placeholder avatar.
		if (mCoreService != null) {
			imageLoader.loadAndDisplayImage(mContext, mViewHolder.avatar, new AvatarBitmap(jid), mCoreService);
        }
	}
	
	/**
	 * Shows or hides the status icon on the last bound row; for a non-UC user, state 1 shows the
	 * online icon, states 2 to 7 the mobile icon, and any other value, such as 0 or 8, the
	 * disconnected icon.
	 */
	private void renderStatusView(int state, boolean isUcUser) {
		if (isUcUser) {
			mViewHolder.statusView.setVisibility(View.GONE);
		} else {
			Log.d(TAG, "renderStatusView " + state);
			mViewHolder.statusView.setVisibility(View.VISIBLE);
			Bitmap bitmap;
			switch (state) {
			case 1:
				bitmap = ReusedBitmap.mUCOnlineBmp;
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				bitmap = ReusedBitmap.mMobileMap;
				break;
			default:
				bitmap = ReusedBitmap.mDisconnectMap;
				break;
			}
			mViewHolder.statusView.setImageBitmap(bitmap);
		}
	}
	
	public void onDestroy() {
		
	}
	
	 @Override
	    public void onScrollStateChanged(AbsListView view, int scrollState) {
	        // Idle always resumes the shared loader, while touch scrolls and flings pause it only
	        // when their flag is true, so with this constructor only a fling pauses loading.
	        switch (scrollState) {
	            case OnScrollListener.SCROLL_STATE_IDLE:
	                ImageLoader.getInstance().resume();
	                break;
	            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
	                if (pauseOnScroll) {
	                    ImageLoader.getInstance().pause();
	                }
	                break;
	            case OnScrollListener.SCROLL_STATE_FLING:
	                if (pauseOnFling) {
	                    ImageLoader.getInstance().pause();
	                }
	                break;
	        }
	        // Every scroll event reaches the outer listener, when one is set, after the loader has
	        // been paused or resumed.
	        if (externalListener != null) {
	            externalListener.onScrollStateChanged(view, scrollState);
	        }
	    }

	    @Override
	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        if (externalListener != null) {
	            externalListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	        }
	    }
	
	/**
	 * Holds a row's views, created once in newView and fetched back from the view tag in bindView.
	 */
	public static class ViewHolder {
		public TextView description;
		public TextView name;
		public ImageView avatar;
		public ImageView adminFlag;
		public CheckBox check;
		public String jid;
		public ImageView statusView;
	}
}
