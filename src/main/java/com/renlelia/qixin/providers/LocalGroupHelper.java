/*
 * Reads contact groups from the Android contacts provider and maps them to LocalGroup objects, or
 * finds a group's row id from a name. getGroups names each group whose system id contains one of
 * seven known words after that word. Other system groups are kept as type 1 under their title, and
 * groups without a system id as type 0. getGroupIdByGroupName works the other way, turning such a
 * name back into a provider id, so both methods rely on the same seven words.
 */
package com.renlelia.qixin.providers;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;

import com.renlelia.qixin.service.LocalGroup;

import java.util.ArrayList;
import java.util.List;

public class LocalGroupHelper {

	private String TAG = "LocalGroupHelper";

	private Context mContext;
	/**
	 * Words matched by substring against system ids and names; when one matches in getGroups, the
	 * constant itself becomes the group's name.
	 */
	private final String FAMILY = "Family";
	private final String COWORKER = "Coworkers";
	private final String FRIEND = "Friends";

	private final String COLLEAGUES = "Colleagues";
	private final String CLASSMATES = "Classmates";
	private final String PARTNERS = "Partners";
	private final String VIP = "VIP";

	/**
	 * Groups without a system id whose title contains this word are left out of getGroups.
	 */
	private String STARRED = "Starred";

	public LocalGroupHelper(Context context) {
		mContext = context;
	}

	public List<LocalGroup> getGroups() {
		List<LocalGroup> groups = new ArrayList<LocalGroup>();
		// Only groups not flagged deleted are read, ordered by title with locale-aware collation;
		// columns are then read by position: 0 id, 1 title, 2 system id.
		Cursor c = mContext.getContentResolver().query(
				ContactsContract.Groups.CONTENT_URI,
				new String[] { ContactsContract.Groups._ID,
						ContactsContract.Groups.TITLE,
						ContactsContract.Groups.SYSTEM_ID },
				ContactsContract.Groups.DELETED + " = 0", null,
				Groups.TITLE + " COLLATE LOCALIZED asc");
		while (c.moveToNext()) {
			long gid = c.getLong(0);
			String systemId = c.getString(2);
			String name = c.getString(1);
			// Checks run in a fixed order and stop at the first hit, so a system id containing
			// both Family and Friends is named Family; the group's own title is dropped in these
			// cases.
			if (systemId != null && !systemId.equals("")) {
				if (systemId.contains(FAMILY)) {
					// The id becomes text by concatenation, so row id 5 is stored as "5".
					LocalGroup g = new LocalGroup(gid + "", FAMILY);

					groups.add(g);
					continue;
				}
				if (systemId.contains(COWORKER)) {
					LocalGroup g = new LocalGroup(gid + "", COWORKER);

					groups.add(g);
					continue;
				}
				if (systemId.contains(FRIEND)) {
					LocalGroup g = new LocalGroup(gid + "", FRIEND);

					groups.add(g);
					continue;
				}

				if (systemId.contains(COLLEAGUES)) {
					LocalGroup g = new LocalGroup(gid + "", COLLEAGUES);

					groups.add(g);
					continue;
				}

				if (systemId.contains(CLASSMATES)) {
					LocalGroup g = new LocalGroup(gid + "", CLASSMATES);

					groups.add(g);
					continue;
				}

				if (systemId.contains(PARTNERS)) {
					LocalGroup g = new LocalGroup(gid + "", PARTNERS);

					groups.add(g);
					continue;
				}
				if (systemId.contains(VIP)) {
					LocalGroup g = new LocalGroup(gid + "", VIP);

					groups.add(g);
					continue;
				}
				// A system group matching none of the seven words keeps its title and system id
				// and is marked type 1.
				LocalGroup g = new LocalGroup(gid + "", name);
				g.setType(1);
				g.setSysId(systemId);
				groups.add(g);
			} else {
				// A group with a null or empty system id is type 0, but it is skipped when its
				// title is null or contains Starred.
				if (name != null && !name.contains(STARRED)) {
					LocalGroup g = new LocalGroup(gid + "", name);
					g.setType(0);
					g.setSysId(systemId);
					groups.add(g);
				}
			}

		}

		c.close();
		return groups;
	}

	/**
	 * groupName must not be null. Returns 0 when nothing matches, and the last matching row's id
	 * when several match. Names containing Family, Coworkers, Friends, Colleagues, Classmates,
	 * Partners or VIP are looked up by exact system id among groups that are not deleted. Other
	 * names, and names not found that way, are matched by title, with deleted groups included.
	 */
	public long getGroupIdByGroupName(String groupName) {
		long groupId = 0; // 本地通讯录分组id
		// 判断是否是系统分组（家人，同事，朋友）
		if (groupName.contains(FAMILY)
				|| groupName.contains(COWORKER)
				|| groupName.contains(FRIEND)
				|| groupName.contains(COLLEAGUES)
				|| groupName.contains(CLASSMATES)
				|| groupName.contains(PARTNERS)
				|| groupName.contains(VIP)) {
			String[] projection = { Groups._ID };
			Cursor cursor = mContext.getContentResolver().query(
					Groups.CONTENT_URI, projection,
					Groups.SYSTEM_ID + "=?" + " and " + Groups.DELETED + "=?",
					new String[] { groupName, "0" }, null);
			while (cursor.moveToNext()) {
				groupId = cursor.getLong(0);
			}
			cursor.close();
		}
		// A group titled Friends whose system id is not exactly Friends is still found by this
		// title lookup.
		if (groupId == 0) {
			String[] projection = { Groups._ID };
			Cursor cursor = mContext.getContentResolver().query(
					Groups.CONTENT_URI, projection, Groups.TITLE + "=?",
					new String[] { groupName }, null);
			while (cursor.moveToNext())
				groupId = cursor.getLong(0);
			cursor.close();
		}
		return groupId;
	}

}
