/*
 * Backs a member grid of up to 15 real members taken from a jid list, followed by sentinel entries
 * "add_btn", "delete_btn" and "other_btn" that getView draws as add and delete buttons or
 * invisible fillers. updateOtherMember appends sentinels based on the room looked up through the
 * core service, the invite flag, and whether the room admin matches the current user's bare
 * address. setDelStatus switches every entry into delete mode. In that mode, tapping a member's
 * badge asks the hosting context, which must be a ChatRoomSettingActivity, to run
 * doDelMemberAsyncTask for that jid. getMembers hands out the list object the grid renders.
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
import com.renlelia.qixin.ui.chat.ChatRoomSettingActivity;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.GlideImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class MemberGridAdapter2 extends BaseAdapter {

	private static final String TAG = MemberGridAdapter2.class.getSimpleName();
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
	private IContactManager mContactManager;

	private ICoreService mCoreService;

	boolean isMemberInviteEnabled;
	boolean isMemberExitEnabled;

	private ChatRoom mChatRoom;
	/**
	 * True only when the room's admin is non-empty and equals the bare address of the connection's
	 * user; recomputed on every updateOtherMember call.
	 */
	boolean isAdmin;
	/**
	 * Key used to look up the chat room; getView also checks it for the "jeconference" substring
	 * before showing the admin status image.
	 */
	String mParticipant;

	/**
	 * Only the first 15 jids become members. No add button is appended here when the room is null;
	 * of the shown methods only addMember appends one for that case. A RemoteException is printed,
	 * and the list keeps the members added before it.
	 */
	public MemberGridAdapter2(Context context, List<String> members, ICoreService coreService, String participant) {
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
			mChatRoom = mCoreService.getChatRoomManager().getChatRoom(mParticipant);
			if (mChatRoom != null) {
				// An empty admin leaves the current user a non-admin, so such a room gets at most
				// an add button, and only if invites are enabled.
				if (!TextUtils.isEmpty(mChatRoom.getAdmin())) {
					isAdmin = mChatRoom.getAdmin().equals(StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser()));
				} else {
					isAdmin = false;
				}
				isMemberInviteEnabled = mChatRoom.getMemberInviteFlag();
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
	 * 群主在删除成员时使用,控制删除按钮的显示与隐藏,并且将所有成员都改为相应的可删除状态
	 */
	public void setDelStatus(boolean isShow) {
		// 设置群成员头像的删除按钮
		for (Member aMember : mMembers) {
			aMember.isShowDelBtn = isShow;
			// The field is assigned inside the loop, so with an empty member list it keeps its
			// previous value.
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
		this.mChatRoom = mRoom;
	}

	public void addMember(List<String> jidList) {
		// Rebuilds from scratch, so earlier sentinels and any delete flags set on the old entries
		// are discarded; only the first 15 jids are kept.
		mMembers.clear();
		for (String each : jidList) {
			if (mMembers.size() < 15) {
				mMembers.add(new Member(each));
			}
		}
		// 添加添加成员按钮作为特殊成员
		if (mChatRoom == null) {
			mMembers.add(new Member("add_btn"));
		}

		updateOtherMember();
		notifyDataSetChanged();
	}

	/**
	 * Removes only the first entry whose jid matches and stops iterating right after the removal,
	 * since the iterator must not continue over a modified list. The caller must call
	 * notifyDataSetChanged afterwards.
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
		if (mChatRoom != null) {
			try {
				isMemberInviteEnabled = mChatRoom.getMemberInviteFlag();
				if (!TextUtils.isEmpty(mChatRoom.getAdmin())) {
					isAdmin = mChatRoom.getAdmin().equals(StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser()));
				} else {
					isAdmin = false;
				}

				// An admin with more than one entry gets add and delete buttons, and an admin
				// alone gets only add. A non-admin gets add only when member invites are enabled.
				if (isAdmin && mMembers.size() > 1) {// 群主有添加/删除，超过一个人才能删
					mMembers.add(new Member("add_btn"));
					mMembers.add(new Member("delete_btn"));
				} else if (isAdmin || (!isAdmin && isMemberInviteEnabled)) {
					mMembers.add(new Member("add_btn"));
				}

				if (isAdmin) {
					// Admins only: pads to a multiple of 5. For example, 3 members plus add and
					// delete make 5 entries; 5 - 5 % 5 = 5, so nothing is added. With 4 members
					// there are 6 entries; 5 - 6 % 5 = 4, so four fillers bring the list to 10.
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
		// Rows are recycled, so every branch below resets the visibilities and drawables it relies
		// on; the holder in the tag avoids repeated findViewById lookups.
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
		// to the pressed drawable while touched.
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
			item.name.setVisibility(View.INVISIBLE);

			final StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_pressed }, mContext.getResources().getDrawable(R.drawable.member_add_p));
			states.addState(new int[] {}, mContext.getResources().getDrawable(R.drawable.member_add_n));
			if (Build.VERSION.SDK_INT > 15) {
				item.avatar.setBackground(states);
			} else {
				item.avatar.setBackgroundDrawable(states);
			}

			item.avatar.setVisibility(View.INVISIBLE);
			item.statusImage.setVisibility(View.GONE);
		} else {

			if (mParticipant.contains("jeconference")) {// 群聊
				// The admin badge is shown only on the member whose jid equals a non-empty room
				// admin; with no room or an empty admin it is hidden.
				if (mChatRoom != null && !TextUtils.isEmpty(mChatRoom.getAdmin())) {
					boolean isAdmin = mMembers.get(position).getJid().equals(mChatRoom.getAdmin());
					item.statusImage.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
				} else {
					item.statusImage.setVisibility(View.GONE);
				}

			}

			// The nickname is looked up by bare address, and an empty result shows unknown_name.
			// The displayed text and the jid build the default avatar drawable that is passed to
			// the loader with the avatar URL.
			String name = VcardHelper.getHelperInstance(mContext).getNickNameByJid(StringUtils.parseBareAddress(mMembers.get(position).getJid()));
			item.name.setVisibility(View.VISIBLE);
			item.name.setText(TextUtils.isEmpty(name) ? mContext.getResources().getString(R.string.unknown_name) : name);
			Drawable defaultDrawble = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext, mMembers.get(position).getJid(), item.name.getText()
					.toString());
			GlideImageLoader.loadAvaterImage(mContext, item.avatar, defaultDrawble,
					VcardHelper.getHelperInstance(mContext).getAvatarUrlByJid(mMembers.get(position).getJid()));
		}
		// In delete mode, sentinels hide both avatar and badge while real members show both.
		// Outside delete mode, every cell except a filler shows its avatar without the badge,
		// which also restores an avatar a filler left invisible on this view.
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
		// A new listener is set on each bind to capture this cell's position. The current user's
		// own entry only gets the not_allow_delete_admin toast. Any other entry, or a lookup that
		// throws a RemoteException (which is printed), falls through to the activity's delete
		// task, so mContext must be a ChatRoomSettingActivity.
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
				((ChatRoomSettingActivity) mContext).doDelMemberAsyncTask(mMembers.get(position).getJid());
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
