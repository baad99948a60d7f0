/*
 * Reads and writes contact cards in the vcards table through the content resolver at
 * UserDataMeta.VcardsTable.CONTENT_URI, converting between Vcard objects and table rows. Writers
 * build ContentValues in which null string fields become empty strings, plus a t9key made of the
 * short-pinyin and full-pinyin keys joined by a comma. Readers rebuild Vcard and PhoneNum objects,
 * splitting ';'-separated number lists where needed. Many lookups map between jid, nickname,
 * workCell and workPager values, and several of them call each other or PositionHelper as
 * fallbacks. One shared instance, built on the application context, serves the callers of
 * getHelperInstance.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlelia.qixin.R;
import com.renlelia.qixin.service.ChatRoom;
import com.renlelia.qixin.service.ChatRoomMember;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.T9Search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds no state apart from the context. Every method goes straight to the provider, so results
 * reflect the table at call time and nothing is cached here.
 */
public class VcardHelper {
	
	/**
	 * Used for every resolver query and resource lookup that does not take a context argument.
	 * When the instance comes from getHelperInstance, this is the application context.
	 */
	private Context mContext;
	/**
	 * Shared instance, created lazily by getHelperInstance.
	 */
	private static VcardHelper mVcardHelper;
	
	public VcardHelper(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Double-checked creation: the outer null test skips the lock once the instance exists. The
	 * inner test stops two threads that both passed the outer test from each building an instance.
	 * The application context is stored, so the shared instance does not hold the caller's own
	 * context. The context passed on any later call is ignored.
	 */
	public static VcardHelper getHelperInstance(Context context) {
		if (null == mVcardHelper) {
			synchronized (VcardHelper.class) {
				if (null == mVcardHelper) {
					mVcardHelper = new VcardHelper(context.getApplicationContext());
				}
			}
		}
		
		return mVcardHelper;
	}
	
	/***
	 * 把用户添加到vcard表
	 * @param vcard 名片对象
	 */
	public void addVcard(Vcard vcard) {
		
		// Each string column falls back to "" when its getter returns null, so these columns are
		// written as empty strings rather than nulls. The exception is t9key, which
		// T9Search.nameToNumber builds from the raw pinyin values.
		ContentValues values = new ContentValues();
		values.put("jid", vcard.getJid() == null ? "" : vcard.getJid());
		values.put("nickname", vcard.getNickName() == null ? "" : vcard.getNickName());
		values.put("sex", vcard.getSex() == null ? "" : vcard.getSex());
		values.put("signatrue", vcard.getSignatrue() == null ? "" : vcard.getSignatrue());
		values.put("companyEmail", vcard.getCompanyEmail() == null ? "" : vcard.getCompanyEmail());
		values.put("pinyin", vcard.getPinyin() == null ? "" : vcard.getPinyin());
		values.put("short_pinyin", vcard.getShortPinyin() == null ? "" : vcard.getShortPinyin());
		// t9key stores the short-pinyin key first and the full-pinyin key second, separated by a
		// comma. getVcards rebuilds this same form when the stored value is empty.
		values.put("t9key", T9Search.nameToNumber(vcard.getShortPinyin()) + "," + T9Search.nameToNumber(vcard.getPinyin()));
		values.put("english_name", vcard.getEngName() == null ? "" : vcard.getEngName());
		values.put("avatar_url", vcard.getAvatarUrl() == null ? "" : vcard.getAvatarUrl());
		values.put("version", vcard.getVersion() == null ? "" : vcard.getVersion());
		values.put("main_version", vcard.getMainVersion() == null ? "" : vcard.getMainVersion());
		
		// Only the number string of each PhoneNum is stored. The SIP account goes into the
		// workPager column, which the lookups below match as the SIP account.
		String workCellNum = (vcard.getWorkCell() == null) ? "" : vcard.getWorkCell().getPhoneNum();
		String sipAccount = (vcard.getSipAccount() == null) ? "" : vcard.getSipAccount().getPhoneNum();

		values.put("workCell", workCellNum);
		values.put("workPager", sipAccount);
		
		mContext.getContentResolver().insert(UserDataMeta.VcardsTable.CONTENT_URI, values);
	}
	
	/**
	 * 批量插入名片到vcard表
	 * @param vcardList 
	 */
	public void bulkInsert(List<Vcard> vcardList) {
		
		// The array is sized to the list, and each card fills one slot in iteration order. The
		// whole batch then goes to the provider in a single bulkInsert call, with the same columns
		// that addVcard writes.
		ContentValues[] cvArray = new ContentValues[vcardList.size()];
		
		int i = 0;
		for (Vcard vcard : vcardList) {
			ContentValues values = new ContentValues();
			values.put("jid", vcard.getJid() == null ? "" : vcard.getJid());
			values.put("nickname", vcard.getNickName() == null ? "" : vcard.getNickName());
			values.put("sex", vcard.getSex() == null ? "" : vcard.getSex());
			values.put("signatrue", vcard.getSignatrue() == null ? "" : vcard.getSignatrue());
			values.put("companyEmail", vcard.getCompanyEmail() == null ? "" : vcard.getCompanyEmail());
			values.put("workCell", vcard.getWorkCell() == null ? "" : vcard.getWorkCell().getPhoneNum());
			values.put("workPager", vcard.getSipAccount() == null ? "" : vcard.getSipAccount().getPhoneNum());
			values.put("english_name", vcard.getEngName() == null ? "" : vcard.getEngName());
			values.put("pinyin", vcard.getPinyin() == null ? "" : vcard.getPinyin());
			values.put("short_pinyin", vcard.getShortPinyin() == null ? "" : vcard.getShortPinyin());
			values.put("t9key", T9Search.nameToNumber(vcard.getShortPinyin()) + "," + T9Search.nameToNumber(vcard.getPinyin()));
			values.put("avatar_url", vcard.getAvatarUrl() == null ? "" : vcard.getAvatarUrl());
			values.put("version", vcard.getVersion() == null ? "" : vcard.getVersion());
			values.put("main_version", vcard.getMainVersion() == null ? "" : vcard.getMainVersion());
		
			cvArray[i++] = values;
		
		}
		
		mContext.getContentResolver().bulkInsert(UserDataMeta.VcardsTable.CONTENT_URI, cvArray);
	}
	
	/**
	 *  批量插入名片vcard表
	 * @param mChatRoom 会议房间实体对象
	 */
	public void bulkInsert(ChatRoom mChatRoom) {
		
		// Chat room members supply only jid and nickname, so each member row carries just those
		// two columns. No t9key or number columns are written for them.
		ContentValues[] cvArray = new ContentValues[mChatRoom.getChatRoomMembers().size()];
		
		int i = 0;
		for (ChatRoomMember chatRoomMember : mChatRoom.getChatRoomMembers()) {
			ContentValues values = new ContentValues();
			values.put("jid", chatRoomMember.getMemberJid() == null ? "" : chatRoomMember.getMemberJid());
			values.put("nickname", chatRoomMember.getMemberName() == null ? "" : chatRoomMember.getMemberName());
			
			cvArray[i++] = values;
		}
		
		mContext.getContentResolver().bulkInsert(UserDataMeta.VcardsTable.CONTENT_URI, cvArray);
	}
	
	/***
	 * 获取项目成员
	 * @return 项目联系人JID列表
	 */
	public List<String> getAllJids()
	{
		List<String> allJids = new ArrayList<String>();
		
		// Rows come back sorted by nickname ascending. A null cursor yields an empty list.
		Cursor c = mContext.getContentResolver().query(UserDataMeta.VcardsTable.CONTENT_URI, new String[]{"jid"},null, null, "nickname asc");
		while (c != null && c.moveToNext())
		{
			String jid = c.getString(0);
			allJids.add(jid);
		}
		if (c != null)
			c.close();

		return allJids;
	}
	
	/**
	 * 获取成员名片
	 * @param mJids jid列表
	 * @return 成员的名片对象
	 */
	public List<Vcard> getVcards(String mJids) {
		
		// Takes one string of jids, which parseJidList splits, and returns one Vcard per matching
		// row. Listed jids that have no row are simply absent from the result. No sort order is
		// given, so cards come back in the provider's default order.
		List<Vcard> vcards = new ArrayList<Vcard>();
		
		//查询子项字段
		String[] projection = {"jid", "nickname", "sex", 
				"signatrue", "companyEmail", "workCell", 
				"workPager", "pinyin", "short_pinyin", "t9key", "english_name", 
				"avatar_url", "version", "main_version",
	               "(select metas.showmode from metas where vcards.jid = metas.jid and metas.id = 'mobile') as showmode",
		};
		
		// One "?" placeholder is added per parsed jid, keeping the values out of the SQL text. For
		// the input "a,b,c" the clause becomes jid in (?,?,?) with the arguments {a,b,c}. The
		// showmode column comes from a correlated subquery on metas for the row whose id is
		// 'mobile'.
		List<String> jidList = parseJidList(mJids);
		StringBuilder placeholders = new StringBuilder();
		for (int k = 0; k < jidList.size(); k++) {
			if (k > 0) {
				placeholders.append(",");
			}
			placeholders.append("?");
		}
		String where = "jid in (" + placeholders + ")";
		String[] whereArgs = jidList.toArray(new String[jidList.size()]);
		
		Cursor c = mContext.getContentResolver().query(UserDataMeta.VcardsTable.CONTENT_URI, projection, where, whereArgs, null);

		//获取字段位置
        int colIndexJid = c.getColumnIndex("jid");
        int colIndexNickName = c.getColumnIndex("nickname");
        int colIndexSex = c.getColumnIndex("sex");
        int colIndexSignatrue = c.getColumnIndex("signatrue");
        int colIndexCompanyEmail = c.getColumnIndex("companyEmail");
        int colIndexWorkCel = c.getColumnIndex("workCell");
        int colIndexSipAccount = c.getColumnIndex("workPager");
        int colIndexPinyin = c.getColumnIndex("pinyin");
        int colIndexShortPinyin = c.getColumnIndex("short_pinyin");
        int colIndexT9Key = c.getColumnIndex("t9key");
        int colIndexEngName = c.getColumnIndex("english_name");
        int colIndexAvatarUrl = c.getColumnIndex("avatar_url");
        int colIndexVersion = c.getColumnIndex("version");
        int colIndexMain_version = c.getColumnIndex("main_version");
        int colIndexShowMode = c.getColumnIndex("showmode");
		
        //获取变量
        while (c.moveToNext()) {
			
			String jid = c.getString(colIndexJid);
			String nickname = c.getString(colIndexNickName);
			String sex = c.getString(colIndexSex);
			String signatrue = c.getString(colIndexSignatrue);
			String companyEmail = c.getString(colIndexCompanyEmail);
			String workCell = c.getString(colIndexWorkCel);
			String sipAccount = c.getString(colIndexSipAccount);
			String pinyin = c.getString(colIndexPinyin);
			String shortPinyin = c.getString(colIndexShortPinyin);
		    String t9Key = c.getString(colIndexT9Key);
			String engName = c.getString(colIndexEngName);
			String avatarUrl = c.getString(colIndexAvatarUrl);
			String version = c.getString(colIndexVersion);
			String main_version = c.getString(colIndexMain_version);
			String showMode = c.getString(colIndexShowMode);
			
			//创建Vcard对象，并赋值/初始化
			Vcard vcardObject = new Vcard(jid);
			vcardObject.setNickName(nickname);
			vcardObject.setSex(sex);
			vcardObject.setSignatrue(signatrue);
			vcardObject.setCompanyEmail(companyEmail);
			// Pinyin, short pinyin and english_name are normalized to "". Nickname, sex,
			// signature, email, avatar and the version fields keep whatever the cursor returns,
			// null included.
			vcardObject.setPinyin(TextUtils.isEmpty(pinyin) ? "" : pinyin);
			vcardObject.setShortPinyin(TextUtils.isEmpty(shortPinyin) ? "" : shortPinyin);
			vcardObject.setEngName((TextUtils.isEmpty(engName)) ? "" : engName);
			// An empty t9key is recomputed in the same "short,full" form the writers use. It is
			// built from the short and full pinyin exactly as read from the cursor.
			vcardObject.setT9Key((TextUtils.isEmpty(t9Key)) ? T9Search.nameToNumber(shortPinyin) + "," + T9Search.nameToNumber(pinyin) : t9Key);
			vcardObject.setAvatarUrl(avatarUrl);
			vcardObject.setVersion(version);
			vcardObject.setMainVersion(main_version);
			
			// The card joins the result list before its phone numbers are set. The list holds the
			// same object, so the setters below still show up in the returned cards.
			vcards.add(vcardObject);
			
			// A null workCell gives an empty PhoneNum that becomes the work cell but is not added
			// to the phone list. Otherwise the whole stored string becomes the work cell. The
			// phone list gets either that same object or, for "111;222", two separate entries
			// "111" and "222". Work numbers use 1 as the third PhoneNum argument and SIP accounts
			// use 0, matching the other readers in this class.
			PhoneNum workPhone;
			if (workCell == null) {
				workPhone = new PhoneNum("", false, 1);
			} else {
				workPhone = new PhoneNum(workCell, false, 1);
				if (!workCell.contains(";")) {
					vcardObject.addPhoneList(workPhone);
				} else {
					String[] phoneNums = workCell.split(";");
					for (String phoneNum : phoneNums) {
						vcardObject.addPhoneList(new PhoneNum(phoneNum, false, 1));
					}
				}
			}
			
			// A showmode of "mask" sets privacy only on the work cell object. Entries split into
			// the phone list keep the flag they were built with.
			if (!TextUtils.isEmpty(showMode) && showMode.equals("mask")) {
	            workPhone.setPrivacy(true);
	        }
			vcardObject.setWorkCell(workPhone);
			
			// The SIP account follows the work cell rules. A null value gives an empty account
			// that is not added to the phone list. A ';' list is split into the phone list, while
			// setSipAccount receives the unsplit string.
			if (sipAccount == null) {
				PhoneNum sipAccountNum = new PhoneNum("", false, 0);
				vcardObject.setSipAccount(sipAccountNum);
			} else {
				PhoneNum sipAccountNum = new PhoneNum(sipAccount, false, 0);
				if (!sipAccount.contains(";")) {
					vcardObject.addPhoneList(sipAccountNum);
				} else {
					String[] sipAccoutNums = sipAccount.split(";");
					for (String acountNum : sipAccoutNums) {
						vcardObject.addPhoneList(new PhoneNum(acountNum, false, 0));
					}
				}
				vcardObject.setSipAccount(sipAccountNum);
			}
		}

        c.close();
		
		return vcards;
	}
	
	/**
	 * 把逗号分隔的jid列表（可带引号）拆分成单个jid
	 */
	private static List<String> parseJidList(String jids) {
		// Splits on commas outside quotes, skipping whitespace and empty items such as ",,". A
		// token that starts with ' or " runs to the matching quote, where a doubled quote stands
		// for one quote character. Text after the closing quote, up to the next comma, is dropped.
		// Unquoted tokens run to the next comma and are trimmed. For example, 'a', "b""c"x , d
		// gives [a, b"c, d]. A null input gives an empty list, an unclosed quote takes the rest of
		// the string, and '' adds an empty entry.
		List<String> result = new ArrayList<String>();
		if (jids == null) {
			return result;
		}
		int i = 0;
		int n = jids.length();
		while (i < n) {
			char ch = jids.charAt(i);
			if (ch == ',' || Character.isWhitespace(ch)) {
				i++;
				continue;
			}
			StringBuilder sb = new StringBuilder();
			if (ch == '\'' || ch == '"') {
				i++;
				while (i < n) {
					char cur = jids.charAt(i);
					if (cur == ch) {
						// A doubled quote appends one quote character and steps over both
						// characters.
						if (i + 1 < n && jids.charAt(i + 1) == ch) {
							sb.append(ch);
							i += 2;
							continue;
						}
						i++;
						break;
					}
					sb.append(cur);
					i++;
				}
				result.add(sb.toString());
			} else {
				while (i < n && jids.charAt(i) != ',') {
					sb.append(jids.charAt(i));
					i++;
				}
				result.add(sb.toString().trim());
			}
			// After a quoted token, this skips any trailing text up to the comma. After an
			// unquoted token, i already sits on a comma or at the end, so the loop does nothing.
			while (i < n && jids.charAt(i) != ',') {
				i++;
			}
		}
		return result;
	}
	
	/**
	 * @param mJid jid
	 * @return 名片的sip账号
	 */
	public String getSipAccountByJid(String mJid) {
		// Returns "" for an empty jid or when no row matches. Otherwise it returns the workPager
		// value of the last matching row, which is null if that column is null.
		String sipAccount = "";
		if (!TextUtils.isEmpty(mJid)) {
			String[] mJidSubVcardsColumns = {
					"workPager"
			};
		
			Cursor cursor = mContext.getContentResolver().query(UserDataMeta.VcardsTable.CONTENT_URI, mJidSubVcardsColumns,
					"jid=?", 
					new String[]{ mJid }, null);

			while (cursor.moveToNext()) {
				sipAccount = cursor.getString(0);
			}
			
			cursor.close();
		}
		
		return sipAccount;
	}
	
	/**
	 * 根据jid查询工作号码
	 * @param mJid Jid
	 * @return 工作号码
	 */
	public String getWorkCellByJid(String mJid) {
		// Returns the part before the first ';' of workCell, taken from the last matching row with
		// a non-empty value. For "111;222" the result is "111". A stored ";" splits into an empty
		// array; the length check catches that case and leaves "".
		String worCell = "";
		if (!TextUtils.isEmpty(mJid)) {
			String[] workCellColumns = {
					"workCell"
			};
			
			Cursor cursor = mContext.getContentResolver().query(UserDataMeta.VcardsTable.CONTENT_URI, workCellColumns,
					"jid=?", 
					new String[]{ mJid }, null);
			
			while (cursor.moveToNext()) {
				String tmpNum = cursor.getString(0);
				if (!TextUtils.isEmpty(tmpNum)) {
					String[] cellNumsArray = tmpNum.split(";");
					if (cellNumsArray.length > 0) {
						worCell = cellNumsArray[0];
					}
				}
			}
			
			cursor.close();
		}
		
		return worCell;
	}
	
	/**
	 * 根据sip账号查询工作号码
	 * @param mSipAccount
	 * @return 工作号码
	 */
	public String getWorkCellBySipAccount(String mSipAccount) {
		// Applies the same first-segment rule as getWorkCellByJid, but selects rows by an exact
		// workPager match instead of jid.
		String worCell = "";
		if (!TextUtils.isEmpty(mSipAccount)) {
			String[] workCellColumns = {
					"workCell"
			};
			
			Cursor cursor = mContext.getContentResolver().query(UserDataMeta.VcardsTable.CONTENT_URI, workCellColumns,
					"workPager=?", 
					new String[]{ mSipAccount }, null);
			
			while (cursor.moveToNext()) {
				String tmpNum = cursor.getString(0);
				if (!TextUtils.isEmpty(tmpNum)) {
					String[] cellNumsArray = tmpNum.split(";");
					if (cellNumsArray.length > 0) {
						worCell = cellNumsArray[0];
					}
				}
			}
			
			cursor.close();
		}
		
		return worCell;
	}
	
	/**
	 * @param nickname 联系人昵称
	 * @return 根据昵称查询vcards表中的jid
	 */
	public String getJidByNickName(String nickname) {
		
		// Returns null when the nickname is empty or no row matches. If several cards share the
		// nickname, the jid of the last row returned wins.
		String jid = null;
		if (!TextUtils.isEmpty(nickname)) {
			String[] mJidSubVcardsColumns = {"jid"};
			
			Cursor myCursor = mContext.getContentResolver().query(UserDataMeta.VcardsTable.CONTENT_URI,
					  mJidSubVcardsColumns ,"nickname=?" , new String[]{nickname} , null);
			
			while(myCursor.moveToNext()) {
				jid = myCursor.getString(0);
			}
			
			myCursor.close();
		}
		
		return jid;
	}
	
	/**
	 * 根据jid找到电话号码
	 * @param mJid jid
	 * @return 电话号码
	 */
	public String getGSMCallNumByJid(String mJid) {
		// Returns the first work cell segment from getWorkCellByJid, or "" for an empty jid.
		String num = "";
		if (!TextUtils.isEmpty(mJid)) {
			num = getWorkCellByJid(mJid);
		}
		
		return num;
	}
	
	/**
	 * 根据jid找到对方的电话号码
	 * @param myJid 我的jid
	 * @param hisJid 对方的jid
	 * @return 对方的电话号码
	 */
	public String getGSMCallNumByJid(String myJid, String hisJid) {
		// myJid only gates the lookup, since both ids must be non-empty. Both branches read
		// hisJid's first work cell segment through getWorkCellByJid, so the result is that segment
		// or "".
		String num = "";
		if (!TextUtils.isEmpty(myJid) && !TextUtils.isEmpty(hisJid)) {
			String workCellNum = getWorkCellByJid(hisJid);
			if (!workCellNum.isEmpty()) {
				num = workCellNum;
			} else {
				workCellNum = getWorkCellByJid(hisJid);
				num = workCellNum;
			}
		}
		
		return num;
	}

	/**
	 * 根据workcell找到jid
	 * @param context 上下文对象
	 * @param workCells workcell
	 * @return Jid
	 */
	public String getJidByWorkCell(Context context, String workCells) {
		// Only the last 11 characters of the input are compared. A 14-character input made of a
		// three-character prefix and a number therefore uses just the trailing 11. Inputs shorter
		// than 11 characters, or whose tail fails PhoneUtils.isMobileNumber, give "". Every row is
		// then scanned and each ';' segment is tested with contains, so a stored number that
		// carries its own prefix still matches.
		String jid = "";
		
		if (!TextUtils.isEmpty(workCells)) {
			if (workCells.length() >= 11 && null != context) {
				String subNumber = workCells.substring(workCells.length() - 11);
				
				if (!PhoneUtils.isMobileNumber(subNumber)) {
					return jid;
				}
				
				Cursor c = context.getContentResolver().query(UserDataMeta.VcardsTable.CONTENT_URI, new String[]{"workCell", "jid"}, null, null, null);
				while(c != null && c.moveToNext()) {
					String tmpNumber = c.getString(c.getColumnIndex("workCell"));
					if (!TextUtils.isEmpty(tmpNumber)) {
						String[] tmpNunbers = tmpNumber.split(";");
						int len = tmpNunbers.length;
					    for (int i = 0; i < len; i++) {
					    	if (tmpNunbers[i].contains(subNumber)) {
								// The break leaves only the segment loop while the row scan goes
								// on, so the jid of the last matching row is returned.
								jid = c.getString(c.getColumnIndex("jid"));
							    break;
					    	}
					    }
					}
				}

				if(c != null) {
					c.close();
				}
			}
		}
		
		return jid;
	}
	
	/**
	 * 根据sip账号找到jid
	 * @param context 上下文对象
	 * @param sipAccounts sip账号
	 * @return Jid
	 */
	public String getJidBySipAccount(Context context, String sipAccounts) {
		// Matches workPager exactly. Returns null, not "", when the input is empty, the context is
		// null or nothing matches. When several rows match, the last row's jid is returned.
		String jid = null;
		
		if (!TextUtils.isEmpty(sipAccounts) && null != context) {
			String[] mJidSubVcardsColumns = { "jid" };
			
			Cursor cursor = context.getContentResolver().query(UserDataMeta.VcardsTable.CONTENT_URI, mJidSubVcardsColumns,
					"workPager=?", 
					new String[]{ sipAccounts }, null);

			while (cursor != null && cursor.moveToNext()) {
				jid = cursor.getString(0);
			}
			
			if (cursor != null) {
				cursor.close();
			}	
		}
		
		return jid;
	}
	
	/**
	 * 根据电话号码找到nickname
	 * @return
	 */
	public String getNickNameByCallnumber(String callnumber) {
		// Matches workPager against the number as given and against it with the preference SIP
		// code prepended. With code "9" and number "123", both "123" and "9123" are tried. Any
		// empty outcome becomes the R.string.unknown text, so this method does not return "".
		String nickname = "";
		
		if (TextUtils.isEmpty(callnumber)) {
			nickname = mContext.getResources().getString(R.string.unknown);
		} else {
			String sipCode = PrefUtils.getSipCodeFromPreferece(mContext);
			String sipCodeCallNumber = sipCode + callnumber;
			String[] mJidSubVcardsColumns = { "nickname" };
			Cursor cursor = mContext.getContentResolver().query(UserDataMeta.VcardsTable.CONTENT_URI, mJidSubVcardsColumns,
					"workPager=? OR workPager=?",
					new String[]{ callnumber, sipCodeCallNumber }, null);
			while (cursor.moveToNext()) {
				nickname = cursor.getString(0);
			}
			cursor.close();
			
			if (TextUtils.isEmpty(nickname)) {
				nickname = mContext.getResources().getString(R.string.unknown);
			}
		}
		
		return nickname;
	}
	
	/**
	 * 根据jid找到名片nickname
	 */
	public String getNickNameByJid(String mJid) {
		// Returns the nickname of the last row with this jid. The result is "" when the jid is
		// empty or no row matches, and null if the stored nickname is null.
		String nickname = "";
		if (!TextUtils.isEmpty(mJid)) {
			String[] mSubVcardsColumns = { "nickname" };
			Cursor cursor = mContext.getContentResolver().query(UserDataMeta.VcardsTable.CONTENT_URI, mSubVcardsColumns,
					"jid=?", 
					new String[]{ mJid }, null);
			if (null != cursor) {
				while (cursor.moveToNext()) {
					nickname = cursor.getString(0);
				}
			    cursor.close();
			}
		}
		
		return nickname;
	}
	
	/**
	 * 通过jid从vcard表获取英文名
	 * @param mJid
	 */
	public String getEngNameByJid(String mJid) {
		// Reads english_name with the same last-row rule as getNickNameByJid.
		String engName = "";
		if (!TextUtils.isEmpty(mJid)) {
			String[] mSubVcardsColumns = { "english_name" };
			Cursor cursor = mContext.getContentResolver().query(UserDataMeta.VcardsTable.CONTENT_URI, mSubVcardsColumns,
					"jid=?", 
					new String[]{ mJid }, null);
			while (cursor.moveToNext()) {
				engName = cursor.getString(0);
			}
			cursor.close();
		}
		return engName;
	}
	
	public String getSignatrueByJid(String mJid) {
		// Reads the signatrue column with the same last-row rule, giving "" for an empty jid or no
		// match.
		String signatrue = "";
		if (!TextUtils.isEmpty(mJid)) {
			String[] mSubVcardsColumns = { "signatrue" };
			Cursor cursor = mContext.getContentResolver().query(UserDataMeta.VcardsTable.CONTENT_URI, mSubVcardsColumns,
					"jid=?", 
					new String[]{ mJid }, null);
			while (cursor.moveToNext()) {
				signatrue = cursor.getString(0);
			}
			cursor.close();
		}
		
		return signatrue;
	}
	/**
	 * 通过jid从vcard表获取email地址
	 * @param mJid
	 * @return
	 */
	public String getEmailByJid(String mJid) {
		// Reads the companyEmail column with the same last-row rule.
		String email = "";
		if (!TextUtils.isEmpty(mJid)) {
			String[] mSubVcardsColumns = { "companyEmail" };
			Cursor cursor = mContext.getContentResolver().query(UserDataMeta.VcardsTable.CONTENT_URI, mSubVcardsColumns,
					"jid=?", 
					new String[]{ mJid }, null);
			while (cursor.moveToNext()) {
				email = cursor.getString(0);
			}
			cursor.close();
		}
		
		return email;
	}
	
	/**
	 *	匹配Jid
	 */
	public String matchJidByPhoneNum(Context mContext, String mPhoneNumber) {
		
		// Tries three sources in order until one gives a non-empty jid. The first is an exact
		// workPager match, the second is the work cell suffix match in getJidByWorkCell, and the
		// third is PositionHelper's bound-number lookup. The context parameter hides the field of
		// the same name, so all three lookups use the caller's context. getJidBySipAccount can
		// return null, which TextUtils.isEmpty treats as empty.
		String mJid = "";
		if (!TextUtils.isEmpty(mPhoneNumber)) {
			mJid = getJidBySipAccount(mContext, mPhoneNumber);
			
			if (TextUtils.isEmpty(mJid)) {
				mJid = getJidByWorkCell(mContext, mPhoneNumber);
			}
			
			if (TextUtils.isEmpty(mJid)) {
				mJid = PositionHelper.getHelperInstance(mContext).getJidByBindNum(mPhoneNumber, mContext);
			}
		}
		
		return mJid;
	}
	

	/**
	 * Overwrites version on every row with this jid. Nothing is inserted when no row matches.
	 */
	public void updateVersion(String version, String jid) {
		ContentValues cv = new ContentValues();
		cv.put("version", version);
		
		mContext.getContentResolver().update(UserDataMeta.VcardsTable.CONTENT_URI, cv, "jid=?", new String[]{jid});
		
	}
	

	/**
	 * Reads only the first matching row, unlike the lookups above that keep the last row. The
	 * result is "" for an empty jid or no row, and null if the column is null.
	 */
	public String getMainVersion(String jid) {
		String version="";
		if(!TextUtils.isEmpty(jid)) {
			String projection = "main_version";
			Cursor cur = mContext.getContentResolver().query(UserDataMeta.VcardsTable.CONTENT_URI, new String[]{projection},
					"jid=?", new String[]{jid}, null);
			if (cur != null) {
				if (cur.moveToNext()) {
					version = cur.getString(0);
				}
				cur.close();
			}
		}
		return version;
	}
	
	/**
	 * Works like getMainVersion, but for the version column.
	 */
	public String getSubVersion(String jid) {
		String version="";
		if(!TextUtils.isEmpty(jid))
		{
			String projection = "version";
			Cursor cur = mContext.getContentResolver().query(UserDataMeta.VcardsTable.CONTENT_URI, new String[]{projection},
                "jid=?", new String[]{jid}, null);
				if (cur != null) {
					if (cur.moveToNext()) {
						version = cur.getString(0);
					}
					cur.close();
				}
		}
		return version;
	}
	
	/**
	 * Returns null when the jid is empty or no row matches. With several rows, the last one fills
	 * the returned Vcard. Unlike getVcards, the work cell and SIP account stay as single unsplit
	 * PhoneNum objects, and no phone list is filled.
	 */
	public Vcard getVcardById(String jid) {
		Vcard vcard = null;
		
		if (!TextUtils.isEmpty(jid)) {
		    String[] projection = new String[] {"jid", "nickname", "sex",
                    "signatrue", "companyEmail", "workCell",
                    "workPager", "pinyin", "short_pinyin", "t9key",
                    "english_name", "avatar_url", "version", "main_version",
                    "(select metas.showmode from metas where vcards.jid = metas.jid and metas.id = 'mobile') as showmode",};

		    final String selection = "jid=?";
		    final String[] selectionArgs = { jid };

		    Cursor c = mContext.getContentResolver().query(UserDataMeta.VcardsTable.CONTENT_URI, projection, selection, selectionArgs,null);

		    while (c.moveToNext()) {
		        String nickname = c.getString(c.getColumnIndex("nickname"));
		        String sex = c.getString(c.getColumnIndex("sex"));
		        String signatrue = c.getString(c.getColumnIndex("signatrue"));
		        String companyEmail = c.getString(c.getColumnIndex("companyEmail"));
		        String workCell = c.getString(c.getColumnIndex("workCell"));
		        String sipAccount = c.getString(c.getColumnIndex("workPager"));
		        String engName = c.getString(c.getColumnIndex("english_name"));
		        String avatarUrl = c.getString(c.getColumnIndex("avatar_url"));
		        String version = c.getString(c.getColumnIndex("version"));
		        String mVersion = c.getString(c.getColumnIndex("main_version"));
		        String fullPinyin = c.getString(c.getColumnIndex("pinyin"));
		        String shortPinyin = c.getString(c.getColumnIndex("short_pinyin"));
		        String t9Key = c.getString(c.getColumnIndex("t9key"));
		        String showMode = c.getString(c.getColumnIndex("showmode"));
		        /**
		         * 对号码进行处理
		         * 如果工作电话为sip账号，替换掉短号前面的sip编码
		         */
		        sipAccount = PhoneUtils.replaceSipCodeFromWorkPager(mContext, sipAccount);

		        vcard = new Vcard(jid);
		        vcard.setNickName(nickname);
		        engName = (TextUtils.isEmpty(engName)) ? "" : engName;
		        vcard.setEngName(engName);
		        // An empty sex defaults to "0" here, whereas getVcards passes the stored value
		        // through unchanged.
		        sex = (TextUtils.isEmpty(sex)) ? "0" : sex;
		        vcard.setSex(sex);
		        vcard.setSignatrue(signatrue);
		        vcard.setCompanyEmail(companyEmail);
		        // A null work cell or SIP account becomes "" before wrapping, so these PhoneNum
		        // objects never hold null strings. A "mask" showmode marks only the work cell
		        // private.
		        workCell = (workCell == null) ? "" : workCell;
		        PhoneNum workCellNum = new PhoneNum(workCell, false, 1);
		        if (!TextUtils.isEmpty(showMode) && showMode.equals("mask")) {
		            workCellNum.setPrivacy(true);
		        }
		        vcard.setWorkCell(workCellNum);
		        sipAccount = (sipAccount == null) ? "" : sipAccount;
		        vcard.setSipAccount(new PhoneNum(sipAccount, false, 0));
		        vcard.setAvatarUrl(avatarUrl);
		        vcard.setVersion(version);
		        vcard.setMainVersion(mVersion);
		        vcard.setPinyin(fullPinyin);
		        vcard.setShortPinyin(shortPinyin);
		        vcard.setT9Key(t9Key);
		    }

		    c.close();
		}
		
		return vcard;
	}
	
	/**
	 * 根据用户jid从vcard表获取号码列表
	 * @param mJid 根据该jid查询vcard表
	 * @return 从vcard表查询出来的号码列表
	 */
	public List<PhoneNum> getPhoneNumsByJid(String mJid) {
		
		// An empty jid returns Collections.emptyList(), which cannot be modified, while the normal
		// path returns a new ArrayList. Each row adds its work cell (third argument 1) and then
		// its SIP account after PhoneUtils.replaceSipCodeFromWorkPager (third argument 0). Values
		// that are empty or the literal text "null" are skipped, and the work cell is not split on
		// ';'.
		List<PhoneNum> numsList = new ArrayList<PhoneNum>();
		
		if (TextUtils.isEmpty(mJid)) {
			return Collections.emptyList();
		}
		
		String[] projection = new String[] { "workCell",
				"workPager" };

		final String selection = "jid = ?";
		final String[] selectionArgs = { mJid };

		Cursor c = mContext.getContentResolver().query(UserDataMeta.VcardsTable.CONTENT_URI, projection, selection, selectionArgs,
				null);
		
		while (c.moveToNext()) {
			String workCell = c.getString(c.getColumnIndex("workCell"));
			String sipAccount = c.getString(c.getColumnIndex("workPager"));
			
			sipAccount = PhoneUtils.replaceSipCodeFromWorkPager(mContext, sipAccount);
			
			if (!TextUtils.isEmpty(workCell) && !workCell.equals("null")) {
				PhoneNum num = new PhoneNum(workCell, false, 1);
			    numsList.add(num);
			}
			
			if (!TextUtils.isEmpty(sipAccount) && !sipAccount.equals("null")) {
				PhoneNum num = new PhoneNum(sipAccount, false, 0);
			    numsList.add(num);
			}
			
		}

		c.close();

		return numsList;
	}
	

	

    public String getNickNameByWorkCell(String workCell,Context context)
    {
        // Uses the same 11-character suffix gate and segment contains test as getJidByWorkCell. It
        // returns the nickname of the last matching row, or "" when nothing matches.
        String nickName = "";
        if(!TextUtils.isEmpty(workCell)){
            if (workCell.length() >= 11) {
                String subNumber = workCell.substring(workCell.length() - 11);
                if(!PhoneUtils.isMobileNumber(subNumber)){
                    return nickName;
                }
                Cursor c = mContext.getContentResolver().query(UserDataMeta.VcardsTable.CONTENT_URI,
                        new String[]{"workCell","nickname"}, null, null, null);
                while (c.moveToNext()) {
                    String tmpNumber = c.getString(c.getColumnIndex("workCell"));
                    if (!TextUtils.isEmpty(tmpNumber)) {
                        String[] numberArray = tmpNumber.split(";");
                        for(int i = 0; i < numberArray.length; i++){
                            String oldPhoneNumber = numberArray[i];
                            if(oldPhoneNumber.contains(subNumber)){
                                nickName =  c.getString(c.getColumnIndex("nickname"));
                                break;
                            }
                        }
                    }
                }
                c.close();
            }
        }
        return nickName;
    }

	/**
	 * 根据sipAccount在vcard表中获取nickname
	 * @param context 上下文对象
	 * @param sipAccount sipAccount
	 * @return 对应的nickname
	 */
	public String getNickNameBySipAccount(Context context, String sipAccount) {

		// Matches workPager exactly against the raw account and against the form with the SIP code
		// prepended, that code being read through the passed context. Returns the last matching
		// row's nickname, or "" if the input is empty or nothing matches.
		String nickName = "";
		if (!TextUtils.isEmpty(sipAccount)) {
			String sipCode = PrefUtils.getSipCodeFromPreferece(context);
			String sipCodeSipAccount = sipCode + sipAccount;
			Cursor c = mContext.getContentResolver().query(
					UserDataMeta.VcardsTable.CONTENT_URI,
					new String[] { "nickname" },
					"workPager=? OR "
							+ "workPager=?",
					new String[] { sipAccount, sipCodeSipAccount }, null);
			while (c.moveToNext()) {
				nickName = c.getString(c
						.getColumnIndex("nickname"));
			}
			c.close();
		}

		return nickName;
	}
	
	/**
	 * 根据jid等到名字的全拼
	 * @param mJid 用户jid
	 * @return 该用户的拼音全拼
	 */
	public String getFullPinyinByJid(String mJid) {
		// Returns the pinyin column of the last row with this jid, or "" for an empty jid or no
		// match.
		String fullPinyin = "";
		if (!TextUtils.isEmpty(mJid)) {
			Cursor c = mContext.getContentResolver().query(
					UserDataMeta.VcardsTable.CONTENT_URI,
					new String[] { "pinyin" },
					"jid=?", new String[] { mJid }, null);
			while (c.moveToNext()) {
				fullPinyin = c.getString(c
						.getColumnIndex("pinyin"));
			}
			c.close();
		}
		return fullPinyin;
	}
	
	/**
	 * 根据电话号码匹配昵称
	 * @param telNum 电话号码
	 * @param context 上下文对象
	 * @return 联系人昵称
	 */
	
	public String matchNicknameByNumber(String telNum, Context context) {
	    // The work cell suffix match runs first. The exact workPager match runs only when the
	    // first gives an empty nickname.
	    String nickName = "";
	    
	    /***
	     * 首先从workCell查，如果查不到，再到workpage中找
	     */
	    if(!TextUtils.isEmpty(telNum)){
	    	nickName = getNickNameByWorkCell(telNum, context);
	    	
	    	if(TextUtils.isEmpty(nickName)){
	    		nickName = getNickNameBySipAccount(context,telNum);
	    	}
	    }
	    
	    return nickName;
	}

	/**
	 * 匹配电话号码类型
	 * @param telnum 电话号码
	 * @param context 上下文对象
	 * @return 号码类型（pager、mobile or other）
	 */
	public String matchNumberType(Context context,String telnum) {
		// Returns "pager" when the number, raw or with the preference SIP code prepended, is an
		// exact workPager value. Otherwise it returns "mobile" when isWorkCellExist finds the
		// number's last 11 characters. Anything else, including an empty number, gives "other".
		String result = "other";

		if (!TextUtils.isEmpty(telnum)) {
			if (isSipAccountExist(telnum)
					|| isSipAccountExist(PrefUtils
							.getSipCodeFromPreferece(context) + telnum)) {
				result = "pager";
			} else if (isWorkCellExist(mContext, telnum)) {
				result = "mobile";
			}
		}
		return result;
	}
	
	/**
	 * 根据检索昵称按照文本中的昵称找到respond中的昵称对应的jid
	 * @param text respond的内容
	 * @return 根据昵称获取的respond对应的jid
	 */
	public String matchJidByNickname(String text) {
		// Scans all rows in the provider's default order and returns the jid of the first row
		// whose non-empty nickname occurs anywhere in the text. For example, text "hi Sam" matches
		// the nickname "Sam". When one nickname is a substring of another, row order decides which
		// one matches.
		String jid = "";
		if (!TextUtils.isEmpty(text)) {
			Cursor c = mContext.getContentResolver().query(
					UserDataMeta.VcardsTable.CONTENT_URI,
					new String[] { "nickname",
							"jid" }, null, null, null);
			while (c.moveToNext()) {
				String nickname = c.getString(c
						.getColumnIndex("nickname"));
				if (!TextUtils.isEmpty(nickname) && text.contains(nickname)) {
					jid = c.getString(c
							.getColumnIndex("jid"));
					break;
				}
			}
			c.close();
		}
		return jid;
	}
	
	/**
	 * sip账号是否在数据库中存在
	 * @param number 电话号码
	 * @return true or false
	 */
	public boolean isSipAccountExist(String number) {
		// Returns true when at least one row has exactly this workPager value. No SIP code is
		// prepended here, unlike isSipAccountExist2.
		boolean result = false;
		if (TextUtils.isEmpty(number)) {
			return result;
		}
		final String[] projection = new String[] { "jid" };
		final String selection = "workPager=?";
		final String[] selectionArgs = new String[] { number };
		Cursor cursor = mContext.getContentResolver().query(
				UserDataMeta.VcardsTable.CONTENT_URI, projection,
				selection, selectionArgs, null);
		if (cursor.getCount() > 0) {
			result = true;
		}
		cursor.close();

		return result;
	}
	
	/**
	 * sip账号是否在数据库中存在,前面带sipcode
	 * @param number 电话号码
	 * @return true or false
	 */
	public boolean isSipAccountExist2(String number) {
		boolean result = false;
		if (TextUtils.isEmpty(number)) {
			return result;
		}
		// Prepends the preference SIP code before the exact match. With code "9" and number "123",
		// only "9123" is looked up.
		String sipcode = PrefUtils.getSipCodeFromPreferece(mContext);
		String sipAccount = sipcode + number;
		final String[] projection = new String[] { "jid" };
		final String selection = "workPager=?";
		final String[] selectionArgs = new String[] { sipAccount };
		Cursor cursor = mContext.getContentResolver().query(
				UserDataMeta.VcardsTable.CONTENT_URI, projection,
				selection, selectionArgs, null);
		if (cursor.getCount() > 0) {
			result = true;
		}
		cursor.close();

		return result;
	}

	/**
	 * WorkCell是否在数据库中存在
	 * @param workCell 电话号码
	 * @return true or false
	 */
	public boolean isWorkCellExist(Context context, String workCell) {
		// Uses the same 11-character suffix and isMobileNumber gate as getJidByWorkCell. The
		// result becomes true once a ';' segment contains the suffix; the inner break ends only
		// the segment loop.
		boolean result = false;
		if (!TextUtils.isEmpty(workCell)) {
			if (workCell.length() >= 11) {
				String subNumber = workCell.substring(workCell.length() - 11);
				if (!PhoneUtils.isMobileNumber(subNumber)) {
					return result;
				}

                Cursor c = mContext.getContentResolver().query(UserDataMeta.VcardsTable.CONTENT_URI,
						new String[]{"workCell"}, null, null, null);
				while (c.moveToNext()) {
					String tmpNumber = c.getString(c.getColumnIndex("workCell"));
					if (!TextUtils.isEmpty(tmpNumber)) {
						String[] tmpNumbers = tmpNumber.split(";");
						int len = tmpNumbers.length;
					    for (int i = 0; i < len; i++) {
						    String oldPhoneNumber = tmpNumbers[i];
						    if (oldPhoneNumber.contains(subNumber)) {
							    result = true;
						        break;
					     }
					    }
					}
				}
				c.close();
			}
		}
		return result;
	}
	
	/**
	 * 根据sipAccount 或者workCell在数据库中查询jid
	 * @param number 电话号码
	 * @return jid
	 */
	public String getJidFromSipAccountOrWorkCell(String number) {
		// Matches either workPager or workCell exactly, with no splitting or suffix logic, so a
		// stored list "111;222" does not match "111". The last matching row wins.
		String jid = "";
		if (!TextUtils.isEmpty(number)) {
			final String[] projection = new String[] { "jid" };
			final String selection = "workPager"
					+ "=? OR " + "workCell" + "=?";
			final String[] selectionArgs = new String[] { number, number };
			Cursor cursor = mContext.getContentResolver().query(
					UserDataMeta.VcardsTable.CONTENT_URI, projection,
					selection, selectionArgs, null);
			while (cursor.moveToNext()) {
				jid = cursor.getString(0);
			}
			cursor.close();
		}
		return jid;
	}
	
	/**
	 * 根据用户jid判断该成员的名片是否存在
	 * @param jid 用户jid
	 * @return 成员名片存在则为true，成员不存在则为false
	 */
	public boolean isVcardExit(String jid){
		// Only null short-circuits to false; an empty jid is still queried. The method returns
		// true when at least one row carries the jid.
		boolean ret = false;
		if (jid == null) {
			return ret;
		}
		final String where = "jid=?";
		final String[] selectionArgs = { jid };
		Cursor cursor = mContext.getContentResolver().query(UserDataMeta.VcardsTable.CONTENT_URI,
				new String[] { "jid" }, where,
				selectionArgs, null);
		if (cursor.getCount() > 0) {
			ret = true;
		}
		cursor.close();
		
		return ret;
	}
	
	/**
	 * 根据jid获取AvatarUrl
	 * @param mJid 成员jid
	 * @return 对应成员的avatarUrl
	 */
	public String getAvatarUrlByJid(String mJid) {
		// The last matching row decides the result. Its avatar_url is returned, with an empty or
		// null value turned into "".
		String url = "";
		
		if (!TextUtils.isEmpty(mJid)) {
		    String[] projection = {"avatar_url"};

		    Cursor cursor = mContext.getContentResolver().query(UserDataMeta.VcardsTable.CONTENT_URI, 
		    		projection, "jid=?", new String[]{mJid}, null);    

	        while (cursor.moveToNext()) {
	        	if (TextUtils.isEmpty(cursor.getString(0))) {
	        		url = "";
	        		continue;
	        	}
	        	url = cursor.getString(0);
	        }
	        
	        cursor.close();
		}
				
		return url;
	}
	
	/**
	 * 根据用户jid更新用户的AvatarUrl
	 * @param jid 用户jid
	 * @param newUrl 新的AvatarUrl
	 */
	public void updateAvatarUrlByJid(String jid, String newUrl) {
		// Updates every row with this jid. The new value is written as given, null included.
		final String where = "jid=?";
		final String[] selectionArgs = new String[] { jid };
		
		ContentValues values = new ContentValues();
		values.put("avatar_url",newUrl);
		
		mContext.getContentResolver().update(UserDataMeta.VcardsTable.CONTENT_URI,
				values,where,selectionArgs);
	}
	
	/**
	 * 根据jid获取用户性别
	 * @param mJid
	 * @return 性别
	 */
	public String getSexByJid(String mJid) {
		// Returns the last matching row's sex, with an empty or null value turned into "".
		String sex = "";
		
		if(!TextUtils.isEmpty(mJid) && null != mContext) {
		    String[] projection = new String[] {"sex"};
            
		    Cursor cursor = mContext.getContentResolver().query(
		    		UserDataMeta.VcardsTable.CONTENT_URI, projection,
		    		"jid=?", new String[] { mJid }, null);
		    
	        while (cursor.moveToNext()) {
	        	if (TextUtils.isEmpty(cursor.getString(0))) {
	        		sex = "";
	        		continue;
	        	}
	        
	        	sex = cursor.getString(0);
	        }
	        
	        cursor.close();
		}
		
		return sex;
	}
	
	/**
	 * 根据工作号码查找同事的jid
	 * @param key 工作号码
	 * @return 符合条件的同事jid
	 */
	public String searchJidByKeyword(String key) {
		// Matches workCell exactly and returns the first row's jid, without suffix matching or ';'
		// splitting.
		String colleague = "";
		
		if (!TextUtils.isEmpty(key) && null != mContext) {
			String[] projection = new String[] {"jid"};
			
			Cursor cursor = mContext.getContentResolver().query(UserDataMeta.VcardsTable.CONTENT_URI, 
					projection, "workCell=?", new String[]{key}, null);
			
			if (cursor.moveToNext()) {
				colleague = cursor.getString(0);
			}
			
			cursor.close();
		}
		
		return colleague;
	}

	/**
	 * The department of a contact, taken from its joined positions.
	 */
	public String getOrgUnitByJid(String jid) {
		// Delegates entirely to PositionHelper.getOneDepartmentByJid, using the stored context.
		return PositionHelper.getHelperInstance(mContext).getOneDepartmentByJid(jid);
	}
}
