/*
 * Reads the device's Android contacts through a ContentResolver into LocalVcard objects and groups
 * likely duplicates among them. getLocalVcard turns one contact id into its first non-deleted raw
 * contact and maps that raw contact's name, email, phone and postal rows, while
 * getSimpleLocalVcard reads only name, phone and email rows for the contact id and fills fixed
 * phone slots by position. getAllContactsVcard makes one pass over every raw contact to create the
 * cards, then one pass over every data row, joining each row to its card through a map keyed by
 * raw contact id. getSameContacts takes such a list, sorts it by the pinyin of each nickname and
 * collects same-name cards that share a phone or email. A lazily created shared instance is
 * returned by getHelperInstance, and the public constructors still allow separate instances.
 */
package com.renlelia.qixin.providers;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.util.Log;

import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.LocalVcard;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.utils.ChineseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class LocalVcardHelper {

	private ContentResolver mContentResolver;
	/**
	 * Shared instance, created once by getHelperInstance under a lock on the class.
	 */
	private static LocalVcardHelper mLocalVcardHelper;
	/**
	 * Holds the card built by the most recent getLocalVcard call; every call replaces it before
	 * filling it.
	 */
	private LocalVcard mLocalVcard;
	/**
	 * Both arguments are cast to Vcard, so only lists of Vcard types can be sorted with it; pinyin
	 * strings are compared ignoring case.
	 */
	public static class ComparatorVcardListByName<T> implements Comparator<T>{
		@Override
		public int compare(T c1, T c2) {
			//按照中文拼音升序排序
			return ChineseHelper.hanziToPinyin(((Vcard)c1).getNickName()).compareToIgnoreCase(ChineseHelper.hanziToPinyin(((Vcard)c2).getNickName()));
		}		
	}

	private static final String TAG = LocalVcardHelper.class.getSimpleName();

	public static final int HAVEPHOTO = 1;

	public LocalVcardHelper(Context mContext){
		this.mContentResolver = mContext.getContentResolver();
	}
	
	public LocalVcardHelper(ContentResolver mContentResolver){
		this.mContentResolver = mContentResolver;
	}
	
	/**
	 * The instance is built from the application context, so it does not keep the caller's Context
	 * alive.
	 */
	public static LocalVcardHelper getHelperInstance(Context context){
		if(mLocalVcardHelper == null){
			synchronized (LocalVcardHelper.class) {
				if(mLocalVcardHelper == null){
					mLocalVcardHelper = new LocalVcardHelper(context.getApplicationContext());
				}
			}
		}
		return mLocalVcardHelper;
    }
	
	/**
	 * user_id is a contact id; only the first raw contact returned is read, and if none exists
	 * raw_id stays "-1", which matches no data rows, so the card carries only the id and an empty
	 * nickname.
	 */
	public LocalVcard getLocalVcard(String user_id) {
		//通过contact_id找到raw_contect
		Cursor raw_cursor = mContentResolver.query(ContactsContract.RawContacts.CONTENT_URI, null, "contact_id = ? AND deleted=?", new String[]{user_id, "0"}, null);
		String raw_id = "-1";
		if(raw_cursor.moveToFirst()){
			raw_id = raw_cursor.getString(raw_cursor.getColumnIndex(BaseColumns._ID));
		}
		raw_cursor.close();
        // Projection order fixes the indexes read below: 1 is the MIME type, 2 is DATA1 (the
        // value), 3 is DATA2 (the type code).
        Cursor c = mContentResolver.query(ContactsContract.Data.CONTENT_URI,
                new String[] {
					BaseColumns._ID,
					ContactsContract.Data.MIMETYPE,
					ContactsContract.Data.DATA1,
					ContactsContract.Data.DATA2
				},
                ContactsContract.Data.RAW_CONTACT_ID +" = ?",
                new String[] { raw_id }, null);
		String t;
		mLocalVcard = new LocalVcard(user_id);
		while (null != c && c.moveToNext()) {
			t = c.getString(1);
            // DATA2 is the type code for email and phone rows; for name and postal rows it is read
            // but not used.
            int c3 =c.getInt(3);
			PhoneNum mPhoneNum = null;
			if (t.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
				mLocalVcard.setNickName(c.getString(2));
			} else if (t.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                // Email type 1 (home) goes to home email, type 2 (work) to company email, and
                // every other type also to home email; every address is added to the email list as
                // well.
                if(c3==1){
                    mLocalVcard.addHomeEmail(c.getString(2));
                }else if(c3==2){
                    mLocalVcard.addCompanyEmail(c.getString(2));
                }else{
                    mLocalVcard.addHomeEmail(c.getString(2));
                }
                mLocalVcard.addEmailList(c.getString(2));
            } else if (t.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                // Android phone types map as: 2 mobile to home cell with code 5, 3 work to work
                // voice with 3, 17 work mobile to work cell with 1, 4 work fax with 4, 1 home to
                // home voice with 6, 18 work pager with 0, any other type to home cell with 5.
                if(c3 == 2){
                    mPhoneNum = new PhoneNum(c.getString(2),5);
                    mLocalVcard.addHomeCell(mPhoneNum);
                }else if(c3 == 3){
                    mPhoneNum = new PhoneNum(c.getString(2),3);
                    mLocalVcard.addWorkVoice(mPhoneNum);
                }else if(c3 == 17){
                    mPhoneNum = new PhoneNum(c.getString(2),1);
                    mLocalVcard.addWorkCell(mPhoneNum);
                }else if(c3 == 4){
                    mPhoneNum = new PhoneNum(c.getString(2),4);
                    mLocalVcard.addWorkFax(mPhoneNum);
                }else if(c3 == 1){
                    mPhoneNum = new PhoneNum(c.getString(2),6);
                    mLocalVcard.addHomeVoice(mPhoneNum);
                }else if(c3 == 18){
                    mPhoneNum = new PhoneNum(c.getString(2),0);
                    mLocalVcard.addWorkPager(mPhoneNum);
                }else{
                    mPhoneNum = new PhoneNum(c.getString(2),5);
                    mLocalVcard.addHomeCell(mPhoneNum);
                }

				if(mPhoneNum != null)
					mLocalVcard.addPhoneList(mPhoneNum);
			} else if (t.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
				mLocalVcard.setAddress(c.getString(2));
			}

            // Checked after every row: while the nickname is empty the first phone number stands
            // in, and a later name row overwrites it, e.g. rows phone "123" then name "Li" give
            // "123" then "Li".
            if(mLocalVcard.getNickName()==null || mLocalVcard.getNickName().equals("")){
                int phoneNumSize = mLocalVcard.getPhoneList().size();
                if(phoneNumSize>0)
                    mLocalVcard.setNickName( mLocalVcard.getPhoneList().get(0).getPhoneNum().toString());
            }

		}
		if(c!= null)
			c.close();
		// Guarantees a non-null nickname when the contact has neither a name nor a phone.
		if(mLocalVcard.getNickName() == null)
			mLocalVcard.setNickName("");
		return mLocalVcard;
	}
	
	//简化的本地名片的获取
	public LocalVcard getSimpleLocalVcard(String user_id) {
        Cursor c = mContentResolver.query(ContactsContract.Data.CONTENT_URI,
                new String[] {
					BaseColumns._ID,
					ContactsContract.Data.MIMETYPE,
					ContactsContract.Data.DATA1
				},
				ContactsContract.Data.CONTACT_ID+ " = ? and ("+ContactsContract.Data.MIMETYPE+" = ? or "+ContactsContract.Data.MIMETYPE+" = ? or "+ContactsContract.Data.MIMETYPE+" = ?)",
                new String[] { user_id,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}, null);
		String t;
		LocalVcard localVcard = new LocalVcard(user_id);
		while (null != c && c.moveToNext()) {
			t = c.getString(1);
			if (t.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
				localVcard.setNickName(c.getString(2));
			} else if (t.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
				localVcard.addEmailList(c.getString(2));
            } else if (t.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
				localVcard.addPhoneList(new PhoneNum(c.getString(2),1));
			} 
		}
		if(c != null)
			c.close();
		if(localVcard.getNickName() == null)
			localVcard.setNickName("");
		// Phone slots are filled by list position: with three or more numbers the first becomes
		// work cell, the second the SIP account and the third home cell; with two, home cell is an
		// empty PhoneNum; with one, the SIP account is empty too; with none, no slot is set.
		// Example: numbers A and B give work cell A, SIP B, home cell "".
		if(localVcard.getPhoneNumList().size()>=3){
			localVcard.setWorkCell(localVcard.getPhoneList().get(0));
			localVcard.setSipAccount(localVcard.getPhoneList().get(1));
			localVcard.setHomeCell(localVcard.getPhoneList().get(2));
			localVcard.setWorkVoice(new PhoneNum("",3));
			localVcard.setWorkFax(new PhoneNum("",4));
			localVcard.setHomeVoice(new PhoneNum("",6));
		}else if(localVcard.getPhoneNumList().size()>=2){
			localVcard.setWorkCell(localVcard.getPhoneList().get(0));
			localVcard.setSipAccount(localVcard.getPhoneList().get(1));			
			localVcard.setWorkVoice(new PhoneNum("",3));
			localVcard.setWorkFax(new PhoneNum("",4));
			localVcard.setHomeVoice(new PhoneNum("",6));
			localVcard.setHomeCell(new PhoneNum("",5));
		}else if(localVcard.getPhoneNumList().size()>=1){
			localVcard.setWorkCell(localVcard.getPhoneList().get(0));
			localVcard.setSipAccount(new PhoneNum("",0));
			localVcard.setWorkVoice(new PhoneNum("",3));
			localVcard.setWorkFax(new PhoneNum("",4));
			localVcard.setHomeVoice(new PhoneNum("",6));
			localVcard.setHomeCell(new PhoneNum("",5));
		}
		return localVcard;
	}

	public void deleteAll(String account) {
		// Deletes every row of the local vcards table, since no selection is passed.
		mContentResolver.delete(UserDataMeta.LocalVcardsTable.CONTENT_URI, null, null);
	}
	
	
	
	@SuppressLint("UseSparseArrays")
	public ArrayList<LocalVcard> getAllContactsVcard() {
		ArrayList<LocalVcard> localVcardList = new ArrayList<LocalVcard>();
		//所有联系人的raw_id和对应的Vcard信息
    	HashMap<Integer, LocalVcard> map = new HashMap<Integer, LocalVcard>();      
    	//找到所有联系人的联系人id(raw_id)，后续找这些联系人的姓名以及对应的其他联系方式
        Cursor contactCursor = mContentResolver.query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null);
        List<Integer> idList = new ArrayList<Integer>();
        if (contactCursor != null) {
            while (contactCursor.moveToNext()) {
            	// Each card's id is the contact id, and its name comes from the raw contact's
            	// display_name column, with null becoming "".
            	int raw_id = contactCursor.getInt(contactCursor.getColumnIndex("_id"));
            	int contectId = contactCursor.getInt(contactCursor.getColumnIndex("contact_id"));
            	String name = contactCursor.getString(contactCursor.getColumnIndex("display_name"));
            	LocalVcard vcard = new LocalVcard(String.valueOf(contectId));
                vcard.setNickName(name == null ? "" : name);
                // A null pinyin or short pinyin is stored as "", so later comparisons never meet
                // null from these fields.
                vcard.setPinyin(ChineseHelper.hanziToPinyin(name) == null ? "" : ChineseHelper.hanziToPinyin(name));
                vcard.setShortPinyin(ChineseHelper.hanziToShortPinyin(name) == null ? "" : ChineseHelper.hanziToShortPinyin(name));
                // Only the first raw contact seen for a contact id enters the map; e.g. contact 7
                // with raw contacts 10 and 11 keeps only 10, so the phone and email rows of raw
                // contact 11 find no map entry below and are skipped.
                if(!idList.contains(contectId)){
                	map.put(raw_id, vcard);
                	idList.add(contectId);
                }
            }
            contactCursor.close();
        }
        
        //找到所有的ContactVcard
		String t;
		Cursor vcardCursor;
		String[] projection = new String[]{
		        ContactsContract.Data._ID,
		        ContactsContract.Data.MIMETYPE,
		        ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2,
		        ContactsContract.Data.RAW_CONTACT_ID
		         };
		long t1 = System.currentTimeMillis();
		
		//找到所有本地联系人的联系方式
        vcardCursor = mContentResolver.query(ContactsContract.Data.CONTENT_URI, projection, null, null,null);
        if (vcardCursor != null) {
        	Log.d(TAG, "cursor size is "+vcardCursor.getCount());
            try {
                while (vcardCursor.moveToNext()) {
                	int raw_id = vcardCursor.getInt(4);
                    String value = vcardCursor.getString(2) == null ?"":vcardCursor.getString(2);
                    t = vcardCursor.getString(1);
                    int c3=vcardCursor.getInt(3);
                	LocalVcard localVcard;
                	// Spaces and hyphens are removed from every value, emails included, e.g. "138
                	// 0000-1111" becomes "13800001111"; a value that ends up empty is skipped.
                	value = value.trim().replace(" ", "").replace("-", "");
                	if(t.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)){
                		if(map.containsKey(raw_id)){
                			if(!value.equals("")){
                				PhoneNum phoneNum;
                    			localVcard = map.get(raw_id);
                				// Same type mapping as getLocalVcard, and the first number of each
                				// kind is also stored as that slot's single value; a work pager
                				// number fills the SIP account slot when it is empty while going
                				// into the work pager list.
                				if(c3==2){
                					phoneNum = new PhoneNum(value,5);
                					if(localVcard.getHomeCell() == null)
                						localVcard.setHomeCell(phoneNum);
                					localVcard.addHomeCell(phoneNum);
                				}else if(c3==3){
                					phoneNum = new PhoneNum(value,3);
                					if(localVcard.getWorkVoice() == null)
                						localVcard.setWorkVoice(phoneNum);
                					localVcard.addWorkVoice(phoneNum);
                				}else if(c3==17){
                					phoneNum = new PhoneNum(value,1);
                					if(localVcard.getWorkCell() == null)
                						localVcard.setWorkCell(phoneNum);
                					localVcard.addWorkCell(phoneNum);
                				}else if(c3==4){
                					phoneNum = new PhoneNum(value,4);
                					if(localVcard.getWorkFax() == null)
                						localVcard.setWorkFax(phoneNum);
                					localVcard.addWorkFax(phoneNum);
                				}else if(c3==1){
                					phoneNum = new PhoneNum(value,6);
                					if(localVcard.getHomeVoice() == null)
                						localVcard.setHomeVoice(phoneNum);
                					localVcard.addHomeVoice(phoneNum);
                				}else if(c3==18){
                					phoneNum = new PhoneNum(value,0);
                					if(localVcard.getSipAccount() == null)
                						localVcard.setSipAccount(phoneNum);
                					localVcard.addWorkPager(phoneNum);
                				}else{
                					phoneNum = new PhoneNum(value,5);
                					if(localVcard.getHomeCell() == null)
                						localVcard.setHomeCell(phoneNum);
                					localVcard.addHomeCell(phoneNum);
                				}
                				localVcard.addPhoneList(phoneNum);
                				map.put(raw_id, localVcard);
                			}
                		}
                	}
                	
                	if(t.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)){
                		if(map.containsKey(raw_id)){
                			if(!value.equals("")){
                				localVcard = map.get(raw_id);
                				// Work and any type other than home go to company email, home to
                				// home email; if the current value equals "" the address replaces
                				// it, otherwise it is appended after a comma, e.g. "a@x" then
                				// "b@y" gives "a@x,b@y".
                				if(c3==2){
                					localVcard.setCompanyEmail("".equals(localVcard.getCompanyEmail())?value:localVcard.getCompanyEmail() + ","+value);
                				}else if(c3==1){
                					localVcard.setHomeEmail("".equals(localVcard.getHomeEmail())?value:localVcard.getHomeEmail()+ ","+value);
                				}else{
                					localVcard.setCompanyEmail("".equals(localVcard.getCompanyEmail())?value:localVcard.getCompanyEmail() + ","+value);
                				}
                				localVcard.addEmailList(value);
                				map.put(raw_id, localVcard);
                			}
                		}
                	}
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
            	vcardCursor.close();
            }
        }
		JeLog.d(TAG, "load local vcard step1 is spand time : "+(System.currentTimeMillis() - t1));
		long t2 = System.currentTimeMillis();
		// Cards come out in HashMap order, not sorted by name.
		localVcardList.addAll(map.values());
		JeLog.d(TAG, "load local vcard step2 is spand time : "+(System.currentTimeMillis() - t2));
        return localVcardList;
	}
	
	//获得重复的联系人
	public ArrayList<ArrayList<LocalVcard>> getSameContacts(ArrayList<LocalVcard> localVcardList){
		ArrayList<ArrayList<LocalVcard>> resultList = new ArrayList<ArrayList<LocalVcard>>();
		Collections.sort(localVcardList, new ComparatorVcardListByName());
		// The bound is size - 1, so an empty or one-card list produces no groups.
		for(int i=0;i<localVcardList.size()-1;i++){
			ArrayList<LocalVcard> list = new ArrayList<LocalVcard>();
			ArrayList<String> prePhoneList = localVcardList.get(i).getPhoneNumList();
			ArrayList<String> preEmailList = localVcardList.get(i).getEmailList();
			for(int j = i+1;j<localVcardList.size();j++){
			  boolean isFind =false;
				// The inner scan stops at the first card whose nickname differs from card i, or at
				// once when card i has no nickname, so cards with empty names are never grouped.
				if(localVcardList.get(i).getNickName().equals("")||!localVcardList.get(i).getNickName().equals(localVcardList.get(j).getNickName()))
	              break;
	             
	            ArrayList<String>  afterEmailList = localVcardList.get(j).getEmailList();
	             //A电话为空,B电话为空，电话相同，认为是同一个人。
	            ArrayList<String>  afterPhoneList = localVcardList.get(j).getPhoneNumList();
	               
	             // Card j counts as a duplicate when either card has no phones and no emails, or
	             // when they share any phone string or any email string.
	             if(0 == prePhoneList.size()&&0 == preEmailList.size())
	            	 isFind=true;
	             if(0 == afterPhoneList.size() &&0 == afterEmailList.size())
	            	 isFind=true;
	             	
	             for(String lp:afterPhoneList){				
					if(prePhoneList.contains(lp))
					    isFind = true;
				}
	             
	             for(String ep : afterEmailList){
	            	 if(preEmailList.contains(ep))
	            		 isFind = true;
	             }

	             if(isFind){
			    	 list.add(localVcardList.get(j));
			     }
			}
			// Card i is added only when at least one later card matched it.
			if(list.size()==0)
				continue;
			list.add(localVcardList.get(i));
			// Skips ahead by the number of matches: with matches at i+1 and i+2, the group has 3
			// cards, i becomes i+2 and the loop increment moves on to i+3.
			i = i + list.size() - 1;
			resultList.add(list);
		}
		return resultList;
	}
	
}
