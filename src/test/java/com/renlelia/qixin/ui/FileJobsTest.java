/*
 * Drives the app as alice through file and picture jobs, with Peer connections on the stub server
 * acting as bob and carol. The peer side works at protocol level: offerFile and sendPicture ask
 * jeVFS for an upload address with an IQ, then PUT the bytes to the returned URL. events attaches
 * a listener that collects jeEvent extensions as they arrive, and offer picks the OfflineEvent for
 * a file name. stored reads the app's own offline-file records for bob. Peers and their event
 * listeners are created before the app logs in or acts, so no event can arrive before anything is
 * listening.
 */
package com.renlelia.qixin.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.filemanage.FileManageActivity;
import com.renlelia.qixin.imageedit.ClipImageViewActivity;
import com.renlelia.qixin.pktextension.GetVcardsRequest;
import com.renlelia.qixin.pktextension.NonTextMessageExt;
import com.renlelia.qixin.pktextension.OfflineEvent;
import com.renlelia.qixin.pktextension.OfflineRefusedEvent;
import com.renlelia.qixin.pktextension.SendFileUploadApply;
import com.renlelia.qixin.pktextension.TempFileUploadApply;
import com.renlelia.qixin.providers.OfflineFileHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.service.NonTextMessage;
import com.renlelia.qixin.service.OfflineFile;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.chat.Gallery;
import com.renlelia.qixin.ui.chat.Peer;
import com.renlelia.qixin.utils.Constant;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** File and picture jobs between the app (alice) and bob's client, through jeVFS and the file server. */
public class FileJobsTest extends ContactTest {
    /**
     * Namespace that events filters on; a jeEvent extension under any other namespace is never
     * collected.
     */
    private static final String VFS = "http://ejiahe.com/eim/filesystem";

    // ---- a file picked from the storage goes to bob

    @Test
    public void filePickedFromStorageReachesBob() throws Exception {
        Peer bob = peer("bob");
        // Registered before start, so an offer event that arrives during the job is already
        // recorded when the wait begins.
        List<PacketExtension> told = events(bob);
        String root = System.getenv("EXTERNAL_STORAGE");
        // The test needs the EXTERNAL_STORAGE environment variable and fails with this message
        // when it is unset.
        assertTrue("the device's storage (EXTERNAL_STORAGE)", root != null);
        File dir = new File(root, "Documents");
        // nanoTime makes the content differ on every run, so the fetched bytes cannot match an
        // older upload of the same name.
        byte[] data = ("plan " + System.nanoTime()).getBytes("UTF-8");
        write(new File(dir, "plan.txt"), data);
        start("alice");
        chatWith("bob");
        host.click(R.id.chat_plus_btn);
        host.click(R.id.plus_file);
        FileManageActivity files = host.waitFor(FileManageActivity.class, TIMEOUT);
        // The picker is navigated by row names: first the storage root's last path segment, then
        // Documents, then the file itself.
        open(files, new File(root).getName());
        open(files, "Documents");
        open(files, "plan.txt");
        confirm();
        host.waitFor(ChatActivity.class, TIMEOUT);
        host.waitUntil("bob told", TIMEOUT, () -> offer(told, "plan.txt") != null);
        // offer is looked up again after the wait; the bytes at the event's remote URL must equal
        // exactly what was written to storage.
        assertArrayEquals(data, bob.fetch(offer(told, "plan.txt").getRemoteurl()));
        host.waitUntil("sent", TIMEOUT, () -> {
            // Reads the first page of up to 10 records for bob's jid; the wait ends only when
            // there is exactly one record and its status is 4.
            List<OfflineFile> l = OfflineFileHelper.getHelperInstance(app).getOfflineFileList(server.jid("bob"), 10, 0);
            return l.size() == 1 && l.get(0).getStatus() == 4;
        });
    }

    // ---- an offered file refused: the sender is told

    @Test
    public void refusedOfferTellsTheSender() throws Exception {
        Peer bob = peer("bob");
        List<PacketExtension> told = events(bob);
        start("alice");
        ChatActivity chat = chatWith("bob");
        offerFile(bob, "draft.txt", "the draft".getBytes("UTF-8"));
        host.waitUntil("offer shown", TIMEOUT, () -> row(chat.mMessageListView, "draft.txt") != null);
        // Tapping the row's download button opens a choice, and pick selects the entry whose text
        // is the refuse string.
        row(chat.mMessageListView, "draft.txt").findViewById(R.id.download_file).performClick();
        pick(app.getString(R.string.refuse));
        host.waitUntil("bob told", TIMEOUT, () -> told.stream().anyMatch(e -> e instanceof OfflineRefusedEvent));
        // After the refusal has reached bob, the app's own record for the file must have status 5.
        assertEquals(5, stored("draft.txt").getStatus());
    }

    // ---- the files of a conversation: listed, one not downloaded forwarded to carol, and one deleted here and for the server's list

    @Test
    public void conversationFilesAreListedForwardedAndOneIsDeleted() throws Exception {
        Peer bob = peer("bob");
        Peer carol = peer("carol");
        List<PacketExtension> told = events(carol);
        start("alice");
        // carol speaks first so that she is in the recent contacts that pickRecent chooses from.
        carol.say("alice", "hi from carol"); // carol among the recent contacts
        offerFile(bob, "minutes.txt", "the minutes".getBytes("UTF-8"));
        // The record must exist before file management opens, otherwise the list could load
        // without the row.
        host.waitUntil("offer stored", TIMEOUT, () -> stored("minutes.txt") != null);
        chatWith("bob");
        host.click(R.id.file_management);
        FileManagementActivity fm = host.waitFor(FileManagementActivity.class, TIMEOUT);
        ListView list = (ListView) fm.findViewById(R.id.file_exchange_list);
        host.waitUntil("file listed", TIMEOUT, () -> row(list, "minutes.txt") != null);
        // The text is compared literally with the Chinese download label, not through a string
        // resource, and shows the file is still undownloaded.
        assertEquals("下载", ((TextView) row(list, "minutes.txt").findViewById(R.id.file_operation_button)).getText().toString());
        host.click(R.id.file_edit);
        // The checkbox is only shown once edit mode takes effect, so the click waits until it is
        // visible.
        host.waitUntil("checkable", TIMEOUT, () -> row(list, "minutes.txt").findViewById(R.id.file_checkBox).isShown());
        row(list, "minutes.txt").findViewById(R.id.file_checkBox).performClick();
        host.click(R.id.file_forward);
        pickRecent("Carol Wang");
        host.waitUntil("carol gets it", TIMEOUT, () -> offer(told, "minutes.txt") != null);
        // carol can fetch the same bytes even though alice never downloaded the file; the forward
        // works from the server's copy.
        assertArrayEquals("the minutes".getBytes("UTF-8"), carol.fetch(offer(told, "minutes.txt").getRemoteurl()));
        host.waitFor(FileManagementActivity.class, TIMEOUT);
        host.click(R.id.file_edit);
        host.waitUntil("checkable", TIMEOUT, () -> row(list, "minutes.txt").findViewById(R.id.file_checkBox).isShown());
        // Edit mode is entered again and the same row checked afresh, this time for deletion.
        row(list, "minutes.txt").findViewById(R.id.file_checkBox).performClick();
        // The reopened list is later compared with this count minus one rather than an absolute
        // number.
        int before = list.getAdapter().getCount(); // files from earlier tests may wait on the server for alice
        host.click(R.id.file_delete);
        host.waitUntil("deleted here", TIMEOUT, () -> stored("minutes.txt") == null);
        host.back();
        host.click(R.id.file_management);
        FileManagementActivity again = host.waitFor(FileManagementActivity.class, TIMEOUT);
        ListView listed = (ListView) again.findViewById(R.id.file_exchange_list);
        // Leaving and reopening forces a fresh listing. The adapter may be null until it loads, so
        // it is null-checked; for example, a before of 3 waits for a count of 2.
        host.waitUntil("listed without it", TIMEOUT, () -> listed.getAdapter() != null && listed.getAdapter().getCount() == before - 1);
        assertEquals(null, stored("minutes.txt"));
    }

    /** Files forwarded from the list show once each in the chat with carol, as alice's, and count no unread. */
    @Test
    public void forwardedFilesShowOnceAsTheUsers() throws Exception {
        Peer bob = peer("bob");
        Peer carol = peer("carol");
        List<PacketExtension> told = events(carol);
        start("alice");
        carol.say("alice", "hi from carol");
        String[] names = {"first.txt", "second.txt"}; // the two rows shown
        for (String name : names) {
            offerFile(bob, name, name.getBytes("UTF-8"));
        }
        // Offers are made in order, so waiting for the later one, second.txt, covers both.
        host.waitUntil("offers stored", TIMEOUT, () -> stored("second.txt") != null);
        chatWith("bob");
        host.click(R.id.file_management);
        ListView list = (ListView) host.waitFor(FileManagementActivity.class, TIMEOUT).findViewById(R.id.file_exchange_list);
        host.waitUntil("files listed", TIMEOUT, () -> row(list, "second.txt") != null);
        host.click(R.id.file_edit);
        // Waiting on one row's checkbox is enough; edit mode switches every row at once.
        host.waitUntil("checkable", TIMEOUT, () -> row(list, "first.txt").findViewById(R.id.file_checkBox).isShown());
        for (String name : names) {
            row(list, name).findViewById(R.id.file_checkBox).performClick();
        }
        String jid = server.jid("carol");
        // Baseline for carol's session, taken before forwarding, so the final check counts only
        // what this test adds.
        int unread = SessionHelper.getHelperInstance(app).getUnReadCount(jid);
        host.click(R.id.file_forward);
        pickRecent("Carol Wang");
        host.waitUntil("carol gets them", TIMEOUT, () -> Arrays.stream(names).allMatch(n -> offer(told, n) != null));
        carol.say("alice", "got them"); // after alice's own file events
        // Waiting until carol's reply is the session's last message guarantees that the app
        // processed the earlier file events first.
        host.waitUntil("carol's answer", TIMEOUT, () -> "got them".equals(SessionHelper.getHelperInstance(app).getLastMessageByJID(jid)));
        List<String> shown = new ArrayList<String>();
        // Only the two forwarded names are kept from carol's first 20 records, and each is tagged
        // when its direction is RECV_MESSAGE.
        for (OfflineFile f : OfflineFileHelper.getHelperInstance(app).getOfflineFileList(jid, 20, 0)) {
            if (Arrays.asList(names).contains(f.getFilename())) {
                shown.add(f.getFilename() + (f.getDirection() == Constant.RECV_MESSAGE ? " from carol" : ""));
            }
        }
        Collections.sort(shown);
        // After sorting, the list must be exactly first.txt then second.txt: a duplicate record or
        // a received-direction suffix would break the equality.
        assertEquals(Arrays.asList(names), shown);
        // Only carol's text adds to the unread count; the two forwarded files must add nothing.
        assertEquals(unread + 1, SessionHelper.getHelperInstance(app).getUnReadCount(jid));
    }

    // ---- a picture bob sent: opened in the browser, saved to the device, and its original shown and closed

    @Test
    public void chatPictureIsBrowsedSavedAndShownInFull() throws Exception {
        Peer bob = peer("bob");
        start("alice");
        ChatActivity chat = chatWith("bob");
        byte[] data = png();
        sendPicture(bob, "view.png", data);
        View[] thumb = new View[1];
        // The one-element array lets the lambda hand the found view out, since captured locals
        // must be effectively final.
        host.waitUntil("picture fetched and shown", TIMEOUT, () -> (thumb[0] = picture(chat.mMessageListView)) != null);
        thumb[0].performClick();
        host.step();
        ImagePagerBrowserActivity browser = host.waitFor(ImagePagerBrowserActivity.class, TIMEOUT);
        // The counter text 1/1 shows the browser opened on the single picture.
        host.waitUntil("browsed", TIMEOUT, () -> "1/1".equals(((TextView) browser.findViewById(R.id.image_browser_text)).getText().toString()));
        host.click(R.id.photo_menu);
        // The save entry sits in a popup window, reached through Robolectric's record of the
        // latest popup.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menu_save_photo).performClick();
        String saved = app.getString(R.string.save_photo_suc);
        host.waitUntil("saved", TIMEOUT, () -> lastToast() != null && lastToast().startsWith(saved));
        // The toast text is the success string followed by the saved path. Cutting off the prefix
        // gives the file, whose bytes must equal the sent PNG.
        assertArrayEquals(data, Files.readAllBytes(new File(lastToast().substring(saved.length())).toPath()));
        // sendPicture marks the picture with setHighQuality(true); the large-image button is
        // expected visible.
        assertEquals(View.VISIBLE, host.view(R.id.image_large_btn).getVisibility());
        host.click(R.id.image_large_btn);
        LargeImageBrowserActivity large = host.waitFor(LargeImageBrowserActivity.class, TIMEOUT);
        host.waitUntil("original shown", TIMEOUT, () -> ((ImageView) large.findViewById(R.id.large_image)).getDrawable() != null);
        assertEquals(View.GONE, large.findViewById(R.id.retry).getVisibility());
        host.back();
        // Back must return to the same browser instance rather than a new one.
        assertEquals(browser, host.waitFor(ImagePagerBrowserActivity.class, TIMEOUT));
    }

    // ---- a picture picked from the album, cropped in the own card's profile editor, is uploaded and shown as the own avatar

    @Test
    public void croppedAvatarIsUploadedAndShown() throws Exception {
        MainActivity main = start("alice");
        File photo = new File(System.getenv("EXTERNAL_STORAGE"), "DCIM/me.png");
        write(photo, png());
        Gallery.add(photo);
        Robolectric.setupContentProvider(Gallery.class, "media");
        main.startActivity(new Intent(main, MyNameCardActivity.class).putExtra("jid", server.jid("alice")));
        MyNameCardActivity card = host.waitFor(MyNameCardActivity.class, TIMEOUT);
        host.waitUntil("own card", TIMEOUT, () -> card.findViewById(R.id.avatarView) != null);
        host.click(R.id.tab_more);
        clickText(app.getString(R.string.namecard_edit_profile));
        EditMyProfileActivity edit = host.waitFor(EditMyProfileActivity.class, TIMEOUT);
        host.waitUntil("profile shown", TIMEOUT, () -> edit.findViewById(R.id.avatarView).hasOnClickListeners());
        // A Peer on alice's account is used to fetch uploaded bytes and to ask the server for her
        // vcard.
        Peer alice = peer("alice", false);
        // Overwritten on each pass, so after the loop it holds the second upload's URL, the one
        // the vcard must report.
        String url = null;
        // the album answers the pick (PICTURE_WITH_DATA) with a media store Uri, a file manager with a file Uri
        for (Uri picked : new Uri[] {Uri.parse("content://media/external/images/media/1"), Uri.fromFile(photo)}) {
            host.click(R.id.avatarView);
            clickSheetRow(2); // from the albums
            // The pick result is delivered straight to the editor, as if a picker had answered,
            // and step lets the editor act on it.
            shadowOf(edit).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
            host.step();
            ClipImageViewActivity clip = host.waitFor(ClipImageViewActivity.class, TIMEOUT);
            // A width of 40 matches the picture made by png, so the clip screen shows the full
            // decoded image.
            host.waitUntil("picture shown", TIMEOUT, () -> ((BitmapDrawable) ((ImageView) clip.findViewById(R.id.imageview)).getDrawable())
                    .getBitmap().getWidth() == 40);
            host.click(R.id.button_confirm);
            host.waitFor(EditMyProfileActivity.class, TIMEOUT);
            url = shadowOf(clip).getResultIntent().getStringExtra(ClipImageViewActivity.IMAGE_URL);
            // The clip result carries both the uploaded URL and a local path to the cropped file;
            // the server's bytes must equal that file's bytes.
            byte[] cropped = Files.readAllBytes(new File(shadowOf(clip).getResultIntent().getStringExtra(ClipImageViewActivity.IMAGE_RET)).toPath());
            assertArrayEquals(cropped, alice.fetch(url));
        }
        GetVcardsRequest vcard = new GetVcardsRequest();
        vcard.addJid(server.jid("alice"), "0");
        vcard.setType(IQ.Type.GET);
        // The server's vcard for alice must name the last uploaded URL as her avatar.
        assertEquals(url, ((GetVcardsRequest) alice.ask(vcard, "jeorganization")).getVcardList().get(0).getAvatarUrl());
        host.click(R.id.tab_back);
        host.waitFor(MyNameCardActivity.class, TIMEOUT);
        // The card already shown is reused; its avatar view must end up holding a bitmap.
        host.waitUntil("avatar on the own card", TIMEOUT, () -> ((ImageView) card.findViewById(R.id.avatarView)).getDrawable() instanceof BitmapDrawable);
    }

    // ---- helpers

    /** bob puts a picture on the file server and sends it in its original quality. */
    private void sendPicture(Peer bob, String name, byte[] data) throws Exception {
        TempFileUploadApply apply = new TempFileUploadApply();
        apply.seCacheType(3);
        apply.setName(name);
        apply.setFilesize(data.length);
        apply.setType(IQ.Type.GET);
        // The answer replaces the request object and carries the upload URL.
        apply = (TempFileUploadApply) bob.ask(apply, "jeVFS");
        NonTextMessageExt ext = new NonTextMessageExt();
        // The nanoTime prefix keeps the message extension's id unique on each call.
        ext.setId(System.nanoTime() + "_image");
        ext.setName(name);
        ext.setMimeType(1);
        // The PUT answers with JSON, and its downloadURL becomes the picture's source URL in the
        // message.
        ext.setSrcUrl(new JSONObject(Peer.put(apply.getUploadUrl(), data)).getString("downloadURL"));
        ext.setFileLength(data.length);
        ext.setHighQuality(true);
        Message m = new Message(server.jid("alice"), Message.Type.chat);
        m.setBody("a picture");
        m.addExtension(ext);
        // Sent as a chat message to alice over bob's raw connection, not through the app.
        bob.con.sendPacket(m);
    }

    /** The thumbnail of a fetched picture in the chat's list, or null. */
    private static View picture(ListView list) {
        // Only rows currently attached to the list are scanned, so a row scrolled out of view is
        // never found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(R.id.recevie_image);
            // Returns a thumbnail only when it is visible and tagged with a NonTextMessage whose
            // status is 2; until then the caller keeps waiting.
            if (v != null && v.isShown() && v.getTag() instanceof NonTextMessage && ((NonTextMessage) v.getTag()).getStatus() == 2) {
                return v;
            }
        }
        return null;
    }

    /** A small picture as a camera or gallery holds it. */
    private static byte[] png() throws Exception {
        // 40 by 30 pixels with one red pixel, so the image is not uniform.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        img.setRGB(3, 4, 0xff0000);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Bob offers alice a file: the upload address from jeVFS, then the bytes to the file server. */
    private void offerFile(Peer bob, String name, byte[] data) throws Exception {
        SendFileUploadApply apply = new SendFileUploadApply();
        apply.setName(name);
        apply.setFilesize(data.length);
        apply.setReceiver(server.jid("alice"));
        // Name plus nanoTime makes the digest differ on every call.
        apply.setDigest(name + System.nanoTime());
        apply.setType(IQ.Type.GET);
        // The answer replaces the request and carries the upload URL that the bytes are PUT to.
        apply = (SendFileUploadApply) bob.ask(apply, "jeVFS");
        Peer.put(apply.getUploadUrl(), data);
    }

    private OfflineFile stored(String name) {
        // Searches only the first 10 records for bob's jid; returns the first with a matching
        // name, or null.
        for (OfflineFile f : OfflineFileHelper.getHelperInstance(app).getOfflineFileList(server.jid("bob"), 10, 0)) {
            if (name.equals(f.getFilename())) {
                return f;
            }
        }
        return null;
    }

    /** The file events a peer gets from jeVFS, kept as they arrive. */
    private static List<PacketExtension> events(Peer peer) {
        // Copy-on-write because the listener adds from the connection's thread while the test
        // thread reads inside waitUntil.
        final List<PacketExtension> got = new CopyOnWriteArrayList<PacketExtension>();
        peer.con.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet p) {
                // Only Message packets reach the listener, and only a jeEvent under the VFS
                // namespace is kept.
                if (p.getExtension("jeEvent", VFS) != null) {
                    got.add(p.getExtension("jeEvent", VFS));
                }
            }
        }, new PacketTypeFilter(Message.class));
        return got;
    }

    /** The file-sent event among those got for a file of that name, or null. */
    private static OfflineEvent offer(List<PacketExtension> events, String name) {
        for (PacketExtension e : events) {
            // The first matching event wins; later events for the same name are ignored.
            if (e instanceof OfflineEvent && name.equals(((OfflineEvent) e).getName())) {
                return (OfflineEvent) e;
            }
        }
        return null;
    }

    /** Taps the row of the file list showing that name. */
    private void open(FileManageActivity files, String name) {
        final ListView list = (ListView) files.findViewById(R.id.file_list);
        final View[] row = new View[1];
        // Waits until a row showing the name appears, storing it through the array for the click.
        host.waitUntil(name + " listed", TIMEOUT, () -> (row[0] = row(list, name)) != null);
        // The item click goes through the list with the row's position, as a tap would, and step
        // lets the picker react.
        list.performItemClick(row[0], list.getPositionForView(row[0]), 0);
        host.step();
    }

    private static void write(File f, byte[] data) throws Exception {
        // Missing parent directories are created; an existing file is overwritten.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }
}
