/*
 * A fastjson bean for one department; fastjson fills it through the setters, matching the JSON
 * keys named in each @JSONField.
 */
package com.renlelia.qixin.fastjson;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * A department of the organization file: its id, name, version and the jids of its members in
 * display order. The string getters return "" for a missing value, since they are bound into
 * SQLite.
 */
public class JSONDepartment {

	@JSONField(name = "id")
	private String id;
	@JSONField(name = "name")
	private String name;
	@JSONField(name = "version")
	private String version;
	@JSONField(name = "members")
	private List<String> members;

	public String getId() {
		// A department without an id yields "" rather than null.
		return id == null ? "" : id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name == null ? "" : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version == null ? "" : version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Unlike the string getters, this can return null when the JSON has no members, so a caller
	 * iterating it must check first.
	 */
	public List<String> getMembers() {
		return members;
	}

	public void setMembers(List<String> members) {
		this.members = members;
	}
}
