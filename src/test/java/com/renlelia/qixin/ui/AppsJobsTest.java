/*
 * Drives the apps tab and the public-account screens from login onward on top of the two-user test
 * base. Each test logs a user in with start, waits for the stub server's data to arrive, clicks
 * through the real activities, and then checks what the web view loaded or which intent was
 * started. The helpers build on one another: appsTab waits for stored apps and accounts before it
 * shows the tab, accounts goes from that tab into the account list, and accountChat opens one
 * account's chat. Bridge tests go through noticesPageCalls, which calls the page's JavaScript
 * interface by reflection. They then read the reply from the last URL the web view loaded.
 */
package com.renlelia.qixin.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.AppHelper;
import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.chat.TwoUserTest;
import com.renlelia.qixin.ui.dialog.DateTimePickerDialog;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Public accounts, apps and web pages, from the program's start. */
public class AppsJobsTest extends TwoUserTest {

    /**
     * Expected page URLs are built from this string, so they match whichever HTTP port the stub
     * server got for this run.
     */
    private String base() {
        return "http://" + StubServer.ADDRESS + ":" + server.getHttpPort();
    }

    /** The apps tab once the login has stored the company's apps and public accounts. */
    private ExpandableListView appsTab(MainActivity main) {
        // The tab is selected only after both helpers hold data, so its list is built from stored
        // apps and accounts rather than before the login has filled them.
        host.waitUntil("apps and accounts stored", TIMEOUT,
                () -> !AppHelper.getHelperInstance(app).getAvailableApps().isEmpty()
                        && !PublicAccountHelper.getHelperInstance(app).getPublicAccountJids().isEmpty());
        // Tabs are counted from zero, so this selects the fourth tab, the one holding
        // R.id.app_list.
        main.getTabHost().getTabAt(3).select();
        final ExpandableListView list = (ExpandableListView) main.findViewById(R.id.app_list);
        // The "Notices" row showing up means the adapter has bound the app rows, and callers tap
        // that row directly.
        host.waitUntil("apps listed", TIMEOUT, () -> row(list, "Notices") != null);
        return list;
    }

    private void tap(ListView list, View row) {
        // performItemClick needs the row's adapter position, which is taken from the view itself;
        // the id argument is passed as 0.
        list.performItemClick(row, list.getPositionForView(row), 0);
        // Running queued main-looper work here lets the click's activity start or dialog happen
        // before the caller waits for it.
        host.step();
    }

    private String loaded(WebViewActivity web) {
        // The shadow keeps the last URL passed to the web view, so bridge replies that the app
        // loads as script URLs can be read from here too.
        return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** The public-account list, opened from the apps tab's broadcast row. */
    private RecyclerView accounts(String user) {
        ExpandableListView apps = appsTab(start(user));
        // The broadcast row is found by its localized resource string rather than by a hard-coded
        // label.
        tap(apps, row(apps, app.getString(R.string.top_contact_public)));
        final RecyclerView list = (RecyclerView) host.waitFor(PublicAccountActivity.class, TIMEOUT)
                .findViewById(R.id.public_account_list);
        // Two rows are expected, one for each seeded account ("Company News" and "Customer
        // Service"), so both are bound before their texts are searched.
        host.waitUntil("accounts listed", TIMEOUT, () -> list.getChildCount() == 2);
        return list;
    }

    /** Opens a public account's chat from the list. */
    private ChatActivity accountChat(RecyclerView list, String account) {
        // Every child whose texts contain the name is clicked; if none matches, the waitFor below
        // times out instead.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(account)) {
                list.getChildAt(i).performClick();
            }
        }
        final ChatActivity chat = host.waitFor(ChatActivity.class, TIMEOUT);
        // The message list field is filled in after the activity starts, so callers wait for it
        // before they read chat.mMessageListView.
        host.waitUntil("chat ready", TIMEOUT, () -> chat.mMessageListView != null);
        return chat;
    }

    /** The company's app opens with the user's OAuth identity and its "new" mark goes. */
    @Test
    public void appOpensWithTheOAuthIdentityAndIsMarkedRead() {
        MainActivity main = start("bob");
        final ExpandableListView apps = appsTab(main);
        assertTrue(texts(apps).contains("Demo Corp"));
        // This is the state before opening: the badge must show, and the final wait checks that it
        // turns GONE.
        assertEquals(View.VISIBLE, row(apps, "Notices").findViewById(R.id.new_msg).getVisibility());
        tap(apps, row(apps, "Notices"));
        WebViewActivity web = host.waitFor(WebViewActivity.class, TIMEOUT);
        // Checking for an empty identity first keeps the URL assertion from passing with an empty
        // userIdentify value.
        assertFalse(JeApplication.mIdentify.isEmpty()); // the server's client.oauth.userIdentify for bob
        assertEquals(base() + "/pages/app?app=notice&userIdentify=" + JeApplication.mIdentify, loaded(web));
        // Read state is kept per app JID, which is the app id at the jeapp subdomain of the
        // server's domain.
        host.waitUntil("read", TIMEOUT, () -> !AppHelper.getHelperInstance(app).isNew("notice@jeapp." + server.getDomain()));
        host.back();
        host.waitFor(MainActivity.class, TIMEOUT);
        // The badge is checked again on the same list object after coming back, so the row has to
        // be rebound on return.
        host.waitUntil("mark gone", TIMEOUT, () -> row(apps, "Notices").findViewById(R.id.new_msg).getVisibility() == View.GONE);
    }

    /** The broadcast row lists the company's public accounts. */
    @Test
    public void broadcastRowListsTheCompanysPublicAccounts() {
        RecyclerView list = accounts("carol");
        assertTrue(texts(list).contains("Company News"));
        assertTrue(texts(list).contains("Customer Service"));
    }

    /** The news account's chat takes input, shows a pushed article, and the article opens its page. */
    @Test
    public void pushedNewsShowsInTheAccountChatAndOpensItsPage() throws Exception {
        final ChatActivity chat = accountChat(accounts("bob"), "Company News");
        assertEquals(View.VISIBLE, chat.findViewById(R.id.container).getVisibility());
        // The stub server's admin endpoint pushes an article to the news account, with the title
        // and target URL URL-encoded as query parameters; getResponseCode is the call that
        // actually sends the POST.
        HttpURLConnection c = (HttpURLConnection) new URL(base() + "/admin/pushNews?account=news&title="
                + URLEncoder.encode("Quarterly results", "UTF-8") + "&url=" + URLEncoder.encode(base() + "/pages/q3", "UTF-8"))
                .openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        host.waitUntil("article shown", TIMEOUT, () -> row(chat.mMessageListView, "Quarterly results") != null);
        // An article message holds its own ListView of articles, and its first child is the
        // article just pushed.
        ListView articles = (ListView) row(chat.mMessageListView, "Quarterly results").findViewById(R.id.news_msg_list);
        tap(articles, articles.getChildAt(0));
        WebViewActivity web = host.waitFor(WebViewActivity.class, TIMEOUT);
        assertEquals(base() + "/pages/q3", loaded(web));
    }

    /** The account's button opens its external page; customer service's calls the hotline. */
    @Test
    public void accountButtonOpensItsPageOrCallsTheHotline() {
        accountChat(accounts("carol"), "Company News");
        // In an account chat tab_setting is the account's button; for the news account it opens
        // the push page with publicAccountId=news.
        host.click(R.id.tab_setting);
        WebViewActivity web = host.waitFor(WebViewActivity.class, TIMEOUT);
        assertEquals(base() + "/pages/publicAccountPushNewsPage?publicAccountId=news", loaded(web));
        host.back();
        // Two backs: the first leaves the web page, the second leaves the chat and lands on the
        // account list.
        host.back();
        host.waitFor(PublicAccountActivity.class, TIMEOUT);
        // The list is looked up again from the current screen instead of reusing the one accounts
        // returned earlier.
        accountChat((RecyclerView) host.view(R.id.public_account_list), "Customer Service");
        host.view(R.id.tab_setting).performClick(); // without the host's step, which would take the call intent
        // getNextStartedActivity removes and returns the oldest started intent that no one has
        // read yet.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4000000000", call.getDataString());
    }

    /** A page's bridge call picks contacts in the picker and hands them back to the page. */
    @Test
    public void pageBridgePicksContactsAndAnswersThePage() throws Exception {
        // The picker request preselects bob; its JSON goes to the page bridge as a string inside
        // the message, not as a nested object.
        JSONObject data = new JSONObject().put("type", "multiple").put("tenementId", StubServer.SEED_TENEMENT)
                .put("user", new JSONArray().put(new JSONObject().put("id", "bob")));
        WebViewActivity web = noticesPageCalls("openContact", "cb_1", data.toString());
        PickMemberActivity pick = host.waitFor(PickMemberActivity.class, TIMEOUT);
        // The picker must be started with pick_member_type 305; if the extra is missing, 0 is read
        // instead and the check fails.
        assertEquals(305, pick.getIntent().getIntExtra("pick_member_type", 0));
        host.click(R.id.pick_member_ok_btn);
        host.waitFor(WebViewActivity.class, TIMEOUT);
        // loaded can be null before any load; String.valueOf turns that into "null" so contains
        // does not throw while polling.
        host.waitUntil("page answered", TIMEOUT, () -> String.valueOf(loaded(web)).contains("_handleResponse(\"cb_1\""));
        // The reply's JSON sits inside the script as a string literal, so its quotes show up
        // backslash-escaped in the URL.
        assertTrue(loaded(web).contains("\\\"id\\\":\\\"bob\\\""));
        assertTrue(loaded(web).contains("Bob Li"));
    }

    /** A page that opens the picker with nothing preselected gets the picker, not a crash. */
    @Test
    public void pageBridgeOpensThePickerWithNoPreselectedUsers() throws Exception {
        // This request has no user array at all, so the handler has to cope with that key being
        // absent.
        JSONObject data = new JSONObject().put("type", "multiple").put("tenementId", StubServer.SEED_TENEMENT);
        noticesPageCalls("openContact", "cb_2", data.toString());
        PickMemberActivity pick = host.waitFor(PickMemberActivity.class, TIMEOUT);
        assertEquals(305, pick.getIntent().getIntExtra("pick_member_type", 0));
    }

    /** A page's date picker turned from 31 January to February answers the month's last day, not a day of March. */
    @Test
    public void pageBridgeDateTurnedToAShorterMonthAnswersItsLastDay() throws Exception {
        // The starting date is 31 January 2023 in the yyyy-MM-dd format that the reply also uses.
        JSONObject data = new JSONObject().put("type", "date").put("format", "yyyy-MM-dd").put("default", "2023-01-31");
        WebViewActivity web = noticesPageCalls("openDate", "cb_3", data.toString());
        host.waitUntil("date picker shown", TIMEOUT, () -> ShadowDialog.getLatestDialog() instanceof DateTimePickerDialog);
        Dialog picker = ShadowDialog.getLatestDialog();
        // the user types 2 into the month wheel's number and presses the keyboard's Done
        EditText month = (EditText) ((NumberPicker) picker.findViewById(R.id.month_picker)).getChildAt(0);
        month.requestFocus();
        month.setText("2");
        month.onEditorAction(EditorInfo.IME_ACTION_DONE);
        picker.findViewById(R.id.dialog_confirm).performClick();
        host.waitUntil("page answered", TIMEOUT, () -> String.valueOf(loaded(web)).contains("_handleResponse(\"cb_3\""));
        // Setting the month to 2 on 31 January gives 31 February, which a lenient calendar rolls
        // to 2023-03-03; 2023 is not a leap year, so the expected answer is 2023-02-28.
        assertTrue(loaded(web), loaded(web).contains("2023-02-28"));
    }

    /** A page's openAlbum call opens the picture picker; the picture picked there goes back to the page's callback. */
    @Test
    public void pageBridgeAlbumAnswersThePickedPicture() throws Exception {
        // openAlbum is sent with an empty data string.
        WebViewActivity web = noticesPageCalls("openAlbum", "cb_4", "");
        shadowOf(Looper.getMainLooper()).idle(); // without the host's step, which would take the picker intent
        Intent album = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, album.getAction());
        assertEquals("image/*", album.getType());
        String picked = "content://media/external/images/media/7";
        // The result goes straight to the activity with WebViewActivity's own request code, as the
        // media picker would deliver it.
        shadowOf(web).callOnActivityResult(WebViewActivity.FILECHOOSER_RESULTCODE, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(picked)));
        host.waitUntil("page answered", TIMEOUT, () -> String.valueOf(loaded(web)).contains("_handleResponse(\"cb_4\""));
        // The picked URI has to reach the callback as the second argument, quoted the way org.json
        // quotes a string.
        assertTrue(loaded(web), loaded(web).contains("_handleResponse(\"cb_4\"," + JSONObject.quote(picked) + ")"));
    }

    /**
     * Alice opens the Notices page from the Apps tab, and the page calls a bridge handler: what the page's
     * WebViewJavascriptBridge.callHandler(handlerName, data, callback) posts.
     */
    private WebViewActivity noticesPageCalls(String handlerName, String callbackId, String data) throws Exception {
        MainActivity main = start("alice");
        ExpandableListView apps = appsTab(main);
        tap(apps, row(apps, "Notices"));
        WebViewActivity web = host.waitFor(WebViewActivity.class, TIMEOUT);
        // The shadow keeps each object added with addJavascriptInterface under its name, so the
        // bridge the page would call can be fetched here.
        Object bridge = shadowOf((WebView) web.findViewById(R.id.webview)).getJavascriptInterface("WebViewJavascriptBridgeNative");
        // getMethod only finds public methods; setAccessible lets the invoke work even when the
        // bridge's class itself is not public.
        Method post = bridge.getClass().getMethod("postMessage", String.class);
        post.setAccessible(true);
        // The message has the same shape the page's callHandler posts: handlerName, callbackId and
        // data.
        post.invoke(bridge, new JSONObject().put("handlerName", handlerName).put("callbackId", callbackId)
                .put("data", data).toString());
        return web;
    }

    /** The page menu shares the link (recorded by the share stand-in), copies it and opens it in a browser. */
    @Test
    public void pageMenuSharesCopiesAndOpensTheLink() throws Exception {
        accountChat(accounts("carol"), "Company News");
        host.click(R.id.tab_setting);
        WebViewActivity web = host.waitFor(WebViewActivity.class, TIMEOUT);
        String url = loaded(web);
        UMSocialService share = UMServiceFactory.getUMSocialService("com.umeng.share");
        // Posts are counted before the share, so the check only looks at the one post this test
        // adds.
        int before = share.getPosts().size();
        host.click(R.id.tab_right_btn);
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        // The share item opens a dialog of platforms, and the step lets that dialog show before
        // the WeChat entry is clicked.
        menu.getContentView().findViewById(R.id.menu_share_photo).performClick();
        host.step();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_weixin_layout).performClick();
        List<UMSocialService.Post> posts = share.getPosts();
        assertEquals(before + 1, posts.size());
        assertEquals(SHARE_MEDIA.WEIXIN, posts.get(before).platform);
        // The content that was shared must be the page URL the web view loaded.
        assertEquals(url, posts.get(before).content);
        host.click(R.id.tab_right_btn);
        // Each menu action reopens the popup, because a click on an item closes it.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menu_copy_link).performClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clip.getPrimaryClip().getItemAt(0).getText().toString());
        host.click(R.id.tab_right_btn);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menu_open_bowser).performClick();
        // Opening in a browser must start an ACTION_VIEW intent whose data is the same URL.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(url, open.getDataString());
    }
}
