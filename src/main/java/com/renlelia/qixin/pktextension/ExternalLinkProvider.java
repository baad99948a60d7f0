/*
 * Parses an external link IQ into one of two request objects. parseIQ scans forward to the first
 * externalLink or externalLinkCMS start tag and hands the parser to the matching process method,
 * which reads the url child up to its own closing tag. Both candidate objects are created up
 * front, and the type code recorded during the scan decides which one is returned.
 */
package com.renlelia.qixin.pktextension;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ExternalLinkProvider implements IQProvider {

    private static final String TAG = ExternalLinkProvider.class.getSimpleName();
    /**
     * Records which element parseIQ found: EX_LINK_APP for externalLink, or EX_LINK_CMS for
     * externalLinkCMS.
     */
    private static int mType;
    private static final int EX_LINK_APP = 1;
    private static final int EX_LINK_CMS = 2;

    public IQ parseIQ(XmlPullParser parser) throws Exception {
    	ExternalLinkRequest externalLinkRequest = new ExternalLinkRequest();
    	IQ externalLinkIQ = externalLinkRequest;
    	
    	ExternalLinkCmsRequest externalLinkCmsRequest = new ExternalLinkCmsRequest();
    	
        int eventType = parser.getEventType();
        do {
            if( eventType == XmlPullParser.START_TAG) {
            	// The break ends the scan as soon as the inner method has consumed everything up
            	// to the matching end tag, so only the first link element is read.
            	if (parser.getName().equals("externalLink")) {
            		mType = EX_LINK_APP;
            		processExternalLinkUrl(parser, externalLinkRequest);
            		break;
            	} else if (parser.getName().equals("externalLinkCMS")) {
            		mType = EX_LINK_CMS;
            		processExternalLinkCMS(parser, externalLinkCmsRequest);
            		break;
            	}
            }
            else if( eventType == XmlPullParser.END_TAG) {
            	// A closing jeExtension ends the scan, so a reply that contains neither link
            	// element stops here.
            	if( parser.getName().equals("jeExtension") ) {
                    break;
            	}
            }
            eventType = parser.next();
        }while(eventType != XmlPullParser.END_DOCUMENT);
        
        if (mType == EX_LINK_APP) {
        	externalLinkIQ = externalLinkRequest;
        } else if (mType == EX_LINK_CMS) {
        	externalLinkIQ = externalLinkCmsRequest;
        }

		return externalLinkIQ;
    }
    
    
    public void processExternalLinkUrl(XmlPullParser parser,ExternalLinkRequest externalLinkRequest) throws XmlPullParserException, IOException{
    	// Starts with next(), which skips past the externalLink start tag; the loop then reads
    	// until the matching end tag.
    	int eventType = parser.next();
        do {
            if( eventType == XmlPullParser.START_TAG) {
            	if (parser.getName().equals("url"))  {
            		// nextText leaves the parser on the url end tag, so the following next()
            		// continues with whatever comes after it.
            		String url = parser.nextText();
            		externalLinkRequest.setUrl(url);
            	}
            }
            else if( eventType == XmlPullParser.END_TAG) {
            	// Stops at the matching end tag. If more than one url appears before that tag,
            	// each setUrl call overwrites the last, so the final url wins.
            	if(parser.getName().equals("externalLink")){
                    break;
            	}
            }
            eventType = parser.next();
        }while(eventType != XmlPullParser.END_DOCUMENT);
    }
    
//    <jeExtension xmlns="http://ejiahe.com/eim/simpleservice">
//	 <externalLinkCMS>
//	     <url></url>
//    </externalLinkCMS>
//</jeExtension>
    
    public void processExternalLinkCMS(XmlPullParser parser, ExternalLinkCmsRequest externalLinkCmsRequest) throws XmlPullParserException, IOException {
    	int eventType = parser.next();
        do {
            if( eventType == XmlPullParser.START_TAG) {
            	// Same walk as processExternalLinkUrl, except the url goes to the CMS request and
            	// the loop ends at externalLinkCMS.
            	if (parser.getName().equals("url"))  {
            		String url = parser.nextText();
            		externalLinkCmsRequest.setUrl(url);
            	}
            }
            else if( eventType == XmlPullParser.END_TAG) {
            	if(parser.getName().equals("externalLinkCMS")){
                    break;
            	}
            }
            eventType = parser.next();
        }while(eventType != XmlPullParser.END_DOCUMENT);
    }
    
}
