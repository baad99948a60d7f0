/*
 * Holds one user profile as fastjson binds it from the JSON keys named in @JSONField, with nested
 * tenement and meta lists modelled by JSONTenement and JSONMeta. Callers read normalised values
 * through the getters, while setters store input unchanged; birthday is kept as a Date and also
 * exposed as a yyyy-MM-dd string.
 */
package com.renlelia.qixin.fastjson;

import com.alibaba.fastjson.annotation.JSONField;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * String and list getters never return null. version and mainVersion default to "0", gender to
 * "1", lists to an empty list and the rest to "". Most string values are trimmed; quoting
 * for SQL is left to the import, which binds them or escapes them itself.
 */
public class JSONUser {

	private static final String TAG = JSONUser.class.getSimpleName();

	@JSONField(name = "jid")
	private String jid;
	@JSONField(name = "mainVersion")
	private String mainVersion;
	@JSONField(name = "version")
	private String version;
	@JSONField(name = "name")
	private String name;
	@JSONField(name = "englishName")
	private String englishName;
	@JSONField(name = "avatar")
	private String avatar;
	@JSONField(name = "gender")
	private String gender;
	/**
	 * fastjson parses birthday with this pattern, the same one mSdf uses, so getBirthdayString
	 * gives back text in the same layout.
	 */
	@JSONField(name = "birthday", format="yyyy-MM-dd")
	private Date birthday;
	@JSONField(name = "signature")
	private String signature;
	@JSONField(name = "full_py")
	private String full_py;
	@JSONField(name = "short_py")
	private String short_py;
	@JSONField(name = "sipAccount")
	private String sipAccount;
	@JSONField(name = "mobile")
	private String mobile;
	@JSONField(name = "email")
	private String email;
	@JSONField(name = "tenements")
	private ArrayList<JSONTenement> tenements;
	@JSONField(name = "metas")
	private ArrayList<JSONMeta> metas;

	/**
	 * Formatter used only by getBirthdayString and, through it, toString; its pattern matches the
	 * birthday annotation.
	 */
	SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd");

	public String getJid() {
		return jid == null ? "" : escape(jid);
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getVersion() {
		return version == null ? "0" : escape(version);
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getMainVersion() {
		return mainVersion == null ? "0" : escape(mainVersion);
	}

	public void setMainVersion(String mainVersion) {
		this.mainVersion = mainVersion;
	}

	public String getName() {
		return name == null ? "" : escape(name);
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEnglishName() {
		return englishName == null ? "" : escape(englishName);
	}

	public void setEnglishName(String englishName) {
		this.englishName = englishName;
	}

	/**
	 * Trims directly rather than through escape, which has the same effect.
	 */
	public String getAvatar() {
		return avatar == null ? "" : avatar.trim();
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	// only "0", "1" and "2" are accepted; anything else becomes "1"
	public String getGender() {
		// The check runs on the untrimmed value: " 2" fails all three equals tests and comes back
		// as "1", and null also gives "1".
		return gender == null ? "1"
				: (gender.equals("0") || gender.equals("1") || gender
						.equals("2")) ? gender : "1";
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	/**
	 * Returns the stored Date itself, so changing it changes this object; null when the JSON had
	 * no birthday.
	 */
	public Date getBirthday() {
		return birthday;
	}
	
	/**
	 * Formats with mSdf in the default time zone, giving "" when birthday is null.
	 */
	public String getBirthdayString() {
		return birthday == null ? "" : mSdf.format(birthday);
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public String getSignature() {
		return signature == null ? "" : escape(signature);
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getFull_py() {
		return full_py == null ? "" : escape(full_py);
	}

	public void setFull_py(String full_py) {
		this.full_py = full_py;
	}

	public String getShort_py() {
		return short_py == null ? "" : escape(short_py);
	}

	public void setShort_py(String short_py) {
		this.short_py = short_py;
	}

	public String getSipAccount() {
		return sipAccount == null ? "" : escape(sipAccount);
	}

	public void setSipAccount(String sipAccount) {
		this.sipAccount = sipAccount;
	}

	public String getMobile() {
		return mobile == null ? "" : escape(mobile);
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email == null ? "" : escape(email);
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Missing tenements yield an immutable empty list; otherwise the stored list is returned, so
	 * edits to it show in this object.
	 */
	public List<JSONTenement> getTenements() {
		return tenements == null ? Collections.<JSONTenement> emptyList()
				: tenements;
	}

	public void setTenements(ArrayList<JSONTenement> tenements) {
		this.tenements = tenements;
	}

	public List<JSONMeta> getMetas() {
		return metas == null ? Collections.<JSONMeta> emptyList() : metas;
	}

	public void setMetas(ArrayList<JSONMeta> metas) {
		this.metas = metas;
	}

	/**
	 * Shared trim step for every string getter except gender, avatar and birthday.
	 */
	private String escape(String str) {
		return str.trim();
	}

	/**
	 * Built from raw fields except birthday, which goes through getBirthdayString; englishName and
	 * mainVersion are not printed.
	 */
	@Override
	public String toString() {
		return "{jid: "+jid+", version: "+version+", name: "+name+", avatar: "+ avatar+", gender: "+gender+", birthday: "+getBirthdayString()+", signature: "+signature+", full_py: "+full_py+", short_py: "+short_py+", sipAccount: "+sipAccount+", mobile: "+mobile+", email: "+email+", tenements: "+tenements+", metas: "+metas+"}";
	}

}
