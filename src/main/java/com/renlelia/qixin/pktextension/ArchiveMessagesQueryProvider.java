/*
 * Turns a jeExtension reply into one of four IQ objects: an archive page, an archive count, pulled
 * notifications or recent archives. parseIQ walks the pull events and dispatches on element name
 * to a sub-parser, and each sub-parser consumes events up to its own closing tag before control
 * returns. The type code of the last recognised element is kept in mReturnResult and decides which
 * object is returned. The code is reset in a finally block. mDateFormat is per-instance state
 * shared by both file parsers, which set its zone to UTC before parsing creation dates.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;

import com.renlelia.qixin.service.ChatRoomSharedFile;
import com.renlelia.qixin.service.OfflineFile;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ArchiveMessagesQueryProvider implements IQProvider{
	
	private static final String TAG = ArchiveMessagesQueryProvider.class.getSimpleName();
	
	/**
	 * The Z in the pattern is a quoted literal, not a zone, so the formatter's own time zone
	 * decides how the timestamp is read; the file parsers set that zone to UTC first.
	 */
	SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	
	/**
	 * Codes stored in mReturnResult to pick which parsed object parseIQ returns; 0 means no known
	 * element was seen.
	 */
	private static final int FETCH_MESSAGE_COUNT = 1;
	private static final int FETCH_MESSAGES = 2;
	private static final int FETCH_NOFICATION_MESSAGES = 3;
	private static final int FETCH_RECENT_MESSAGES = 4;
	
	/**
	 * Holds the code during a single parseIQ call. The finally block returns it to 0, so an
	 * earlier call's code never carries over into the next one.
	 */
	private int mReturnResult = 0;
	
	private List<Packet> mPackLists = new ArrayList<Packet>();
	
	/**
	 * Each call builds fresh result objects, so nothing parsed in an earlier call shows up in a
	 * later one. Example: for <queryArchiveCount><count>5</count></queryArchiveCount>, the code
	 * becomes 1 and the count sub-parser stops on </count>. The next event is
	 * </queryArchiveCount>, which ends the loop, and the count object is returned after
	 * setTotalCount(5).
	 */
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IQ iq = null;
		ArchiveMessagesQuery query = new ArchiveMessagesQuery();
        QueryRecentArchive recentArchive = new QueryRecentArchive();
		ArchiveMessagesCountQuery qrmCount = new ArchiveMessagesCountQuery();
		PullNotificationMsg pullNotificationMsg = new PullNotificationMsg();
		
		pullNotificationMsg.getArchiveMsgs().clear();
		pullNotificationMsg.setTotalCount(0);
		
        query.getArchiveMsgs().clear();
        mPackLists.clear();
        int eventType = parser.getEventType();
		// A do-while tests the parser's current event before advancing, so a start tag the parser
		// already sits on is seen too.
		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("queryArchive") 
						|| parser.getName().equals("queryLastArchives")) {
					// If more than one known element appears, each one overwrites the code, so
					// only the object for the last one is returned; the earlier objects are filled
					// and then dropped.
					mReturnResult = FETCH_MESSAGES;
                    processArchiveMessagesQyery(parser,query);
				}
				else if (parser.getName().equals("queryArchiveCount")) {
					mReturnResult = FETCH_MESSAGE_COUNT;
					processArchiveMessagesCount(parser,qrmCount);
				} 
				else if (parser.getName().equals("pullNotification")) {
					mReturnResult = FETCH_NOFICATION_MESSAGES;
					processNoficationMsg(parser, pullNotificationMsg);
				}
                else if (parser.getName().equals("queryRecentArchive")) {
                    mReturnResult = FETCH_RECENT_MESSAGES;
                    processRecentMessages(parser,recentArchive);
                }			
			} else if (eventType == XmlPullParser.END_TAG) {
				// The count sub-parser stops at </count>, still inside queryArchiveCount, so that
				// closing tag is checked here too. The other sub-parsers consume through their own
				// end tag, so their loops finish at </jeExtension>.
				if (parser.getName().equals("jeExtension")
						|| parser.getName().equals("queryArchiveCount")) {
					break;
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
        try {
            // Every known code returns its filled object. Any other code falls through and leaves
            // iq null, so a reply with none of the four elements yields null.
            switch (mReturnResult) {
                case FETCH_MESSAGE_COUNT:
                    iq = qrmCount;
                    return iq;
                case FETCH_MESSAGES:
                    iq = query;
                    return iq;
                case FETCH_NOFICATION_MESSAGES:
                    iq = pullNotificationMsg;
                    return iq;
                case FETCH_RECENT_MESSAGES:
                    iq = recentArchive;
                    return iq;
                default:
                    mReturnResult = 0;
            }
        } finally {
            mReturnResult = 0;
        }
		return iq;
	}
	
    /**
     * Starts on the event after <queryArchiveCount> and stops at </count>. Integer.valueOf throws
     * NumberFormatException on non-numeric text, and that exception leaves parseIQ.
     */
    public void processArchiveMessagesCount(XmlPullParser parser,ArchiveMessagesCountQuery qrmCount) throws Exception
    {
    	boolean done = false;
    	int eventType = parser.next();
    	do {
    	    if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("count")) {
                	// The parser is advanced inside the tag. For an empty <count/>, the next event
                	// is already END_TAG, so no total is set. That is why the end-tag check below
                	// is a separate if: it still sees </count> in the same pass.
                	eventType = parser.next();
                    if(eventType == XmlPullParser.TEXT)
                    {
                    	qrmCount.setTotalCount(Integer.valueOf(parser.getText()));
                    }
                }
            }
            if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("count")) {
                	done = true;
                }
            }
            
            if(done)
        	{
        	    break;
        	}
            
	        eventType = parser.next();
    	} while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Reads an optional count and the archives list, and finishes at </queryArchive> or
     * </queryLastArchives>, whichever encloses the reply.
     */
    public void processArchiveMessagesQyery(XmlPullParser parser,ArchiveMessagesQuery qrm) throws Exception
    {
    	boolean done = false;
    	int eventType = parser.next();
    	do {
    	    if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("count")) {
                	// nextText leaves the parser on </count>, and the loop's next() moves past it.
                	qrm.setTotalCount(Integer.valueOf(parser.nextText()));
                }
	            else if (parser.getName().equals("archives")) {
	            	// Returns with the parser on </archives>, so the outer loop's next() continues
	            	// after the list.
	            	processArchiveMessages(parser, qrm.getArchiveMsgs());
	            }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("queryArchive")||parser.getName().equals("queryLastArchives")) {
                	done = true;
                }
            }
            if(done)
        	{
        	    break;
        	}
	        eventType = parser.next();
    	} while (eventType != XmlPullParser.END_DOCUMENT);
    }
    
    /**
     * Shared by the archive path and the notification path, so it stops at either </archives> or
     * </notifications>. isProcessed and messageId are copied onto a message only if they come
     * before its message element inside the same entry. Both are reset at </archive> or
     * </notification>, so one entry's values never reach the next.
     */
    public void processArchiveMessages(XmlPullParser parser,List<Message> msgList) throws Exception
    {
    	boolean done = false;
    	boolean isProcessed = false;
    	String messageId = "";
    	
    	int eventType = parser.next();
    	do {
    	    if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("isProcessed")) {
                	// Boolean.valueOf gives true only for the text true, in any letter case;
                	// anything else becomes false.
                	isProcessed = Boolean.valueOf(parser.nextText());
                }
                else if (parser.getName().equals("messageId")) {
                	messageId = parser.nextText();
                }
                else if (parser.getName().equals("message")) {

                	// parseMessage consumes the whole message element. The singleton list holds
                	// exactly that one packet, so the loop body runs once per message element.
                	List<Packet> packets = Collections.singletonList(PacketParserUtils.parseMessage(parser));
                	for(Packet pk : packets) {
                		Message m = (Message) pk;
                		m.setProcessed(isProcessed);
                		m.setMessageId(messageId);
                		msgList.add(m);
                	}
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("archive")||parser.getName().equals("notification")) {
                	isProcessed = false;
                	messageId = "";
                }
                else if (parser.getName().equals("archives")||parser.getName().equals("notifications")) {
                	done = true;
                }
            }
            if(done)
        	{
        	    break;
        	}
	        eventType = parser.next();
    	} while (eventType != XmlPullParser.END_DOCUMENT);
    }
    
    /**
     * Reads totalItems and the notifications list, and stops at </pullNotification>.
     */
    public void processNoficationMsg(XmlPullParser parser, PullNotificationMsg pullNotificationMsg) throws Exception
    {
    	boolean done = false;
    	
    	int eventType = parser.next();
    	do {
    	    if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("totalItems")) {
                	// An empty totalItems gives no TEXT event, so the total keeps the 0 set in
                	// parseIQ.
                	if(parser.next() == XmlPullParser.TEXT) {
                		pullNotificationMsg.setTotalCount(Integer.valueOf(parser.getText()));
                	}
                }
                
                else if(parser.getName().equals("notifications")) {
                	// Reuses the archive-list parser, which also recognises </notification> and
                	// </notifications>.
                	processArchiveMessages(parser, pullNotificationMsg.getArchiveMsgs());
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("pullNotification")) {
                	done = true;
                }
            }
            if(done)
        	{
        	    break;
        	}

            eventType = parser.next();
    	} while (eventType != XmlPullParser.END_DOCUMENT);
    }
    
    /**
     * Fills the recent-archive object with the total, the queryContext text and the archive
     * entries, and stops at </queryRecentArchive>.
     */
    private void processRecentMessages(XmlPullParser parser, QueryRecentArchive archive) throws Exception {
        boolean done = false;

        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("totalItems")) {
                    archive.setTotalCount(Integer.valueOf(parser.nextText()));
                } else if (parser.getName().equals("queryContext")) {
                    archive.setContext(parser.nextText());
                } else if (parser.getName().equals("archives")) {
                    processArchiveTag(parser, archive);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("queryRecentArchive")) {
                    done = true;
                }
            }
            if (done) {
                break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Each archive entry gets its own inner loop. Its flags are reset when the entry starts and
     * are applied to every message, offline file and chat-room shared file that comes after them
     * in that entry. active goes from 1 to 0 at </archive>, which ends the inner loop. The outer
     * loop then moves on and stops at </archives>.
     */
    private void processArchiveTag(XmlPullParser parser, QueryRecentArchive archive) throws Exception {
        boolean done = false;
        boolean isProcessed = false;
        boolean isDeleted = false;
        String type = "";
        int eventType = parser.next();
        int active = 0x1;
        do {
            // The name is read before the event type is checked, but it is only compared in the
            // START_TAG and END_TAG branches, where getName returns a name.
            final String name = parser.getName();
            if (eventType == XmlPullParser.START_TAG) {
                if (name.equals("archive")) {
                    isProcessed = false;
                    isDeleted = false;
                    type = "";
                    active = 0x1;
                    do {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            if (parser.getName().equals("isProcessed")) {
                                isProcessed = Boolean.parseBoolean(parser.nextText());
                            } else if (parser.getName().equals("isDeleted")) {
                                isDeleted = Boolean.parseBoolean(parser.nextText());
                            } else if (parser.getName().equals("type")) {
                                type = parser.nextText();
                            } else if (parser.getName().equals("message")) {
                                // Type, processed and deleted flags set before the message element
                                // are copied onto it; flags that appear after it do not affect it.
                                List<Packet> packets = Collections.singletonList(PacketParserUtils.parseMessage(parser));
                                for (Packet pk : packets) {
                                    Message m = (Message) pk;
                                    m.setProcessed(isProcessed);
                                    m.setDeleted(isDeleted);
                                    m.setArchiveType(type);
                                    archive.getArchiveMsgs().add(m);
                                }
                            } else if (parser.getName().equals("file")) {
                                parseOfflineFile(parser, archive.getOfflineFiles(), isProcessed, isDeleted);
                            } else if (parser.getName().equals("chatRoomShared")) {
                                parseChatRoomSharedFiles(parser, archive.getSharedFiles(), isProcessed, isDeleted);
                            }
                        } else if (eventType == XmlPullParser.END_TAG) {
                            if (parser.getName().equals("archive")) {
                                active = 0x0;
                            }
                        }
                        if (active != 0x1) {
                            break;
                        }
                    } while (eventType != XmlPullParser.END_DOCUMENT);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (name.equals("archives")) {
                    done = true;
                }
            }
            if (done) {
                break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    private void parseOfflineFile(XmlPullParser parser, List<OfflineFile> fileList, boolean isProcessed, boolean isDeleted) throws Exception {
        OfflineFile offlineFile = null;
        boolean done = false;
        int eventType = parser.getEventType();
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("file")) {
                    String fileid = parser.getAttributeValue("", "id");
                    // files without an id are skipped
                    if(!TextUtils.isEmpty(fileid))
                    {
                        offlineFile = new OfflineFile();
                        offlineFile.setProcessed(isProcessed);
                        offlineFile.setUnread(!isProcessed);
                        offlineFile.setDeleted(isDeleted);
                        offlineFile.setFileId(fileid);

                        String filename = parser.getAttributeValue("", "name");
                        offlineFile.setFilename(filename);

                        String size = parser.getAttributeValue("", "size");
                        if(!TextUtils.isEmpty(size))
                        {
                        	// A missing or empty size becomes 0. Non-numeric text, or a value
                        	// above Integer.MAX_VALUE, throws NumberFormatException and aborts the
                        	// whole parse.
                        	offlineFile.setFilesize(Integer.valueOf(size));
                        }
                        else
                        {
                        	offlineFile.setFilesize(0);
                        }

                        String fromUser = parser.getAttributeValue("", "sender");
                        // parseBareAddress drops the resource part, so sender user@host/res is
                        // stored as user@host; the receiver at the next step is handled the same
                        // way.
                        offlineFile.setPeer(StringUtils.parseBareAddress(fromUser));

                        String toUser = parser.getAttributeValue("", "receiver");
                        offlineFile.setReceiver(StringUtils.parseBareAddress(toUser));

                        String url = parser.getAttributeValue("", "accessableURL");
                        offlineFile.setFileaddr(url);
                        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        // A creationDate that does not match the pattern makes parse throw
                        // ParseException, which ends parseIQ with no result.
                        Date creationDate = mDateFormat.parse(parser.getAttributeValue("", "creationDate"));
                        offlineFile.setTimeStamp(creationDate);

                        String status = parser.getAttributeValue("", "status");
                        // Only the five listed status values are copied; any other status leaves
                        // setFilestatus uncalled.
                        if (!TextUtils.isEmpty(status)) {
                            if (status.equals("active")) {
                                offlineFile.setFilestatus("active");
                            } else if (status.equals("dead")) {
                                offlineFile.setFilestatus("dead");
                            } else if (status.equals("received")) {
                                offlineFile.setFilestatus("received");
                            } else if (status.equals("refused")) {
                                offlineFile.setFilestatus("refused");
                            } else if (status.equals("ignore")) {
                                offlineFile.setFilestatus("ignore");
                            }
                        }
                        fileList.add(offlineFile);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("file")) {
                    done = true;
                }
            }
            if (done) {
                break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Follows the same steps as parseOfflineFile for chatRoomShared elements. The peer is the
     * chatRoomJID attribute kept as it is, while the uploader is reduced to a bare address. A
     * missing downloadCount becomes 0.
     */
    private void parseChatRoomSharedFiles(XmlPullParser parser, List<ChatRoomSharedFile> fileList, boolean isProcessed, boolean isDeleted) throws XmlPullParserException, ParseException, IOException {
        ChatRoomSharedFile sharedFile = null;
        boolean done = false;
        int eventType = parser.getEventType();
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("chatRoomShared")) {
                    String fileid = parser.getAttributeValue("", "id");
                    // files without an id are skipped
                    if (!TextUtils.isEmpty(fileid)) {
                        sharedFile = new ChatRoomSharedFile();
                        sharedFile.setProcessed(isProcessed);
                        sharedFile.setUnread(!isProcessed);
                        sharedFile.setDeleted(isDeleted);
                        sharedFile.setFileId(fileid);
                        String peer = parser.getAttributeValue("", "chatRoomJID");
                        sharedFile.setPeer(peer);

                        String filename = parser.getAttributeValue("", "name");
                        sharedFile.setFilename(filename);

                        String size = parser.getAttributeValue("", "size");
                        if (!TextUtils.isEmpty(size)) {
                            // Non-numeric size or downloadCount text throws NumberFormatException,
                            // just as in parseOfflineFile.
                            sharedFile.setFilesize(Integer.valueOf(size));
                        } else {
                            sharedFile.setFilesize(0);
                        }

                        String count = parser.getAttributeValue("", "downloadCount");
                        if (!TextUtils.isEmpty(count)) {
                            sharedFile.setDownloadCount(Integer.valueOf(count));
                        } else {
                            sharedFile.setDownloadCount(0);
                        }

                        String uploader = parser.getAttributeValue("", "uploader");
                        sharedFile.setSenderId(StringUtils.parseBareAddress(uploader));

                        String url = parser.getAttributeValue("", "accessableURL");
                        sharedFile.setFileaddr(url);
                        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date creationDate = mDateFormat.parse(parser.getAttributeValue("", "creationDate"));
                        sharedFile.setTimeStamp(creationDate);

                        String status = parser.getAttributeValue("", "status");
                        if (!TextUtils.isEmpty(status)) {
                            if (status.equals("active")) {
                                sharedFile.setFilestatus("active");
                            } else if (status.equals("dead")) {
                                sharedFile.setFilestatus("dead");
                            } else if (status.equals("received")) {
                                sharedFile.setFilestatus("received");
                            } else if (status.equals("refused")) {
                                sharedFile.setFilestatus("refused");
                            } else if (status.equals("ignore")) {
                                sharedFile.setFilestatus("ignore");
                            }
                        }
                        fileList.add(sharedFile);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("chatRoomShared")) {
                    done = true;
                }
            }
            if (done) {
                break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }
}
