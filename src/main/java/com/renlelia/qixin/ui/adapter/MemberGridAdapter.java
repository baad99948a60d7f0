/*
 * Backs a grid of chat members holding up to 15 real members, followed by sentinel entries with
 * the jids "add_btn", "delete_btn" or "other_btn". getView draws these sentinels as add and delete
 * buttons or as invisible fillers. The constructor and addMember build the list from jids.
 * updateOtherMember then appends sentinels based on the room looked up through the core service:
 * whether the current user's bare address equals the room admin, and whether member invites are
 * on. setDelStatus flags every entry for delete mode, and getView reads that flag to show
 * per-member delete badges. getMembers hands out the same list object the grid renders.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.ChatRoom;
import com.renlelia.qixin.service.Member;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.GlideImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class MemberGridAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Real members come first and sentinel entries after them; getView tells the two apart only by
	 * comparing jids with the sentinel strings.
	 */
	private List<Member> mMembers = new ArrayList<Member>();
	/**
	 * Written by setDelStatus; it is public, so callers can read it directly as well as through
	 * isDelBtnShow().
	 */
	public boolean isDelBtnShow;
	private static final String TAG = MemberGridAdapter.class.getSimpleName();
	private IContactManager mContactManager;

	private ICoreService mCoreService;

	boolean isMemberInviteEnabled;
	boolean isMemberExitEnabled;
	/**
	 * Recomputed on every updateOtherMember call by comparing the room admin with the bare address
	 * of the connection's user.
	 */
	boolean isGroupAdmin;
	private ChatRoom mRoom;

	/**
	 * Key used to look up the chat room; getView also checks it for the "jeconference" substring
	 * to decide whether to show the admin status image.
	 */
	String mParticipant;

	/**
	 * Only the first 15 jids become members and later ones are dropped. With no room for the
	 * participant, a single add button is appended here, and updateOtherMember then appends
	 * nothing because it skips a null room.
	 */
	public MemberGridAdapter(Context context, List<String> members, ICoreService coreService, String participant) {
		mContext = context;
		mCoreService = coreService;
		mParticipant = participant;
		for (String each : members) {
			if (mMembers.size() < 15) {
				mMembers.add(new Member(each));
			}
		}
		try {
			mContactManager = mCoreService.getContactManager();

			mRoom = mCoreService.getChatRoomManager().getChatRoom(mParticipant);
			if (mRoom != null) {
				isGroupAdmin = mRoom.getAdmin().equals(StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser()));
				isMemberInviteEnabled = mRoom.getMemberInviteFlag();
			} else {
				mMembers.add(new Member("add_btn"));// 添加添加成员按钮作为特殊成员
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		updateOtherMember(); // 添加其他按钮作为特殊成员
	}

	@Override
	public int getCount() {
		return mMembers != null ? mMembers.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mMembers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the slot, not the member, when the list
		// changes.
		return position;
	}

	/**
	 * 在删除成员时使用,控制删除按钮的显示与隐藏,并且将所有成员都改为相应的可删除状态
	 */
	public void setDelStatus(boolean isShow) {
		// 设置群成员头像的删除按钮
		for (Member aMember : mMembers) {
			// The field is assigned inside the loop, so with an empty member list it keeps its
			// previous value.
			aMember.isShowDelBtn = isShow;
			isDelBtnShow = isShow;

		}

	}

	/**
	 * 当前群成员头像是否可以删除
	 */
	public boolean isDelBtnShow() {
		return isDelBtnShow;
	}

	/**
	 * 更新后的room数据
	 * 
	 * @param mRoom
	 */
	public void refreshRoom(ChatRoom mRoom) {
		// Only replaces the room; sentinels already in the list stay as they are until addMember
		// rebuilds the list against the new room.
		this.mRoom = mRoom;
	}

	public void addMember(List<String> jidList) {
		// Rebuilds from scratch, so earlier sentinels and any delete flags set on the old entries
		// are discarded; again only the first 15 jids are kept.
		mMembers.clear();
		for (String each : jidList) {
			if (mMembers.size() < 15) {
				mMembers.add(new Member(each));
			}
		}
		// 添加添加成员按钮作为特殊成员
		if (mRoom == null) {
			mMembers.add(new Member("add_btn"));
		}

		updateOtherMember();
		notifyDataSetChanged();
	}

	/**
	 * Removes only the first entry whose jid matches and stops iterating right after the removal,
	 * since the loop's iterator must not continue over a modified list. It does not call
	 * notifyDataSetChanged, so the caller has to.
	 */
	public void delMember(String jid) {
		for (Member each : mMembers) {
			if (each.getJid().equals(jid)) {
				mMembers.remove(each);
				break;
			}
		}
	}

	public List<Member> getMembers() {
		return mMembers;
	}

	/**
	 * Appends sentinels without removing earlier ones, so it is only called right after the member
	 * list has been rebuilt, as in the constructor and addMember.
	 */
	public void updateOtherMember() {
		// 根据当前用户是否为群主及是否允许成员邀请，追加添加/删除按钮和占位按钮
		if (mRoom != null) {
			try {
				isMemberInviteEnabled = mRoom.getMemberInviteFlag();
				isGroupAdmin = mRoom.getAdmin().equals(StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser()));

				// An admin with more than one entry gets add and delete buttons, and an admin
				// alone gets only add. A non-admin gets add only when member invites are enabled,
				// otherwise nothing.
				if (isGroupAdmin && mMembers.size() > 1) {// 群主有添加/删除，超过一个人才能删
					mMembers.add(new Member("add_btn"));
					mMembers.add(new Member("delete_btn"));
				} else if (isGroupAdmin || (!isGroupAdmin && isMemberInviteEnabled)) {
					mMembers.add(new Member("add_btn"));
				}

				if (isGroupAdmin) {
					// Only for admins, pads the list to a multiple of 5. With 7 members plus add
					// and delete there are 9 entries; 5 - 9 % 5 = 1, so one filler makes 10. At 10
					// entries the result is 5, which the check below skips.
					int tempNum = 5 - mMembers.size() % 5;
					// 用占位按钮补齐最后一行(每行5个)
					if (tempNum < 5) {
						for (int i = 0; i < tempNum; i++) {
							mMembers.add(new Member("other_btn"));
						}
					}
				}

			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder item;
		// Rows are recycled, so each branch below must reset every visibility and drawable it
		// depends on. The holder kept in the tag avoids repeating the findViewById lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_member_item, null);
			item = new ViewHolder();
			item.name = (TextView) convertView.findViewById(R.id.member_name);
			item.avatar = (CircleImageView) convertView.findViewById(R.id.member_avatar);
			item.memberDelBtn = (ImageView) convertView.findViewById(R.id.member_del_btn);
			item.statusImage = (ImageView) convertView.findViewById(R.id.status_image);
			convertView.setTag(item);
		} else {
			item = (ViewHolder) convertView.getTag();
		}

		item.avatar.setCharacterview(false);

		// Sentinel cells clear the avatar image and use a StateListDrawable background that swaps
		// to the pressed drawable while touched; the name is hidden.
		if (mMembers.get(position).getJid().equals("add_btn")) {
			item.avatar.setImageDrawable(null);
			final StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_pressed }, mContext.getResources().getDrawable(R.drawable.member_add_p));
			states.addState(new int[] {}, mContext.getResources().getDrawable(R.drawable.member_add_n));
			// setBackground exists from API 16, so older versions fall back to
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT > 15) {
				item.avatar.setBackground(states);
			} else {
				item.avatar.setBackgroundDrawable(states);
			}
			item.name.setVisibility(View.INVISIBLE);
			item.statusImage.setVisibility(View.GONE);
		} else if (mMembers.get(position).getJid().equals("delete_btn")) {
			item.avatar.setImageDrawable(null);
			final StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_pressed }, mContext.getResources().getDrawable(R.drawable.member_del_p));
			states.addState(new int[] {}, mContext.getResources().getDrawable(R.drawable.member_del_n));
			if (Build.VERSION.SDK_INT > 15) {
				item.avatar.setBackground(states);
			} else {
				item.avatar.setBackgroundDrawable(states);
			}

			item.name.setVisibility(View.INVISIBLE);
			item.statusImage.setVisibility(View.GONE);
		} else if (mMembers.get(position).getJid().equals("other_btn")) {
			item.avatar.setImageDrawable(null);
			final StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_pressed }, mContext.getResources().getDrawable(R.drawable.member_add_p));
			states.addState(new int[] {}, mContext.getResources().getDrawable(R.drawable.member_add_n));
			if (Build.VERSION.SDK_INT > 15) {
				item.avatar.setBackground(states);
			} else {
				item.avatar.setBackgroundDrawable(states);
			}

			item.name.setVisibility(View.INVISIBLE);
			item.avatar.setVisibility(View.INVISIBLE);
			item.statusImage.setVisibility(View.GONE);
		} else {

			// For a participant containing "jeconference", the status image is shown only on the
			// member whose jid equals the room admin.
			if (mParticipant.contains("jeconference")) {// 群聊
				boolean isAdmin = mMembers.get(position).getJid().equals(mRoom.getAdmin());
				item.statusImage.setVisibility(isAdmin ? View.VISIBLE : View.GONE);

			}

			// The nickname is looked up by bare address, and an empty result shows the
			// unknown_name string. The displayed text and the jid build the default avatar
			// drawable that is passed to the loader along with the avatar URL.
			String name = VcardHelper.getHelperInstance(mContext).getNickNameByJid(StringUtils.parseBareAddress(mMembers.get(position).getJid()));
			item.name.setVisibility(View.VISIBLE);
			item.name.setText(TextUtils.isEmpty(name) ? mContext.getResources().getString(R.string.unknown_name) : name);
			Drawable defaultDrawble = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext, mMembers.get(position).getJid(), item.name.getText()
					.toString());
			GlideImageLoader.loadAvaterImage(mContext, item.avatar, defaultDrawble,
					VcardHelper.getHelperInstance(mContext).getAvatarUrlByJid(mMembers.get(position).getJid()));
		}

		// In delete mode, sentinels hide both avatar and badge while real members show both.
		// Outside delete mode, every cell except a filler shows its avatar with the badge hidden,
		// which also restores an avatar left invisible from a filler this view showed before.
		if (mMembers.get(position).isShowDelBtn
				&& (mMembers.get(position).getJid().equals("add_btn") || mMembers.get(position).getJid().equals("delete_btn") || mMembers.get(position)
						.getJid().equals("other_btn"))) {
			item.avatar.setVisibility(View.INVISIBLE);
			item.memberDelBtn.setVisibility(View.INVISIBLE);
		} else {
			if (mMembers.get(position).isShowDelBtn) {
				item.avatar.setVisibility(View.VISIBLE);
				item.memberDelBtn.setVisibility(View.VISIBLE);
			} else {
				if (!mMembers.get(position).isShowDelBtn && !mMembers.get(position).getJid().equals("other_btn")) {
					item.avatar.setVisibility(View.VISIBLE);
					item.memberDelBtn.setVisibility(View.INVISIBLE);
				} else if (!mMembers.get(position).isShowDelBtn) {
					item.avatar.setVisibility(View.INVISIBLE);
					item.memberDelBtn.setVisibility(View.INVISIBLE);
				}
			}
		}
		// A new listener is set on each bind so that it captures this cell's position. Tapping the
		// badge on the current user's own entry shows not_allow_delete_admin and returns.
		item.memberDelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (mMembers.get(position).getJid().equals(StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser()))) {
						Toast.makeText(mContext, mContext.getResources().getString(R.string.not_allow_delete_admin), Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		return convertView;
	}

	/**
	 * Child views of one inflated chat_member_item cell, stored as that cell's tag so recycled
	 * cells can reuse them.
	 */
	class ViewHolder {
		public CircleImageView avatar;
		public TextView name;
		public ImageView memberDelBtn;
		public ImageView statusImage;
	}
}
