/*
 * Parses a promotion list IQ into a PromotionPlatform. parseIQ scans to getPromotionItems and
 * hands the parser to processPromotionItems, which reads totalItems. At the first promotionItem it
 * calls processEveryPromotionItem, which collects every item that follows into one list and stores
 * it when getPromotionItems closes. Control then returns, and the outer reader runs on to the
 * jeExtension end tag. Without getPromotionItems, an empty PromotionPlatform is returned.
 */
package com.renlelia.qixin.pktextension;

import android.util.Log;

import com.renlelia.qixin.service.Promotion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PromotionPlatformProvider  implements IQProvider{

	private static final String TAG = PromotionPlatformProvider.class.getSimpleName();
	
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		
		PromotionPlatform mPromotionPlatform = new PromotionPlatform();

		int tag = parser.getEventType();

		do {
			if (tag == XmlPullParser.START_TAG) {

				if (parser.getName().equals("getPromotionItems")) {
					Log.d(TAG, "processPromotionItem  parseIQ");
					processPromotionItems(parser,mPromotionPlatform);
					// The method returns right after the helper, which has already consumed the
					// payload up to the jeExtension end tag or the document end.
					return mPromotionPlatform;
				} 

			} else if (tag == XmlPullParser.END_TAG) {
				if (parser.getName().equals("jeExtension")) {
					return mPromotionPlatform;
				}
			}

			tag = parser.next();
		} while (tag != XmlPullParser.END_DOCUMENT);

		return mPromotionPlatform;
	}

	public void processPromotionItems(XmlPullParser parser,PromotionPlatform mPromotionPlatform) throws Exception {

		int tag = parser.next();
		do {
			if (tag == XmlPullParser.START_TAG) {
				if (parser.getName().equals("totalItems")) {
					int type = parser.next();
					if (type == XmlPullParser.TEXT) {
						// Integer.parseInt throws NumberFormatException on non-numeric text such
						// as "12a", and the exception propagates out of parseIQ.
						mPromotionPlatform.setTotalItem(Integer.parseInt(parser.getText()));
					}
				} else if (parser.getName().equals("promotionItem")) {
					// The helper reads this item and every promotionItem after it, then returns
					// once getPromotionItems closes.
					processEveryPromotionItem(parser,mPromotionPlatform);
					}
			} else if (tag == XmlPullParser.END_TAG) {
				if (parser.getName().equals("jeExtension")) {
					return;
				}
			}
			tag = parser.next();
		} while (tag != XmlPullParser.END_DOCUMENT);
	}

	public void processEveryPromotionItem(XmlPullParser parser,PromotionPlatform mPromotionPlatform) throws XmlPullParserException, IOException {
		int type = parser.next();
		List<Promotion> promotionList = new ArrayList<Promotion>();
		Promotion promotion = null;
		// These locals only feed the log lines; each value is also stored on the Promotion
		// directly.
		String id = null;
		String name = null;
		String icon = null;
		String url = null;
		String creationDate = null;
		
		do{
			if (type == XmlPullParser.START_TAG) {
				// A Promotion is created at the first start tag inside an item and cleared at the
				// item's end tag. For example, an item with id 7 and name A yields one object with
				// those two fields.
				if(promotion == null){
					promotion = new Promotion();
				}
				if (parser.getName().equals("id")) {
					id = parser.nextText();
					promotion.setId(id);
					Log.d(TAG, "id "+id);
				} else if (parser.getName().equals("name")) {
					name = parser.nextText();
					promotion.setName(name);
					Log.d(TAG, "name "+name);
				} else if (parser.getName().equals("icon")) {
					icon = parser.nextText();
					promotion.setIcon(icon);
					Log.d(TAG, "icon "+icon);
				} else if (parser.getName().equals("url")) {
					url = parser.nextText();
					promotion.setUrl(url);
					Log.d(TAG, "url "+url);
				} else if (parser.getName().equals("creationDate")) {
					creationDate = parser.nextText();
					promotion.setCreationDate(creationDate);
					Log.d(TAG, "creationDate "+creationDate);
				}
			}else if (type == XmlPullParser.END_TAG) {
				if (parser.getName().equals("promotionItem")) {
					promotionList.add(promotion);
					promotion = null;
				}else if (parser.getName().equals("getPromotionItems")) {
					// The list reaches the platform only here, so if the document ends before
					// getPromotionItems closes, setPromotionList is never called.
					mPromotionPlatform.setPromotionList(promotionList);
					return;
				}
			}
			type = parser.next();
		} while (type != XmlPullParser.END_DOCUMENT);
	}
}
