/*
 * Static helpers for phone numbers and calls: they normalise numbers by stripping prefixes,
 * separators, the country code or a stored SIP code, look up display names in app or system
 * contacts, start or end calls, and write new entries into the system contacts. Most number
 * shaping is done with regular expressions, and isMobileNumber is the shared test that several
 * other methods use to decide whether to strip or prepend digits. The SIP code and the call prefix
 * are read from PrefUtils on each call, and name lookups go through VcardHelper or a
 * ContentResolver, so most methods need a live Context.
 */
package com.renlelia.qixin.utils;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.JeLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneUtils {
	private static final String TAG = PhoneUtils.class.getSimpleName();

    private static String[] mRegularStrings = new String[2];
    private static List<String> mCallPrefixRulesList = new ArrayList<String>();

    /**
     * Returns true only when ConnectivityUtil reports one of four network labels: WIFI, MOBILE_3G,
     * MOBILE_4G or NETWORK_AVAILABLE; any other label gives false. The label is fetched again for
     * each comparison, so it can be read up to four times per call.
     */
    public static boolean isAllowUseSoftphone(Context context) {
        if (!ConnectivityUtil.getSipPhoneSupportNetwork(context)
                .equals("WIFI")
                && !ConnectivityUtil.getSipPhoneSupportNetwork(context)
                        .equals("MOBILE_3G")
                && !ConnectivityUtil.getSipPhoneSupportNetwork(context)
                        .equals("MOBILE_4G")
                && !ConnectivityUtil.getSipPhoneSupportNetwork(context)
                        .equals("NETWORK_AVAILABLE"))
            return false;
        else
            return true;
    }

    public static void callPhone(Context context, String number) {
        // A null or empty number only shows a toast and starts nothing.
        if (TextUtils.isEmpty(number)) {
            Toast.makeText(context, context.getResources().getString(R.string.no_phone_number), Toast.LENGTH_SHORT).show();
        } else {
            try {
                // ACTION_CALL places the call straight away instead of opening the dialer, which
                // the platform allows only with the CALL_PHONE permission.
                Intent intent = new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + number));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(context, R.string.cannot_makecall, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Strips a one- or two-character prefix in front of a mobile number
     * (12 or 13 characters in total); other numbers are returned unchanged.
     */
    public static String intercepPhoneNumWithPrefix(String currentNum) {
        String originalNum;
        // isMobileNumber also accepts a leading 0, so a 12-character input such as 913812345678
        // loses its first character to give 13812345678, and a 13-character one loses two;
        // currentNum must not be null.
        if (12 == currentNum.length() && isMobileNumber(currentNum.substring(1))){
            originalNum = currentNum.substring(1);
        } else if(13 == currentNum.length() && isMobileNumber(currentNum.substring(2))) {
            originalNum = currentNum.substring(2);
        } else {
            originalNum = currentNum;
        }
        return originalNum;
    }
    
    public static String getCallNum(String callString) {
        // Splits on every ':' or '@' and keeps the second piece, so sip:1001@host gives 1001; the
        // string needs one of those separators before the number, otherwise index 1 does not
        // exist.
        return callString.split(":|@")[1];
    }

    /**
     * Format the wrong number from web side.(12345-5678 ==> 123455678)
     */
    public static String formatWorkVoice(String orgWorkVoice) {
        // Null or empty input gives an empty string. With two or more dashes, every piece but the
        // last is joined and the last is appended after a comma, so 010-1234-56 becomes
        // 0101234,56.
        String newWorkVoice = "";
        if (!TextUtils.isEmpty(orgWorkVoice)) {
            String prefix = "";
            String[] splitNum = orgWorkVoice.split("-");

            if (splitNum.length <= 1) {
                newWorkVoice = splitNum[0];
            } else if (splitNum.length == 2) {
                newWorkVoice = splitNum[0] + splitNum[1];
            } else {
                String workPager = splitNum[splitNum.length - 1];
                for (int i = 0; i < splitNum.length - 1; i++) {
                    prefix += splitNum[i];
                }
                newWorkVoice = prefix + "," + workPager;
            }
        }
        return newWorkVoice;
    }

    /**
     * The first pattern accepts an optional area code (0 plus two or three digits, with an
     * optional dash), a local part of 7 or 8 digits starting with 2 to 9, and an optional
     * dash-separated extension of up to nine digits; input that does not match comes back
     * unchanged.
     */
    public static String getSwitchBoard(String number) {
        String newNumber = null;
        Pattern p = Pattern
                .compile("^(0[0-9]{2,3}(\\-)?)?([2-9][0-9]{6,7})+(\\-[0-9]{1,9})?$");
        Matcher m = p.matcher(number);
        newNumber = number;
        if (m.matches()) {
            Pattern pattern = Pattern
                    .compile("^(0[0-9]{2,3}(\\-)?)?([2-9][0-9]{6,7})$");
            Matcher matcher1 = pattern.matcher(number);
            // Without an extension the dashes are simply removed: 010-62345678 becomes
            // 01062345678.
            if (matcher1.matches()) {
                newNumber = number.replace("-", "");
            } else {
                // With an extension, everything from the last dash on is cut before the dashes are
                // removed: 021-62345678-88 becomes 02162345678.
                int index = number.lastIndexOf("-");
                number = number.substring(0, index);
                newNumber = number.replace("-", "");
            }

        }
        return newNumber;
    }

    /**
     * Resolves the user part of a call string to a contact nickname through VcardHelper, falling
     * back to the bare number when no nickname is found.
     */
    public static String getCallName(String callString, Context context) {

        String currentNum = getCallNum(callString);
        String originalNum = currentNum;

        VcardHelper vcardHelper = new VcardHelper(context);
        String name = vcardHelper.matchNicknameByNumber(originalNum, context);

        if (TextUtils.isEmpty(name)) {
            name = currentNum;
        }

        return name;
    }
    
    /**
     * Same lookup as the two-argument form, but when no nickname matches it prefers displayNum and
     * uses the parsed number only when displayNum is null; an empty displayNum is still returned
     * as it is.
     */
    public static String getCallName(String callString, String displayNum, Context context) {

        String currentNum = getCallNum(callString);
        String originalNum = currentNum;

        VcardHelper vcardHelper = new VcardHelper(context);
        String name = vcardHelper.matchNicknameByNumber(originalNum, context);

        if (TextUtils.isEmpty(name)) {
            if (displayNum == null) {
                name = originalNum;
            } else {
                name = displayNum;            
            }

        }

        return name;
    }
    
    /**
     * hang up gsm phone
     */
    public static void endGsmCall(Context context) {
        TelephonyManager telMag = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        Class<TelephonyManager> c = TelephonyManager.class;
        Method mthEndCall;
        try {
            // getITelephony is a non-public TelephonyManager method, so it is looked up with
            // getDeclaredMethod and made accessible before it is invoked.
            mthEndCall = c.getDeclaredMethod("getITelephony",
                    (Class[]) null);
            mthEndCall.setAccessible(true);
            // ITelephony.endCall is hidden and gone from newer platforms, so it is reached by name.
            Object iTel = mthEndCall.invoke(telMag, (Object[]) null);
            Class.forName("com.android.internal.telephony.ITelephony").getMethod("endCall").invoke(iTel);

            Log.d(TAG, "end gsm call suc");
        } catch (Exception e) {
            // Any failure, such as a missing method, is only printed; the caller gets no signal
            // about whether the call ended.
            e.printStackTrace();
        }
    }

    /**
     * Matches 11 digits starting with 13, 14, 15, 17 or 18, with one optional leading 0, so
     * 13812345678 and 013812345678 pass while 16812345678 does not.
     */
    public static boolean isMobileNumber(String number) {
        Pattern p = Pattern
                .compile("^(0?)((13[0-9])|(14[0-9])|(15[0-9])|(17[0-9])|(18[0-9]))\\d{8}$");
        Matcher m = p.matcher(number);
        return m.matches();
    }

    /**
     * Returns the bare 11-digit mobile number, or an empty string when the input is not a mobile
     * number with an optional 0 or +86 in front.
     */
    public static String getMobilePhoneBaseNumber(String number) {
        String pNumber = "";
        Pattern p = Pattern
                .compile("^((0?)|(\\+86)?)((13[0-9])|(14[0-9])|(15[0-9])|(17[0-9])|(18[0-9]))\\d{8}$");
        Matcher m = p.matcher(number);
        if (!m.matches()) {
            return pNumber;
        }
        pNumber = number;
        Pattern pattern = Pattern.compile("^(0)\\d{11}$");
        Matcher matcher = pattern.matcher(number);
        // Twelve characters starting with 0 mean a leading 0 is present, so it is dropped:
        // 013812345678 gives 13812345678.
        if (matcher.matches()) {
            pNumber = number.substring(1);
        } else {
            pattern = Pattern.compile("^(\\+86)\\d{11}$");
            matcher = pattern.matcher(number);
            // The +86 prefix is three characters long, so +8613812345678 gives 13812345678; a
            // plain 11-digit number falls through unchanged.
            if (matcher.matches()) {
                pNumber = number.substring(3);
            }
        }
        return pNumber;
    }

    /**
     * replace Specialnum
     * 
     * @param number
     *            1) delete space and plus 86 2) replace "( )" 3) if it had
     *            +86 and is not a mobile number add 0
     */
    public static String replaceSpecialNum(String number) {
        boolean isContains = false;
        String newNumber = number;
        if (!TextUtils.isEmpty(number)) {
            // The +86 check must come before the replacements below, because removing +86 erases
            // the only sign that it was there.
            if (number.contains("+86")) {
                isContains = true;

            }
            number = number.replaceAll(" ", "");
            number = number.replaceAll("\\(", "");
            number = number.replaceAll("\\)", "");
            // Removes every +86 in the string, not only a leading one.
            number = number.replaceAll("\\+86", "");

            // A landline that had +86 gets the domestic 0 back: +86 (10) 12345678 becomes
            // 1012345678 and then 01012345678, while +86 138 1234 5678 stays 13812345678.
            if (!isMobileNumber(number)) {
                if (isContains)
                    number = "0" + number;
            }
            newNumber = number;
        }
        return newNumber;
    }
    
    /**
     * Only SIM_STATE_ABSENT reports no SIM; the locked, unknown and ready states, and any
     * exception while reading the state, all count as present.
     */
    public static boolean isSimExist(Context context){
    	boolean isExist = true;
    	try {
    		TelephonyManager telephonyManager = (TelephonyManager) context
    				.getSystemService(Context.TELEPHONY_SERVICE);
    		int simState = telephonyManager.getSimState();
    		JeLog.d(TAG, "simState " + simState);
    		switch (simState) {
    		case TelephonyManager.SIM_STATE_ABSENT:
    			isExist = false;
    			break;

    		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
    			break;
    		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
    			break;
    		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
    			break;
    		case TelephonyManager.SIM_STATE_READY:
    			isExist = true;
    			break;
    		case TelephonyManager.SIM_STATE_UNKNOWN:
    			break;
    		}
    	} catch (Exception e) {
			e.printStackTrace();
			isExist = true;
		}
    	
        return isExist;
    }

    
    /**
     * Strips the SIP code stored in the preferences from the front of workPager, but only when
     * VcardHelper reports workPager as an existing SIP account; with code 88, 881001 becomes 1001.
     * Empty input, unknown accounts and numbers without the code come back unchanged.
     */
    public static String replaceSipCodeFromWorkPager(Context context, String workPager) {
        String sipCode;
        if (!TextUtils.isEmpty(workPager)) {
            VcardHelper vcardHelper = new VcardHelper(context);
            boolean result = vcardHelper.isSipAccountExist(workPager);
            if (!result) {
                return workPager;
            }
            
            sipCode = PrefUtils.getSipCodeFromPreferece(context);
            if (!TextUtils.isEmpty(sipCode) && workPager.startsWith(sipCode)) {
               String newNumber = workPager.substring(sipCode.length());
               return newNumber;
            }
        }
        
        return workPager;
    }
    
    /**
     * Does the same stripping with the code passed in and no account check; an empty code, or a
     * workPager that does not start with it, leaves workPager unchanged.
     */
    public static String delSipCodeFromWorkPager(String workPager, String sipCode) {
        if (!TextUtils.isEmpty(workPager) && !TextUtils.isEmpty(sipCode) && workPager.startsWith(sipCode)) {
           String newNumber = workPager.substring(sipCode.length());
           return newNumber;
        }
        return workPager;
    }
    
    /**
     * Works the other way round from replaceSipCodeFromWorkPager: for a known SIP account the
     * stored code is put in front unless it is already there, so with code 88, 1001 becomes
     * 881001. The account check runs on the number before the code is added.
     */
    public static String addSipcode2WorkPager(Context context, String workPager) {
        String sipCode;
        if (!TextUtils.isEmpty(workPager)) {
            VcardHelper vcardHelper = new VcardHelper(context);
            boolean result = vcardHelper.isSipAccountExist(workPager);
            if (!result) {
                return workPager;
            }
            
            sipCode = PrefUtils.getSipCodeFromPreferece(context);
            if (!TextUtils.isEmpty(sipCode) && !workPager.startsWith(sipCode)) {
               String newNumber = sipCode + workPager;
               return newNumber;
            }
        }
        
        return workPager;
    }
    
    //增加给手机本地联系人获取名字的函数
   public static String getContactNameFromPhoneNum(Context context, String phoneNum){
        
        String name = "";
        ContentResolver mContentResolver = context.getContentResolver(); 
        // Queries the app's own local contact table, not the system contacts, for an exact
        // phonenum match; only the first row's name is used, and no match or a null cursor gives
        // an empty string.
        Cursor mCursor = mContentResolver.query(UserDataMeta.LocalContactTable.CONTENT_URI,
                null, "phonenum =? ", new String[] { phoneNum }, null);
        if(mCursor!=null){
        	 if (mCursor.moveToFirst()) {
        		 name = mCursor.getString(mCursor
        	                .getColumnIndex("name"));
        				
        	 }        	
        }

       
        if(mCursor!=null){
        	mCursor.close();
        }
        

      return name;
   }

    //add to phone contact
    public static void insertQiXinIntoContact(Context mContext, String contactName, String contactPhoneNum) {  
        // Left empty on purpose: the first insert into RawContacts uses it with no columns, then
        // it is cleared and refilled for each data row.
        ContentValues values = new ContentValues();  

        try {
            // A match on either the number or the display name counts as already saved, so a
            // contact with the same name but a different number is not added.
            String selection = ContactsContract.CommonDataKinds.Phone.NUMBER
                    + "=? or " + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                    + "=?";

            String[] selectionArgs = new String[] {
                    contactPhoneNum, contactName
            };
            Cursor cursor = mContext.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selection,
                    selectionArgs, null);
            // moveToNext on a fresh cursor moves to the first row, so this is true when at least
            // one row matched.
            if (cursor != null && cursor.moveToNext()) {
                // 有，则不需要存储联系人
                cursor.close();

            } else {
                if (cursor != null) {
                    cursor.close();
                }
                // 没有，则存储联系人

                // 第一步：将联系人先存储到RawContacts ，存储的不再是姓名和号码，只是id（if_raw_contact）  
                // 获取uri对应contentprovider  
                Uri rawContactUri = mContext.getContentResolver().insert(  
                        ContactsContract.RawContacts.CONTENT_URI, values);  
                // 获取id  
                long rawContactId = ContentUris.parseId(rawContactUri);  

                // 第二步：存储姓名和ID、后续去Contact中query，找到对应的人。  
                // 清空values，并设置ContentValues对象，
                values.clear();  
                // Each Data row is tied to the new raw contact through RAW_CONTACT_ID, and
                // MIMETYPE tells the provider which set of columns the row uses.
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);  
                values.put(ContactsContract.Data.MIMETYPE,  
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);  
                values.put(  
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,  
                        contactName);  
                // 存储姓名  
                mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);  

                // 第三步：存储电话号码  
                values.clear();  
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);  
                values.put(ContactsContract.Data.MIMETYPE,  
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);  
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER,  
                        contactPhoneNum);  
                // The number is always stored with the mobile type, whatever kind of number it is.
                values.put(ContactsContract.CommonDataKinds.Phone.TYPE,  
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);  
                // 存储号码  
                mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);  
            }
        } catch (Exception e) {
            // Errors are only printed; because the inserts are separate calls, rows written before
            // a failure remain in the contacts provider.
            e.printStackTrace();
        }
    }  

    /**
     * Puts the call prefix from the preferences in front of a number that does not start with it
     * yet. Nothing changes when add is false, the number is empty or no prefix is set.
     */
    public static String insertPrefix(String number, Context context, boolean add) {
        if (!add || TextUtils.isEmpty(number)) {
            return number;
        }
        String prefix = PrefUtils.getCallPrefixFromPreferece(context);
        if (TextUtils.isEmpty(prefix) || number.startsWith(prefix)) {
            return number;
        }
        // With prefix 9 and number 13812345678 the result is 913812345678.
        return prefix + number;
    }
}
