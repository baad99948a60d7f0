/*
 * Holds one user record mapped from JSON by fastjson. Each @JSONField name gives the key a field
 * is read from or written to, and birthday is parsed and formatted as yyyy-MM-dd. Nested
 * JSONTenement entries hold the user's per-tenement organisation data, and each one carries its
 * own list of JSONExtAttr attributes. Setters store values untouched, while getters apply
 * defaults: a missing string reads as "" or a fixed fallback, and a missing list reads as an empty
 * list. Several getters also trim text and double single quotes before returning it.
 */
package com.renlelia.qixin.service;

import com.alibaba.fastjson.annotation.JSONField;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class JSONUser {

	private static final String TAG = JSONUser.class.getSimpleName();
	@JSONField(name="jid")
	private String jid;
	
	@JSONField(name="version")
	private String version;
	
	@JSONField(name="name")
	private String name;
	
	@JSONField(name="englishName")
	private String englishName;
	
	@JSONField(name="avatar")
	private String avatar;
	
	@JSONField(name="gender")
	private String gender;
	
	@JSONField(name="birthday", format="yyyy-MM-dd")
	private Date birthday;
	
	@JSONField(name="signature")
	private String signature;
	
	@JSONField(name="full_py")
	private String full_py;
	
	@JSONField(name="short_py")
	private String short_py;
	
	@JSONField(name="sipAccount")
	private String sipAccount;
	
	@JSONField(name="mobile")
	private String mobile;
	
	@JSONField(name="email")
	private String email;
	
	@JSONField(name="tenements")
	private ArrayList<JSONTenement> tenements;

	public String getJid() {
		// Null becomes "" and surrounding whitespace is dropped, so callers need no null check;
		// the field itself keeps its raw value.
		return null == jid ? "" : jid.trim();
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getVersion() {
		// A missing version reads as "0" rather than "", unlike the other string getters.
		return null == version ? "0" : version.trim();
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getName() {
		return null == name ? "" : name.trim();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEnglishName() {
		return null == englishName ? "" : englishName.trim();
	}

	public void setEnglishName(String englishName) {
		this.englishName = englishName;
	}

	public String getAvatar() {
		return null == avatar ? "" : avatar.trim();
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getGender() {
		// Only the exact strings "0", "1" and "2" pass through. Null or any other value reads as
		// "1", for example "3" or " 2", since no trimming is done here.
		if(null == gender) {
			return "1";
		}else{
			if(!gender.equals("0") && !gender.equals("1") && !gender.equals("2")) {
				return "1";
			}else {
				return gender;
			}
		}
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public Date getBirthday() {
		return birthday;
	}
	
	/**
	 * Per-instance formatter with the same yyyy-MM-dd pattern as the birthday annotation, so
	 * getBirthdayString gives the same text the JSON form uses.
	 */
	SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd");
	public String getBirthdayString() {
		// Returns "" when no birthday is set instead of formatting null.
		return null == birthday ? "" : mSdf.format(birthday);
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public String getSignature() {
		if(null == signature) {
			return "";
		}else {
			// The trimmed text is written back to the field, so later toString calls show the
			// trimmed form; the quote doubling below is not stored.
			signature = signature.trim();
			// Each single quote becomes two, e.g. it's becomes it''s, which is how SQL writes a
			// quote inside a single-quoted string literal.
			return signature.replace("'", "''");
		}
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getFull_py() {
		return null == full_py ? "" : full_py.trim();
	}

	public void setFull_py(String full_py) {
		this.full_py = full_py;
	}

	public String getShort_py() {
		return null == short_py ? "" : short_py.trim();
	}

	public void setShort_py(String short_py) {
		this.short_py = short_py;
	}
	
	public String getSipAccount() {
		return null == sipAccount ? "" : sipAccount.trim();
	}

	public void setSipAccount(String sipAccount) {
		this.sipAccount = sipAccount;
	}
	
	public String getMobile() {
		return null == mobile ? "" : mobile.trim();
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	
	public String getEmail() {
		return null == email ? "" : email.trim();
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public List<JSONTenement> getTenements() {
		// When unset, this returns the shared immutable empty list, so adding to it throws
		// UnsupportedOperationException. When set, it returns the live list, not a copy.
		return null == tenements ? Collections.<JSONTenement>emptyList() : tenements;
	}

	public void setTenements(ArrayList<JSONTenement> tenements) {
		this.tenements = tenements;
	}

	@Override
	public String toString() {
		// Reads raw fields rather than getters, so unset values print as null and no trimming,
		// default or escaping applies. Birthday is the exception and goes through
		// getBirthdayString.
		return "{jid: " + jid +", version: " + version +  ", name: " + name +  
				", avatar: " + avatar +  ", gender: " + gender + ", birthday: " + 
				getBirthdayString() +", signature: " + signature + ", full_py: " + full_py +  ", short_py: " + 
				short_py + ", sipAccount: " + sipAccount +", mobile: " + mobile+", email: " + 
						email + ", tenements: " + tenements + "}";
	}

	/**
	 * One organisation membership of the user. As a non-static inner class, each instance is tied
	 * to an enclosing JSONUser.
	 */
	public class JSONTenement {

		@JSONField(name="tenementId")
		private String tenementId;
		
		@JSONField(name="org")
		private String org;
		
		@JSONField(name="orgunit")
		private String orgunit;
		
		@JSONField(name="position")
		private String position;
		
		@JSONField(name="telephone")
		private String telephone;
		
		@JSONField(name="extTelephone")
		private String extTelephone;
		
		@JSONField(name="workEmail")
		private String workEmail;
		
		@JSONField(name="jobNumber")
		private String jobNumber;
		
		@JSONField(name="memberStatus")
		private String memberStatus;
		
		/**
		 * The JSON key is "ext" while the field is named exts.
		 */
		@JSONField(name="ext")
		private ArrayList<JSONExtAttr> exts;

		public String getTenementId() {
			return null == tenementId ? "" : tenementId.trim();
		}

		public void setTenementId(String tenementId) {
			this.tenementId = tenementId;
		}

		public String getOrg() {
			return null == org ? "" : org.trim();
		}

		public void setOrg(String org) {
			this.org = org;
		}

		public String getOrgunit() {
			return null == orgunit ? "" : orgunit.trim();
		}

		public void setOrgunit(String orgunit) {
			this.orgunit = orgunit;
		}

		public String getPosition() {
			return null == position ? "" : position.trim();
		}

		public void setPosition(String position) {
			this.position = position;
		}

		public String getTelephone() {
			return null == telephone ? "" : telephone.trim();
		}

		public void setTelephone(String telephone) {
			this.telephone = telephone;
		}

		public String getExtTelephone() {
			return null == extTelephone ? "" : extTelephone.trim();
		}

		public void setExtTelephone(String extTelephone) {
			this.extTelephone = extTelephone;
		}

		public String getWorkEmail() {
			return null == workEmail ? "" : workEmail.trim();
		}

		public void setWorkEmail(String workEmail) {
			this.workEmail = workEmail;
		}

		public String getJobNumber() {
			return null == jobNumber ? "" : jobNumber.trim();
		}

		public void setJobNumber(String jobNumber) {
			this.jobNumber = jobNumber;
		}

		public String getMemberStatus() {
			// Unlike the other getters this does not trim; a missing status defaults to "joined".
			return null == memberStatus ? "joined" : memberStatus;
		}

		public void setMemberStatus(String memberStatus) {
			this.memberStatus = memberStatus;
		}
		
		public List<JSONExtAttr> getExts() {
			// Same null handling as getTenements: the shared immutable empty list when unset, the
			// live list otherwise.
			return null == exts ? Collections.<JSONExtAttr>emptyList() : exts;
		}

		public void setExts(ArrayList<JSONExtAttr> exts) {
			this.exts = exts;
		}

		@Override
		public String toString() {
			return "{tenementId: " + tenementId + ", org: " + org
					+ ", orgunit: " + orgunit + ", position: " + position
					+", telephone: " + telephone +  ", extTelephone: " + 
							extTelephone + ", workEmail: " + workEmail+", jobNumber: " + 
									jobNumber+ ", ext: " + exts + "}";
		}

		/**
		 * One extra attribute of a tenement. The getters for dn, value and category double single
		 * quotes first and then trim the result.
		 */
		public class JSONExtAttr {

			@JSONField(name="id")
			private String id;

			@JSONField(name="dn")
			private String dn;
			
			@JSONField(name="value")
			private String value;
			
			@JSONField(name="category")
			private String category;

			public String getId() {
				return null == id ? "" : id.trim();
			}

			public void setId(String id) {
				this.id = id;
			}

			public String getDn() {
				// For example, " O'Neil " becomes "O''Neil".
				return null == dn ? "" : dn.replace("'", "''").trim();
			}

			public void setDn(String dn) {
				this.dn = dn;
			}

			public String getValue() {
				return null == value ? "" : value.replace("'", "''").trim();
			}

			public void setValue(String value) {
				this.value = value;
			}

			public String getCategory() {
				// A missing category reads as "normal"; a present one is escaped and trimmed like
				// dn and value.
				return null == category ? "normal" : category.replace("'", "''").trim();
			}

			public void setCategory(String category) {
				this.category = category;
			}

			@Override
			public String toString() {
				// Like the outer toString, this prints raw fields, so escaping and the "normal"
				// default do not show here.
				return "{id: " + id + ", dn: " + dn + ", value: " + value +
						", category: " + category + "}";
			}
			
		}
	}

}
