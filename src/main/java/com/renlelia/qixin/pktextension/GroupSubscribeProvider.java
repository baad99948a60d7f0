/*
 * Parses a server reply about presence and subscriptions into one of three results: a map of
 * contacts to online flags for getPresences, the same kind of map for subscribe, or a map of user
 * jid to vCard main version for subscribeVCard. parseIQ reads events until the closing jeExtension
 * or the end of the document. The getPresences and subscribe sections are read by helper methods,
 * while the users of subscribeVCard are read inline once that tag has been seen. The last
 * recognised section decides the returned object.
 */
package com.renlelia.qixin.pktextension;

import android.util.Log;

import com.renlelia.qixin.utils.StatusType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupSubscribeProvider implements IQProvider{
	private static final int RES_GET_BY_USERNAME = 0;
	private static final int RES_SUBSCRIBE = 1;
	private static final int RES_SUBSCRIBE_VCARD = 2;

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception
	{
		PresenceQueryByUsernameExt presenceQExt = new PresenceQueryByUsernameExt();
		IQ retIQ = presenceQExt;
		
		GroupSubscribe groupSubscribe = new GroupSubscribe();
		SubscribeVCard subscribeVCard = new SubscribeVCard();
		
		// Stays -1 when none of getPresences, subscribe and subscribeVCard is found, and then
		// parseIQ returns null.
		int retType = -1;
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) 
		{
			if(eventType == XmlPullParser.START_TAG)
			{
				if (parser.getName().equals("getPresences")) 
				{
					processGetPresences(parser, presenceQExt);
					retType = RES_GET_BY_USERNAME;
				}
				else if(parser.getName().equals("subscribe"))
				{
					processSubscribeGroup(parser, groupSubscribe);
					retType = RES_SUBSCRIBE;
				}
				else if(parser.getName().equals("subscribeVCard"))
				{
					// This branch only records the result kind; the user tags that follow are read
					// by the next branch because retType now equals RES_SUBSCRIBE_VCARD.
					retType = RES_SUBSCRIBE_VCARD;
				}
				else if(retType == RES_SUBSCRIBE_VCARD && parser.getName().equals("user"))
				{
					// each subscribed user with the main version of its vCard on the server
					subscribeVCard.getVCardVersionMap().put(parser.getAttributeValue(null, "jid"),
							String.valueOf(parser.getAttributeValue(null, "mainVersion")));
				}
			}
			else if (eventType == XmlPullParser.END_TAG)
			{
				if(parser.getName().equals("jeExtension"))
				{
					break;
				}
			}
			eventType = parser.next();
			if (eventType == XmlPullParser.END_DOCUMENT) 
			{
				break;
			}
		}
		
		if(retType ==RES_GET_BY_USERNAME)
		{
			retIQ = presenceQExt;
		}
		else if(retType == RES_SUBSCRIBE)
		{
			retIQ = groupSubscribe;
		}
		else if(retType == RES_SUBSCRIBE_VCARD)
		{
			retIQ = subscribeVCard;
		}
		else
		{
			retIQ = null;
		}
		return retIQ;
	}
	
	/**
	 * Builds a map from bare jid to online flags from the user entries and gives it to the
	 * extension on the closing getPresences.
	 */
	public void processGetPresences(XmlPullParser parser, PresenceQueryByUsernameExt extention) throws Exception 
	{

		int eventType;
		Map<String,Integer> contactStatusMap = new HashMap<String,Integer>();
		
		while (true)
		{
			eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG)
			{
				if (parser.getName().equals("user"))
				{
					String imName = parser.getAttributeValue(null, "jid");
					String status = parser.getAttributeValue(null, "show");
					if(status.equals(""))
					{
						// An empty show value counts as chat.
						status = "chat";
					}
					String name = StringUtils.parseBareAddress(imName);
					
					// online flags per client resource: 1 = "uc", 2 = "UC_Mobile", 4 = "qx_iOS"
					int currentStatus = 0;
					// Flags build up across resources of the same contact. For example, an online
					// uc resource and then an online UC_Mobile resource give 1 | 2 = 3.
					if(contactStatusMap.get(name)!=null)
					{
						currentStatus = contactStatusMap.get(name);
					}
					// Only the resource part is searched for uc, while UC_Mobile and qx_iOS are
					// matched anywhere in the full jid. The checks run in order, so a resource
					// containing uc never reaches the other two.
					if(StringUtils.parseResource(imName).contains("uc"))
					{
						// A status that StatusType maps to 0 sets no flag, but the contact is
						// still put in the map, possibly with the value 0.
						if(StatusType.getStatusFromString(status)!=0)
						{
							currentStatus = currentStatus | 1;
						}
					}
					else if(imName.contains("UC_Mobile"))
					{
						if(StatusType.getStatusFromString(status)!=0)
						{
							currentStatus = currentStatus | 2;
						}	
					}
					else if(imName.contains("qx_iOS"))
					{
						if(StatusType.getStatusFromString(status)!=0)
						{
							currentStatus = currentStatus | 4;
						}
					}
					contactStatusMap.put(name,currentStatus);
				}	
			} 
			else if (eventType == XmlPullParser.END_TAG) 
			{
				if (parser.getName().equals("getPresences"))
				{
					Log.d("Provider", "getPresences end, will return ");
					extention.setContactStatusMap(contactStatusMap);
					return;
				}
			}
			// If the document ends before the closing getPresences, the map is never set on the
			// extension.
			if (eventType == XmlPullParser.END_DOCUMENT) 
			{
				break;
			}

		}
	}

	/**
	 * Builds the same flag map as processGetPresences, for users inside subscribe. It first steps
	 * past the subscribe start tag and sets the map on the closing subscribe.
	 */
	public void processSubscribeGroup(XmlPullParser parser, GroupSubscribe extention) throws XmlPullParserException, IOException
	{
		int eventType = parser.next();
		Map<String,Integer> contactStatusMap = new HashMap<String,Integer>();
		
		while (true)
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				if (parser.getName().equals("user"))
				{
					String imName = parser.getAttributeValue(null, "jid");
					String status = parser.getAttributeValue(null, "show");
					if(status.equals(""))
					{
						status = "chat";
					}
					String name = StringUtils.parseBareAddress(imName);
					
					int currentStatus = 0;
					if(contactStatusMap.get(name)!=null)
					{
						currentStatus = contactStatusMap.get(name);
					}
					if(StringUtils.parseResource(imName).contains("uc"))
					{
						if(StatusType.getStatusFromString(status)!=0)
						{
							currentStatus = currentStatus | 1;
						}
					}
					else if(imName.contains("UC_Mobile"))
					{
						if(StatusType.getStatusFromString(status)!=0)
						{
							currentStatus = currentStatus | 2;
						}	
					}
					else if(imName.contains("qx_iOS"))
					{
						if(StatusType.getStatusFromString(status)!=0)
						{
							currentStatus = currentStatus | 4;
						}
					}
					contactStatusMap.put(name,currentStatus);
				}	
			} 
			else if (eventType == XmlPullParser.END_TAG) 
			{
				if (parser.getName().equals("subscribe"))
				{
					extention.setContactStatusMap(contactStatusMap);
					return;
				}
			}
			
			eventType = parser.next();
			if (eventType == XmlPullParser.END_DOCUMENT) 
			{
				break;
			}
		}
		
		
	}
}
