/*
 * Turns a jeExtension IQ payload into one of four IQ types, chosen by the first recognised child
 * element. parseIQ scans forward: changed yields IsFirstLoginExt, isForcePwdChange yields
 * IsForcePwdChangeExt, and getSystemProperty yields GetSystemPropertyRequest. Each branch fills
 * its object and leaves the scan. retType records the choice, and the switch afterward maps it to
 * the object returned.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class PrivacyExtensionProvider implements IQProvider {

	private static final int FIRST_LOGIN = 1;
	private static final int MODIFY_PASSWORD = 2;
	private static final int FORCEPWD_CHANGE = 3;
	private static final int SYSTEM_PROPERTY = 4;
	

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		
		IsFirstLoginExt isFirstLoginExt = new IsFirstLoginExt();
		IQ iq = isFirstLoginExt;
		
		PasswordModifyExt passwordModifyExtension = new PasswordModifyExt();
		
		// Created only in the branch that sets retType to FORCEPWD_CHANGE, so the switch never
		// returns it while it is still null; getSystemPropertyRequest follows the same rule.
		IsForcePwdChangeExt isForcePwdChangeExt = null;
		
		GetSystemPropertyRequest getSystemPropertyRequest = null;

		int eventType = parser.getEventType();
		
		// Defaults to MODIFY_PASSWORD, so a payload with none of the known children, or one that
		// reaches the jeExtension end tag first, comes back as an empty PasswordModifyExt.
		int retType = MODIFY_PASSWORD;
		
		do{
			if(eventType == XmlPullParser.START_TAG){
				if(parser.getName().equals("changed")){
					retType = FIRST_LOGIN;
					// Boolean.valueOf is true only for "true" in any letter case, and any other
					// text sets false; an element with no text node skips the setter.
					if(parser.next() == XmlPullParser.TEXT){
						isFirstLoginExt.setChanged(Boolean.valueOf(parser.getText()));
					}
					break;
				}else if(parser.getName().equals("isForcePwdChange")){
					isForcePwdChangeExt = new IsForcePwdChangeExt();
					retType = FORCEPWD_CHANGE;
					do{
						eventType = parser.next();
						if(eventType == XmlPullParser.START_TAG){
							
							if(parser.getName().equals("isForce")){
								boolean isForce = false;
								try {
									// nextText returns the element text and moves to its end tag,
									// e.g. an isForce element containing TRUE sets true.
									isForce = Boolean.valueOf(parser.nextText());
								} catch (ClassCastException exception) {
								}
								isForcePwdChangeExt.setIsForce(isForce);
							}else if(parser.getName().equals("text")){
								isForcePwdChangeExt.setText(parser.nextText());
							}
							
						}else if(eventType == XmlPullParser.END_TAG){
							
							if(parser.getName().equals("isForcePwdChange")){
								
								// This break leaves only the inner loop; the break after the loop
								// then ends the outer scan.
								break;
							}
						}
						
					}while(eventType != XmlPullParser.END_DOCUMENT);
					break;
				}else if(parser.getName().equals("getSystemProperty")){
					getSystemPropertyRequest = new GetSystemPropertyRequest();
					retType = SYSTEM_PROPERTY;
					do{
						eventType = parser.next();
						if(eventType == XmlPullParser.START_TAG){
							
							if(parser.getName().equals("property")){
								String key = parser.getAttributeValue("", "key");
								if(!TextUtils.isEmpty(key)){
									 String value = parser.getAttributeValue("", "value");
									 getSystemPropertyRequest.addProperty(key, value);
								}
							}
							
						}else if(eventType == XmlPullParser.END_TAG){
							
							if((parser.getName().equals("getSystemProperty"))){
								break;
							}
						}
						
					}while(eventType != XmlPullParser.END_DOCUMENT);
					break;
				}
				
				
			}else if (eventType == XmlPullParser.END_TAG) {

				if(parser.getName().equals("jeExtension")){
					
					break;
				}	
			}
			
			eventType = parser.next();

		}while(eventType != XmlPullParser.END_DOCUMENT);
		
		switch(retType){
		case FIRST_LOGIN:
			iq = isFirstLoginExt;
			break;
		case MODIFY_PASSWORD:
			iq = passwordModifyExtension;
			break;
		case FORCEPWD_CHANGE:
			iq = isForcePwdChangeExt;
			break;
		case SYSTEM_PROPERTY:
			iq = getSystemPropertyRequest;
			break;
		default:
			iq = null;
			break;
		
		}

		return iq;
	}
}
