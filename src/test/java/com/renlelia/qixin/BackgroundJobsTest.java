/*
 * Drives the app end to end against the in-process server for two background behaviours. The first
 * is reading an incoming SMS into the auth-code field during sign-up: the test walks the sign-up
 * screens, waits until the server has issued a code and an SMS receiver is registered, then
 * broadcasts two built SMS messages. The second is answering the admin's request for logs: the
 * test logs in, triggers the request over plain HTTP, and unpacks the archive that arrives. The
 * helpers build the SMS broadcast and make bare HTTP calls without going through the app.
 */
package com.renlelia.qixin;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.renlelia.qixin.ui.chat.TwoUserTest;
import com.renlelia.qixin.ui.WizardActivity;
import com.renlelia.qixin.ui.account.AccountInputAuthCodeActivity;
import com.renlelia.qixin.ui.account.AccountInputPhoneActivity;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Background jobs: fill the SMS code, upload the logs when the server asks. */
public class BackgroundJobsTest extends TwoUserTest {

    // ---- a new number asks for a code by SMS; the SMS with the company's signature fills it in

    @Test
    public void smsWithTheSignatureFillsTheCodeAndOthersAreIgnored() {
        // The server's issued code is looked up by this same number later in the test.
        String phone = "13900000009";
        host.launch();
        host.waitFor(WizardActivity.class, TIMEOUT);
        host.click(R.id.wizard_start);
        host.waitFor(AccountInputPhoneActivity.class, TIMEOUT);
        host.typeInto(R.id.input_phone_num, phone);
        host.click(R.id.next_step);
        // Sending the number brings up a dialog. The test waits until the latest dialog exists and
        // is showing, because the screen reacts only on a later step.
        host.waitUntil("how to verify asked", TIMEOUT, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        // This is the list of verification ways inside that dialog. Its rows can be empty at
        // first, so the next line waits for children.
        RecyclerView ways = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        host.waitUntil("ways listed", TIMEOUT, () -> ways.getChildCount() > 0);
        // Picks the first listed way, then steps the host before waiting for the code screen.
        ways.getChildAt(0).performClick();
        host.step();
        AccountInputAuthCodeActivity screen = host.waitFor(AccountInputAuthCodeActivity.class, TIMEOUT);
        // Both conditions must hold before sending: the server must have a code to compare
        // against, and an SMSCodeBroadcast receiver must be registered, or the broadcasts below
        // reach no one.
        host.waitUntil("code sent and SMS awaited", TIMEOUT, () -> server.authCode(phone) != null
                && shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof SMSCodeBroadcast));
        TextView code = (TextView) screen.findViewById(R.id.input_auth_code);
        // only the first SMS taken fills the field: the unsigned one must be passed over
        sms("Your parcel 1234 is waiting");
        // The signed message also holds another six-digit number ahead of the real code, so the
        // field matches only if the right number is taken.
        sms("[Demo] code 123456 expired; your code is " + server.authCode(phone));
        // The poll reads the field's text afresh each time and compares it with the server's code.
        host.waitUntil("code filled", TIMEOUT, () -> server.authCode(phone).equals(code.getText().toString()));
    }

    // ---- the server's admin asks for the logs: the client packs and uploads them

    @Test
    public void logsRequestedByTheServerArriveThereAsATarGz() throws Exception {
        login();
        // GET on this directory returns the name of alice's uploaded file as text, as the poll
        // below reads it.
        String dir = "http://" + StubServer.ADDRESS + ":" + server.getHttpPort() + "/logs/alice/";
        // A 200 here only means the request was accepted. The upload itself happens later on the
        // client, hence the poll.
        assertEquals(200, http("POST", "http://" + StubServer.ADDRESS + ":" + server.getHttpPort() + "/admin/uploadLogs?user=alice").code);
        // This is a one-element array so the lambda can pass the last listing back out.
        final String[] name = new String[1];
        // An empty listing or any name not ending in .tar.gz keeps the poll waiting. The limit is
        // 30000 rather than TIMEOUT, since the client has to pack and upload first.
        host.waitUntil("log uploaded", 30000, () -> {
            name[0] = http("GET", dir).text().trim();
            return name[0].endsWith(".tar.gz");
        });
        // The name doubles as the assertion message, so a failure shows what arrived.
        assertTrue(name[0], name[0].startsWith("android-pull-log-alice-"));
        Reply log = http("GET", dir + name[0]);
        // Unpacks in memory, gzip first and then tar. Only the first entry is checked: it must be
        // a non-empty .txt file with the same prefix as the archive.
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(new java.io.ByteArrayInputStream(log.body)))) {
            TarArchiveEntry entry = tar.getNextTarEntry();
            assertTrue(entry.getName(), entry.getName().startsWith("android-pull-log-alice-") && entry.getName().endsWith(".txt"));
            assertTrue(entry.getSize() > 0);
        }
    }

    // ---- helpers

    private void login() {
        start("alice");
    }

    /** Delivers an incoming SMS as the telephony service does. */
    private void sms(String text) {
        // Builds one raw PDU: a fixed header, then one byte giving the body length, then the body.
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        byte[] head = {0x00, 0x04, 0x08, (byte) 0x81, 0x01, 0x69, 0x00, 0x00, 0x00, 0x08,
            0x52, 0x10, 0x21, 0x21, 0x43, 0x65, 0x23};
        // UTF-16BE uses two bytes per character for these texts, so "abc" becomes six bytes and
        // the length byte written next is 6.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(head, 0, head.length);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        // The PDU goes out as an ordered broadcast, inside the "pdus" extra array. A null
        // permission lets any receiver registered for SMS_RECEIVED get it.
        app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()}), null);
        // The host is stepped after each message, so the unsigned message is handled before the
        // signed one is sent.
        host.step();
    }

    /**
     * Holds the status code and raw body of one HTTP exchange; text() decodes the body as UTF-8.
     */
    private static final class Reply {
        int code;
        byte[] body;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /**
     * Makes one request with no body, reads the status first, then drains the response. Error
     * statuses come back in code rather than being thrown.
     */
    private static Reply http(String method, String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        Reply r = new Reply();
        r.code = c.getResponseCode();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getInputStream throws for statuses of 400 and above, so those bodies are read from
        // getErrorStream instead. That stream can be null, in which case the loop's null check
        // leaves the body empty.
        try (InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream()) {
            byte[] buf = new byte[8192];
            // The loop stops when read returns -1 at end of stream.
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        r.body = out.toByteArray();
        return r;
    }
}
