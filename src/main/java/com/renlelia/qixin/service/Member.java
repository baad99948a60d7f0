/*
 * Plain holder for a member's name and jid, with two public flags for button visibility; the
 * jid-only constructor leaves the name null.
 */
package com.renlelia.qixin.service;

public class Member {
	private String mName;
	private String mJid;
	public boolean isShowDelBtn;
	public boolean isShowBtn;

	public Member() {
	}

	public Member(String name, String jid) {
		mName = name;
		mJid = jid;
	}

	public Member(String jid) {
		mJid = jid;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getJid() {
		return mJid;
	}

	public void setJid(String jid) {
		this.mJid = jid;
	}
}
