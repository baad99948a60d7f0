package com.renlelia.qixin.pktextension;

import android.util.Xml;

import com.renlelia.qixin.service.Department;
import com.renlelia.qixin.service.Tenement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The replies the login job reads (password rules, system properties, tenements, the friend list, the app
 * version), parsed by the providers CoreService registers, from the element Smack hands them.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginRepliesProvidersTest {
    private static final String EIM = "http://ejiahe.com/eim/";

    static XmlPullParser at(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        return parser;
    }

    @Test
    public void privacyRepliesGiveForcedChangeFirstLoginAndSystemProperties() throws Exception {
        PrivacyExtensionProvider provider = new PrivacyExtensionProvider();
        IsForcePwdChangeExt force = (IsForcePwdChangeExt) provider.parseIQ(at("<jeExtension xmlns='" + EIM
                + "privacy'><isForcePwdChange><isForce>true</isForce><text>too weak</text></isForcePwdChange></jeExtension>"));
        assertTrue(force.isForce());
        assertEquals("too weak", force.getText());

        IsFirstLoginExt first = (IsFirstLoginExt) provider.parseIQ(at("<jeExtension xmlns='" + EIM
                + "privacy'><changed>true</changed></jeExtension>"));
        assertTrue(first.isChanged());

        GetSystemPropertyRequest props = (GetSystemPropertyRequest) provider.parseIQ(at("<jeExtension xmlns='" + EIM
                + "privacy'><getSystemProperty><property key='client.modify.pwd.enabled' value='true'/>"
                + "<property key='' value='x'/><property key='client.oauth.userIdentify' value='mobile'/>"
                + "</getSystemProperty></jeExtension>"));
        assertEquals("true", props.getProperty("client.modify.pwd.enabled"));
        assertEquals("mobile", props.getProperty("client.oauth.userIdentify"));
        assertEquals(2, props.getPropertys().size());

        assertTrue(provider.parseIQ(at("<jeExtension xmlns='" + EIM + "privacy'><modifyPassword/></jeExtension>"))
                instanceof PasswordModifyExt);
    }

    @Test
    public void tenementsCarryAdminsDepartmentsAndDefaults() throws Exception {
        TenementGet reply = (TenementGet) new NewOrgProvider().parseIQ(at("<jeExtension xmlns='je:eim:org'><getTenements>"
                + "<tenement id='T1'><name>Acme</name><sipCode>8001</sipCode><isVoiceGatawayEnabled>true</isVoiceGatawayEnabled>"
                + "<userCount>x</userCount><status/><superAdmin jid='alice@eim.local'/><admin jid='carol@eim.local'/>"
                + "<departments><department id='D1' parentId='' name='Acme' version='3' memberCount='2' order='0'/>"
                + "<department id='D2' parentId='D1' name='Dev' version='1'/></departments></tenement>"
                + "<tenement id='T2'><name>Other</name><status>inactive</status></tenement>"
                + "</getTenements></jeExtension>"));
        assertEquals(2, reply.getTenements().size());
        Tenement t1 = reply.getTenements().get(0);
        assertEquals("T1", t1.getTid());
        assertEquals("Acme", t1.getName());
        assertEquals("8001", t1.getSipCode());
        assertTrue(t1.isVoiceGatewayEnable());
        assertEquals(0, t1.getUserCount());
        assertEquals("active", t1.getStatus());
        assertEquals("alice@eim.local", t1.getSuperAdmin());
        assertEquals("carol@eim.local", t1.getAdminList().get(0));
        assertEquals(2, t1.getDepartmentList().size());
        Department dev = t1.getDepartmentList().get(1);
        assertEquals("T1", dev.getTid());
        assertEquals("D1", dev.getParentID());
        assertEquals("1", dev.getVersion());
        assertEquals(0, dev.getCount());
        assertEquals(2, t1.getDepartmentList().get(0).getCount());
        assertEquals("inactive", reply.getTenements().get(1).getStatus());
    }

    @Test
    public void vcardReplyPairsEachCardWithItsUserAndTenementFields() throws Exception {
        GetVcardsRequest reply = (GetVcardsRequest) new NewOrgProvider().parseIQ(at("<jeExtension xmlns='je:eim:org'>"
                + "<getVCard withDn='true'><user jid='bob@eim.local' version='4'/><vCard><name>Bob</name><gender>9</gender>"
                + "<mobile showMode='mask'>13800000002</mobile><sipAccount>80012</sipAccount>"
                + "<tenement id='T1'><org>Acme</org><position>Dev</position><ext><level dn='Level'>3</level></ext></tenement>"
                + "</vCard></getVCard></jeExtension>"));
        com.renlelia.qixin.service.Vcard bob = reply.getVcardList().get(0);
        assertEquals("bob@eim.local", bob.getJid());
        assertEquals("4", bob.getVersion());
        assertEquals("Bob", bob.getNickName());
        assertEquals("1", bob.getSex());
        assertEquals("13800000002", bob.getWorkCell().getPhoneNum());
        assertEquals("80012", bob.getSipAccount().getPhoneNum());
        assertEquals("Acme", bob.getTenementList().get(0).getCompanyName());
        assertEquals("3", bob.getTenementList().get(0).getExtAttrs().get(0).getValue());
    }

    /** The friend list fetched after login keeps every friend when its total, inside the items, is empty. */
    @Test
    public void friendListWithAnEmptyTotalKeepsEveryFriend() throws Exception {
        GetFriendsRequest reply = (GetFriendsRequest) new FriendProvider().parseIQ(at("<jeExtension xmlns='je:eim:friend'>"
                + "<getFriends><items><totalItems/><friend jid='bob@eim.local'/><friend jid='carol@eim.local'/></items>"
                + "</getFriends></jeExtension>"));
        assertEquals(Arrays.asList("bob@eim.local", "carol@eim.local"), reply.getFriendIds());
    }

    @Test
    public void versionReplyGivesVersionUrlTypeAndItems() throws Exception {
        VersionExtension v = (VersionExtension) new VersionExtensionProvider().parseIQ(at("<jeExtension xmlns='" + EIM
                + "version'><queryVersion><version>2.4.0</version><downloadURL>http://127.0.0.1/app.apk</downloadURL>"
                + "<extControl>force</extControl><items><item>fix a</item><item>fix b</item></items></queryVersion></jeExtension>"));
        assertEquals("2.4.0", v.getVersion());
        assertEquals("http://127.0.0.1/app.apk", v.getDownloadUrl());
        assertEquals("force", v.getUpdateType());
        assertEquals(2, v.getUpdateItems().size());
    }

    /** The shared provider forgets an earlier event's kind: an unknown event after a status change gives nothing. */
    @Test
    public void orgEventWithAnUnknownChildAfterAStatusChangeGivesNothing() throws Exception {
        OrgEventProvider provider = new OrgEventProvider();
        UserStatusChanged changed = (UserStatusChanged) provider.parseExtension(at("<jeEvent xmlns='" + EIM
                + "organization'><userStatusChanged><oldStatus>1</oldStatus><newStatus>2</newStatus></userStatusChanged></jeEvent>"));
        assertEquals("2", changed.getNewStatus());
        assertNull(provider.parseExtension(at("<jeEvent xmlns='" + EIM + "organization'><lockUser/></jeEvent>")));
    }
}
