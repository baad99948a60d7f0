/*
 * Finds web addresses, then phone numbers, in a TextView's plain text. It drops any match that
 * overlaps one already kept and puts an InternalURLSpan on each of the rest. Every span carries
 * the resolved link and the whole message text.
 */
package com.renlelia.qixin.ui.widget;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Turns web addresses and phone numbers in a message into InternalURLSpans, whose clicks go to the
 * one listener set with setListener (with the link and the whole message) instead of straight to
 * the browser or dialer. The mask takes Linkify's WEB_URLS and PHONE_NUMBERS bits. Spans already
 * on the text (e.g. smileys) are kept.
 */
public class CustomLinkify {

    public interface OnLinkClickListener {
        void onUrlClick(String url, String msgBody);
    }

    /**
     * Matches with fewer digits and plus signs than this, such as a bare four-digit code, are not
     * linked.
     */
    private static final int MIN_PHONE_DIGITS = 5;

    public static void setListener(OnLinkClickListener listener) {
        InternalURLSpan.setListener(listener);
    }

    public static boolean addLinks(TextView text, int mask) {
        CharSequence source = text.getText();
        // Spans go straight onto text that is already Spannable; otherwise they go onto a copy
        // that is set back at the end.
        Spannable spannable = source instanceof Spannable
                ? (Spannable) source : SpannableString.valueOf(source);
        String body = spannable.toString();

        List<LinkSpec> links = new ArrayList<LinkSpec>();
        if ((mask & Linkify.WEB_URLS) != 0) {
            Matcher m = Patterns.WEB_URL.matcher(body);
            while (m.find()) {
                String url = m.group();
                String lower = url.toLowerCase();
                if (!lower.startsWith("http://") && !lower.startsWith("https://")
                        && !lower.startsWith("rtsp://")) {
                    url = "http://" + url;
                }
                addSpec(links, url, m.start(), m.end());
            }
        }
        if ((mask & Linkify.PHONE_NUMBERS) != 0) {
            Matcher m = Patterns.PHONE.matcher(body);
            while (m.find()) {
                String digits = Patterns.digitsAndPlusOnly(m);
                if (digits.length() >= MIN_PHONE_DIGITS) {
                    addSpec(links, "tel:" + digits, m.start(), m.end());
                }
            }
        }
        // With no links found, the TextView is left exactly as it was.
        if (links.isEmpty()) {
            return false;
        }
        for (LinkSpec link : links) {
            spannable.setSpan(new InternalURLSpan(link.url, body), link.start, link.end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (spannable != source) {
            text.setText(spannable);
        }
        MovementMethod mm = text.getMovementMethod();
        // LinkMovementMethod is what delivers clicks to the spans. It is only installed when the
        // view allows link clicks and doesn't already have it.
        if (!(mm instanceof LinkMovementMethod) && text.getLinksClickable()) {
            text.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return true;
    }

    /** Adds the link unless it overlaps one found before (web addresses win over numbers in them). */
    private static void addSpec(List<LinkSpec> links, String url, int start, int end) {
        for (LinkSpec other : links) {
            // Ranges are half-open, so [0,10) and [10,15) touch but don't overlap, and both are
            // kept.
            if (start < other.end && end > other.start) {
                return;
            }
        }
        LinkSpec spec = new LinkSpec();
        spec.url = url;
        spec.start = start;
        spec.end = end;
        links.add(spec);
    }
}
