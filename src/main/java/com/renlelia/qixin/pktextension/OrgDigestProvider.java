package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class OrgDigestProvider implements IQProvider{

	private static final String TAG = OrgDigestProvider.class.getSimpleName();


	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		
		OrgDigestIQ orgIQ = new OrgDigestIQ();
		int eventType = parser.getEventType();
		int depth = parser.getDepth();
		
		// Scans to the end of the IQ child element. The last downloadOrgDigestCsv start tag seen sets the
		// URL; if none appears, the URL stays null.
		do{
			if(eventType ==  XmlPullParser.START_TAG ){
				if(parser.getName().equals("downloadOrgDigestCsv")){
					String url = parser.getAttributeValue(null, "downloadURL");
					orgIQ.setDownloadUrl(url);
				}
			}
			eventType = parser.next();
		}while (eventType != XmlPullParser.END_DOCUMENT
				&& !(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth));
		
		return orgIQ;
	}

}
