/*
 * Parses an incoming jeEvent packet extension into an UpdatePropertyEvent that holds key/value
 * properties. Starting at the parser's current event, parseExtension skips forward to an
 * updateProperty element. It then records each property child whose key attribute is non-empty,
 * until updateProperty closes. If jeEvent closes first or the document ends, the event comes back
 * with no properties, so the method never returns null.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class PrivacyEventProvider  implements PacketExtensionProvider {
	
	private static final String TAG = PrivacyEventProvider.class.getSimpleName();


	@Override
	public PacketExtension parseExtension(XmlPullParser parser)
			throws Exception {
		
		UpdatePropertyEvent updatePropertyEvent = new UpdatePropertyEvent();
		
		Map<String, String> attMap = new HashMap<String, String>();
		
		for (int i = 0; i < parser.getAttributeCount(); ++i) {
			attMap.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		
		int eventType = parser.getEventType();
		do {
			if(eventType == XmlPullParser.START_TAG){

				if(parser.getName().equals("updateProperty")){
					
					// From here the inner loop drives the parser, and the method returns at the
					// updateProperty end tag instead of scanning on to the jeEvent end tag.
					do{
						eventType = parser.next();
						if(eventType == XmlPullParser.START_TAG){
							if(parser.getName().equals("property")){
								String key = parser.getAttributeValue("", "key");
								// A property with a missing or empty key is skipped, but the value
								// may be absent, e.g. a property element with key a and no value
								// attribute adds a with a null value.
								if(!TextUtils.isEmpty(key)){
									 String value = parser.getAttributeValue("", "value");
									 updatePropertyEvent.addProperty(key, value);
								}
								
							}
							
						}else if(eventType == XmlPullParser.END_TAG){
							
							if(parser.getName().equals("updateProperty")){
								return updatePropertyEvent;
								
							}
							
						}
						
						
					}while(eventType !=  XmlPullParser.END_DOCUMENT);
					
					return updatePropertyEvent;
				}
			}else if (eventType == XmlPullParser.END_TAG) {

				if(parser.getName().equals("jeEvent")){
					return updatePropertyEvent;
				}	
			}
			
			eventType = parser.next();
			
		}  while(eventType != XmlPullParser.END_DOCUMENT);
		
		
		return updatePropertyEvent;		
	}

}
