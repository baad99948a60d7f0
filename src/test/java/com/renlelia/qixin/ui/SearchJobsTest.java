/*
 * Robolectric tests that drive alice's app through four search paths: the toolbar search, message
 * search, number search that leaves one person out, and the conference picker. Each test logs
 * alice in with start, types into a search box, then polls with host.waitUntil until a row with
 * the expected text appears before tapping it. The search helper returns only once the search
 * screen's list has an adapter, so typing can follow at once. The number-search test changes bob's
 * work telephone on the test server and sets it back in a finally block, so the change is undone
 * even when an assertion fails.
 */
package com.renlelia.qixin.ui;

import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.MessageHelper;
import com.renlelia.qixin.search.PositionSearch;
import com.renlelia.qixin.search.SearchUpshot;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.chat.Peer;
import com.renlelia.qixin.ui.chat.TwoUserTest;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Search jobs, the app being alice. */
public class SearchJobsTest extends TwoUserTest {

    /** The main screen's toolbar search, as a tap on its icon does it. */
    private UniverseSearchActivity search(MainActivity main) {
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // The toolbar's menu can still be empty right after start; waiting for an item keeps
        // getItem(0) below from failing.
        host.waitUntil("menu", TIMEOUT, () -> toolbar.getMenu().size() > 0);
        ((MenuBuilder) toolbar.getMenu()).performItemAction(toolbar.getMenu().getItem(0), 0);
        final UniverseSearchActivity s = host.waitFor(UniverseSearchActivity.class, TIMEOUT);
        // the screen builds its list and listens to the search box once it is bound to the service
        host.waitUntil("search ready", TIMEOUT, () -> ((ListView) s.findViewById(R.id.search_listview)).getAdapter() != null);
        // Returned only after the adapter is set; text typed earlier could go unheard by the
        // screen.
        return s;
    }

    private void tap(ListView list, View row) {
        // performItemClick goes through the list's item click listener, which a row's own
        // performClick would bypass; the position comes from the row view and the id is 0.
        list.performItemClick(row, list.getPositionForView(row), 0);
        // One step lets the activity start that the click asked for take place.
        host.step();
    }

    /** Typing a colleague's name lists the colleague; the hit opens the colleague's card. */
    @Test
    public void searchFindsAColleagueAndOpensTheCard() {
        search(start("alice"));
        host.typeInto(R.id.search_edit, "bob");
        final ListView list = (ListView) host.view(R.id.search_listview);
        host.waitUntil("hit", TIMEOUT, () -> row(list, "Bob Li") != null);
        tap(list, row(list, "Bob Li"));
        OfficeVcardActivity card = host.waitFor(OfficeVcardActivity.class, TIMEOUT);
        // The card knows its person only by the jid extra, so that extra shows which person the
        // hit opened.
        assertEquals(server.jid("bob"), card.getIntent().getStringExtra("jid"));
    }

    /** A word of a received message finds it in the history; the hit opens the chat at it. */
    @Test
    public void messageSearchFindsTheMessageAndOpensItsChat() throws Exception {
        Peer bob = peer("bob");
        MainActivity main = start("alice");
        final Message said = bob.say("alice", "the budget meeting moves to friday");
        // Waits until the message is stored under its packet id, so the history search below
        // cannot run before it is stored.
        host.waitUntil("stored", TIMEOUT, () -> MessageHelper.getHelperInstance(app).isMessagePacketIdExist(said.getPacketID()));
        search(main);
        host.typeInto(R.id.search_edit, "budget");
        host.click(R.id.search_msg_btn);
        host.waitFor(MsgSearchActivity.class, TIMEOUT);
        final ListView list = (ListView) host.view(R.id.search_listview);
        host.waitUntil("hit", TIMEOUT, () -> row(list, "friday") != null);
        // The hit row carries the sender's name beside the matched text.
        assertTrue(texts(row(list, "friday")).contains("Bob Li"));
        tap(list, row(list, "friday"));
        final ChatActivity chat = host.waitFor(ChatActivity.class, TIMEOUT);
        // mMessageListView is null until the chat has built its list, hence the null check inside
        // the poll.
        host.waitUntil("message shown", TIMEOUT, () -> chat.mMessageListView != null && row(chat.mMessageListView, "friday") != null);
        // The chat was opened at the hit because the intent carries that message's packet id.
        assertEquals(said.getPacketID(), chat.getIntent().getStringExtra("message_id"));
        assertEquals(server.jid("bob"), Contact.getJidFromUri(chat.getIntent().getData()));
    }

    /** A number search that leaves a person out leaves him out when his work telephone matches too. */
    @Test
    public void numberSearchLeavesTheIgnoredPersonOutOnHisTelephone() {
        start("alice");
        try {
            server.setWorkTelephone("bob", "01062220002");
            // First proves that an unfiltered search finds bob by part of his telephone, so the
            // empty result below comes from ignoreJid alone.
            host.waitUntil("bob found by his telephone", TIMEOUT, () -> jids(new PositionSearch(app, app.getContentResolver()),
                    "6222").contains(server.jid("bob")));
            PositionSearch search = new PositionSearch(app, app.getContentResolver());
            search.ignoreJid(server.jid("bob"));
            // Expects no hits at all for the key, not only that bob is missing.
            assertEquals(new ArrayList<String>(), jids(search, "6222"));
        } finally {
            server.setWorkTelephone("bob", "");
        }
    }

    private static List<String> jids(PositionSearch search, String key) {
        List<String> jids = new ArrayList<String>();
        // Collects the jid of each hit in the order find returns them.
        for (SearchUpshot hit : search.find(key)) {
            jids.add(hit.getJid());
        }
        return jids;
    }

    /** In the conference picker a name finds the colleague and a typed number is added; both count. */
    @Test
    public void pickerFindsAColleagueAndTakesATypedNumber() {
        start("alice");
        host.click(R.id.fab_main_conf);
        final PickMemberActivity pick = host.waitFor(PickMemberActivity.class, TIMEOUT);
        host.waitUntil("picker ready", TIMEOUT,
                () -> ((ListView) pick.findViewById(R.id.pick_members_search_list)).getAdapter() != null);
        TextView count = (TextView) host.view(R.id.confirm_count);
        // Before any pick the count reads one.
        assertEquals(app.getString(R.string.str_count, 1), count.getText().toString());
        // a tap on the search box opens the search panel
        host.view(R.id.pick_members_search_edit).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        host.typeInto(R.id.pick_members_search_edit, "carol");
        final ListView list = (ListView) host.view(R.id.pick_members_search_list);
        host.waitUntil("hit", TIMEOUT, () -> row(list, "Carol Wang") != null);
        row(list, "Carol Wang").performClick();
        host.step();
        // Picking carol from the search panel raises the count to two.
        assertEquals(app.getString(R.string.str_count, 2), count.getText().toString());
        host.typeInto(R.id.pick_members_search_edit, "13912345678");
        // A typed number shows the panel for adding it.
        assertEquals(View.VISIBLE, host.view(R.id.pick_members_search_add_layout).getVisibility());
        host.click(R.id.pick_members_search_add_btn);
        // Adding the number raises the count to three.
        assertEquals(app.getString(R.string.str_count, 3), count.getText().toString());
    }
}
