/*
 * Requests one page of promotion items and also holds the reply. The start index and page size are
 * the only values serialized. The item list and total are filled from the reply.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.Promotion;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks jeutils for a page of promotion items (getPromotionItems); PromotionPlatformProvider
 * reads the items and their total of the reply.
 */
public class PromotionPlatform extends IQ {

	/**
	 * Defaults ask for the page starting at 0 with up to 20 items. For the next page, set the
	 * start index to 20 and keep the maximum at 20, which is written as
	 * <startIndex>20</startIndex><maxNumber>20</maxNumber>.
	 */
	private int mStartIndex = 0;
	private int mMaxNumber = 20;
	/**
	 * Reply-side only; never written into the request XML.
	 */
	private int mTotalItem = 0;
	private List<Promotion> mPromotionList = new ArrayList<Promotion>();

	public void setStartIndex(int startIndex) {
		mStartIndex = startIndex;
	}

	public void setMaxNumber(int maxNumber) {
		mMaxNumber = maxNumber;
	}

	public void setTotalItem(int totalItem) {
		mTotalItem = totalItem;
	}

	/**
	 * Returns the held list itself, so callers adding to it change this object's state.
	 */
	public List<Promotion> getPromotionList() {
		return mPromotionList;
	}

	public void setPromotionList(List<Promotion> promotionList) {
		mPromotionList = promotionList;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/utils\">");
		buf.append("<getPromotionItems>");
		buf.append("<startIndex>").append(mStartIndex).append("</startIndex>");
		buf.append("<maxNumber>").append(mMaxNumber).append("</maxNumber>");
		buf.append("</getPromotionItems>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
