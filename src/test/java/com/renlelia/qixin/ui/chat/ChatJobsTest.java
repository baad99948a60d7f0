/*
 * End-to-end tests of the one-to-one chat screen, in which the app logs in as one user and drives
 * its views while a second client (a Peer) sends, receives, uploads and answers requests over the
 * same server. Each test follows one path: create peers, log in, open the chat, act through views,
 * then wait on an observable result. That result is a peer's received packet, a row in the message
 * list, or an entry in the app's message, session or file stores. Waits go through host.waitUntil
 * with TIMEOUT, because delivery and storage happen asynchronously. The private helpers at the end
 * read those stores, dispatch raw touches, write files and build a small PNG shared by the image
 * tests.
 */
package com.renlelia.qixin.ui.chat;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.imageedit.CameraPhotoActivity;
import com.renlelia.qixin.multiImageSelect.activity.MultiImageSelectorActivity;
import com.renlelia.qixin.pktextension.AcceptFriendRequest;
import com.renlelia.qixin.pktextension.DeleteFriendsRequest;
import com.renlelia.qixin.pktextension.GetFriendApplyList;
import com.renlelia.qixin.pktextension.NonTextMessageExt;
import com.renlelia.qixin.pktextension.SendFileUploadApply;
import com.renlelia.qixin.pktextension.TempFileUploadApply;
import com.renlelia.qixin.providers.MessageHelper;
import com.renlelia.qixin.providers.NonTextMessageHelper;
import com.renlelia.qixin.providers.OfflineFileHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.service.FriendApply;
import com.renlelia.qixin.service.NonTextMessage;
import com.renlelia.qixin.service.OfflineFile;
import com.renlelia.qixin.service.TextMessage;
import com.renlelia.qixin.ui.ForwardMemberActivity;
import com.renlelia.qixin.ui.InCallActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.ShowTextActivity;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.PathUtils;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One-to-one chat jobs between the app (alice) and bob's client. */
public class ChatJobsTest extends TwoUserTest {
    /**
     * Namespace of the extension element named "x" that carries non-text messages; got(null, "x",
     * NONTEXT) and getExtension("x", NONTEXT) both use it to find an image or voice message by
     * element name and namespace.
     */
    private static final String NONTEXT = "non-textmessage-temp:x:non-textmessage";

    /** The conversation opens with its stored history, and an unsent text stays as a draft. */
    @Test
    public void opensWithHistoryAndKeepsTheDraft() throws Exception {
        Peer bob = peer("bob");
        loginAs("alice");
        bob.say("alice", "first words");
        bob.say("alice", "second words");
        final String bobJid = server.jid("bob");
        // The chat is opened only after the second text reaches the store, so the history the
        // screen loads at start already holds both texts.
        host.waitUntil("history stored", TIMEOUT, () -> stored(bobJid, "second words") != null);
        ChatActivity chat = chatWith("bob");
        host.waitUntil("history shown", TIMEOUT,
                () -> row(chat.mMessageListView, "first words") != null && row(chat.mMessageListView, "second words") != null);
        // Leaving with text still in the input and reopening the same conversation checks that the
        // draft is put back.
        host.typeInto(R.id.chat_message_input, "unsent words");
        host.click(R.id.tab_back);
        chatWith("bob");
        assertEquals("unsent words", ((TextView) host.view(R.id.chat_message_input)).getText().toString());
    }

    /**
     * Text typed, a letter taken back with the picker's delete key, and a smiley picked from its
     * second page, sent reach bob; the server's receipt marks it acked in the app's store.
     */
    @Test
    public void sendsTextAndStoresItAcked() throws Exception {
        final Peer bob = peer("bob");
        loginAs("alice");
        chatWith("bob");
        host.typeInto(R.id.chat_message_input, "hello bob x");
        EditText input = (EditText) host.view(R.id.chat_message_input);
        // Moves the cursor to the end so the delete key and the smiley act after the last
        // character rather than wherever typing left the caret.
        input.setSelection(input.length());
        host.click(R.id.chat_smiley_btn);
        final ViewPager pages = (ViewPager) host.view(R.id.chat_smiley_viewpager);
        pages.setCurrentItem(1);
        final View[] smiley = new View[1];
        // A pager lays its pages side by side, so the page whose left edge equals the pager's
        // width is the second one (position 1); its grid's first cell is kept once the grid has
        // laid out children.
        host.waitUntil("second page of smileys", TIMEOUT, () -> {
            for (int i = 0; i < pages.getChildCount(); i++) {
                GridView grid = (GridView) pages.getChildAt(i).findViewById(R.id.smiley_view);
                if (pages.getChildAt(i).getLeft() == pages.getWidth() && grid.getChildCount() > 0) {
                    smiley[0] = grid.getChildAt(0);
                }
            }
            return smiley[0] != null;
        });
        ((GridView) smiley[0].getParent()).getChildAt(14).performClick(); // the page's last key deletes
        smiley[0].performClick();
        // The pages hold 14 smileys plus the delete key, so the second page starts at zero-based
        // index 14, which is why smiley_str_14 is expected.
        final String text = "hello bob " + app.getString(R.string.smiley_str_14); // page 2 starts at the 15th smiley
        assertEquals(text, input.getText().toString());
        host.click(R.id.chat_sendmessage_btn);
        host.waitUntil("bob gets the text", TIMEOUT, () -> bob.got(text, null, null) != null);
        final String bobJid = server.jid("bob");
        // Send state 3 is the value this test reads as acked. stored() is called again on each
        // poll, so the wait also covers the row not being there yet. If it stayed missing, the
        // null would throw instead of timing out.
        host.waitUntil("acked", TIMEOUT, () -> stored(bobJid, text).getSendState() == 3);
        assertEquals("", ((TextView) host.view(R.id.chat_message_input)).getText().toString());
        // The session list's last message for bob must match the text that was sent.
        assertEquals(text, SessionHelper.getHelperInstance(app).getLastMessageByJID(bobJid));
    }

    /** Sending rules: only newlines are not sent; over 2000 characters is refused with a tip and the text stays. */
    @Test
    public void refusesBlankAndOverlongText() throws Exception {
        loginAs("alice");
        chatWith("carol");
        // A body of only newlines is the first case; nothing is asserted right away because the
        // only visible effect is that it is never stored.
        host.typeInto(R.id.chat_message_input, "\n\n");
        host.click(R.id.chat_sendmessage_btn);
        // 2001 characters is one past the 2000 limit, the smallest length that must be refused.
        char[] many = new char[2001];
        Arrays.fill(many, 'a');
        String tooLong = new String(many);
        host.typeInto(R.id.chat_message_input, tooLong);
        host.click(R.id.chat_sendmessage_btn);
        assertTrue(texts(ShadowToast.getLatestToast().getView()).contains(app.getString(R.string.over_limit)));
        assertEquals(tooLong, ((TextView) host.view(R.id.chat_message_input)).getText().toString());
        // Gives any send that was wrongly started 500 ms to reach the store before both bodies are
        // checked as absent.
        host.run(500);
        assertNull(stored(server.jid("carol"), "\n\n"));
        assertNull(stored(server.jid("carol"), tooLong));
    }

    /** Holding the talk button records; on release the clip goes up to the file server and to bob. */
    @Test
    public void sendsVoiceMessage() throws Exception {
        final Peer bob = peer("bob");
        loginAs("alice");
        ChatActivity chat = chatWith("bob");
        host.click(R.id.chat_voice_btn);
        View talk = host.view(R.id.chat_voice_start_btn);
        int[] at = new int[2];
        talk.getLocationInWindow(at);
        // The touch goes to the activity as a whole, so the centre of the talk button is taken in
        // window coordinates from getLocationInWindow.
        float x = at[0] + talk.getWidth() / 2f;
        float y = at[1] + talk.getHeight() / 2f;
        touch(chat, MotionEvent.ACTION_DOWN, x, y);
        // the microphone: the recorder's file gets the recorded sound
        File[] recorded = new File(Environment.getExternalStorageDirectory(), PathUtils.VOICE_SEND_PATH).listFiles();
        assertEquals(1, recorded.length);
        byte[] sound = "#!AMR\n recorded sound".getBytes("UTF-8");
        write(recorded[0], sound);
        // Holding for 1200 ms before release is what lets the clip length reach the 1000 checked
        // below.
        host.run(1200);
        touch(chat, MotionEvent.ACTION_UP, x, y);
        host.waitUntil("bob gets the voice", TIMEOUT, () -> bob.got(null, "x", NONTEXT) != null);
        NonTextMessageExt ext = (NonTextMessageExt) bob.got(null, "x", NONTEXT).getExtension("x", NONTEXT);
        // Mime type 2 is the one sendUploaded labels "_voice"; 1 is "_image".
        assertEquals(2, ext.getMimeType());
        assertTrue(ext.getVoiceLength() >= 1000);
        // The file server must return exactly the bytes written into the recorder's file.
        assertArrayEquals(sound, bob.fetch(ext.getSrcUrl()));
    }

    /** A clip too short and released over the cancel area leaves the next, normal clip to be sent. */
    @Test
    public void shortVoiceReleasedOverCancelDoesNotDropTheNextOne() throws Exception {
        final Peer bob = peer("bob");
        loginAs("alice");
        ChatActivity chat = chatWith("bob");
        host.click(R.id.chat_voice_btn);
        View talk = host.view(R.id.chat_voice_start_btn);
        int[] at = new int[2];
        talk.getLocationInWindow(at);
        float x = at[0] + talk.getWidth() / 2f;
        float y = at[1] + talk.getHeight() / 2f;
        touch(chat, MotionEvent.ACTION_DOWN, x, y);
        // One pixel above the button's top edge, where sliding the finger puts the recording into
        // its cancel state.
        touch(chat, MotionEvent.ACTION_MOVE, x, at[1] - 1);
        // One step lets the screen lay out the cancel area before its position is read.
        host.step();
        View cancel = host.view(R.id.del_recording);
        int[] off = new int[2];
        cancel.getLocationInWindow(off);
        // Released at once, over the centre of the cancel area, so the clip is both too short and
        // cancelled.
        touch(chat, MotionEvent.ACTION_UP, off[0] + cancel.getWidth() / 2f, off[1] + cancel.getHeight() / 2f);
        assertTrue(texts(ShadowToast.getLatestToast().getView()).contains(app.getString(R.string.voiceTooShort)));
        touch(chat, MotionEvent.ACTION_DOWN, x, y);
        // The first clip's file may still be in the folder, so every file there is given the
        // sound, not just one, so that whichever is sent holds data.
        for (File recorded : new File(Environment.getExternalStorageDirectory(), PathUtils.VOICE_SEND_PATH).listFiles()) {
            write(recorded, "#!AMR\n recorded sound".getBytes("UTF-8"));
        }
        // As in sendsVoiceMessage, the 1200 ms hold makes the second clip long enough to be sent.
        host.run(1200);
        touch(chat, MotionEvent.ACTION_UP, x, y);
        host.waitUntil("bob gets the voice", TIMEOUT, () -> bob.got(null, "x", NONTEXT) != null);
    }

    /** A picture picked from the gallery goes to bob as an image. */
    @Test
    public void sendsGalleryPicture() throws Exception {
        final Peer bob = peer("bob");
        loginAs("alice");
        chatWith("bob");
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/IMG_2.png");
        // The picture is placed under DCIM and registered with Gallery, which is set up as the
        // content provider for the "media" authority the image picker queries.
        write(picture, png());
        Gallery.add(picture);
        Robolectric.setupContentProvider(Gallery.class, "media");
        host.click(R.id.chat_plus_btn);
        host.click(R.id.plus_photo);
        final MultiImageSelectorActivity picker = host.waitFor(MultiImageSelectorActivity.class, TIMEOUT);
        final GridView grid = (GridView) picker.findViewById(R.id.multi_image_grid);
        // Exactly one cell means the picker has loaded the single registered picture.
        host.waitUntil("gallery shown", TIMEOUT, () -> grid.getChildCount() == 1);
        // Selecting the cell only marks it; the commit button then sends the selection.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        host.click(R.id.multi_image_commit);
        host.waitUntil("bob gets the image", TIMEOUT, () -> bob.got(null, "x", NONTEXT) != null);
        NonTextMessageExt ext = (NonTextMessageExt) bob.got(null, "x", NONTEXT).getExtension("x", NONTEXT);
        assertEquals(1, ext.getMimeType());
        // A gallery image is uploaded unchanged, so the bytes fetched from the file server equal
        // png().
        assertArrayEquals(png(), bob.fetch(ext.getSrcUrl()));
    }

    /** The latest camera picture, confirmed in the preview, goes to bob as an image. */
    @Test
    public void sendsLatestPhotoAfterPreview() throws Exception {
        final Peer bob = peer("bob");
        loginAs("alice");
        chatWith("bob");
        byte[] picture = png();
        // The camera folder holds one picture, so "the last photo" can only be this one.
        write(new File(PathUtils.CAMERA_PHOTO_PATH, "IMG_1.png"), picture);
        host.click(R.id.chat_plus_btn);
        host.click(R.id.plus_camera);
        pick(app.getString(R.string.get_the_last_photo));
        final CameraPhotoActivity preview = host.waitFor(CameraPhotoActivity.class, TIMEOUT);
        // Width 40 is png()'s width, so the preview has decoded this picture and not some
        // placeholder.
        host.waitUntil("preview shown", TIMEOUT, () -> ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.imageView))
                .getDrawable()).getBitmap().getWidth() == 40);
        host.click(R.id.button_confirm);
        host.waitUntil("bob gets the image", TIMEOUT, () -> bob.got(null, "x", NONTEXT) != null);
        NonTextMessageExt ext = (NonTextMessageExt) bob.got(null, "x", NONTEXT).getExtension("x", NONTEXT);
        assertEquals(1, ext.getMimeType());
        // Only a non-empty body is checked, unlike the gallery test, so the bytes the preview
        // sends need not equal the file's.
        assertTrue(bob.fetch(ext.getSrcUrl()).length > 0);
    }

    /** A text's actions: copy to the clipboard, show it large on a double tap, delete it. */
    @Test
    public void copiesZoomsAndDeletesAText() throws Exception {
        Peer bob = peer("bob");
        loginAs("alice");
        final ChatActivity chat = chatWith("bob");
        bob.say("alice", "keep this");
        host.waitUntil("text shown", TIMEOUT, () -> row(chat.mMessageListView, "keep this") != null);
        TextView text = (TextView) row(chat.mMessageListView, "keep this").findViewById(R.id.chat_msg_text);
        // A long press opens the message's action menu; pick chooses an entry by its label.
        text.performLongClick();
        pick(app.getString(R.string.copy));
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("keep this", clip.getPrimaryClip().getItemAt(0).getText().toString());
        // Two clicks in a row act as a double tap, which opens the text full-screen in
        // ShowTextActivity.
        text.performClick();
        text.performClick();
        ShowTextActivity big = host.waitFor(ShowTextActivity.class, TIMEOUT);
        assertEquals("keep this", ((TextView) big.findViewById(R.id.show_text)).getText().toString());
        host.back();
        host.waitFor(ChatActivity.class, TIMEOUT);
        // The row is looked up again after going back, as the list may have rebuilt its rows while
        // the chat was in the background.
        row(chat.mMessageListView, "keep this").findViewById(R.id.chat_msg_text).performLongClick();
        pick(app.getString(R.string.delete));
        host.waitUntil("deleted", TIMEOUT, () -> row(chat.mMessageListView, "keep this") == null);
        // Deletion must remove the text from the store as well as from the list.
        assertNull(stored(server.jid("bob"), "keep this"));
    }

    /** A message forwarded from the chat goes to the person picked among the recent sessions. */
    @Test
    public void forwardsATextToARecentContact() throws Exception {
        Peer bob = peer("bob");
        final Peer carol = peer("carol");
        loginAs("alice");
        // A text from carol creates her session, which is what puts her in the recent list that
        // pickRecent chooses from.
        carol.say("alice", "hi from carol");
        host.waitUntil("carol's session", TIMEOUT, () -> SessionHelper.getHelperInstance(app).isSessionExist(server.jid("carol")));
        final ChatActivity chat = chatWith("bob");
        bob.say("alice", "pass it on");
        host.waitUntil("text shown", TIMEOUT, () -> row(chat.mMessageListView, "pass it on") != null);
        row(chat.mMessageListView, "pass it on").findViewById(R.id.chat_msg_text).performLongClick();
        pick(app.getString(R.string.forward));
        pickRecent("Carol Wang");
        host.waitUntil("carol gets it", TIMEOUT, () -> carol.got("pass it on", null, null) != null);
    }

    /** A message forwarded from the chat goes to the person picked in the company's list. */
    @Test
    public void forwardsATextThroughTheCompanyList() throws Exception {
        Peer bob = peer("bob");
        final Peer carol = peer("carol");
        loginAs("alice");
        final ChatActivity chat = chatWith("bob");
        bob.say("alice", "pass it to the company");
        host.waitUntil("text shown", TIMEOUT, () -> row(chat.mMessageListView, "pass it to the company") != null);
        row(chat.mMessageListView, "pass it to the company").findViewById(R.id.chat_msg_text).performLongClick();
        pick(app.getString(R.string.forward));
        host.waitFor(ForwardMemberActivity.class, TIMEOUT);
        // The company list is filled asynchronously, so the wait covers both the list view
        // existing and the company row being bound.
        host.waitUntil("company listed", TIMEOUT, () -> host.top().findViewById(R.id.tenement_list) != null
                && row((ListView) host.view(R.id.tenement_list), "Demo Corp") != null);
        ListView teams = (ListView) host.view(R.id.tenement_list);
        View team = row(teams, "Demo Corp");
        // The click is sent to the ListView with the row's own position so the list's item-click
        // listener runs as for a real tap.
        teams.performItemClick(team, teams.getPositionForView(team), 0);
        host.step();
        final ListView members = (ListView) host.view(R.id.sectionList);
        host.waitUntil("carol listed", TIMEOUT, () -> {
            // A ListView creates rows only for what is in view, so the list is scrolled one
            // position at a time, stepping the UI each time, until carol's row exists or the list
            // is exhausted.
            for (int i = 0; row(members, "Carol Wang") == null && i < members.getCount(); i++) {
                members.setSelection(i);
                host.step();
            }
            return row(members, "Carol Wang") != null;
        });
        row(members, "Carol Wang").performClick();
        host.step();
        // Forwarding from the company list asks for confirmation before sending.
        confirm();
        host.waitUntil("carol gets it", TIMEOUT, () -> carol.got("pass it to the company", null, null) != null);
    }

    /** The call menu's app call opens the call screen dialling bob's SIP number. */
    @Test
    public void callsThePartnerByApp() throws Exception {
        loginAs("alice");
        chatWith("bob");
        // the device is on Wi-Fi, where the app calls over the network
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is installed as the active network before the call button is
        // pressed, so the app takes its network-call path.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.click(R.id.tab_call);
        // The call menu opens as a popup window, so its entry is found through the latest popup
        // rather than the activity's views.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menu_ip_call).performClick();
        host.step();
        InCallActivity call = host.waitFor(InCallActivity.class, TIMEOUT);
        // The call screen receives the number to dial in "makecall" and the partner's JID in
        // "participant".
        assertEquals("8002", call.getIntent().getStringExtra("makecall"));
        assertEquals(server.jid("bob"), call.getIntent().getStringExtra("participant"));
    }

    /** A stranger gets a friend request from the chat; once accepted, the input comes back. */
    @Test
    public void addsAStrangerAsFriend() throws Exception {
        final Peer dave = peer("dave");
        loginAs("alice");
        final ChatActivity chat = chatWith("dave");
        // Dave is not a friend yet, so the add-friend bar shows and the input area is hidden.
        assertEquals(View.VISIBLE, host.view(R.id.addfriend_text).getVisibility());
        assertEquals(View.GONE, host.view(R.id.chat_slayout_scroll).getVisibility());
        host.click(R.id.addfriend_text);
        try {
            // The bar's text changing to the waiting message shows the request has been sent.
            host.waitUntil("waiting for dave", TIMEOUT, () -> app.getString(R.string.wait_for_validate)
                    .equals(((TextView) chat.findViewById(R.id.addfriend_text)).getText().toString()));
            GetFriendApplyList asked = new GetFriendApplyList();
            // A start time far in the past returns dave's whole apply list; the newest entry, the
            // last one, must be alice's.
            asked.setStartTime("2000-01-01T00:00:00.000Z");
            asked = (GetFriendApplyList) dave.ask(asked, null);
            FriendApply apply = asked.getFriendApplyList().get(asked.getFriendApplyList().size() - 1);
            assertEquals(server.jid("alice"), apply.getFrom());
            AcceptFriendRequest yes = new AcceptFriendRequest(server.jid("alice"));
            yes.setType(IQ.Type.SET);
            // Dave accepting through the server is what makes the app show the input area again.
            dave.ask(yes, null);
            host.waitUntil("input back", TIMEOUT, () -> chat.findViewById(R.id.chat_slayout_scroll).getVisibility() == View.VISIBLE);
        } finally {
            // The friendship is removed whether the checks passed or not, so dave is again a
            // stranger to alice on the shared server.
            DeleteFriendsRequest undo = new DeleteFriendsRequest();
            undo.addUserId(server.jid("alice"));
            undo.setType(IQ.Type.SET);
            dave.ask(undo, null);
        }
    }

    /** The 1:1 settings clear the local messages, fetch them back from the server, and delete the session. */
    @Test
    public void settingsClearFetchAndDeleteSession() throws Exception {
        Peer bob = peer("bob");
        loginAs("alice");
        final ChatActivity chat = chatWith("bob");
        bob.say("alice", "keep a copy");
        host.waitUntil("text shown", TIMEOUT, () -> row(chat.mMessageListView, "keep a copy") != null);
        host.click(R.id.tab_setting);
        host.waitFor(PersonalChatSettingActivity.class, TIMEOUT);
        host.click(R.id.btn_del_message);
        // Clearing the local messages asks for confirmation first.
        confirm();
        final String bobJid = server.jid("bob");
        host.waitUntil("cleared", TIMEOUT, () -> stored(bobJid, "keep a copy") == null);
        host.click(R.id.fetch_message_layout);
        // Fetching from the server must restore the text that was cleared locally.
        host.waitUntil("fetched back", TIMEOUT, () -> stored(bobJid, "keep a copy") != null);
        host.click(R.id.btn_del_session);
        pick(app.getString(R.string.delete_session));
        // Deleting the session closes the chat and its settings and returns to the main screen.
        host.waitFor(MainActivity.class, TIMEOUT);
        host.waitUntil("session deleted", TIMEOUT, () -> !SessionHelper.getHelperInstance(app).isSessionExist(bobJid));
    }

    /** Text shared from another app goes to the contact picked. */
    @Test
    public void sharesTextFromAnotherApp() throws Exception {
        Peer bob = peer("bob");
        final Peer carol = peer("carol");
        loginAs("alice");
        carol.say("alice", "share with me");
        host.waitUntil("carol's session", TIMEOUT, () -> SessionHelper.getHelperInstance(app).isSessionExist(server.jid("carol")));
        // The share intent targets ForwardMemberActivity directly; FLAG_ACTIVITY_NEW_TASK is
        // required because it is started from the application context, not from an activity.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this")
                .setClassName(app, ForwardMemberActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(share);
        pickRecent("Carol Wang");
        host.waitUntil("carol gets it", TIMEOUT, () -> carol.got("look at this", null, null) != null);
    }

    /** A text bob sends while the chat is open shows in the list and counts no unread. */
    @Test
    public void showsLiveTextWithoutUnread() throws Exception {
        Peer bob = peer("bob");
        loginAs("alice");
        final ChatActivity chat = chatWith("bob");
        bob.say("alice", "hi alice");
        host.waitUntil("text shown", TIMEOUT, () -> row(chat.mMessageListView, "hi alice") != null);
        // The text arrived while bob's chat was open, so no unread count is kept for it.
        assertEquals(0, SessionHelper.getHelperInstance(app).getUnReadCount(server.jid("bob")));
    }

    /** A burst of texts carol sends, most within the same second, shows in bob's chat in the order sent. */
    @Test
    public void showsABurstInTheOrderSent() throws Exception {
        Peer carol = peer("carol");
        loginAs("bob");
        final ChatActivity chat = chatWith("carol");
        StringBuilder sent = new StringBuilder();
        for (int i = 1; i <= 12; i++) {
            // say returns the message sent, so its body is what carol actually sent, in sending
            // order.
            sent.append(carol.say("bob", "burst " + i).getBody()).append('\n');
        }
        // the server is shared by the tests of this run, so bob's earlier texts to carol may show too
        final StringBuilder shown = new StringBuilder();
        host.waitUntil("burst shown", TIMEOUT, () -> {
            // Rebuilt on every poll so each check reads the adapter's current order.
            shown.setLength(0);
            for (int i = 0; i < chat.mMessageListAdapter.getCount(); i++) {
                String body = ((TextMessage) chat.mMessageListAdapter.getItem(i)).getBody();
                // Only burst texts are kept, as other texts between the two users may be in the
                // list.
                if (body.startsWith("burst ")) shown.append(body).append('\n');
            }
            // Twelve lines means the whole burst is listed; an empty buffer splits into one
            // element, so it never passes early.
            return shown.toString().split("\n").length == 12;
        });
        assertEquals(sent.toString(), shown.toString());
    }

    /**
     * An image and a voice clip bob uploads and sends are fetched from the file server with the app's
     * token; his session row then reads as a voice message.
     */
    @Test
    public void receivesImageAndVoice() throws Exception {
        Peer bob = peer("bob");
        loginAs("alice");
        chatWith("bob");
        final byte[] picture = png();
        // The time in the bytes makes this clip unlike any received in earlier runs, so received()
        // can only match this one.
        final byte[] sound = ("#!AMR\n bob says " + System.nanoTime()).getBytes("UTF-8");
        // Mime 1 with cache type 3 for the picture, mime 2 with cache type 2 for the clip, as
        // sendUploaded takes them.
        sendUploaded(bob, picture, "pic.png", 1, 3);
        sendUploaded(bob, sound, "hello.amr", 2, 2);
        final String bobJid = server.jid("bob");
        host.waitUntil("image and voice fetched", TIMEOUT, () -> received(bobJid, 1, picture) && received(bobJid, 2, sound));
        host.back();
        final ListView sessions = (ListView) host.waitFor(MainActivity.class, TIMEOUT).findViewById(R.id.session_list);
        // Back on the main screen, bob's session row must show the voice label, because the clip
        // was the last message.
        host.waitUntil("voice session row", TIMEOUT, () -> "[语音]".equals(
                ((TextView) row(sessions, "Bob Li").findViewById(R.id.session_last_message)).getText().toString()));
    }

    /** bob puts the file on the file server and sends it as a non-text message of that mime type. */
    private void sendUploaded(Peer bob, byte[] data, String name, int mime, int cacheType) throws Exception {
        // The apply, answered by the server, carries the upload URL for a file of this name and
        // size.
        TempFileUploadApply apply = new TempFileUploadApply();
        apply.seCacheType(cacheType);
        apply.setName(name);
        apply.setFilesize(data.length);
        apply.setType(IQ.Type.GET);
        apply = (TempFileUploadApply) bob.ask(apply, "jeVFS");
        // The PUT response is JSON whose downloadURL is what the receiver fetches the file from.
        String url = new JSONObject(Peer.put(apply.getUploadUrl(), data)).getString("downloadURL");
        Message m = new Message(server.jid("alice"), Message.Type.chat);
        m.setBody("a non-text message");
        NonTextMessageExt ext = new NonTextMessageExt();
        // The time plus a suffix from the mime type keeps ids distinct across calls, as in
        // receivesImageAndVoice, which sends two.
        ext.setId(System.nanoTime() + (mime == 1 ? "_image" : "_voice"));
        ext.setName(name);
        ext.setMimeType(mime);
        ext.setSrcUrl(url);
        ext.setFileLength(data.length);
        // Only a voice message gets a length, 2000; an image gets 0.
        ext.setVoiceLength(mime == 2 ? 2000 : 0);
        m.addExtension(ext);
        // The message goes out on bob's connection directly, without any UI.
        bob.con.sendPacket(m);
    }

    /** Whether a received non-text message of that mime type holds these bytes on the device. */
    private boolean received(String participant, int mime, byte[] data) throws Exception {
        // Uses the same 100, 0 arguments as the other store lookups and keeps only received
        // messages of the given mime type.
        for (NonTextMessage n : NonTextMessageHelper.getHelperInstance(app).getMessageList(participant, 100, 0)) {
            File f = new File(n.getFilepath());
            // The file must exist and match byte for byte, which shows the download finished and
            // was not just queued.
            if (n.getMimeType() == mime && n.getDirection() == Constant.RECV_MESSAGE && f.isFile()
                    && Arrays.equals(data, Peer.read(new java.io.FileInputStream(f)))) {
                return true;
            }
        }
        return false;
    }

    /** A file bob offers shows as an offer; accepted, it downloads to the receive folder. */
    @Test
    public void receivesOfferedFile() throws Exception {
        Peer bob = peer("bob");
        loginAs("alice");
        final ChatActivity chat = chatWith("bob");
        byte[] data = ("the report " + System.nanoTime()).getBytes("UTF-8");
        SendFileUploadApply apply = new SendFileUploadApply();
        apply.setName("report.txt");
        apply.setFilesize(data.length);
        apply.setReceiver(server.jid("alice"));
        // The time makes the digest unique, so the offer differs from any made in an earlier run.
        apply.setDigest("report-" + System.nanoTime());
        apply.setType(IQ.Type.GET);
        apply = (SendFileUploadApply) bob.ask(apply, "jeVFS");
        // Uploading the data is what lets the server send the offer to alice; the test never sends
        // a message itself.
        Peer.put(apply.getUploadUrl(), data);
        host.waitUntil("offer shown", TIMEOUT, () -> row(chat.mMessageListView, "report.txt") != null);
        // An offered file shows in the session list as the offline-file label in square brackets.
        assertEquals("[" + app.getString(R.string.session_offline) + "]",
                SessionHelper.getHelperInstance(app).getLastMessageByJID(server.jid("bob")));
        row(chat.mMessageListView, "report.txt").findViewById(R.id.download_file).performClick();
        // The accept choice starts the download into the receive folder.
        pick(app.getString(R.string.accept));
        final String bobJid = server.jid("bob");
        host.waitUntil("file fetched", TIMEOUT, () -> {
            // Any stored offline file from bob whose bytes equal the upload counts, since the data
            // carries a unique time.
            for (OfflineFile f : OfflineFileHelper.getHelperInstance(app).getOfflineFileList(bobJid, 100, 0)) {
                if (new File(f.getFilepath()).isFile() && Arrays.equals(data, Peer.read(new java.io.FileInputStream(f.getFilepath())))) {
                    return true;
                }
            }
            return false;
        });
    }

    /** The stored text with that body in the conversation, or null. */
    private TextMessage stored(String participant, String body) {
        // Returns the first match in the list fetched with 100, 0; body must not be null, because
        // equals is called on it.
        for (TextMessage m : MessageHelper.getHelperInstance(app).getMessageList(participant, 100, 0)) {
            if (body.equals(m.getBody())) {
                return m;
            }
        }
        return null;
    }

    /**
     * Dispatches one touch to the whole activity with down time and event time both set to now and
     * meta state 0, so x and y are window coordinates.
     */
    private static void touch(ChatActivity chat, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        chat.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void write(File f, byte[] data) throws Exception {
        // Creates missing parent folders so the test can write into paths the app has not made
        // yet; an existing file is overwritten.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    /** A small picture as a camera or gallery holds it. */
    static byte[] png() throws Exception {
        // 40 by 30 pixels, the width that sendsLatestPhotoAfterPreview waits for in the preview.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 40; i++) {
            // A red diagonal; i % 30 keeps y inside the 30-pixel height, so for i = 35 the pixel
            // goes to (35, 5).
            img.setRGB(i, i % 30, 0xff0000);
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Encoded with the JVM's ImageIO, so the bytes are the same on every call and comparisons
        // with earlier calls hold.
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
