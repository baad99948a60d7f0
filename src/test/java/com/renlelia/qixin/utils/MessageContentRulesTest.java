/*
 * Checks that SmileyUtils puts image spans over smiley codes in chat text without changing the
 * text, and that ShareMsgUtils gives each incoming share intent a kind code.
 */
package com.renlelia.qixin.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.renlelia.qixin.ui.widget.SmileyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** What a chat message's content turns into: smileys shown as images and shared content's kind. */
@RunWith(RobolectricTestRunner.class)
public class MessageContentRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void smileyTextsBecomeImagesAndOtherTextStaysPlain() {
        // 28 smileys in pages of 14, each page ending in the delete key
        assertEquals(30, SmileyUtils.initSmileyMap(context).size());
        CharSequence shown = SmileyUtils.parseSmileySpans(context, "hi /微笑 and /流汗!", 20);
        ImageSpan[] spans = ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        // "hi " is 3 characters, so /微笑 spans 3 to 6; "hi /微笑 and " is 11 characters, so /流汗 ends
        // at 14.
        assertEquals(3, ((Spanned) shown).getSpanStart(spans[0]));
        assertEquals(14, ((Spanned) shown).getSpanEnd(spans[1]));
        assertEquals("hi /微笑 and /流汗!", shown.toString());
        CharSequence plain = SmileyUtils.parseSmileySpans(context, "a/b", 20);
        // A slash not followed by a known code stays plain.
        assertEquals(0, ((Spanned) plain).getSpans(0, plain.length(), ImageSpan.class).length);
        // assertEquals against a String literal only passes when the result is itself a String, so
        // text with no smiley comes back as a String, not a Spanned.
        assertEquals("no smiley", SmileyUtils.parseSmileySpans(context, "no smiley", 20));
    }

    @Test
    public void sharedContentIsSortedByKind() {
        // An image share carrying EXTRA_TEXT gets 11, bare images of any subtype 22, a vCard 44
        // and other files 33; any action but ACTION_SEND, or no type at all, gives 0.
        assertEquals(11, ShareMsgUtils.getShareMsgType(context, share("image/*").putExtra(Intent.EXTRA_TEXT, "look")));
        assertEquals(22, ShareMsgUtils.getShareMsgType(context, share("image/*")));
        assertEquals(22, ShareMsgUtils.getShareMsgType(context, share("image/jpeg")));
        assertEquals(44, ShareMsgUtils.getShareMsgType(context, share("text/x-vcard")));
        assertEquals(33, ShareMsgUtils.getShareMsgType(context, share("application/pdf")));
        assertEquals(33, ShareMsgUtils.getShareMsgType(context, share("video/mp4")));
        assertEquals(0, ShareMsgUtils.getShareMsgType(context, new Intent(Intent.ACTION_VIEW, Uri.parse("file:///a")).setType("image/*")));
        assertEquals(0, ShareMsgUtils.getShareMsgType(context, new Intent(Intent.ACTION_SEND)));
    }

    private static Intent share(String type) {
        return new Intent(Intent.ACTION_SEND).setType(type);
    }
}
