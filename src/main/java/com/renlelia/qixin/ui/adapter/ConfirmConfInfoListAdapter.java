package com.renlelia.qixin.ui.adapter;

import android.content.Intent;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.enhancedimageloader.ImageLoader;
import com.renlelia.qixin.providers.AvatarHelper;
import com.renlelia.qixin.providers.PositionHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.Avatar;
import com.renlelia.qixin.service.AvatarBitmap;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.PickConfPhoneActivity;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * Lists conference members for confirmation. When isJoinConf is true, rows are read-only: the edit
 * button is hidden and row clicks do nothing.
 */
public class ConfirmConfInfoListAdapter extends BaseAdapter {
	private String TAG = ConfirmConfInfoListAdapter.class.getSimpleName();   // log tag
	private List<ConfMemberInfo> mListMember;      // data to show in listview
	private ConfOperationActivity mContext;    // current activity instance
	private AvatarHelper mAvatarHelper;		   // access avatar of contact
	private VcardHelper mVcardHelper;          // access vcard info of contact
	private ImageLoader mImageLoader = ImageLoader.getInstance(); // load avatar bitmap
	private static Vcard mCurVcard;
	private ICoreService mCoreService;         // used to interact with service
	private boolean isJoinConf = false;        // if user joins conference, set true
	
	public ConfirmConfInfoListAdapter(ConfOperationActivity context, List<ConfMemberInfo> listMembers
			, ICoreService coreService, boolean isJoinConference){
		mAvatarHelper = new AvatarHelper(context);
		mVcardHelper = new VcardHelper(context);
		mContext = context;
		mListMember = listMembers; 
		mCoreService = coreService;
		isJoinConf = isJoinConference;
	}
	
	@Override
	public int getCount() {
		 return this.mListMember.size();
	}

	@Override
	public Object getItem(int position) {
		return mListMember.get(position);
	}

	@Override
	public long getItemId(int position) {
		 // The row id is the member's hashCode, so members with equal hash codes get the same id.
		 return mListMember.get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ConfMemberInfo data = mListMember.get(position);
		ViewHolder holder;
		// if first time to getView, inflate layout and initialize viewHolder
		// otherwise directly get viewHolder from tag object
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mContext.getLayoutInflater().inflate(R.layout.conf_confirm_item_layout,
					null);
			
			holder.avatar = (CircleImageView)convertView.findViewById(R.id.conf_confirm_item_avatar_image);
			holder.name = (TextView)convertView.findViewById(R.id.conf_confirm_item_name_text);
			holder.phoneNum = (TextView)convertView.findViewById(R.id.conf_confirm_item_phone_text);
			holder.department = (TextView)convertView.findViewById(R.id.conf_confirm_item_department_text);
			holder.editBtn = (Button)convertView.findViewById(R.id.conf_confirm_item_edit_btn);
			holder.headLayout = (RelativeLayout)convertView.findViewById(R.id.conf_confirm_item_head_layout);
			holder.wholeView = (RelativeLayout)convertView.findViewById(R.id.conf_confirm_item_whole_view);
			
			convertView.setTag(holder);		
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// set background resource
		if(position == 0) {
			holder.wholeView.setBackgroundResource(R.drawable.listview_whitetransparent20_selector);
		} else {
			holder.wholeView.setBackgroundResource(R.drawable.listview_whitetransparent_selector);
		}
		// A new listener is set on every bind so it captures this row's data, not the member a
		// recycled view showed before. The row click and the edit button send the same extras to
		// PickConfPhoneActivity: member count, this member's current number and the jid to update.
		// The keys must match what that activity reads.
		holder.wholeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Row clicks open the phone picker only before joining.
				if(!isJoinConf) {
					Intent intent = new Intent(mContext, PickConfPhoneActivity.class);
					// send current number of conference call members
					intent.putExtra("cur_members_count", mContext.getCurMembersCount());
					// send current selected phone number
					intent.putExtra("cur_phone_num", data.getPhone().getPhoneNum());
					// send jid needed to be updated
					intent.putExtra("jid", data.getJid());
					mContext.startActivity(intent);
				}
			}
		});
		// if user joins conference,hide edit button
		// otherwise show edit button 
		holder.editBtn.setVisibility(isJoinConf ? View.GONE : View.VISIBLE);
        // This listener has no isJoinConf check. Hiding the button above is the only thing that
        // keeps it from being used after joining.
        holder.editBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The analytics event is recorded before the picker opens.
				MobclickAgent.onEvent(v.getContext(),"conf_confirm_item_edit");      // Umeng statistics
				Intent intent = new Intent(mContext, PickConfPhoneActivity.class);
				// send current number of conference call members
				intent.putExtra("cur_members_count", mContext.getCurMembersCount());
				// send current selected phone number
				intent.putExtra("cur_phone_num", data.getPhone().getPhoneNum());
				// send jid needed to be updated
				intent.putExtra("jid", data.getJid());
				mContext.startActivity(intent);
			}
		});
        // get department by jid 
        String departmentName = PositionHelper.getHelperInstance(this.mContext).getOneDepartmentByJid(data.getJid());
		String avatar = mAvatarHelper.getAvatarId(data.getJid(), Avatar.SMALL_AVATAR);
        
        // if avatar is null or member is in the modify name list, show letters, else the stored avatar
        try {
        	// contains(data) relies on ConfMemberInfo equality, so a member in the modify name
        	// list shows letters even when a stored avatar exists.
        	if (avatar == null || "NO_IMAGE".equals(avatar) 
        			|| mCoreService.getConferenceManager().getModifyNameList().contains(data)) {
        		holder.avatar.setBackgroundColor(data.getJid());
        		holder.avatar.setCharacterview(true);
        		holder.avatar.setTitleText(data.getName());
        	} else {
        		holder.avatar.setCharacterview(false);
        		mImageLoader.loadAndDisplayImage(this.mContext, holder.avatar, new AvatarBitmap(data.getJid()), mCoreService);
        	}
        } catch (RemoteException e) {
        	// When the service call fails, the letter avatar is skipped, but the rest of the row
        	// is still filled in below.
        	e.printStackTrace();
        }
        // set other info
        holder.headLayout.setTag(position);            
        holder.department.setText(departmentName);
        holder.name.setText(data.getName());
        holder.phoneNum.setText(data.getPhone().getPhoneNum());
        return convertView;
	}
	
	// member of viewHolder
    public  class  ViewHolder{
    	public CircleImageView avatar;
    	public TextView name;
    	public TextView phoneNum;
    	public Button editBtn;
    	public RelativeLayout headLayout;
    	public RelativeLayout wholeView;
    	public TextView department;
    }
}
