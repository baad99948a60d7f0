/*
 * Carries one contact's profile between Android components as a Parcelable: name and organization
 * strings, fixed PhoneNum slots, a phone list, a tenement list and a metadata map. Every read of
 * the phone list goes through getPhoneList, which sorts the list in place by PhoneNum type, so
 * lookups, indexed access and the checked-phone queries all see numbers in ascending type order.
 * Conference selection is tracked twice: each PhoneNum has its own check flag, and the card has
 * mIsCheckInConference, which isCheckPhoneListNull clears when no phone is checked. writeToParcel
 * and the Parcel constructor must list fields in the same order.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.renlelia.qixin.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Vcard所有属性
 */
public class Vcard implements Parcelable{
	public static final int OFFICE_CONTACT_TYPE = 1;//office联系人
	public static final int PERSON_CONTACT_TYPE = 2;//phone联系人
	public static final int NUMBER_CONTACT_TYPE = 3;//android his联系人
	String mJid;
	String mOrgName = "";
	String mOrgUnit = "";
	String mTitle = "" ;
	String mNickName;
	String mEngName ="";
	String mSignatrue;
	String mCompanyEmail;
	String mHomeEmail;
	/**
	 * Sex codes: "1" and "2" map to the male and female strings in getSexString, and anything
	 * else, including this default "0", maps to unknown.
	 */
	String mSex = "0";
	String mPinyin = "";
	String mShortPinyin = "";
	String	t9Key = "";	// 数字九宫格
	String mConfTempName = "";
	String mTmpAvatarID;
	String mAvatarUrl = "";
	String mVersion = "";
	String mMainVersion = "";
	PhoneNum mWorkCell; //工作手机
	PhoneNum mWorkVoice; //工作电话
	PhoneNum mSipAccount; //SIP
	PhoneNum mWorkFax; //工作传真
	PhoneNum mHomeVoice;//家庭电话
	PhoneNum mHomeCell;//家庭手机
	private String mMark;
	private String mSign;
	private double mSimilarity;
	private int mType;
	PhoneNum mMobileShort; //移动短号
	PhoneNum mWorkPager; //工作寻呼


	/**
	 * Wrapped so single list calls are synchronized; the sort-then-iterate sequences below also
	 * hold this Vcard's monitor through synchronized methods.
	 */
	List<PhoneNum> mPhoneList = Collections.synchronizedList(new ArrayList<PhoneNum>());//电话列表
	List<TenementInfo> mTitleList = Collections.synchronizedList(new ArrayList<TenementInfo>());//title列表
	/**
	 * A plain HashMap with no synchronization; setMetaMap may replace it, and getMetaMap turns a
	 * null map into an immutable empty one.
	 */
	Map<String, Meta> mMetaMap = new HashMap<String, Meta>();//meta信息列表
	
	/*是否已注册*/
	int registered;


	/**
	 * Card-level conference flag, set by both setCheckInConference and
	 * setChariManCheckInConference and cleared by isCheckPhoneListNull when nothing is checked.
	 */
	boolean mIsCheckInConference = false;
	boolean mIsCheckInRoom = false;
	
	public Vcard() {
	}

	/**
	 * Fields are read in the same order writeToParcel writes them; a mismatch would shift every
	 * later value. readList and readMap append into the already initialized containers. Fields not
	 * in the parcel, such as t9Key, mConfTempName, mTmpAvatarID and both check-in flags, keep
	 * their initializer values.
	 */
	public Vcard(Parcel in) {
		mJid = in.readString();
		mOrgName = in.readString();
		mOrgUnit = in.readString();
		mTitle = in.readString();
		mNickName = in.readString();
		mSex = in.readString();
		mSignatrue = in.readString();
		mCompanyEmail = in.readString();
		mHomeEmail = in.readString();
		mPinyin = in.readString();
		mShortPinyin = in.readString();
		mEngName = in.readString();
		mMark = in.readString();
		mSign = in.readString();
		mType = in.readInt();
		mSimilarity = in.readDouble();
		// Each fixed slot may be null; writeParcelable and readParcelable carry the null through.
		mWorkCell = in.readParcelable(PhoneNum.class.getClassLoader());
		mWorkVoice = in.readParcelable(PhoneNum.class.getClassLoader());
		mSipAccount = in.readParcelable(PhoneNum.class.getClassLoader());
		mWorkFax = in.readParcelable(PhoneNum.class.getClassLoader());
		mHomeVoice = in.readParcelable(PhoneNum.class.getClassLoader());
		mHomeCell = in.readParcelable(PhoneNum.class.getClassLoader());
		mMobileShort = in.readParcelable(PhoneNum.class.getClassLoader());
		mWorkPager = in.readParcelable(PhoneNum.class.getClassLoader());
		in.readList(mPhoneList, PhoneNum.class.getClassLoader());
		in.readList(mTitleList, TenementInfo.class.getClassLoader());
		in.readMap(mMetaMap, Meta.class.getClassLoader());
		mAvatarUrl = in.readString();
		mVersion = in.readString();
		mMainVersion = in.readString();
		registered = in.readInt();
	}


    public Vcard(String jid){
	    mJid = jid;
    }	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mJid);
		dest.writeString(mOrgName);
		dest.writeString(mOrgUnit);
		dest.writeString(mTitle);
		dest.writeString(mNickName);
		dest.writeString(mSex);
		dest.writeString(mSignatrue);
		dest.writeString(mCompanyEmail);
		dest.writeString(mHomeEmail);
		dest.writeString(mPinyin);
		dest.writeString(mShortPinyin);
		dest.writeString(mEngName);
		dest.writeString(mMark);
		dest.writeString(mSign);
		dest.writeInt(mType);
		dest.writeDouble(mSimilarity);
		dest.writeParcelable(mWorkCell, flags);
		dest.writeParcelable(mWorkVoice, flags);
		dest.writeParcelable(mSipAccount, flags);
		dest.writeParcelable(mWorkFax, flags);
		dest.writeParcelable(mHomeVoice, flags);
		dest.writeParcelable(mHomeCell, flags);
		dest.writeParcelable(mMobileShort, flags);
		dest.writeParcelable(mWorkPager, flags);
		// This order is the format read by Vcard(Parcel); any new field has to go in at the same
		// position in both.
		dest.writeList(mPhoneList);
		dest.writeList(mTitleList);
		dest.writeMap(mMetaMap);
		dest.writeString(mAvatarUrl);
		dest.writeString(mVersion);
		dest.writeString(mMainVersion);
		dest.writeInt(registered);
	}
	/**
	 * Works on the same PhoneNum objects held in mPhoneList, so clearing their check flags updates
	 * the card; mIsCheckInConference itself is left unchanged.
	 */
	public void reSetCheckedInConference(){
		List<PhoneNum> phones = getCheckedPhoneList();
		for (PhoneNum phoneNum : phones) {
			phoneNum.setCheck(false);
		}
	}
	public void setJid(String jid){
		this.mJid = jid;
	}
	public String getAvatarUrl() {
		return mAvatarUrl;
	}


	public void setAvatarUrl(String mAvatarUrl) {
		this.mAvatarUrl = mAvatarUrl;
	}

	public String getVersion() {
		return mVersion;
	}
	public void setVersion(String version) {
		this.mVersion = version;
	}

	public String getMainVersion() {
		return mMainVersion;
	}
	public void setMainVersion(String mainVersion) {
		mMainVersion = mainVersion;
	}



	public void setOrgName(String OrgName){
		this.mOrgName=OrgName;
	}
	public void setOrgUnit(String OrgUnit){
		this.mOrgUnit=OrgUnit;
	}
	public void setTitle(String Title){
		this.mTitle=Title;
	}
	public void setNickName(String NickName){
		this.mNickName=NickName;
	}
	public void setSex(String sex){
		this.mSex=sex;
	}
	public void setSignatrue(String Signatrue){
		this.mSignatrue=Signatrue;
	}
	public void setCompanyEmail(String CompanyEmail){
		if(CompanyEmail!=null){
			if(CompanyEmail.equals("")||CompanyEmail==""){
				this.mCompanyEmail=null;
			}else{
				this.mCompanyEmail = CompanyEmail;
			}
		}else{
			this.mCompanyEmail ="";
		}

	}
	public void setHomeEmail(String HomeEmail){
		this.mHomeEmail=HomeEmail;
	}
	public void setWorkPager(PhoneNum WorkPager){
		this.mWorkPager=WorkPager;
	}
	public PhoneNum getWorkPager(){
		return mWorkPager;
	}
	public void setCheckInConference(boolean check){
		this.mIsCheckInConference = check;
	}
	public boolean isCheckInConference(){
		return mIsCheckInConference;
	}
	/**
	 * The chairman of a conference counts as checked in like any member.
	 */
	public void setChariManCheckInConference(boolean check){
		this.mIsCheckInConference = check;
	}
	public void setCheckInRoom(boolean check){
		this.mIsCheckInRoom = check;
	}
	public boolean isCheckInRoom(){
		return mIsCheckInRoom;
	}
	/**
	 * The number a conference calls by default: the first phone with a number in type order, or
	 * null when the card has none.
	 */
	public PhoneNum getDefaultCheckNum(){
		// Reads through getPhoneList, so it follows the sorted order and returns null for an empty
		// list.
		for (PhoneNum phone : getPhoneList()) {
			if (phone != null && !TextUtils.isEmpty(phone.getPhoneNum())) {
				return phone;
			}
		}
		return null;
	}
	public void setWorkCell(PhoneNum WorkCell){
		this.mWorkCell=WorkCell;
	}
	public void setWorkVoice(PhoneNum WorkVoice){
		this.mWorkVoice=WorkVoice;
	}
	public void setSipAccount(PhoneNum SipAccount){
		this.mSipAccount=SipAccount;
	}
	public void setWorkFax(PhoneNum WorkFax){
		this.mWorkFax=WorkFax;
	}
	public void setHomeCell(PhoneNum HomeCell){
		this.mHomeCell=HomeCell;
	}
	public void setHomeVoice(PhoneNum HomeVoice){
		this.mHomeVoice=HomeVoice;
	}
	public void setConfTempName(String ConfTempName) {
		mConfTempName = ConfTempName;
	}
	public String getConfTempName() {
		return mConfTempName;
	}
	public String getJid() {
		return mJid;
	}
	public String getOrgName(){
		return mOrgName;
	}
	public String getOrgUnit(){
		return mOrgUnit;
	}
	public String getTitle(){
		return mTitle;
	}
	public String getNickName(){
		return mNickName;
	}
	public String getSex(){
		// Never returns null: a null or empty sex reads as "0".
		if(mSex == null || mSex.equals("")){
			return "0";
		}else{
			return mSex;
		}
	}
	public String getSexString(Context context){
		if(mSex == null){
			return context.getString(R.string.unknown);
		}
		if(mSex.equals("1")){
			String male = context.getString(R.string.male);
			return male;
		}else if(mSex.equals("2") ){
			String female = context.getString(R.string.female);
			return female;
		}else{
			String unknow = context.getString(R.string.unknown);
			return unknow;
		}

	}
	public String getSignatrue(){
		return mSignatrue;
	}
	public String getCompanyEmail(){
		return mCompanyEmail;
	}
	public String getHomeEmail(){
		return mHomeEmail;
	}
	public PhoneNum getWorkCell(){
		return mWorkCell;
	}
	public PhoneNum getWorkVoice(){
		return mWorkVoice;
	}

	public PhoneNum getSipAccount(){
		return mSipAccount;
	}
	public PhoneNum getWorkFax(){
		return mWorkFax;
	}
	public PhoneNum getHomeVoice(){
		return mHomeVoice;
	}
	public PhoneNum getHomeCell(){
		return mHomeCell;
	}

	/**
	 * Sorts first so the first match in type order wins; each stored number is trimmed but the
	 * argument is compared as given, so " 8001" passed in would not match a stored "8001". Returns
	 * null when nothing matches.
	 */
	public synchronized PhoneNum getPhone(String number){
		PhoneNum pn = null;
		getPhoneList();//排序
		for (PhoneNum phone : mPhoneList) {
			if(phone.getPhoneNum().trim().equals(number)){
				pn = phone;
				break;
			}
		}
		return pn;
	}
	/**
	 * The position counts in type order after sorting; an index outside the list size throws
	 * IndexOutOfBoundsException, including on an empty list.
	 */
	public PhoneNum getPhone(int position){
		getPhoneList();//排序
		return mPhoneList.get(position);
	}
	public synchronized List<PhoneNum> getPhoneList(){
		// An empty list yields an immutable empty list rather than mPhoneList; otherwise the live
		// list is sorted in place and returned, so callers that modify it change the card.
		// Collections.sort is stable, so phones of equal type keep their insertion order, e.g.
		// types 3, 1, 1 added as A, B, C come out B, C, A.
		if(mPhoneList.size() == 0){
			return Collections.emptyList();
		}else{
			Collections.sort(mPhoneList, new ComparatorPhoneNum());
		}
		return mPhoneList;
	}

	public synchronized void clearPhoneList(){
		mPhoneList.clear();
	}
	/**
	 * Matches any stored phone whose trimmed number equals number; the phone's check flag is not
	 * consulted.
	 */
	public synchronized boolean isInCheckedPhoneList(String number){
		boolean flag = false;
		getPhoneList();//排序
		for (PhoneNum phone : mPhoneList) {
			if(phone.getPhoneNum().trim().equals(number)){
				flag = true;
				break;
			}
		}
		return flag;
	}
	/**
	 * Returns a new ArrayList, but its elements are the card's own PhoneNum objects, in type
	 * order; null entries are skipped.
	 */
	public synchronized ArrayList<PhoneNum> getCheckedPhoneList(){
		getPhoneList();//排序
		ArrayList<PhoneNum> phoneList1 = new ArrayList<PhoneNum>();
		for (PhoneNum phone : mPhoneList) {
			if(phone!=null&&phone.isCheck()){
				phoneList1.add(phone);
			}
		}
		return phoneList1;
	}
	/**
	 * Same filter as getCheckedPhoneList, but collects the number strings.
	 */
	public synchronized ArrayList<String> getCheckedPhoneNumList(){
		getPhoneList();//排序
		ArrayList<String> phoneList1 = new ArrayList<String>();
		for (PhoneNum phone : mPhoneList) {
			if(phone!=null&&phone.isCheck()){
				phoneList1.add(phone.getPhoneNum());
			}
		}
		return phoneList1;
	}

	public synchronized ArrayList<String> getPhoneNumList(){
		getPhoneList();//排序，按照指定类型的顺序排序
		ArrayList<String> numList = new ArrayList<>();
		for (PhoneNum item : mPhoneList){
			// Keeps only phones with a non-empty number and a type other than 0, e.g. phones of
			// type 2 "8001", type 0 "8002" and type 1 with an empty number give just ["8001"].
			if (!TextUtils.isEmpty(item.getPhoneNum()) && item.getType() != 0){
				numList.add(item.getPhoneNum());
			}
		}
		return numList;
	}

	public synchronized void addPhoneList(PhoneNum phone){
		// Phones with no number are dropped silently; duplicates are not checked, so adding the
		// same number twice stores it twice.
		if(phone==null||phone.getPhoneNum()==null||phone.getPhoneNum().equals("")){
			return ;
		}else{
			mPhoneList.add(phone);
			return;
		}
	}
	
	public synchronized void addAllPhoneList(List<PhoneNum> list){
		// A null or empty list is ignored; otherwise every element is appended as given, without
		// the per-phone check that addPhoneList applies.
		if(list==null||list.isEmpty()){
			return ;
		}else{
			mPhoneList.addAll(list);
			return;
		}
	}
	/**
	 * Orders phones by ascending type through subtraction, e.g. types 3 and 1 give 2, so the
	 * type-1 phone sorts first; an element that is not a PhoneNum makes the cast throw
	 * ClassCastException.
	 */
	class ComparatorPhoneNum<T> implements Comparator<T>{
		@Override
		public int compare(T lhs, T rhs) {
			PhoneNum m1 = (PhoneNum) lhs;
			PhoneNum m2 = (PhoneNum) rhs;
			return m1.getType() - m2.getType();
		}
	}
	/**
	 * Returns true when no phone in the list is checked, including for an empty list, and in that
	 * case also resets the card's conference check-in flag to false.
	 */
	public synchronized boolean isCheckPhoneListNull(){
		boolean isNull = true;
		List<PhoneNum> list = getPhoneList();
		for (PhoneNum p : list) {
			if(p.isCheck()){
				isNull=false;
				break;
			}
		}
		if(isNull == true){
			mIsCheckInConference = false;		
		}
		return isNull;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	public static final Parcelable.Creator<Vcard> CREATOR = new Parcelable.Creator<Vcard>() {
		public Vcard createFromParcel(Parcel in) {
			return new Vcard(in);
		}

		public Vcard[] newArray(int size) {
			return new Vcard[size];
		}
	};

	public String getTmpAvatarId() {
		return mTmpAvatarID;
	}

	public void setTmpAvatarId(String mTmpAvatarID) {
		this.mTmpAvatarID = mTmpAvatarID;
	}



	public void setPinyin(String pinyin) {
		this.mPinyin = pinyin;
	}


	public String getPinyin() {
		return mPinyin;
	}


	public void setShortPinyin(String shortPinyin) {
		this.mShortPinyin = shortPinyin;
	}


	public String getShortPinyin() {
		return mShortPinyin;
	}


	public void setEngName(String EngName){
		this.mEngName=EngName;
	}

	public String getEngName(){
		return mEngName;
	}

	public String getMark() {
		return mMark;
	}

	public void setMark(String mark) {
		mMark = mark;
	}

	public String getSign() {
		return mSign;
	}

	public void setSign(String sign) {
		mSign = sign;
	}

	public double getSimilarity() {
		return mSimilarity;
	}

	public void setSimilarity(double similarity) {
		mSimilarity = similarity;
	}
	public int getType() {
		return mType;
	}
	public void setType(int type) {
		mType = type;
	}

	public String getT9Key() {
		return t9Key;
	}

	public void setT9Key(String key) {
		t9Key = key;
	}

	public PhoneNum getMobileShort() {
		return mMobileShort;
	}

	public void setMobileShort(PhoneNum phoneNum) {
		mMobileShort = phoneNum;
	}

	public void clearTenementList() {
		mTitleList.clear();
	}
	public void addTenement(TenementInfo title) {
		mTitleList.add(title);
	}
	
	public List<TenementInfo> getTenementList(){
		// Returns the live list, so addTenement and callers share it; only a null set through
		// setTenementList yields an immutable empty list.
		return mTitleList == null ? Collections.<TenementInfo>emptyList() : mTitleList;
	}


	public void setTenementList(List<TenementInfo> tenementList) {
		// Replaces the list reference as given; a list passed here is not wrapped like the default
		// one, and null is allowed.
		mTitleList = tenementList;
	}


	public void clearMetaMap(){
		mMetaMap.clear();
	}
	public void addMeta(String key, Meta value){
		mMetaMap.put(key, value);
	}
	public Map<String, Meta> getMetaMap(){
		return mMetaMap == null ? Collections.<String, Meta>emptyMap() : mMetaMap;
	}
	public void setMetaMap(Map<String, Meta> map){
		mMetaMap = map;
	}


	public int getRegistered() {
		return registered;
	}


	public void setRegistered(int registered) {
		this.registered = registered;
	}
	
	@Override
	public String toString() {
		// Builds a debug string; fixed phone slots that are null are left out entirely, while null
		// strings print as null.
		StringBuffer vcardBuffer = new StringBuffer();
		vcardBuffer.append("{ mJid: ").append(mJid); 
		vcardBuffer.append(", mOrgName: ").append(mOrgName); 
		vcardBuffer.append(", mOrgUnit: ").append(mOrgUnit); 
		vcardBuffer.append(", mTitle: ").append(mTitle); 
		vcardBuffer.append(", mNickName: ").append(mNickName); 
		vcardBuffer.append(", mEngName: ").append(mEngName); 
		vcardBuffer.append(", mSex: ").append(mSex); 
		vcardBuffer.append(", mSignatrue: ").append(mSignatrue); 
		vcardBuffer.append(", mCompanyEmail: ").append(mCompanyEmail); 
		vcardBuffer.append(", mHomeEmail: ").append(mHomeEmail); 
		vcardBuffer.append(", mPinyin: ").append(mPinyin); 
		vcardBuffer.append(", mShortPinyin: ").append(mShortPinyin); 
		vcardBuffer.append(", t9Key: ").append(t9Key); 
		vcardBuffer.append(", mConfTempName: ").append(mConfTempName); 
		vcardBuffer.append(", mAvatarUrl: ").append(mAvatarUrl); 
		vcardBuffer.append(", mVersion: ").append(mVersion); 
		vcardBuffer.append(", mMainVersion: ").append(mMainVersion); 
		if (mWorkCell != null) {
			vcardBuffer.append(", mWorkCell: ").append(mWorkCell.toString()); 
		}
		if (mWorkVoice != null) {
			vcardBuffer.append(", mWorkVoice: ").append(mWorkVoice.toString()); 
		}
		if (mSipAccount != null) {
			vcardBuffer.append(", mWorkPager: ").append(mSipAccount.toString()); 
		}
		if (mWorkFax != null) {
			vcardBuffer.append(", mWorkFax: ").append(mWorkFax.toString()); 
		}
		if (mHomeVoice != null) {
			vcardBuffer.append(", mHomeVoice: ").append(mHomeVoice.toString()); 
		}
		if (mHomeCell != null) {
			vcardBuffer.append(", mHomeCell: ").append(mHomeCell.toString()); 
		}
		if (mMobileShort != null) {
			vcardBuffer.append(", mMobileShort: ").append(mMobileShort.toString()); 
		}
		vcardBuffer.append(", mMark: ").append(mMark); 
		vcardBuffer.append(", mSign: ").append(mSign); 
		vcardBuffer.append(", mSimilarity: ").append(mSimilarity); 
		vcardBuffer.append(", mType: ").append(mType); 
		vcardBuffer.append(", mTmpAvatarID: ").append(mTmpAvatarID); 
		vcardBuffer.append(", mIsCheckInConference: ").append(mIsCheckInConference); 
		vcardBuffer.append(", mIsCheckInRoom: ").append(mIsCheckInRoom); 
		vcardBuffer.append(", registered: ").append(registered); 
		vcardBuffer.append(", mPhoneList: ").append(mPhoneList); 
		vcardBuffer.append(", mTitleList: ").append(mTitleList);
		vcardBuffer.append(", mMetaMap: ").append(mMetaMap); 
		vcardBuffer.append(" }");
		return vcardBuffer.toString();
	}
}
