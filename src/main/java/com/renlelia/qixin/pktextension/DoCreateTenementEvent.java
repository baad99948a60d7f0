/*
 * Holds a group creation event in the je:eim:org namespace. The group id, group name, creation
 * date, operator and sender are each stored as separate strings, set and read through plain
 * accessors.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * 创建群组
 * 
 * <code>
 * 	<jeEvent xmlns="je:eim:org">
 * 		<doCreateTenement>
 * 			<tenement id="" name=""/>
 * 		</doCreateTenement>
 * 	</jeEvent>
 * <code>
 */
public class DoCreateTenementEvent implements PacketExtension {
	public static final String ELEMENT = "jeEvent";
	public static final String NAMESPACE = "je:eim:org";

	private String tenementId;
	private String mTenementName;
	/**
	 * The date is kept as the raw string it was set with. No parsing or format check happens here.
	 */
	private String mCreationDate;
	private String mOperator;
	private String from;

	public String getTenementId() {
		return tenementId;
	}

	public void setTenementId(String tenementId) {
		this.tenementId = tenementId;
	}

	public String getTenementName() {
		return mTenementName;
	}

	public void setTenementName(String tenementName) {
		this.mTenementName = tenementName;
	}

	public String getCreationDate() {
		return mCreationDate;
	}

	public void setCreationDate(String creationDate) {
		this.mCreationDate = creationDate;
	}

	public String getOperator() {
		return mOperator;
	}

	public void setOperator(String operator) {
		this.mOperator = operator;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String toXML() {
    	return null;
	}

	@Override
	public String toString() {
		// Only the group id appears in the summary. The name, date, operator and sender are
		// omitted.
		return "tenementId: " + tenementId;
	}
}
