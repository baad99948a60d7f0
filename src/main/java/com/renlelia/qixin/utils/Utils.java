/*
 * Static helpers shared across screens. Apart from the constant patterns they keep no state. The
 * XMPP part sends an IQ and blocks on a collector filtered by packet id, with a retry variant that
 * renews the id. Other groups build chat and card intents, hide and show the soft keyboard, and
 * store SBC settings. The rest search contact lists by substring, check names and server
 * addresses, and escape, mask or reshape text.
 */
package com.renlelia.qixin.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.ContactPerson;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.ui.chat.ChatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Shared helpers: blocking IQ exchange, opening chats and cards, input checks, text encoding,
 * keyboard handling and contact search.
 */
public class Utils {
    private static final String TAG = "Utils";

    /** Characters a name may not hold (checkName result 3). */
    private static final String NAME_ERR_CHARS = "<>&'\"\\/%";

    private static final Pattern HANZI = Pattern.compile("[\u4e00-\u9fa5]");
    private static final Pattern NUMERIC = Pattern.compile("[0-9]+");
    private static final Pattern URL_DOMAIN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://([^/?#]+)");
    private static final Pattern IP_V4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    /**
     * Dot-separated labels of letters, digits and inner hyphens. A single label such as
     * "localhost" matches, and no label may start or end with '-'.
     */
    private static final Pattern DOMAIN = Pattern.compile(
            "^([a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)*[a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?$");
    /** A smiley sent by another client, as the name of its text resource: [smiley_str_12]. */
    private static final Pattern SMILEY_CODE = Pattern.compile("\\[(smiley_str_[0-9]{1,2})\\]");

    // ---------------------------------------------------------------- XMPP

    /**
     * Sends iq as the given type and waits up to timeout ms for the reply with the same packet id.
     * Returns the reply (a result or an error IQ), or null on timeout or when the connection is
     * not usable.
     */
    public static IQ syncSendIQ(XMPPConnection connection, IQ iq, IQ.Type type, long timeout) {
        // A missing or disconnected connection gives null at once, the same as a timeout, so
        // callers cannot tell the two apart.
        if (connection == null || iq == null || !connection.isConnected()) {
            return null;
        }
        iq.setType(type);
        // The collector is registered before sending so a fast reply is not missed.
        PacketCollector collector = connection.createPacketCollector(
                new PacketIDFilter(iq.getPacketID()));
        IQ reply = null;
        try {
            connection.sendPacket(iq);
            // nextResult waits up to timeout ms and gives null when nothing has arrived.
            reply = (IQ) collector.nextResult(timeout);
        } catch (IllegalStateException e) {
            // Thrown when the connection drops between the check and the send.
            JeLog.e(TAG, "syncSendIQ failed: " + e.getMessage());
        } catch (ClassCastException e) {
            JeLog.e(TAG, "syncSendIQ got a non-IQ reply");
        } finally {
            // Cancel unregisters the collector on every path, so no collector is left listening on
            // the connection after the call.
            collector.cancel();
        }
        return reply;
    }

    /** As above, with Smack's packet reply timeout. */
    public static IQ syncSendIQ(XMPPConnection connection, IQ iq, IQ.Type type) {
        return syncSendIQ(connection, iq, type, SmackConfiguration.getPacketReplyTimeout());
    }

    /**
     * Sends iq up to retryCount times, each time waiting timeout ms, and returns the first reply.
     * Each try goes out under a new packet id, so a late reply to an earlier try is not mistaken
     * for the answer.
     */
    public static IQ syncSendIQWithRetry(XMPPConnection connection, IQ iq, IQ.Type type,
            int retryCount, int timeout) {
        IQ reply = null;
        // A retryCount of 0 or less sends nothing and returns null. The loop stops at the first
        // non-null reply, error IQs included, so an error answer is not retried.
        for (int i = 0; i < retryCount && reply == null; i++) {
            if (i > 0) {
                // iq is changed in place, so the caller's packet keeps the last id used.
                iq.setPacketID(org.jivesoftware.smack.packet.Packet.nextID());
                JeLog.d(TAG, "syncSendIQWithRetry, retry " + i + " " + iq.getClass().getSimpleName());
            }
            reply = syncSendIQ(connection, iq, type, timeout);
        }
        return reply;
    }

    public static int getStatusFromPresence(Presence presence) {
        return StatusType.getStatusFromPresence(presence);
    }

    // ---------------------------------------------------------------- screens

    /**
     * Opens the chat with jid, titled name; chatType as ChatActivity reads it (1 person, 2 room,
     * 4 public account).
     */
    public static void startChat(Context context, Class<ChatActivity> chatClass, String jid,
            String name, int chatType) {
        // The jid travels as the intent's data URI, and the type and title as extras.
        Intent intent = new Intent(context, chatClass);
        intent.setData(Contact.makeXmppUri(jid));
        intent.putExtra("chat_type", chatType);
        intent.putExtra("participant_name", name);
        start(context, intent);
    }

    /**
     * Sets no chat type or name, and starts directly from the activity.
     */
    public static void startChat(Activity activity, Class<ChatActivity> chatClass, String jid) {
        Intent intent = new Intent(activity, chatClass);
        intent.setData(Contact.makeXmppUri(jid));
        activity.startActivity(intent);
    }

    /** Opens a card screen for the bare jid. */
    public static void startVcard(Context context, Class<?> vcardClass, String jid) {
        Intent intent = new Intent(context, vcardClass);
        // The resource part is removed, so the card screen always gets the bare address.
        intent.putExtra("jid", StringUtils.parseBareAddress(jid));
        start(context, intent);
    }

    private static void start(Context context, Intent intent) {
        // Starting from a context that is not an activity, such as a service or the application,
        // needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Whether the top activity of this task is the named one; name is a simple or a full class
     * name.
     */
    public static boolean isTopActivity(Activity activity, String name) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the most recent, and compares only its top activity.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return false;
        }
        String top = tasks.get(0).topActivity.getClassName();
        // Suffix match after a dot: "ChatActivity" matches "a.b.ChatActivity", but "atActivity"
        // does not.
        return top.equals(name) || top.endsWith("." + name);
    }

    /** A dialog without title or frame that shows view at the bottom of the screen. */
    public static Dialog getMenuDialog(Activity activity, View view) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A view that is still inside a parent cannot be set as content, so it is detached first.
        // This lets the same menu view be reused across dialogs.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            // Set after setContentView so the window spans the full width at the bottom, as tall
            // as its content.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public static ProgressDialog showProgressDialog(Activity activity, String message) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        // Neither back nor an outside tap closes it, so the caller must dismiss the returned
        // dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /** Tells the user the soft phone needs a usable network. */
    public static void showWarnDialog(Activity activity) {
        DialogUtils.showNoSupportSipDialog(activity);
    }

    public static int getShareMsgType(Activity activity, Intent shareIntent) {
        return ShareMsgUtils.getShareMsgType(activity, shareIntent);
    }

    // ---------------------------------------------------------------- keyboard

    public static void hideKeyBoard(Context context) {
        // Only an activity has a focused view to take the window token from. Other contexts, and
        // an activity with nothing focused, are ignored.
        if (!(context instanceof Activity)) {
            return;
        }
        View focus = ((Activity) context).getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void hideInput(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void hideSoftInput(Activity activity, EditText editText) {
        hideInput(activity, editText);
    }

    public static void showKeyBoard(Activity activity, EditText editText) {
        // Focus comes first because the input method shows only for the focused view.
        // SHOW_IMPLICIT marks the request as not made directly by the user, so the system may
        // ignore it.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    // ---------------------------------------------------------------- preferences

    public static String getUsername(Activity activity) {
        return SharePrefUtils.getUsername(activity);
    }

    public static String getXMPPUser(Activity activity) {
        return SharePrefUtils.getXMPPUser(activity);
    }

    /** The user's own SIP account. */
    public static String getNtxUserFromPreference(Activity activity) {
        return PrefUtils.getSipAccountFromPreference(activity);
    }

    public static long getOutlinePhoneId(Activity activity) {
        return PrefUtils.getOutlinePhoneId(activity);
    }

    public static void saveOutlinePhoneIdToPreference(Activity activity, long id) {
        PrefUtils.saveOutlinePhoneIdToPreference(activity, id);
    }

    /**
     * Stores the SBC list the server sends: entries split by ";", each "host[:tlsPort[:tcpPort]]".
     * The hosts go to the sbc_server preference, the ports to the "hostTLS" and "hostTCP" keys
     * NativeSipPhone reads; a missing port is stored as "0", which makes NativeSipPhone skip that
     * transport.
     */
    public static void splitSbcServer(Context context, String sbcServer) {
        // Example: "a.com:5061:5060;b.com" stores sbc_server "a.com;b.com", a.comTLS "5061",
        // a.comTCP "5060", b.comTLS "0" and b.comTCP "0".
        StringBuilder hosts = new StringBuilder();
        if (!TextUtils.isEmpty(sbcServer)) {
            for (String entry : sbcServer.split(";")) {
                String[] parts = entry.trim().split(":");
                // Blank entries and entries with no host, such as ":5060", are skipped.
                if (parts[0].length() == 0) {
                    continue;
                }
                if (hosts.length() > 0) {
                    hosts.append(';');
                }
                hosts.append(parts[0]);
                PrefUtils.saveSbcPortToPreference(context, parts[0] + "TLS", parts.length > 1 ? parts[1] : "0");
                PrefUtils.saveSbcPortToPreference(context, parts[0] + "TCP", parts.length > 2 ? parts[2] : "0");
            }
        }
        // Always written, so a null or empty list clears the stored hosts. Ports stored for hosts
        // that are no longer listed are kept.
        PrefUtils.saveSbcServerToPreferece(context, hosts.toString());
    }

    // ---------------------------------------------------------------- names and contacts

    /** The nickname of jid, or its user part when no card is stored. */
    public static String getUserName(Context context, String jid) {
        // The card is looked up by bare address. The fallback parses the full jid, giving the part
        // before '@'.
        String name = VcardHelper.getHelperInstance(context).getNickNameByJid(StringUtils.parseBareAddress(jid));
        return TextUtils.isEmpty(name) ? StringUtils.parseName(jid) : name;
    }

    /**
     * Whether a room message mentions the user, i.e. holds "@" followed by the user's nickname.
     */
    public static boolean isRemind(Context context, String body, String myJid) {
        if (TextUtils.isEmpty(body) || TextUtils.isEmpty(myJid)) {
            return false;
        }
        // Matched as a substring, so a nickname that is a prefix of another also counts: "An" is
        // found in "@Anna".
        String name = VcardHelper.getHelperInstance(context).getNickNameByJid(myJid);
        return !TextUtils.isEmpty(name) && body.contains("@" + name);
    }

    /** The text for a contact or public account status. */
    public static String getStatusString(Activity activity, int status) {
        int res;
        // Any status not listed, unknown values included, shows as online.
        switch (status) {
            case StatusType.STATUS_DISCONNECT:
                res = R.string.status_offline;
                break;
            case StatusType.STATUS_UC_ONLINE:
                res = R.string.status_pc_online;
                break;
            case StatusType.STATUS_ANDROID_ONLINE:
            case StatusType.STATUS_IOS_ONLINE:
            case StatusType.STATUS_MOBILE_ONLINE:
                res = R.string.status_mobile_online;
                break;
            default:
                res = R.string.status_online;
                break;
        }
        return activity.getString(res);
    }

    /** Vcards whose name, pinyin or mobile number holds input; similarity set for sorting. */
    public static void doSearch(String input, List<Vcard> result, List<Vcard> dataSource) {
        searchVcards(input, result, dataSource);
    }

    public static void doSearchLocalContact2(String input, List<Vcard> result, List<Vcard> dataSource) {
        searchVcards(input, result, dataSource);
    }

    private static void searchVcards(String input, List<Vcard> result, List<Vcard> dataSource) {
        if (TextUtils.isEmpty(input) || dataSource == null) {
            return;
        }
        // Only the key is lower-cased. The nickname and mobile number are compared as stored, and
        // both pinyin forms are lower-cased first.
        String key = input.toLowerCase();
        for (Vcard vcard : dataSource) {
            String phone = vcard.getWorkCell() == null ? null : vcard.getWorkCell().getPhoneNum();
            // Similarity is measured against the first field that holds the key, tried in the
            // order nickname, full pinyin, short pinyin, mobile number.
            String matched = firstContaining(key, vcard.getNickName(), lower(vcard.getPinyin()),
                    lower(vcard.getShortPinyin()), phone);
            // contains, and so Vcard.equals, keeps a card out when result already has it.
            // Similarity is set on the card object itself, so every list holding that card sees
            // the new value.
            if (matched != null && !result.contains(vcard)) {
                vcard.setSimilarity(SimilarityMatch.matchDegree(key, matched));
                result.add(vcard);
            }
        }
    }

    /** Local contacts whose name or phone number holds input. */
    public static void doSearchLocalContact(String input, List<ContactPerson> result,
            List<ContactPerson> dataSource) {
        if (TextUtils.isEmpty(input) || dataSource == null) {
            return;
        }
        // The input is used as typed, with no lower-casing, and no similarity is set.
        for (ContactPerson person : dataSource) {
            if (firstContaining(input, person.getName(), person.getAuthPhone()) != null
                    && !result.contains(person)) {
                result.add(person);
            }
        }
    }

    /**
     * Vcards with a phone number that holds input. Without a bound account only mobile numbers
     * are searched.
     */
    public static void phoneSearch(String input, List<Vcard> result, List<Vcard> vcards,
            boolean isAccountBound) {
        if (TextUtils.isEmpty(input) || vcards == null) {
            return;
        }
        // Cards are added without checking whether result already holds them.
        for (Vcard vcard : vcards) {
            String matched = null;
            if (isAccountBound) {
                // The first listed number that holds the input is the one similarity is measured
                // against.
                for (PhoneNum phone : vcard.getPhoneList()) {
                    if (phone.getPhoneNum() != null && phone.getPhoneNum().contains(input)) {
                        matched = phone.getPhoneNum();
                        break;
                    }
                }
            } else if (vcard.getWorkCell() != null) {
                matched = firstContaining(input, vcard.getWorkCell().getPhoneNum());
            }
            if (matched != null) {
                vcard.setSimilarity(SimilarityMatch.matchDegree(input, matched));
                result.add(vcard);
            }
        }
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase();
    }

    /**
     * Returns the matching field rather than a flag so callers can measure similarity against it.
     * Null fields are skipped.
     */
    private static String firstContaining(String key, String... fields) {
        for (String field : fields) {
            if (field != null && field.contains(key)) {
                return field;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- checks

    /**
     * 0 when name is usable, 1 when empty, 2 when longer than maxLength, 3 when it holds a
     * character of NAME_ERR_CHARS. The length counts characters when byChar is set, otherwise as
     * countStringLength does.
     */
    public static int checkName(String name, int maxLength, boolean byChar) {
        // Checked in the order empty, length, characters: a name that is too long and also holds
        // '<' gives 2.
        if (TextUtils.isEmpty(name)) {
            return 1;
        }
        int length = byChar ? name.length() : countStringLength(name);
        if (length > maxLength) {
            return 2;
        }
        for (int i = 0; i < name.length(); i++) {
            if (NAME_ERR_CHARS.indexOf(name.charAt(i)) >= 0) {
                return 3;
            }
        }
        return 0;
    }

    /**
     * The message to show when a nickname is not acceptable, or "" when it is.
     */
    public static String isUsernameEligibility(Activity activity, String name, int maxLength) {
        // Trimmed first, so a name of only spaces counts as empty and outer spaces add no length.
        // Length uses the display count, so Chinese characters count double.
        switch (checkName(name == null ? null : name.trim(), maxLength, false)) {
            case 1:
                return activity.getString(R.string.name_empty);
            case 2:
                return activity.getString(R.string.str_team_name_too_long);
            case 3:
                return activity.getString(R.string.str_name_contain_err_char);
            default:
                return "";
        }
    }

    /** Display length: characters beyond Latin-1 (Chinese, full width) count 2, others 1. */
    public static int countStringLength(String s) {
        if (s == null) {
            return 0;
        }
        int length = 0;
        for (int i = 0; i < s.length(); i++) {
            // Example: "ab张" is 1 + 1 + 2 = 4.
            length += s.charAt(i) > 0xFF ? 2 : 1;
        }
        return length;
    }

    public static boolean containHanzi(String s) {
        // find searches anywhere, so a single character in the pattern's range inside Latin text
        // is enough.
        return s != null && HANZI.matcher(s).find();
    }

    public static boolean isNumeric(String s) {
        // The whole string must be digits 0-9: "" and "-1" are not numeric.
        return s != null && NUMERIC.matcher(s).matches();
    }

    /** True when s holds nothing but line breaks. */
    public static boolean isNewlineString(String s) {
        // Null and "" are false, "\r\n\n" is true, and " \n" is false because of the space.
        return s != null && s.length() > 0 && s.replaceAll("[\\r\\n]", "").length() == 0;
    }

    /**
     * Checks the server settings: each given address must be an IPv4 address or a host name and
     * the port a number from 1 to 65535. A bad value is named in a toast.
     */
    public static boolean validateIPAddr(Context context, String inIp, String outIp, String port) {
        String[] ips = {inIp, outIp};
        for (String ip : ips) {
            // An empty address passes, so either may be left blank. Only the first bad address is
            // reported.
            if (!TextUtils.isEmpty(ip) && !IP_V4.matcher(ip).matches() && !DOMAIN.matcher(ip).matches()) {
                Toast.makeText(context, context.getString(R.string.ip_addr) + ": " + ip,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        int portNum = -1;
        // Capping at 5 characters keeps parseInt from overflowing on long digit strings. "65536"
        // and "0" still parse and are then rejected by the range check.
        if (isNumeric(port) && port.length() <= 5) {
            portNum = Integer.parseInt(port);
        }
        if (portNum < 1 || portNum > 65535) {
            Toast.makeText(context, context.getString(R.string.port_num) + ": " + port,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- text

    /** Escapes the XML special characters of a value sent inside a packet. */
    public static String encodeEscapeString(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each character is mapped exactly once, so escapes already in s are escaped again:
            // "&lt;" becomes "&amp;lt;".
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A file name as it goes into an upload request: XML escaped. */
    public static String encodeFileNameString(String name) {
        // "a&b.txt" goes out as "a&amp;b.txt".
        return encodeEscapeString(name);
    }

    /**
     * A file name or path as it is stored and used on the device: the XML escapes a name may
     * carry from the server turned back into characters. Plain names come back unchanged.
     */
    public static String encodeFileNameString2(String name) {
        // Names without '&' skip all replacing.
        if (name == null || name.indexOf('&') < 0) {
            return name;
        }
        // &amp; is replaced last so "&amp;lt;" comes back as "&lt;" and not "<". Only these named
        // escapes and &#39; are decoded.
        return name.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&#39;", "'").replace("&amp;", "&");
    }

    /**
     * Turns the smiley codes of a smiley message ("[smiley_str_12]", the name of the smiley's text
     * resource) into the local smiley text, which the chat lists draw as images.
     */
    public static String parserSimleyMsg(Context context, String body) {
        if (TextUtils.isEmpty(body)) {
            return body;
        }
        Matcher m = SMILEY_CODE.matcher(body);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Each code is looked up by name among the app's string resources, and an unknown name
            // keeps the code text as it was. quoteReplacement stops '$' or '\\' in the text from
            // being read as group references.
            int id = context.getResources().getIdentifier(m.group(1), "string", context.getPackageName());
            String text = id != 0 ? context.getString(id) : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(text));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Strips quotes, braces, brackets and white space: {"code": 1} gives code:1. */
    public static String trimJSONString(String json) {
        if (json == null) {
            return null;
        }
        // Quotes and white space inside values go too: {"a": "b c"} gives a:bc.
        return json.replaceAll("[\\s\"{}\\[\\]]", "");
    }

    /** Never the secret itself: a fixed mask, or "null"/"" for those values. */
    public static String logPrintText(String secret) {
        if (secret == null) {
            return "null";
        }
        // The mask is always six stars, so the secret's length is not shown.
        return secret.length() == 0 ? "" : "******";
    }

    /** Masks a shown value: a long number keeps its first 3 and last 4 characters. */
    public static String getMask(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        int len = value.length();
        // Example: "12345678901" (11 characters) gives "123****8901". Values of 7 characters or
        // fewer keep only the first character, so "abc" gives "a**".
        if (len > 7) {
            return value.substring(0, 3) + stars(len - 7) + value.substring(len - 4);
        }
        return value.substring(0, 1) + stars(len - 1);
    }

    private static String stars(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append('*');
        }
        return sb.toString();
    }

    /** Pads the text of textView with spaces until it is as wide as width. */
    public static void alignmentText(TextView textView, float width, Paint paint) {
        String text = textView.getText().toString();
        StringBuilder sb = new StringBuilder(text);
        // Pads while one more space still fits, giving the widest padding not over width. Text
        // already wider is left unchanged. Widths come from the given paint, not the view's own.
        while (paint.measureText(sb.toString() + " ") <= width) {
            sb.append(' ');
        }
        textView.setText(sb.toString());
    }

    /** The host (and port) part of a URL, or "" when it has none. */
    public static String matchDomainFromURL(String url) {
        if (url == null) {
            return "";
        }
        Matcher m = URL_DOMAIN.matcher(url.trim());
        // Without a scheme there is no match, so "a.b/c" gives "".
        return m.find() ? m.group(1) : "";
    }

    /** url with the params added as an encoded query string. */
    public static String getUrlWithParams(String url, HashMap<String, String> params) {
        if (url == null || params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        // An existing query string is continued with '&'.
        char sep = url.indexOf('?') >= 0 ? '&' : '?';
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Keys are appended unencoded and null values become empty. Parameter order follows
            // the HashMap, so it is not fixed.
            sb.append(sep).append(e.getKey()).append('=');
            try {
                sb.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                sb.append(e.getValue());
            }
            sep = '&';
        }
        return sb.toString();
    }

    /**
     * A phone number reduced to its digits, without the +86 / 0086 country prefix.
     */
    public static String parsePhoneNum(String number) {
        if (number == null) {
            return "";
        }
        // Only digits and '+' are kept first so the country prefix can be recognised: "0086
        // 10-1234" becomes "0086101234" and then "101234".
        String num = number.replaceAll("[^0-9+]", "");
        if (num.startsWith("+86")) {
            num = num.substring(3);
        } else if (num.startsWith("0086")) {
            num = num.substring(4);
        }
        // Any '+' still left, such as another country's prefix, is dropped, leaving only digits.
        return num.replace("+", "");
    }

    /** The number without the outside-line call prefix the SIP settings gave, if it starts with it. */
    public static String deletePrefix(String number, Activity activity) {
        String prefix = PrefUtils.getCallPrefixFromPreferece(activity);
        // The prefix is removed only when something remains after it, so a number equal to the
        // prefix comes back whole.
        if (number != null && !TextUtils.isEmpty(prefix) && number.startsWith(prefix)
                && number.length() > prefix.length()) {
            return number.substring(prefix.length());
        }
        return number;
    }
}
