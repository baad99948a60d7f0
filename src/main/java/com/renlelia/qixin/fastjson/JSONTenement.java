/*
 * Holds one tenement record, made of organisation, unit, position, contact and job fields plus
 * nested JSONMeta and JSONExtAttr lists, filled by fastjson from the keys named in @JSONField.
 * Setters store input unchanged, while getters replace null with a default and trim most present
 * values, so callers can read fields without null checks.
 */
package com.renlelia.qixin.fastjson;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JSONTenement {

	@JSONField(name = "tenementId")
	private String tenementId;
	@JSONField(name = "org")
	private String org;
	@JSONField(name = "orgunit")
	private String orgunit;
	@JSONField(name = "position")
	private String position;
	@JSONField(name = "telephone")
	private String telephone;
	@JSONField(name = "extTelephone")
	private String extTelephone;
	@JSONField(name = "workEmail")
	private String workEmail;
	@JSONField(name = "jobNumber")
	private String jobNumber;
	@JSONField(name = "memberStatus")
	private String memberStatus;
	@JSONField(name = "metas")
	private ArrayList<JSONMeta> metas;
	@JSONField(name = "ext")
	private ArrayList<JSONExtAttr> exts;

	
	public String getTenementId() {
		return tenementId == null ? "" : escape(tenementId);
	}

	public void setTenementId(String tenementId) {
		this.tenementId = tenementId;
	}

	public String getOrg() {
		return org == null ? "" : escape(org);
	}

	public void setOrg(String org) {
		this.org = org;
	}

	public String getOrgunit() {
		return orgunit == null ? "" : escape(orgunit);
	}

	public void setOrgunit(String orgunit) {
		this.orgunit = orgunit;
	}

	public String getPosition() {
		return position == null ? "" : escape(position);
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getTelephone() {
		return telephone == null ? "" : escape(telephone);
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getExtTelephone() {
		return extTelephone == null ? "" : escape(extTelephone);
	}

	public void setExtTelephone(String extTelephone) {
		this.extTelephone = extTelephone;
	}

	public String getWorkEmail() {
		return workEmail == null ? "" : escape(workEmail);
	}

	public void setWorkEmail(String workEmail) {
		this.workEmail = workEmail;
	}

	public String getJobNumber() {
		return jobNumber == null ? "" : escape(jobNumber);
	}

	public void setJobNumber(String jobNumber) {
		this.jobNumber = jobNumber;
	}


	/**
	 * Unlike the other string getters, this one is not trimmed and defaults to "joined" rather
	 * than "", so " left " is returned with its spaces.
	 */
	public String getMemberStatus() {
		return memberStatus == null ? "joined" : memberStatus;
	}

	public void setMemberStatus(String memberStatus) {
		this.memberStatus = memberStatus;
	}

	/**
	 * A missing ext array yields a shared immutable empty list, so adding to the result fails; a
	 * present list is the stored ArrayList itself, and changes to it show in this object.
	 */
	public List<JSONExtAttr> getExts() {
		return exts == null ? Collections.<JSONExtAttr> emptyList() : exts;
	}

	public void setExts(ArrayList<JSONExtAttr> exts) {
		this.exts = exts;
	}
	
	/**
	 * Same rule as getExts: an immutable empty list when metas is absent, otherwise the stored
	 * list.
	 */
	public List<JSONMeta> getMetas() {
		return metas == null ? Collections.<JSONMeta> emptyList() : metas;
	}

	public void setMetas(ArrayList<JSONMeta> metas) {
		this.metas = metas;
	}
	
	/**
	 * Trims: " it's " becomes "it's". The import binds the value or escapes it itself.
	 */
	private String escape(String str) {
		return str.trim();
	}

	/**
	 * Prints raw field values, so nulls appear as "null" and untrimmed text keeps its spaces;
	 * nested lists print through their elements' toString.
	 */
	@Override
	public String toString() {
		return "{tenementId: " + tenementId + ", org: " + org + ", orgunit: "
				+ orgunit + ", position: " + position + ", telephone: "
				+ telephone + ", extTelephone: " + extTelephone
				+ ", workEmail: " + workEmail + ", jobNumber: " + jobNumber
				+ ", metas: " + metas + ", ext: " + exts +"}";
	}

}
