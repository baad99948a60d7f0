/*
 * A fastjson bean holding the single id field of a picked user.
 */
package com.renlelia.qixin.fastjson;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A user a web app hands over for picking; only its id (the jid's user part) is read.
 */
public class JSONWebUser {

	@JSONField(name = "id")
	private String id;

	public String getId() {
		// Null when the JSON has no id.
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
