/*
 * Renders each conference member as a list row with an avatar, name, phone number and department,
 * reusing inflated rows through a ViewHolder stored as the view tag. For the member's jid, getView
 * looks up the department through PositionHelper and the avatar id through AvatarHelper, and
 * starts the ImageLoader for the avatar. When no stored avatar exists, it also switches the circle
 * to a name-letter view. The constructor keeps the caller's list by reference, so count and items
 * follow changes the caller makes to that list.
 */
package com.renlelia.qixin.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.widget.CircleImageView;

import java.util.List;

public class ConfOtherListAdapter extends BaseAdapter {
	private String TAG = ConfirmConfInfoListAdapter.class.getSimpleName();
	private List<ConfMemberInfo> mListMember;      // data to show in listview
	private ConfOperationActivity mContext;    // current activity instance
	private AvatarHelper mAvatarHelper;		   // access avatar of contact
	private VcardHelper mVcardHelper;          // access vcard info of contact
	private ImageLoader mImageLoader = ImageLoader.getInstance(); // load avatar bitmap
	private ICoreService mCoreService;         // used to interact with service
	
	public ConfOtherListAdapter(ConfOperationActivity context, List<ConfMemberInfo> listMembers, ICoreService coreService){
		mCoreService = coreService;
		mContext = context;
		mAvatarHelper = new AvatarHelper(mContext);
		mVcardHelper = new VcardHelper(mContext);
		mListMember = listMembers; 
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
		 // The id is the member's hashCode rather than the position, so it follows the member
		 // object instead of its place in the list.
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
			convertView = mContext.getLayoutInflater().inflate(R.layout.conf_other_item_layout,
					null);
			
			holder.avatar = (CircleImageView)convertView.findViewById(R.id.conf_other_item_avatar_image);
			holder.name = (TextView)convertView.findViewById(R.id.conf_other_item_name_text);
			holder.phoneNum = (TextView)convertView.findViewById(R.id.conf_other_item_phone_text);
			holder.headLayout = (RelativeLayout)convertView.findViewById(R.id.conf_other_item_avatar_layout);
			holder.wholeView = (RelativeLayout)convertView.findViewById(R.id.conf_other_item_whole_view);
			holder.deparment = (TextView)convertView.findViewById(R.id.conf_other_item_department_text);
			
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
        String departmentName = PositionHelper.getHelperInstance(mContext)
        		.getOneDepartmentByJid(data.getJid());
		String avatar = mAvatarHelper.getAvatarId(data.getJid(), Avatar.SMALL_AVATAR);
        
        // Loading is started for every row, including members with no stored avatar. The block
        // below then also puts the circle into character mode for those members.
        mImageLoader.loadAndDisplayImage(this.mContext, holder.avatar,new AvatarBitmap(data.getJid()), mCoreService);
        
        // A null id or the "NO_IMAGE" marker means nothing is stored, so the circle is coloured
        // through setBackgroundColor with the jid and shows the member's name as text.
        if (avatar == null || "NO_IMAGE".equals(avatar)) {
        	holder.avatar.setBackgroundColor(data.getJid());
        	holder.avatar.setCharacterview(true);
        	holder.avatar.setTitleText(data.getName());
		}
        // The position tag is rewritten on every bind because a recycled row's head layout still
        // carries its earlier position.
        holder.headLayout.setTag(position);            
        holder.deparment.setText(departmentName);
        holder.name.setText(data.getName());
        // getPhone() must return a non-null object for every member, or this line throws.
        holder.phoneNum.setText(data.getPhone().getPhoneNum());
        return convertView;
	}
	
	// member of viewHolder
    public  class  ViewHolder{
    	public CircleImageView avatar;
    	public TextView name;
    	public TextView phoneNum;
    	public RelativeLayout headLayout;
    	public RelativeLayout wholeView;
    	public TextView deparment;
    }
}
