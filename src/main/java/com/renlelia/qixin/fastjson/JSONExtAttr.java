package com.renlelia.qixin.fastjson;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Getters never return null. A missing id, dn or value gives "", showMode gives "show" and
 * category gives "normal". Values that are present are trimmed.
 */
public class JSONExtAttr {

	@JSONField(name = "id")
	private String id;
	@JSONField(name = "dn")
	private String dn;
	@JSONField(name = "value")
	private String value;
	@JSONField(name = "showMode")
	private String showMode;
	@JSONField(name = "category")
	private String category;

	public String getId() {
		return id == null ? "" : escape(id);
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDn() {
		return dn == null ? "" : escape(dn);
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public String getValue() {
		return value == null ? "" : escape(value);
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getShowMode() {
		return showMode == null ? "show" : escape(showMode);
	}

	public void setShowMode(String showMode) {
		this.showMode = showMode;
	}

	public String getCategory() {
		return category == null ? "normal" : escape(category);
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * Trims, e.g. " O'Neil " becomes "O'Neil"; the import escapes it where it is inlined in SQL.
	 */
	private String escape(String str) {
		return str.trim();
	}

	@Override
	public String toString() {
		return "{id: " + id + ", dn: " + dn + ", value: " + value
				+ ", showMode: " + showMode + ", category: " + category + "}";
	}

}
