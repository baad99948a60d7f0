/*
 * Builds a request for either all of the user's tenements or a single one, chosen by whether a tid
 * is set. The same object also holds the reply: a list of tenements, or the fields of a single
 * tenement. The includeDeps flag is sent with either form.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.Tenement;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Asks jeorganization for the user's tenements (getTenements, with their departments when
 * includeDeps is set), or for one tenement by id (getTenement). NewOrgProvider fills the tenement
 * list of the reply; the older organization-namespace reply (DepartmentProvider) fills the single
 * tenement fields.
 */
public class TenementGet extends IQ {

	/**
	 * Reply-side list, returned directly, so a reply handler can add to it through addTenement.
	 */
	private final List<Tenement> mTenements = new ArrayList<Tenement>();
	private String mTid;
	/**
	 * Defaults to true, so departments are asked for unless the flag is cleared.
	 */
	private boolean mIncludeDeps = true;
	/**
	 * These single-tenement fields are reply-side only and never serialized.
	 */
	private String mId;
	private String mSipCode;
	private String mName;
	private String mShortName;
	private String mSuperAdmin;

	public void addTenement(Tenement tenement) {
		mTenements.add(tenement);
	}

	public List<Tenement> getTenements() {
		return mTenements;
	}

	/** With a tid only that tenement is asked for. */
	public void setTid(String tid) {
		mTid = tid;
	}

	public void setIncludeDeps(boolean includeDeps) {
		mIncludeDeps = includeDeps;
	}

	public void setId(String id) {
		mId = id;
	}

	public void setSipCode(String sipCode) {
		mSipCode = sipCode;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setShortName(String shortName) {
		mShortName = shortName;
	}

	public void setSuperAdmin(String superAdmin) {
		mSuperAdmin = superAdmin;
	}

	public String getId() {
		return mId;
	}

	public String getSipCode() {
		return mSipCode;
	}

	public String getName() {
		return mName;
	}

	public String getShortName() {
		return mShortName;
	}

	public String getSuperAdmin() {
		return mSuperAdmin;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<jeExtension xmlns=\"je:eim:org\">");
		// A non-null tid switches the request to getTenement with that id. Otherwise getTenements
		// is asked for. An empty tid still counts as set.
		if (mTid != null) {
			buf.append("<getTenement id=\"").append(StringUtils.escapeForXML(mTid)).append("\"");
		} else {
			buf.append("<getTenements");
		}
		// Appended after either opening, closing the self-closing element. For example, tid "t1"
		// gives <getTenement id="t1" includeDeps="true"/>, and no tid gives <getTenements
		// includeDeps="true"/>.
		buf.append(" includeDeps=\"").append(mIncludeDeps).append("\"/>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
