package com.renlelia.qixin.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes web addresses, e-mail addresses and phone numbers in a TextView clickable. A click goes
 * to the listener set last, with the link ("http://...", "mailto:..." or "tel:...") and the whole
 * text of the view. The spans already in the text (smileys) are kept.
 */
public class JeLinkify {

    /**
     * Digit runs of 5 to 20 characters, with optional leading '+' and inner '-' or spaces.
     */
    private static final Pattern PHONE = Pattern.compile("\\+?\\d[\\d\\- ]{3,18}\\d");

    public interface OnLinkClickListener {
        void onUrlClick(String url, String msgBody);
    }

    public static void setListener(OnLinkClickListener listener) {
        InternalURLSpan.setListener(listener);
    }

    /**
     * mask is a combination of Linkify.WEB_URLS, EMAIL_ADDRESSES and PHONE_NUMBERS.
     */
    public static boolean addLinks(TextView text, int mask) {
        CharSequence t = text.getText();
        Spannable s = t instanceof Spannable ? (Spannable) t : SpannableString.valueOf(t);
        String body = s.toString();
        List<LinkSpec> links = new ArrayList<LinkSpec>();
        if ((mask & Linkify.WEB_URLS) != 0) {
            gather(links, body, Patterns.WEB_URL, "http://");
        }
        if ((mask & Linkify.EMAIL_ADDRESSES) != 0) {
            gather(links, body, Patterns.EMAIL_ADDRESS, "mailto:");
        }
        if ((mask & Linkify.PHONE_NUMBERS) != 0) {
            gather(links, body, PHONE, "tel:");
        }
        if (links.isEmpty()) {
            return false;
        }
        for (URLSpan old : s.getSpans(0, s.length(), URLSpan.class)) {
            s.removeSpan(old);
        }
        for (InternalURLSpan old : s.getSpans(0, s.length(), InternalURLSpan.class)) {
            s.removeSpan(old);
        }
        for (LinkSpec link : links) {
            s.setSpan(new InternalURLSpan(link.url, body), link.start, link.end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (!(t instanceof Spannable)) {
            text.setText(s);
        }
        MovementMethod m = text.getMovementMethod();
        if (!(m instanceof LinkMovementMethod) && text.getLinksClickable()) {
            text.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return true;
    }

    /**
     * Adds the matches that do not overlap a link found before, or that start before it (or at
     * the same place and end later), which then gives way: the domain of an e-mail address found
     * as a web link gives way to the whole address. Web links without a scheme get "http://";
     * phone numbers lose their spaces and dashes.
     */
    private static void gather(List<LinkSpec> links, String body, Pattern pattern, String scheme) {
        Matcher m = pattern.matcher(body);
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            boolean overlaps = false;
            LinkSpec givesWay = null;
            for (LinkSpec l : links) {
                if (start < l.end && end > l.start) {
                    if (start < l.start || (start == l.start && end > l.end)) {
                        givesWay = l;
                    } else {
                        overlaps = true;
                    }
                    break;
                }
            }
            if (overlaps) {
                continue;
            }
            links.remove(givesWay);
            String found = m.group();
            String url;
            if (scheme.equals("tel:")) {
                url = scheme + found.replaceAll("[\\- ]", "");
            } else if (scheme.equals("http://") && found.toLowerCase(Locale.ENGLISH).matches("^[a-z][a-z0-9+.\\-]*://.*")) {
                url = found;
            } else {
                url = scheme + found;
            }
            LinkSpec spec = new LinkSpec();
            spec.url = url;
            spec.start = start;
            spec.end = end;
            links.add(spec);
        }
    }
}
