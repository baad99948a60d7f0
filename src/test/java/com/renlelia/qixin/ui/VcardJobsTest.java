package com.renlelia.qixin.ui;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.FriendHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.ui.account.AccountDirectLoginActivity;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.chat.Peer;
import com.renlelia.qixin.ui.dialog.SimpleNoButtonDialog;
import com.renlelia.qixin.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** vCard and profile jobs, the app being alice of the seeded Demo Corp. */
public class VcardJobsTest extends ContactTest {

    /** Opens a colleague's card the way the directory and the other screens do, once it has drawn. */
    private OfficeVcardActivity card(MainActivity main, String user) {
        Utils.startVcard(main, OfficeVcardActivity.class, server.jid(user));
        final OfficeVcardActivity card = host.waitFor(OfficeVcardActivity.class, TIMEOUT);
        host.waitUntil("card drawn", TIMEOUT, () -> card.findViewById(R.id.profile_items_layout) != null
                && texts(card.findViewById(R.id.profile_items_layout)).contains("Demo Corp"));
        return card;
    }

    /** A colleague's card shows name, English name, company, department, title and mobile. */
    @Test
    public void colleagueCardShowsTheOrgData() {
        OfficeVcardActivity card = card(start("alice"), "bob");
        assertEquals("Bob Li(Bob)", ((TextView) card.findViewById(R.id.name_text)).getText().toString());
        String items = texts(card.findViewById(R.id.profile_items_layout));
        assertTrue(items, items.contains("Development") && items.contains("Engineer") && items.contains("13800000002"));
    }

    /** The card's message button opens the chat with that person. */
    @Test
    public void cardMessageButtonOpensTheChat() {
        OfficeVcardActivity card = card(start("alice"), "bob");
        card.findViewById(R.id.namecard_bottom_left).performClick();
        host.step();
        ChatActivity chat = host.waitFor(ChatActivity.class, TIMEOUT);
        assertTrue(chat.getIntent().getDataString().contains(server.jid("bob")));
    }

    /** The card's menu asks bob to be a friend; once he accepts he is a friend, and the menu removes him again. */
    @Test
    public void cardMenuAddsAndRemovesAFriend() throws Exception {
        Peer bob = peer("bob");
        OfficeVcardActivity card = card(start("alice"), "bob");
        host.click(R.id.tab_more);
        clickText(app.getString(R.string.sub_business_friend));
        host.waitUntil("request at bob", TIMEOUT, () -> bob.got(null, "jeEvent", FRIEND) != null);
        assertOk(bob.ask(iq(FRIEND, "<acceptApply><user jid='" + server.jid("alice") + "'/></acceptApply>"), "jeorganization"));
        host.waitUntil("friends, with his name", TIMEOUT, () -> FriendHelper.getHelperInstance(app).isFriendExist(server.jid("bob"))
                && "Bob Li".equals(FriendHelper.getHelperInstance(app).getFriend(server.jid("bob")).getName()));
        host.click(R.id.tab_more);
        clickText(app.getString(R.string.delete_friend));
        clickText(app.getString(R.string.go_on));
        host.waitUntil("no friend", TIMEOUT, () -> !FriendHelper.getHelperInstance(app).isFriendExist(server.jid("bob")));
        assertTrue(card.isFinishing() || card.isDestroyed());
    }

    /** The own card shows the own data; its edit screen changes the signature, which the server keeps. */
    @Test
    public void ownCardEditsTheSignature() throws Exception {
        MainActivity main = start("alice");
        main.startActivity(new android.content.Intent(main, MyNameCardActivity.class).putExtra("jid", server.jid("alice")));
        final MyNameCardActivity mine = host.waitFor(MyNameCardActivity.class, TIMEOUT);
        host.waitUntil("own card", TIMEOUT, () -> mine.findViewById(R.id.name_text) != null
                && "Alice Zhang(Alice)".equals(((TextView) mine.findViewById(R.id.name_text)).getText().toString()));
        Peer alice = peer("alice");
        try {
            host.click(R.id.tab_more);
            clickText(app.getString(R.string.namecard_edit_profile));
            host.waitFor(EditMyProfileActivity.class, TIMEOUT);
            host.click(R.id.signature_text);
            host.waitFor(EditSignatureActivity.class, TIMEOUT);
            host.typeInto(R.id.text_edit, "Out until Monday");
            host.click(R.id.tab_back);
            host.waitFor(EditMyProfileActivity.class, TIMEOUT);
            assertEquals("Out until Monday", ((TextView) host.view(R.id.signature_text)).getText().toString());
            host.click(R.id.tab_more);
            host.waitUntil("saved and pushed back", TIMEOUT,
                    () -> "Out until Monday".equals(VcardHelper.getHelperInstance(app).getSignatrueByJid(server.jid("alice"))));
        } finally {
            alice.ask(iq(ORG, "<updateVCard><attr id='signature'></attr></updateVCard>"), "jeorganization");
        }
    }

    /** A signature over its 64-character limit is cut to the limit, typed whole or one character at a time. */
    @Test
    public void signatureIsCutAtItsLimit() throws Exception {
        MainActivity main = start("alice");
        main.startActivity(new Intent(main, EditMyProfileActivity.class));
        host.waitFor(EditMyProfileActivity.class, TIMEOUT);
        host.click(R.id.signature_text);
        host.waitFor(EditSignatureActivity.class, TIMEOUT);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 65; i++) {
            text.append('a');
        }
        host.typeInto(R.id.text_edit, text.toString());
        EditText edit = (EditText) host.view(R.id.text_edit);
        assertEquals(64, edit.length());
        edit.setSelection(edit.length());
        edit.getText().append("b");
        host.step();
        assertEquals(64, edit.length());
        assertEquals("64/64", ((TextView) host.view(R.id.text_count)).getText().toString());
    }

    /**
     * The profile's number is rebound to a free number after the code sent to it; the app asks
     * to log in again, and the new number logs in.
     */
    @Test
    public void rebindTheLoginNumber() throws Exception {
        final String number = "13800000099";
        MainActivity main = start("carol");
        try {
            main.startActivity(new Intent(main, EditMyProfileActivity.class));
            host.waitFor(EditMyProfileActivity.class, TIMEOUT);
            host.click(R.id.authphone_text);
            host.waitFor(ReBindAuthPhoneActivity.class, TIMEOUT);
            host.click(R.id.change_phonenum);
            host.typeInto(R.id.input_phone_num, number);
            host.click(R.id.get_authcode);
            host.waitUntil("code asked", TIMEOUT, () -> host.top().findViewById(R.id.verify_authcode) != null);
            host.typeInto(R.id.input_auth_code, server.authCode(number));
            host.click(R.id.verify_authcode);
            host.waitUntil("bound", TIMEOUT, () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                    && app.getString(R.string.bind_phonenum_succ).equals(
                    ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()));
            clickDialog(DialogAction.POSITIVE);
            host.waitFor(AccountDirectLoginActivity.class, TIMEOUT);
            host.typeInto(R.id.input_phone_num, number);
            host.typeInto(R.id.input_password, server.password("carol"));
            host.click(R.id.btn_login);
            waitForMain();
        } finally {
            rebind("carol", mobile("carol"));
        }
    }

    /** Binds the user's number back on the server as the app does (a code for the number, then bindAuthKey), if it moved. */
    private void rebind(String user, String mobile) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://" + StubServer.ADDRESS + ":"
                + server.getRpcHttpPort() + "/plugins/eimplugin/jsonrpc").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"id\":1,\"method\":\"utils.client.applyAuthCodeByAuthKey\",\"params\":{\"authKey\":\""
                + mobile + "\",\"type\":\"bindMobile\"}}").getBytes("UTF-8"));
        c.getInputStream().close();
        peer(user, false).ask(iq(ORG, "<bindAuthKey><newMobile>" + mobile + "</newMobile><authCode>"
                + server.authCode(mobile) + "</authCode></bindAuthKey>"), "jeorganization");
    }

    /** The department row of a card opens the person's full department path. */
    @Test
    public void departmentPathOfAPerson() {
        card(start("alice"), "bob");
        clickText("Development");
        final DepartmentInfoActivity info = host.waitFor(DepartmentInfoActivity.class, TIMEOUT);
        host.waitUntil("path", TIMEOUT, () -> texts(info.getWindow().getDecorView()).contains("Demo Corp/Development"));
    }

    /** The card's avatar opens the large avatar, drawn from the name when there is no picture. */
    @Test
    public void avatarOpensTheLargeAvatar() {
        OfficeVcardActivity card = card(start("alice"), "bob");
        card.findViewById(R.id.avatarView).performClick();
        host.step();
        final LargeAvatarActivity large = host.waitFor(LargeAvatarActivity.class, TIMEOUT);
        assertEquals(server.jid("bob"), large.getIntent().getStringExtra("jid"));
        host.waitUntil("drawn", TIMEOUT, () -> ((android.widget.ImageView) large.findViewById(R.id.photoView)).getDrawable() != null);
    }

    /** A colleague's contact dialog, shown on a plain screen (nothing in the app shows it yet), shows the same card once that screen is recreated (turned). */
    @Test
    public void contactDialogKeepsTheCardWhenItsScreenIsRecreated() {
        MainActivity main = start("alice");
        Vcard[] bob = new Vcard[1];
        host.waitUntil("bob's card stored", TIMEOUT, () -> (bob[0] = VcardHelper.getHelperInstance(app).getVcardById(server.jid("bob"))) != null);
        main.startActivity(new Intent(main, FragmentActivity.class));
        host.waitUntil("the plain screen", TIMEOUT, () -> host.top().getClass() == FragmentActivity.class);
        SimpleNoButtonDialog dialog = new SimpleNoButtonDialog();
        dialog.setVcard(bob[0]);
        dialog.show(((FragmentActivity) host.top()).getSupportFragmentManager(), "card");
        host.step();
        host.recreate();
        host.step();
        assertTrue("the recreated dialog shown", ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Bob Li", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.main_title)).getText().toString());
    }

    /**
     * A phone contact who uses no app has a card with name and number and the invitation, an SMS to that number;
     * with the company's voice gateway on, the number's softphone button calls it from the app.
     */
    @Test
    public void phoneContactCardOffersTheInvitation() {
        PeerPhone.onWifi(app);
        PhoneBook.install().add("Uncle Wu", "13912345678");
        MainActivity main = start("alice");
        contactsTab(main, R.id.tenement_list);
        host.waitUntil("entry", TIMEOUT, () -> main.findViewById(R.id.personal_contact).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.personal_contact).performClick();
        final PersonalContactActivity personal = host.waitFor(PersonalContactActivity.class, TIMEOUT);
        final ListView list = (ListView) personal.findViewById(R.id.sectionList);
        host.waitUntil("listed", TIMEOUT, () -> row(list, "Uncle Wu") != null);
        View r = row(list, "Uncle Wu");
        list.performItemClick(r, list.getPositionForView(r), 0);
        PersonalVcardActivity vcard = host.waitFor(PersonalVcardActivity.class, TIMEOUT);
        host.waitUntil("drawn", TIMEOUT, () -> vcard.findViewById(R.id.contact_phone_number) != null
                && "13912345678".equals(((TextView) vcard.findViewById(R.id.contact_phone_number)).getText().toString()));
        assertEquals("Uncle Wu", ((TextView) vcard.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, vcard.findViewById(R.id.namecard_dolayout).getVisibility());
        vcard.findViewById(R.id.recommend_qixin_layout).performClick();
        assertEquals("smsto:13912345678", shadowOf(app).getNextStartedActivity().getDataString());
        View number = row((ListView) vcard.findViewById(R.id.contact_items_list), "13912345678");
        assertEquals(View.VISIBLE, number.findViewById(R.id.softphone_call_btn).getVisibility());
        assertTrue("softphone button took no tap", number.findViewById(R.id.softphone_call_btn).performClick());
        host.step();
        assertEquals("13912345678", host.waitFor(InCallActivity.class, TIMEOUT).getIntent().getStringExtra("makecall"));
    }

    /** The customer-service account's card starts a chat with it. */
    @Test
    public void serviceCardStartsTheChat() {
        MainActivity main = start("alice");
        String jid = "customerservice@jepublic." + server.getDomain();
        main.startActivity(new android.content.Intent(main, AXinVcardActivity.class).putExtra("jid", jid));
        final AXinVcardActivity axin = host.waitFor(AXinVcardActivity.class, TIMEOUT);
        host.waitUntil("drawn", TIMEOUT, () -> axin.findViewById(R.id.send_msg_layout) != null);
        axin.findViewById(R.id.send_msg_layout).performClick();
        host.step();
        ChatActivity chat = host.waitFor(ChatActivity.class, TIMEOUT);
        assertTrue(chat.getIntent().getDataString().contains(jid));
    }
}
