/*
 * Feeds hand-written XML stanzas to the packet extension and IQ providers, through the parser that
 * at() returns, and checks the objects they build. Several tests also check where the parser
 * stops, which must be on the element's closing tag so that reading can go on. Unknown child
 * elements are expected to give null rather than an exception.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.ChatRoom;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.OfflineFile;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.util.List;

import static com.renlelia.qixin.pktextension.LoginRepliesProvidersTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * What the chat jobs receive: rich and non-text message extensions, file offers, the room list and the
 * roaming archive, parsed by the providers CoreService registers.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatProvidersTest {
    /**
     * The common namespace prefix; each test appends its feature part.
     */
    private static final String EIM = "http://ejiahe.com/eim/";

    @Test
    public void richMessageKeepsItemsInOrderAndNumbersArticles() throws Exception {
        // The unknown item type is dropped, so two items remain. The trailing <after/> shows that
        // the parser stops at </x> and reads no further.
        XmlPullParser parser = at("<x xmlns='je:x:richMsg'><item type='text'><content>hello /微笑</content></item>"
                + "<item type='unknown'><content>skip</content></item>"
                + "<item type='news'><articles><article><title>A</title><url>http://a</url></article>"
                + "<article><title>B</title><picUrl>http://b.png</picUrl></article></articles></item></x><after/>");
        RichMessageExt rich = (RichMessageExt) new RichMessageProvider().parseExtension(parser);
        assertEquals(2, rich.getRichMsgs().size());
        assertEquals("hello /微笑", ((SessionTextExt) rich.getRichMsgs().get(0)).getContent());
        SessionNewsExt news = (SessionNewsExt) rich.getRichMsgs().get(1);
        assertEquals(2, news.getArticles().size());
        // Articles are numbered from 0 by their position, so the second one gets "1".
        assertEquals("1", news.getArticles().get(1).getArticleId());
        assertEquals("http://b.png", news.getArticles().get(1).getPicUrl());
        assertEquals("x", parser.getName());
        assertEquals(XmlPullParser.END_TAG, parser.getEventType());
    }

    @Test
    public void nonTextMessageMapsLegacyMimeTypesAndReadsLengths() throws Exception {
        // mimeType 777 comes out as 2, while 5 below passes through unchanged, so only that legacy
        // value is mapped.
        XmlPullParser parser = at("<x xmlns='non-textmessage-temp:x:non-textmessage'><id>f1</id><name>v.amr</name>"
                + "<mimeType>777</mimeType><addr>http://127.0.0.1/v.amr</addr><voiceLength>12</voiceLength>"
                + "<isHighQuality>true</isHighQuality></x>");
        NonTextMessageExt ext = (NonTextMessageExt) new NonTextMessageProvider().parseExtension(parser);
        assertEquals("f1", ext.getId());
        assertEquals(2, ext.getMimeType());
        assertEquals(12, ext.getVoiceLength());
        assertEquals("http://127.0.0.1/v.amr", ext.getSrcUrl());
        assertTrue(ext.isHighQuality());
        assertEquals(XmlPullParser.END_TAG, parser.getEventType());
        // A stanza that has only mimeType still parses, since the other fields are left out.
        assertEquals(5, ((NonTextMessageExt) new NonTextMessageProvider().parseExtension(
                at("<x xmlns='non-textmessage-temp:x:non-textmessage'><mimeType>5</mimeType></x>"))).getMimeType());
    }

    @Test
    public void fileEventsGiveOfferAndReceipt() throws Exception {
        OfflineEventProvider provider = new OfflineEventProvider();
        // The attributes of file become the offer's fields, and size 42 is read as a number.
        OfflineEvent offer = (OfflineEvent) provider.parseExtension(at("<jeEvent xmlns='" + EIM + "filesystem'>"
                + "<createOfflineFile><file id='F1' name='a.txt' sender='bob@eim.local' size='42' "
                + "accessableURL='http://127.0.0.1/f/F1' status='active'/><operator>bob@eim.local</operator>"
                + "</createOfflineFile></jeEvent>"));
        assertEquals(OfflineEvent.CREATE_OFFLINE_FILE, offer.getType());
        assertEquals("F1", offer.getFileid());
        assertEquals(42, offer.getFilesize());
        assertEquals("http://127.0.0.1/f/F1", offer.getRemoteurl());
        assertEquals("active", offer.getFilestatus());
        assertEquals("bob@eim.local", offer.getOperatorJid());

        // receivedOfflineFile is parsed into a different event class from an offer.
        assertTrue(provider.parseExtension(at("<jeEvent xmlns='" + EIM + "filesystem'><receivedOfflineFile>"
                + "<file id='F1' name='a.txt' sender='bob@eim.local' receiver='alice@eim.local' size='42'/>"
                + "</receivedOfflineFile></jeEvent>")) instanceof OfflineRecievedEvent);
        assertNull(provider.parseExtension(at("<jeEvent xmlns='" + EIM + "filesystem'><other/></jeEvent>")));
    }

    @Test
    public void roomListNamesTheAdminApartFromMembers() throws Exception {
        // The admin-role user is named as admin and counted among the members but left out of
        // getUsers: two members, one user. A room with no users is still listed.
        ChatRoomGetById reply = (ChatRoomGetById) new ChatRoomProvider().parseIQ(at("<jeExtension xmlns='" + EIM
                + "chatRoom'><getChatRooms><chatRoom jid='devteam@jeconference.eim.local'><subject>Dev team</subject>"
                + "<user jid='alice@eim.local' name='Alice' role='admin'/><user jid='bob@eim.local' name='Bob'/>"
                + "<isMemberInviteEnabled>true</isMemberInviteEnabled></chatRoom>"
                + "<chatRoom jid='empty@jeconference.eim.local'><subject>Empty</subject></chatRoom>"
                + "</getChatRooms></jeExtension>"));
        assertEquals(2, reply.getChatRooms().size());
        ChatRoom room = reply.getChatRooms().get(0);
        assertEquals("devteam@jeconference.eim.local", room.getChatRoomJid());
        assertEquals("Dev team", room.getSubject());
        assertEquals("alice@eim.local", room.getAdmin());
        assertEquals(1, room.getUsers().size());
        assertEquals(2, room.getChatRoomMembers().size());
        assertTrue(room.getMemberInviteFlag());
        assertEquals(2, reply.getUsersMap().get("devteam@jeconference.eim.local").size());
    }

    @Test
    public void recentArchiveCarriesFlagsPerArchiveForMessagesAndFiles() throws Exception {
        ArchiveMessagesQueryProvider provider = new ArchiveMessagesQueryProvider();
        // The archive's isProcessed is copied onto its message. The second archive's empty size
        // attribute is read as 0, and the resource part of the sender is cut off to give the peer.
        QueryRecentArchive reply = (QueryRecentArchive) provider.parseIQ(at("<jeExtension xmlns='" + EIM
                + "jemessage'><queryRecentArchive><totalItems>2</totalItems><queryContext>ctx1</queryContext><archives>"
                + "<archive><isProcessed>true</isProcessed><type>chat</type><message from='bob@eim.local/m' "
                + "to='alice@eim.local' type='chat' id='m1'><body>hi</body></message></archive>"
                + "<archive><file id='F2' name='b.pdf' size='' sender='bob@eim.local/m' receiver='alice@eim.local' "
                + "accessableURL='http://127.0.0.1/f/F2' creationDate='2026-12-15T02:00:00.000Z' status='dead'/></archive>"
                + "</archives></queryRecentArchive></jeExtension>"));
        assertEquals(2, reply.getTotalCount());
        assertEquals("ctx1", reply.getContext());
        Message m = reply.getArchiveMsgs().get(0);
        assertEquals("hi", m.getBody());
        assertTrue(m.isProcessed());
        OfflineFile f = reply.getOfflineFiles().get(0);
        assertEquals("bob@eim.local", f.getPeer());
        assertEquals(0, f.getFilesize());
        assertEquals("dead", f.getFilestatus());
        // The creation time, with milliseconds and a trailing Z, is parsed as UTC into epoch
        // milliseconds.
        assertEquals(1797300000000L, f.getTimeStamp().getTime());

        // The same provider also parses count queries, and gives null for an unknown child
        // element.
        ArchiveMessagesCountQuery count = (ArchiveMessagesCountQuery) provider.parseIQ(at("<jeExtension xmlns='" + EIM
                + "jemessage'><queryArchiveCount><count>7</count></queryArchiveCount></jeExtension>"));
        assertEquals(7, count.getTotalCount());
        assertNull(provider.parseIQ(at("<jeExtension xmlns='" + EIM + "jemessage'><other/></jeExtension>")));
    }

    /** An indented participator list (whitespace between elements) still gives every member. */
    @Test
    public void conferenceMembersReplyMayBeIndented() throws Exception {
        // The newlines and spaces inside participators are text events that the provider has to
        // step past. callNumber becomes the phone number, and the test expects Bob, whose role is
        // 2, as the chairman.
        ConferenceMembersQueryExtension q = (ConferenceMembersQueryExtension) new CTIExtensionProvider().parseIQ(at(
                "<jeExtension xmlns='" + EIM + "cti'><queryConference><serialNumber>S1</serialNumber>"
                + "<participators>\n  <participator id='1' jid='bob@eim.local' sipAccount='8001' callNumber='8001'"
                + " name='Bob' state='3' role='2'/>\n  <participator id='2' jid='carol@eim.local' sipAccount='8002'"
                + " callNumber='13900000002' name='Carol' state='2' role='1'/>\n</participators>"
                + "</queryConference></jeExtension>"));
        List<ConfMemberInfo> members = q.getProperty().getListMemberInfo();
        assertEquals(2, members.size());
        assertEquals("13900000002", members.get(1).getPhone().getPhoneNum());
        assertEquals("bob@eim.local", q.getProperty().getChairMan());
    }
}
