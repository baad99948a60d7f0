/*
 * Maps AppAgent objects to and from rows of the apps table behind
 * UserDataMeta.AppsTable.CONTENT_URI, working only through the stored context's content resolver.
 * Writers build ContentValues column by column, readers turn cursor rows back into AppAgent
 * through constructAppAgent, and every per-app change is keyed by the agentid column. An empty tid
 * is written and looked up as "0" so that writes and tid queries agree. List queries keep only
 * rows whose client_type has its lowest bit set, ordered by the sort column.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlelia.qixin.service.AppAgent;

import java.util.ArrayList;
import java.util.List;

public class AppHelper {
	
	private static final String TAG = AppHelper.class.getSimpleName();

	/**
	 * Target of every content resolver call; getHelperInstance supplies the application context
	 * here, while direct construction keeps whatever context the caller passes.
	 */
	private Context mContext;

	/**
	 * Shared instance, created on the first getHelperInstance call.
	 */
	private static AppHelper mAppHelper;

	public AppHelper(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * The outer null test skips locking once the instance exists, and the inner test stops two
	 * racing threads from both creating one; only the first caller's context is kept and later
	 * contexts are ignored.
	 */
	public static AppHelper getHelperInstance(Context context) {
		if (mAppHelper == null) {
			synchronized (AppHelper.class) {
				if (mAppHelper == null) {
					mAppHelper = new AppHelper(context.getApplicationContext());
				}
			}
		}
		return mAppHelper;
	}

	/**
	 * Inserts one row with every column; booleans are stored as 1 or 0 and read back by treating
	 * any nonzero value as true.
	 */
	public void addApp(AppAgent appAgent) {
		ContentValues cv = new ContentValues();
		cv.put("agentid", appAgent.getAppId());
        String tid = appAgent.getTid();
        // A null or empty tid is stored as "0", which is the same value getAppsByTid and
        // getAppIdsByTids substitute, so such rows can still be found by tid.
        if(TextUtils.isEmpty(tid)) {
            tid = "0";
        }
		cv.put("tid", tid);
		cv.put("name", appAgent.getName());
		cv.put("desc", appAgent.getDesc());
		cv.put("icon", appAgent.getIcon());
		cv.put("url", appAgent.getUrl());
		cv.put("modification", appAgent.getModifyDate());
		cv.put("client_type", appAgent.getClientType());
		cv.put("is_new", appAgent.isNew() ? 1 : 0);
		cv.put("is_notify", appAgent.isNotify() ? 1 : 0);
		cv.put("msg_count", appAgent.getMsgCount());
		cv.put("sort", appAgent.getSort());
		mContext.getContentResolver().insert(UserDataMeta.AppsTable.CONTENT_URI, cv);
	}

    /**
     * Uses the same column mapping as addApp but sends all rows in a single bulkInsert; the array
     * is sized from the list first so i fills every slot, and an empty list sends an empty array.
     */
    public void bulkInsert(List<AppAgent> AppAgents) {
        int length = AppAgents.size();
        ContentValues[] cvs = new ContentValues[length];
        int i = 0;
        for(AppAgent appAgent : AppAgents) {
            ContentValues cv = new ContentValues();
            cv.put("agentid", appAgent.getAppId());
            String tid = appAgent.getTid();
            if(TextUtils.isEmpty(tid)) {
                tid = "0";
            }
            cv.put("tid", tid);
            cv.put("name", appAgent.getName());
            cv.put("desc", appAgent.getDesc());
            cv.put("icon", appAgent.getIcon());
            cv.put("url", appAgent.getUrl());
            cv.put("modification", appAgent.getModifyDate());
            cv.put("client_type", appAgent.getClientType());
            cv.put("is_new", appAgent.isNew() ? 1 : 0);
            cv.put("is_notify", appAgent.isNotify() ? 1 : 0);
            cv.put("msg_count", appAgent.getMsgCount());
            cv.put("sort", appAgent.getSort());
            cvs[i++] = cv;
        }
        mContext.getContentResolver().bulkInsert(UserDataMeta.AppsTable.CONTENT_URI, cvs);
    }

	/**
	 * Writes only the descriptive columns, so is_new, is_notify, msg_count and sort keep their
	 * stored values across a refresh; agentid is not rewritten, it only selects the row.
	 */
	public void updateApp(AppAgent appAgent) {
		ContentValues cv = new ContentValues();
        String tid = appAgent.getTid();
        if(TextUtils.isEmpty(tid)) {
            tid = "0";
        }
        cv.put("tid", tid);
        cv.put("name", appAgent.getName());
        cv.put("desc", appAgent.getDesc());
        cv.put("icon", appAgent.getIcon());
        cv.put("url", appAgent.getUrl());
        cv.put("modification", appAgent.getModifyDate());
        cv.put("client_type", appAgent.getClientType());
        mContext.getContentResolver().update(UserDataMeta.AppsTable.CONTENT_URI, cv,
                "agentid = ?", new String[] { appAgent.getAppId() });
	}
	
	/**
	 * Changes only is_new on the row matching appId; if no row matches, nothing changes.
	 */
	public void updateNewState(String appId, boolean isNew) {
		ContentValues cv = new ContentValues();
		cv.put("is_new", isNew ? 1 : 0);
		mContext.getContentResolver().update(UserDataMeta.AppsTable.CONTENT_URI, cv,
				"agentid = ?", new String[] { appId });
	}

	public void delApp(String appId) {
		mContext.getContentResolver().delete(UserDataMeta.AppsTable.CONTENT_URI,
				"agentid = ?", new String[] { appId });
	}
	
	/**
	 * Unlike delAppsByTid this does not check for an empty tid, and since this class stores empty
	 * tids as "0", an empty argument does not match rows it wrote.
	 */
	public void delAppByTid(String tid) {
		mContext.getContentResolver().delete(UserDataMeta.AppsTable.CONTENT_URI,
				"tid = ?", new String[] { tid });
	}
	
    /**
     * A null selection deletes every row in the table.
     */
    public void delAllApps() {
        mContext.getContentResolver().delete(UserDataMeta.AppsTable.CONTENT_URI, null, null);
    }

	/**
	 * msg_count is stored as the given string; constructAppAgent turns an empty value back into
	 * "0" when reading.
	 */
	public void updateAppNotify(String appId, boolean isNotify, String msgCount) {
		ContentValues cv = new ContentValues();
		cv.put("is_notify", isNotify ? 1 : 0);
		cv.put("msg_count", msgCount);
		mContext.getContentResolver().update(UserDataMeta.AppsTable.CONTENT_URI, cv,
				"agentid = ?", new String[] { appId });
	}

	/**
	 * Reads the row at the cursor's current position, so the caller must already have moved onto a
	 * row; returns null for a null or closed cursor.
	 */
	private AppAgent constructAppAgent(Cursor cursor) {
		AppAgent appAgent = null;
		if (cursor != null && cursor.isClosed() == false) {
            String tid = cursor.getString(cursor.getColumnIndex("tid"));
            String agentId = cursor.getString(cursor.getColumnIndex("agentid"));
            String agentName = cursor.getString(cursor.getColumnIndex("name"));
            String agentDesc = cursor.getString(cursor.getColumnIndex("desc"));
            String agentIcon = cursor.getString(cursor.getColumnIndex("icon"));
            String agentUrl = cursor.getString(cursor.getColumnIndex("url"));
            String modification = cursor.getString(cursor
                    .getColumnIndex("modification"));
            int clientType = cursor.getInt(cursor
                    .getColumnIndex("client_type"));
            int isNotify = cursor.getInt(cursor
                    .getColumnIndex("is_notify"));
            String msgCount = cursor.getString(cursor
                    .getColumnIndex("msg_count"));
            // A null or empty msg_count is reported as "0" so callers always get a count string.
            if (TextUtils.isEmpty(msgCount)) {
                msgCount = "0";
            }
            int isNew = cursor.getInt(cursor.getColumnIndex("is_new"));
            int sort = cursor.getInt(cursor.getColumnIndex("sort"));

            appAgent = new AppAgent(agentId);
            appAgent.setTid(tid);
            appAgent.setName(agentName);
            appAgent.setDesc(agentDesc);
            appAgent.setIcon(agentIcon);
            appAgent.setUrl(agentUrl);
            appAgent.setModifyDate(modification);
            appAgent.setClientType(clientType);
            appAgent.setIsNotify(isNotify != 0 ? true : false);
            appAgent.setMsgCount(msgCount);
            appAgent.setIsNew(isNew != 0 ? true : false);
            appAgent.setSort(sort);
		}

		return appAgent;
	}
	
	public List<AppAgent> getAvailableApps() {
		List<AppAgent> appAgents = new ArrayList<AppAgent>();

        // & binds tighter than != in SQLite, so a client_type of 3 gives 3 & 1 = 1 and is kept,
        // while 2 gives 2 & 1 = 0 and is dropped.
        String where = "client_type & ? != 0";
        String[] selectionArgs = new String[] {String.valueOf(1)};

        // sort by 'sort' column
		String orderBy = "sort";
		Cursor cursor = mContext.getContentResolver()
								.query(UserDataMeta.AppsTable.CONTENT_URI, null, where, selectionArgs, orderBy);
		// Every matching row is appended in sort order; no matches gives an empty list.
		while (cursor.moveToNext()) {
            appAgents.add(constructAppAgent(cursor));
		}
		cursor.close();
		return appAgents;
	}

    public List<AppAgent> getAppsByTid(String tid) {
        // 如果tid为空，则设置为"0"
        tid = TextUtils.isEmpty(tid) ? "0" : tid;

        List<AppAgent> appAgents = new ArrayList<AppAgent>();

        // The placeholders are filled in order, so tid comes first and the bitmask value second.
        String where = "tid = ? AND client_type & ? != 0";
        String[] selectionArgs = new String[]{tid, String.valueOf(1)};

        // sort by 'sort' column
        String orderBy = "sort";

        Cursor cursor = mContext.getContentResolver()
                .query(UserDataMeta.AppsTable.CONTENT_URI, null, where, selectionArgs, orderBy);
        while (cursor.moveToNext()) {
            appAgents.add(constructAppAgent(cursor));
        }
        cursor.close();
        return appAgents;
    }

	/**
	 * Builds one placeholder per tid so any number of tids is bound as arguments, then returns
	 * only the agentid column of matching rows.
	 */
	public List<String> getAppIdsByTids(List<String> tids) {
        StringBuilder sBuild = new StringBuilder();
        // tids are bound as selection arguments rather than concatenated into the SQL
        List<String> args = new ArrayList<String>();
        for(String tid: tids) {
            if(TextUtils.isEmpty(tid)) {
                sBuild.append("?,");
                args.add("0");
            } else {
                sBuild.append("?,");
                args.add(tid);
            }
        }
        // An empty tids list returns at once, which also avoids an empty "in ()" clause.
        if (sBuild.length() == 0) {
            return new ArrayList<String>();
        }
        // For tids ["a", ""], the builder holds "?,?," and becomes "?,?" with args ["a", "0"].
        sBuild.deleteCharAt(sBuild.lastIndexOf(","));

		List<String> appIds = new ArrayList<String>();

		String where = "tid in ("
				+ sBuild.toString()
				+ ") AND client_type & ? != 0";
		// Appended after the tid values because its placeholder is the last one in the where
		// clause; the example above ends with args ["a", "0", "1"].
		args.add(String.valueOf(1));
		String[] selectionArgs = args.toArray(new String[0]);

        // sort by 'sort' column
		String orderBy = "sort";
		Cursor cursor = mContext.getContentResolver()
								.query(UserDataMeta.AppsTable.CONTENT_URI,
										new String[] { "agentid" },
										where, selectionArgs, orderBy);
		while (cursor.moveToNext()) {
			// Column 0 is agentid, the only column in the projection.
			appIds.add(cursor.getString(0));
		}
		cursor.close();
		return appIds;
	}

    /**
     * 根据应用号获取应用名称
     *
     * @param appId
     * @return 应用名称
     */
    public String getAppNameByAppID(String appId) {
        String appName = "";
        // 检测输入的合法性
        if (!TextUtils.isEmpty(appId)) {
            String where = "agentid = ?";
            String[] selectionArgs = new String[]{appId};
            Cursor cursor = mContext.getContentResolver()
                    .query(UserDataMeta.AppsTable.CONTENT_URI,
                            new String[] {"name"},
                            where, selectionArgs, null);
            // Only the first matching row is read; if none match, the empty string is returned.
            if (cursor.moveToNext()) {
                appName = cursor.getString(0);
            }
            cursor.close();
        }
        return appName;
    }

    public String getAppIconByAppID(String appId) {
        String appIcon = "";
        // 检测输入的合法性
        if (!TextUtils.isEmpty(appId)) {
            String where = "agentid = ?";
            String[] selectionArgs = new String[]{appId};
            Cursor cursor = mContext.getContentResolver()
                    .query(UserDataMeta.AppsTable.CONTENT_URI,
                            new String[] {"icon"},
                            where, selectionArgs, null);
            // Same lookup as getAppNameByAppID but for the icon column, returning "" for an empty
            // id or no match.
            if (cursor.moveToNext()) {
                appIcon = cursor.getString(0);
            }
            cursor.close();
        }
        return appIcon;
    }

    /**
     * Skips a null or empty tid, so no delete is issued with a blank argument.
     */
    public void delAppsByTid(String serviceTid) {
        if(!TextUtils.isEmpty(serviceTid)) {
            mContext.getContentResolver().delete(UserDataMeta.AppsTable.CONTENT_URI,
                    "tid = ?", new String[] { serviceTid });
        }
    }

	public boolean isExist(String appId) {
		if (TextUtils.isEmpty(appId)) {
			return false;
		}
		boolean isExist = false;
		Cursor cursor = mContext.getContentResolver().query(UserDataMeta.AppsTable.CONTENT_URI,
				new String[] { "agentid" }, "agentid = ?",
				new String[] { appId }, null);
		// A null cursor is treated as no match.
		if (cursor != null) {
			isExist = cursor.moveToNext();
			cursor.close();
		}
		return isExist;
	}

	/**
	 * Returns false for an empty id, a missing row or a stored 0.
	 */
	public boolean isNew(String appId) {
		if (TextUtils.isEmpty(appId)) {
			return false;
		}
		boolean isNew = false;
		Cursor cursor = mContext.getContentResolver().query(UserDataMeta.AppsTable.CONTENT_URI,
				new String[] { "is_new" }, "agentid = ?",
				new String[] { appId }, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				isNew = cursor.getInt(0) != 0 ? true : false;
			}
			cursor.close();
		}
		return isNew;
	}
}
