/*
 * Carries one metadata entry (id, dn, showMode, category) that fastjson fills from the JSON keys
 * in the @JSONField annotations; getters never return null, defaulting showMode to "show",
 * category to "normal" and the rest to "", and trim present values.
 */
package com.renlelia.qixin.fastjson;

import com.alibaba.fastjson.annotation.JSONField;

public class JSONMeta {

	@JSONField(name = "id")
	private String id;
	@JSONField(name = "showMode")
	private String showMode;
	@JSONField(name = "dn")
	private String dn;
	@JSONField(name = "category")
	private String category;

	public String getId() {
		return id == null ? "" : escape(id);
	}

	public void setId(String value) {
		this.id = value;
	}


	public String getShowMode() {
		return showMode == null ? "show" : escape(showMode);
	}

	public void setShowMode(String showMode) {
		this.showMode = showMode;
	}

	public String getDn() {
		return dn == null ? "" : escape(dn);
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public String getCategory() {
		return category == null ? "normal" : escape(category);
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * Only trims, so " show " comes back as "show"; no quoting is done here.
	 */
	private String escape(String str) {
		return str.trim();
	}

	@Override
	public String toString() {
		return "{id='" + id + '\'' + ", dn='" + dn + '\'' + ", showMode='" + showMode
				+ '\'' + ", category='" + category + '\'' + '}';
	}

}
