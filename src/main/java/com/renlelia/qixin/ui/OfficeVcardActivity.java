/*
 * Shows the profile card (vcard) of one contact whose JID arrives in the launching intent, and
 * offers chat, call, SMS, e-mail, copy and top-contact or friend actions on it. onCreate binds the
 * core service, and MyServiceConnection calls initOnService once that service reports it has
 * started. initOnService gets the managers, sets the layout and starts LoadVcardInfoAsyncTask,
 * typed 0 for a colleague or friend and 1 for a stranger. The task draws any copy cached in the
 * database at once and redraws when the fetched card arrives. mVcard, mJID and mCoreService are
 * shared by every click handler, and most of those handlers expect the service to be connected and
 * a card to be loaded.
 */
package com.renlelia.qixin.ui;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ShareExecutorService;
import com.renlelia.qixin.providers.ContactHelper;
import com.renlelia.qixin.providers.FriendHelper;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.ExtAttr;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Meta;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.TenementInfo;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IFriendManager;
import com.renlelia.qixin.service.aidl.ISipPhoneManager;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.chat.ChatRoomCheckAllActivity;
import com.renlelia.qixin.ui.listener.AddFriendListener;
import com.renlelia.qixin.ui.listener.DeleteFriendsListener;
import com.renlelia.qixin.ui.listener.NetworkChangedListener;
import com.renlelia.qixin.ui.task.LoadVcardTask;
import com.renlelia.qixin.ui.widget.ActionItem;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.OfficeVcardPopupWindow;
import com.renlelia.qixin.ui.widget.ProgressLayout;
import com.renlelia.qixin.ui.widget.QuickAction;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.CallMenuUtils;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.JeLinkify;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.renlelia.qixin.utils.WeakHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.util.StringUtils;

public class OfficeVcardActivity extends JeActivity implements View.OnClickListener,
        OfficeVcardPopupWindow.MenuClickListener, WeakHandler.IHandler {
    /**
     * Explicit intent for the core service, shared by all instances; its component is set once in
     * the static block below, before any bindService call.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();
    private static final String TAG = OfficeVcardActivity.class.getSimpleName();

    /**
     * Message code posted by MyAddFriendListener and handled in handleMessage. It has the same
     * value as ID_GSM_MSG, but the two are checked in different switches, so they never clash.
     */
    private static final int ADDFRIENDSUCCESS = 2;
    /**
     * Action ids given to each ActionItem and matched in showQuickAction's click switch to choose
     * copy, zoom, SMS, call or e-mail.
     */
    private static final int ID_COPY = 0;
    private static final int ID_ZOOM = 1;
    private static final int ID_GSM_MSG = 2;
    private static final int ID_GSM_CALL = 3;
    private static final int ID_EMAIL = 4;

    private CircleImageView avatarImage;
    /**
     * Rewrites the free-call button's icon, text and clickability whenever its callback fires; it
     * needs the views that initViews sets up.
     */
    private MyNetworkChangedListener mNetworkChangedListener = new MyNetworkChangedListener();
    private final ServiceConnection mServConn = new MyServiceConnection();
    /**
     * True only if bindService succeeded. Both onDestroy and handleMessage check it and reset it
     * after unbinding, so the service is unbound at most once.
     */
    private boolean mBinded = false;
    /**
     * Null until onServiceConnected runs; initOnService and most click handlers call through it
     * without checking for null.
     */
    private ICoreService mCoreService;
    /**
     * Bare JID of the shown contact, with any resource part stripped; it is used for loading,
     * subscribing, chatting, calling and friend requests.
     */
    private String mJID;
    private OfficeVcardPopupWindow menuWindow;
    /**
     * Read from the "from_room_more_member" extra; startChat uses it to choose between the
     * chat-room member screen and a one-to-one chat.
     */
    private boolean isFromRoomMoreMember;
    private ActionItem mCopyItem;
    private ActionItem mZoomItem;
    private ActionItem mGsmMsg;
    private ActionItem mGsmCall;
    private ActionItem mEmailItem;

    /**
     * Command of the last top-contact task; it is written on the task's background thread.
     */
    private String mCmdType = "";
    /**
     * Card shown on screen: a database copy set in the load task's onPreExecute, replaced by the
     * fetched card in onPostExecute, and null while neither exists.
     */
    private Vcard mVcard;
    private IVcardManager mVcardManager;
    private IXmppConnection mXmppConnection;
    private TextView mNameText;
    private ImageView mSexView;
    private TextView mSignatureText;
    private LinearLayout mVCardItemList;
    private View headView;

    private ISipPhoneManager mSipPhoneManager;
    private LinearLayout mIMLayout;
    private LinearLayout mFreeCallLayout;
    private LinearLayout mNotFriendLayout;

    private ImageView mIconBottomRight;
    private TextView mTextBottomRight;

    private ProgressLayout mProgressLayout;
    /**
     * Messages sent here are delivered to this activity's handleMessage; MyAddFriendListener uses
     * it to pass the add-friend result back.
     */
    public WeakHandler mHandler = new WeakHandler(this);

    /**
     * Passed to the popup menu as its item click handler; any click only dismisses the popup.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuWindow.dismiss();
        }
    };

    static {
        // Binds by explicit package and class name, so the intent resolves only to this app's
        // CoreService.
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
                "com.renlelia.qixin.CoreService"));
    }

    @Override
    public void handleMessage(Message msg) {
        // Dispatches on msg.what; codes other than the two cases below are ignored.
        switch (msg.what) {
            case ADDFRIENDSUCCESS:
                // Skips the dialog if the activity is finishing or no card is loaded yet, because
                // the message text needs the contact's nickname.
                if (!isFinishing() && mVcard != null) {
                    DialogUtils.showWarningDialog(
                            this,
                            String.format(
                                    getResources().getString(R.string.add_business_success2),
                                    mVcard.getNickName()), true);
                }
                break;
            case 100:
                // Code 100 unbinds the service first, if it is bound, then finishes with RESULT_OK
                // for the caller.
                if (mBinded) {
                    unbindService(mServConn);
                    mBinded = false;
                }
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

    public ICoreService getCoreService() {
        return mCoreService;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        // The bind below has no BIND_AUTO_CREATE flag, so it only connects to a service that is
        // already running. When the service is down, the welcome screen is opened instead and this
        // screen closes without building anything.
        if (!JeApplication.isCoreServiceRunning(this)) {
            Intent i = new Intent(OfficeVcardActivity.this, WelcomeActivity.class);
            OfficeVcardActivity.this.startActivity(i);
            OfficeVcardActivity.this.finish();
        } else {
            initActionBar();
            mCopyItem = new ActionItem(ID_COPY, getResources().getString(R.string.copy),
                    getResources().getDrawable(R.drawable.list_not_select));

            mZoomItem = new ActionItem(ID_ZOOM, getResources().getString(R.string.checkview),
                    getResources().getDrawable(R.drawable.list_not_select));
            mGsmMsg = new ActionItem(ID_GSM_MSG, getResources().getString(R.string.menu_msg),
                    getResources().getDrawable(R.drawable.list_not_select));
            mGsmCall = new ActionItem(ID_GSM_CALL, getResources().getString(R.string.menu_call),
                    getResources().getDrawable(R.drawable.list_not_select));
            mEmailItem = new ActionItem(ID_EMAIL, getResources().getString(R.string.send_email),
                    getResources().getDrawable(R.drawable.list_not_select));

            // Without a "jid" extra nothing is bound, so initOnService never runs and no content
            // view is ever set.
            if (getIntent().getStringExtra("jid") != null) {
                // Smack's parseBareAddress drops the resource, e.g. "user@host/phone" becomes
                // "user@host", so lookups and friend checks use a single key per contact.
                mJID = StringUtils.parseBareAddress(getIntent().getStringExtra("jid"));
                // BIND_ADJUST_WITH_ACTIVITY ties the service's priority to this activity's
                // visibility; the returned flag records whether unbinding is needed later.
                mBinded = bindService(CORE_SERVICE_INTENT, mServConn, Context.BIND_ADJUST_WITH_ACTIVITY);

                // Read only when a JID was supplied; otherwise it keeps its default of false.
                isFromRoomMoreMember = getIntent().getBooleanExtra("from_room_more_member", false);
            }
        }
    }

    @Override
    protected void initActionBar() {
        // Inflated with no parent because it is handed to the action bar as a custom view rather
        // than added to the content layout.
        headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout6, null);

        // 初始化ActionBar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(headView);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // setDisplayOptions(int) replaces every display flag, so after this call only the custom
        // view is shown, whatever the setters above enabled.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // 设置ActionBar充满屏幕宽度
        enforceCustomViewMatchActionbar(headView);

        // The back and more buttons both send their clicks to this activity's onClick, which tells
        // them apart by view id.
        headView.findViewById(R.id.tab_back).setOnClickListener(this);
        TextView mTitle = (TextView) headView.findViewById(R.id.titleText);
        mTitle.setText(R.string.detail_info);

        headView.findViewById(R.id.tab_more).setVisibility(View.VISIBLE);
        headView.findViewById(R.id.tab_more).setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) also stops onPostExecute from running, so a late result cannot redraw views
        // on a destroyed activity.
        if (mLoadVcardAsyncTask != null) {
            mLoadVcardAsyncTask.cancel(true); // no drawing on a closed screen
        }
        try {
            // Ends the presence subscription to the shown contact, guarded because the service may
            // never have connected.
            if (mCoreService != null && mCoreService.getContactManager() != null) {
                mCoreService.getContactManager().unSubscribe(mJID);
            }

            if (mNetworkChangedListener != null && mSipPhoneManager != null) {
            }
            // Removes the listener added in initOnService so the service stops calling back into a
            // dead activity.
            if (null != mFriendManager) {
                mFriendManager.removeAddFriendsListener(mAddFriendListener);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }
        // Drops the dynamically added rows together with their listeners, which refer back to this
        // activity.
        if (null != mVCardItemList) {
            mVCardItemList.removeAllViews();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Pressing back cancels any load still running and clears the field, so later checks see
        // no task; the key is then passed on to the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mLoadVcardAsyncTask != null && !mLoadVcardAsyncTask.isCancelled()) {
                JeLog.d(TAG, "cancel LoadVcardInfoAsyncTask when Back Button is pressed!");
                mLoadVcardAsyncTask.cancel(true);
                mLoadVcardAsyncTask = null;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the full card for a colleague or friend; mVcard must not be null. It can run twice
     * (once for the cached card, once for the fetched card), so the row list is cleared before
     * rows are added.
     */
    @Override
    protected void initViews() {
        mNameText = (TextView) getViewById(R.id.name_text);
        // Shows the nickname alone when the English name is null or empty, otherwise both names,
        // e.g. nickname "Li" and English name "Leo" give "Li(Leo)".
        mNameText.setText(mVcard.getEngName() == null || mVcard.getEngName().length() == 0 ? mVcard
                .getNickName() : mVcard.getNickName() + "(" + mVcard.getEngName() + ")");
        mNameText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The menu opens only when there is text to act on; returning false leaves the
                // long press unconsumed.
                if (!TextUtils.isEmpty(((TextView) v).getText())) {
                    List<ActionItem> items = new ArrayList<ActionItem>();
                    items.add(mCopyItem);
                    items.add(mZoomItem);
                    showQuickAction(v, items);
                }
                return false;
            }

        });

        getViewById(R.id.namecard_bottom_whole).setVisibility(View.GONE);

        mIMLayout = (LinearLayout) getViewById(R.id.namecard_bottom_left);
        mIMLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(OfficeVcardActivity.this, "start_session");
                // Chat opens with the bare JID; startChat finishes this screen afterwards.
                startChat(mJID);
            }
        });

        mFreeCallLayout = (LinearLayout) getViewById(R.id.namecard_bottom_right);
        mIconBottomRight = (ImageView) mFreeCallLayout
                .findViewById(R.id.namecard_bottom_right_icon);
        mIconBottomRight.setImageResource(R.drawable.icon_nacard_call_n);

        mTextBottomRight = (TextView) mFreeCallLayout
                .findViewById(R.id.namecard_bottom_right_text);
        mTextBottomRight.setText(getResources().getString(R.string.namecard_free_call));

        // The SIP account number travels as the view's tag; listenCallQixin reads it back with
        // getTag.
        mFreeCallLayout.setTag(mVcard.getSipAccount().getPhoneNum());
        mFreeCallLayout.setOnClickListener(listenCallQixin);

        avatarImage = (CircleImageView) getViewById(R.id.avatarView);
        String url = mVcard.getAvatarUrl();
        // A generated default avatar, built from the JID and nickname, is shown until or unless
        // the URL image loads.
        Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(this,
                mVcard.getJid(), mVcard.getNickName());
        GlideImageLoader.loadAvaterImage(this, avatarImage, defAvaterDrawable, url);

        mSexView = (ImageView) getViewById(R.id.sex_view);
        mSignatureText = (TextView) getViewById(R.id.signature_text);
        mSignatureText.setText(mVcard.getSignatrue());
        mSignatureText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!TextUtils.isEmpty(((TextView) v).getText())) {
                    List<ActionItem> items = new ArrayList<ActionItem>();
                    items.add(mCopyItem);
                    items.add(mZoomItem);
                    showQuickAction(v, items);
                }
                return false;
            }
        });
        // Sex "1" shows the boy icon; any other string, including empty, shows the girl icon.
        mSexView.setImageResource(mVcard.getSex().equals("1") ? R.drawable.icon_boy
                : R.drawable.icon_girl);
        avatarImage.setOnClickListener(this);
        mVCardItemList = (LinearLayout) getViewById(R.id.profile_items_layout);
        // Clearing here keeps rows from doubling when the fetched card redraws over the cached
        // one.
        mVCardItemList.removeAllViews();

        // Mobile row: category "callNum" makes it callable, type 1 makes listenGsmCall normalise
        // it as a mobile number, and the "mobile" meta entry can hide or mask it.
        showExtAttribute(getResources().getString(R.string.mycard_cell), mVcard.getWorkCell()
                .getPhoneNum(), "callNum", 1, mVcard.getMetaMap().get("mobile"));

        showEmailItem(mVcard.getCompanyEmail(), mVcard.getMetaMap().get("email"));

        // true adds each company's landline, job number, short number, extended attributes and
        // work e-mail after its department and position rows.
        buildPositionInfo(true);
        // Closing divider under the last row.
        getLayoutInflater().inflate(R.layout.divider_black_layout, mVCardItemList);

    }

    @Override
    protected void setListeners() {

    }

    /**
     * Adds an e-mail row unless its meta says "hide" or the address is empty or the literal text
     * "null". The label comes from the meta display name when one is set, and "mask" shows a
     * masked address.
     */
    private void showEmailItem(final String email, Meta meta) {
        if (meta != null && meta.getShowMode().equals("hide")) {
            return;
        }
        if (TextUtils.isEmpty(email) || email.equals("null")) {
            return;
        }
        // inflate with a non-null root attaches the divider directly to the list, so it always
        // sits above the row that is added at the end.
        getLayoutInflater().inflate(R.layout.divider_black_layout, mVCardItemList);

        View contentView = getLayoutInflater().inflate(R.layout.vcard_item, null);

        if (null != meta && !TextUtils.isEmpty(meta.getDn())) {
            ((TextView) contentView.findViewById(R.id.phone_tip)).setText(meta.getDn());
        } else {
            ((TextView) contentView.findViewById(R.id.phone_tip))
                    .setText(R.string.myvcard_email);
        }

        ImageView image = (ImageView) contentView.findViewById(R.id.oper_icon);
        image.setImageResource(R.drawable.vcard_email_selector);

        // The icon opens a mail app through a mailto: URI built from the unmasked address; if no
        // app can handle it, ActivityNotFoundException is caught and a toast is shown instead.
        contentView.findViewById(R.id.oper_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MobclickAgent.onEvent(OfficeVcardActivity.this, "SendEMail");
                try {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:" + email));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(OfficeVcardActivity.this,
                            getResources().getString(R.string.cannot_sendmail), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
        // Only the shown text is masked; the icon's handler above still uses the full address.
        if (null != meta && meta.getShowMode().equals("mask")) {
            ((TextView) contentView.findViewById(R.id.phone_number_text)).setText(Utils
                    .getMask(email));
        } else {
            ((TextView) contentView.findViewById(R.id.phone_number_text)).setText(email);
        }

        // Long press offers e-mail, copy and zoom; all three act on the text as shown.
        contentView.findViewById(R.id.phone_number_text).setOnLongClickListener(
                new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View view) {
                        if (!TextUtils.isEmpty(((TextView) view).getText())) {
                            List<ActionItem> items = new ArrayList<ActionItem>();
                            items.add(mEmailItem);
                            items.add(mCopyItem);
                            items.add(mZoomItem);
                            showQuickAction(view, items);
                        }
                        return false;
                    }
                });
        mVCardItemList.addView(contentView);

    }

    /**
     * Adds one labelled row unless hidden or empty. category "callNum" adds a call icon and
     * call/SMS menus, "url" turns web addresses into links, and any other value allows only copy
     * and zoom. phoneType is stored in the PhoneNum so that listenGsmCall can pick how to
     * normalise the number.
     */
    private void showExtAttribute(String dn, String value, final String category,
            int phoneType, Meta meta) {
        if (meta != null && meta.getShowMode().equals("hide")) {
            return;
        }
        if (TextUtils.isEmpty(value) || value.equals("null")) {
            return;
        }
        getLayoutInflater().inflate(R.layout.divider_black_layout, mVCardItemList);

        View contentView = getLayoutInflater().inflate(R.layout.vcard_item, null);

        TextView phoneText = (TextView) contentView.findViewById(R.id.phone_number_text);

        // A non-empty meta display name overrides the default label passed in dn.
        if (null != meta && !TextUtils.isEmpty(meta.getDn())) {
            ((TextView) contentView.findViewById(R.id.phone_tip)).setText(meta.getDn());
        } else {
            ((TextView) contentView.findViewById(R.id.phone_tip)).setText(dn);
        }

        if (null != meta && meta.getShowMode().equals("mask")) {
            phoneText.setText(Utils.getMask(value));
        } else {
            phoneText.setText(value);
        }

        // The isEmpty check runs first so that a null category goes to the final else branch
        // instead of calling equals on null.
        if (!TextUtils.isEmpty(category) && category.equals("callNum")) {
            ImageView operView = (ImageView) contentView.findViewById(R.id.oper_icon);
            operView.setVisibility(View.VISIBLE);
            // Wraps the raw, unmasked value and its type; the tag lets the shared listenGsmCall
            // learn which number it was clicked for.
            PhoneNum phone = new PhoneNum(value, phoneType);
            operView.setTag(phone);
            // The voice-gateway preference is read when the row is built, so a change takes effect
            // only after the rows are rebuilt.
            if (PrefUtils.getIsVoiceGatawayEnabledFromPreferece(OfficeVcardActivity.this)) {
                operView.setOnClickListener(CallMenuUtils.showCallMenuListener(
                        OfficeVcardActivity.this, mCoreService, phone.getPhoneNum(), mJID,
                        mVcard.getNickName()));
            } else {
                operView.setOnClickListener(listenGsmCall);

            }
            phoneText.setTag(phone);
            // A short tap opens the call/SMS/copy/zoom menu only when the text is non-empty; the
            // long-press version below opens it without that check.
            phoneText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(((TextView) v).getText())) {
                        List<ActionItem> items = new ArrayList<ActionItem>();
                        items.add(mGsmCall);
                        items.add(mGsmMsg);
                        items.add(mCopyItem);
                        items.add(mZoomItem);
                        showQuickAction(v, items);
                    }
                }
            });

            phoneText.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    List<ActionItem> items = new ArrayList<ActionItem>();
                    items.add(mGsmCall);
                    items.add(mGsmMsg);
                    items.add(mCopyItem);
                    items.add(mZoomItem);
                    showQuickAction(v, items);
                    return false;
                }
            });
        } else if (!TextUtils.isEmpty(category) && category.equals("url")) {
            contentView.findViewById(R.id.oper_icon).setVisibility(View.INVISIBLE);
            phoneText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    List<ActionItem> items = new ArrayList<ActionItem>();
                    items.add(mCopyItem);
                    items.add(mZoomItem);
                    showQuickAction(v, items);
                    return false;
                }
            });
            // Links are added only with no meta or show mode "show", so a masked URL stays plain
            // text.
            if (null == meta || meta.getShowMode().equals("show")) {
                JeLinkify.addLinks(phoneText, Linkify.WEB_URLS);
                // The listener is set through JeLinkify rather than on the view; a link click
                // opens the URL in the in-app WebViewActivity.
                JeLinkify.setListener(new JeLinkify.OnLinkClickListener() {
                    @Override
                    public void onUrlClick(String url, String msgBody) {
                        Intent intent = new Intent(OfficeVcardActivity.this, WebViewActivity.class);
                        intent.putExtra("url", url);
                        ActivityUtils.showActivity(OfficeVcardActivity.this, intent);
                    }
                });
            }
        } else {
            contentView.findViewById(R.id.oper_icon).setVisibility(View.INVISIBLE);

            phoneText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    List<ActionItem> items = new ArrayList<ActionItem>();
                    items.add(mCopyItem);
                    items.add(mZoomItem);
                    showQuickAction(v, items);
                    return false;
                }
            });
        }
        mVCardItemList.addView(contentView);
    }

    /**
     * Builds the reduced card for a stranger: name, avatar, signature, sex and
     * company/department/position rows, with no phone, e-mail or extended attributes. It then
     * shows the not-friend panel in place of the action layout. Like initViews it clears the list
     * first, because it can run twice.
     */
    private void initNotFriendView() {
        mVCardItemList = (LinearLayout) getViewById(R.id.profile_items_layout);
        mVCardItemList.removeAllViews();

        mNameText = (TextView) getViewById(R.id.name_text);
        mNameText.setText(mVcard.getEngName() == null || mVcard.getEngName().length() == 0 ? mVcard
                .getNickName() : mVcard.getNickName() + "(" + mVcard.getEngName() + ")");
        mNameText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!TextUtils.isEmpty(((TextView) v).getText())) {
                    List<ActionItem> items = new ArrayList<ActionItem>();
                    items.add(mCopyItem);
                    items.add(mZoomItem);
                    showQuickAction(v, items);
                }
                return false;
            }
        });

        avatarImage = (CircleImageView) getViewById(R.id.avatarView);
        String url = mVcard.getAvatarUrl();
        Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(this,
                mVcard.getJid(), mVcard.getNickName());
        GlideImageLoader.loadAvaterImage(this, avatarImage, defAvaterDrawable, url);
        mSexView = (ImageView) getViewById(R.id.sex_view);
        mSignatureText = (TextView) getViewById(R.id.signature_text);
        mSignatureText.setText(mVcard.getSignatrue());
        mSignatureText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!TextUtils.isEmpty(((TextView) v).getText())) {
                    List<ActionItem> items = new ArrayList<ActionItem>();
                    items.add(mCopyItem);
                    items.add(mZoomItem);
                    showQuickAction(v, items);
                }
                return false;
            }
        });

        mSexView.setImageResource(mVcard.getSex().equals("1") ? R.drawable.icon_boy
                : R.drawable.icon_girl);
        avatarImage.setOnClickListener(this);

        // false leaves out every phone, job number, extended attribute and e-mail row for
        // companies.
        buildPositionInfo(false);

        getLayoutInflater().inflate(R.layout.divider_black_layout, mVCardItemList);
        mNotFriendLayout = (LinearLayout) getViewById(R.id.notfriend_layout);
        getViewById(R.id.namecard_dolayout).setVisibility(View.GONE);
        mNotFriendLayout.setVisibility(View.VISIBLE);

    }

    /**
     * For each tenement entry of mVcard it appends a company row, then department and position
     * rows when they are non-empty, and, when isExtShow is true, the contact rows of that company.
     * Every row is preceded by its own divider. An empty tenement list adds nothing.
     */
    private void buildPositionInfo(boolean isExtShow) {
        // The list is made visible again in case the layout starts with it hidden.
        if (mVCardItemList.getVisibility() == View.GONE) {
            mVCardItemList.setVisibility(View.VISIBLE);
        }
        List<TenementInfo> titles = mVcard.getTenementList();

        for (final TenementInfo title : titles) {
            // 公司
            getLayoutInflater().inflate(R.layout.divider_black_layout, mVCardItemList);
            ViewGroup companyView = (ViewGroup) getLayoutInflater().inflate(
                    R.layout.company_listitem, null);

            CircleImageView tenementIconView = (CircleImageView) companyView
                    .findViewById(R.id.tenementIconView);
            tenementIconView.setVisibility(View.VISIBLE);
            // The company icon URL is looked up locally by tenement id; the default drawable is
            // keyed by the same id with an empty name.
            String avatarUrl = TenementHelper.getHelperInstance(this).getIconByTid(title.getTid());
            Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(this,
                    true, title.getTid(), "");
            GlideImageLoader.loadAvaterImage(this, tenementIconView, defAvaterDrawable, avatarUrl);
            TextView company = (TextView) companyView.findViewById(R.id.companyText);
            company.setVisibility(View.VISIBLE);
            company.setText(title.getCompanyName());
            company.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!TextUtils.isEmpty(((TextView) v).getText())) {
                        List<ActionItem> companyItems = new ArrayList<ActionItem>();
                        companyItems.add(mCopyItem);
                        companyItems.add(mZoomItem);
                        showQuickAction(v, companyItems);
                    }
                    return false;
                }

            });
            mVCardItemList.addView(companyView);

            // 部门
            final String departName = title.getDepartment();
            if (!TextUtils.isEmpty(departName)) {
                getLayoutInflater().inflate(R.layout.divider_black_layout, mVCardItemList);
                ViewGroup departmentView = (ViewGroup) getLayoutInflater().inflate(
                        R.layout.position_listitem, null);
                TextView departmentTips = (TextView) departmentView
                        .findViewById(R.id.departmentTips);
                final Button arrowView = (Button) departmentView.findViewById(R.id.detail);
                departmentTips.setVisibility(View.VISIBLE);
                departmentTips.setText(R.string.department);
                TextView department = (TextView) departmentView.findViewById(R.id.departmentText);
                department.setVisibility(View.VISIBLE);
                // The "orgunit" meta entry controls the department. When masked, the arrow is
                // hidden and no click handler is set, so a masked department cannot be opened.
                Meta meta = title.getMetaMap().get("orgunit");
                if (meta != null && meta.getShowMode().equals("mask")) {
                    department.setText(Utils.getMask(departName));
                    arrowView.setVisibility(View.GONE);
                } else {
                    arrowView.setVisibility(View.VISIBLE);
                    department.setText(departName);
                    // The arrow, the text and the whole row all open the same department screen
                    // for this tenement and contact, so a tap anywhere on the row works.
                    arrowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(DepartmentInfoActivity.newIntent(OfficeVcardActivity.this,
                                    title.getTid(), mJID));
                        }
                    });
                    department.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(DepartmentInfoActivity.newIntent(OfficeVcardActivity.this,
                                    title.getTid(), mJID));
                        }
                    });
                    departmentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(DepartmentInfoActivity.newIntent(OfficeVcardActivity.this,
                                    title.getTid(), mJID));
                        }
                    });
                }
                department.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!TextUtils.isEmpty(((TextView) v).getText())) {
                            List<ActionItem> companyItems = new ArrayList<ActionItem>();
                            companyItems.add(mCopyItem);
                            companyItems.add(mZoomItem);
                            showQuickAction(v, companyItems);
                        }
                        return false;
                    }

                });
                mVCardItemList.addView(departmentView);
            }

            // 职位
            String job = title.getPosition();
            if (!TextUtils.isEmpty(job)) {
                getLayoutInflater().inflate(R.layout.divider_black_layout, mVCardItemList);
                ViewGroup positionView = (ViewGroup) getLayoutInflater().inflate(
                        R.layout.position_listitem, null);
                TextView positionTips = (TextView) positionView.findViewById(R.id.departmentTips);
                positionTips.setVisibility(View.VISIBLE);
                positionTips.setText(R.string.position);
                TextView position = (TextView) positionView.findViewById(R.id.departmentText);
                position.setVisibility(View.VISIBLE);

                // The "position" meta entry controls masking of the job title; position rows never
                // open another screen.
                Meta meta = title.getMetaMap().get("position");
                if (meta != null && meta.getShowMode().equals("mask")) {
                    position.setText(Utils.getMask(job));
                } else {
                    position.setText(job);
                }

                position.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!TextUtils.isEmpty(((TextView) v).getText())) {
                            List<ActionItem> companyItems = new ArrayList<ActionItem>();
                            companyItems.add(mCopyItem);
                            companyItems.add(mZoomItem);
                            showQuickAction(v, companyItems);
                        }
                        return false;
                    }

                });
                mVCardItemList.addView(positionView);
            }

            if (isExtShow) {
                // 座机
                showExtAttribute(getResources().getString(R.string.mycard_voice),
                        title.getTelePhone(), "callNum", 8,
                        title.getMetaMap().get("telephone"));
                // 工号
                showExtAttribute(getResources().getString(R.string.mycard_jobnumber),
                        title.getJobNumber(), "normal", 14,
                        title.getMetaMap().get("jobNumber"));
                // 电话短号
                showExtAttribute(getResources().getString(R.string.mycard_work_pager),
                        title.getExtPhone(), "callNum", 8,
                        title.getMetaMap().get("extTelephone"));

                // Attributes whose category is "email" become e-mail rows; all others go through
                // showExtAttribute with type 14. Meta is looked up by the attribute's id.
                for (ExtAttr ext : title.getExtAttrs()) {
                    if (ext.getCategory().equals("email")) {
                        showEmailItem(ext.getValue(), title.getMetaMap().get(ext.getId()));
                    } else {
                        showExtAttribute(ext.getDn(), ext.getValue(), ext.getCategory(), 14, title
                                .getMetaMap().get(ext.getId()));
                    }
                }
                // 邮件
                if (!TextUtils.isEmpty(title.getWorkEmail())) {
                    showEmailItem(title.getWorkEmail(), title.getMetaMap()
                            .get("workEmail"));
                }
            }
        }
    }

    /**
     * When opened from a chat room's member list, it returns to the room screen with the contact's
     * XMPP URI and the "vcard_start_chat" flag; otherwise it opens a one-to-one chat. Both paths
     * finish this screen.
     */
    void startChat(String jid) {
        if (isFromRoomMoreMember) {
            Intent intent = new Intent(OfficeVcardActivity.this, ChatRoomCheckAllActivity.class);
            intent.setData(Contact.makeXmppUri(StringUtils.parseBareAddress(jid)));
            intent.putExtra("vcard_start_chat", true);
            startActivity(intent);
            finish();
        } else {
            Utils.startChat(this, ChatActivity.class, jid, mVcard.getNickName(), 1);
            finish();
        }
    }

    /**
     * Runs once the service reports it has started. The managers are fetched first because the
     * load task's onPreExecute uses mVcardManager. setContentView must come before the task
     * starts, since executeOnExecutor runs onPreExecute synchronously here and may call initViews
     * at once.
     */
    @Override
    protected void initOnService() {
        try {
            mXmppConnection = mCoreService.getXmppConnection();
            mSipPhoneManager = mCoreService.getSipPhoneManager();
            mVcardManager = mCoreService.getVcardManager();
            mFriendManager = mCoreService.getFriendManager();
            mAddFriendListener = new MyAddFriendListener();
            if (null != mFriendManager) {
                mFriendManager.addAddFriendsListener(mAddFriendListener);
            }
            // The popup is created only here, so tapping the more button before the service
            // connects does nothing.
            menuWindow = new OfficeVcardPopupWindow(OfficeVcardActivity.this, mJID, itemsOnClick);
            menuWindow.refreshMenu();

            setContentView(R.layout.activity_namecard);
            mProgressLayout = (ProgressLayout) getViewById(R.id.progress_layout);
            mLoadVcardAsyncTask = new LoadVcardInfoAsyncTask(mCoreService);
            // 0: colleague or friend, 1: stranger
            if (ContactHelper.getHelperInstance(this).isCompanion(mXmppConnection.getBareXmppUser(), mJID)
                    || FriendHelper.getHelperInstance(this).isFriendExist(mJID)) {
                mLoadVcardAsyncTask.setType(0);
            } else {
                mLoadVcardAsyncTask.setType(1);
            }
            // A new cached thread pool is created for this single load.
            mLoadVcardAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.tab_back:
                MobclickAgent.onEvent(OfficeVcardActivity.this, "tab_back_OfficeVcard");
                finish();
                break;
            case R.id.tab_more:
                // menuWindow is null until initOnService has run.
                if (menuWindow == null) {
                    break;
                }
                // The menu is refreshed after it is shown so its entries match the current
                // top-contact and friend state.
                showMoreMenu(this);
                menuWindow.refreshMenu();
                break;
            case R.id.avatarView:
                // Tapping the avatar opens the full-size avatar screen with a fade in and out.
                intent = new Intent(OfficeVcardActivity.this, LargeAvatarActivity.class);
                intent.putExtra("jid", mJID);
                intent.putExtra("name", mVcard.getNickName());
                startActivity(intent);
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                break;
            default:
                break;
        }
    }

    /**
     * Dials the PhoneNum stored in the clicked view's tag. The very first tap only shows the phone
     * tips dialog and clears the preference, so it does not dial. Later taps normalise the number
     * by type: 1 and 14 through parsePhoneNum, 7 through getSwitchBoard, and any other type (such
     * as 8) stays as it is.
     */
    private View.OnClickListener listenGsmCall = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            PhoneNum phone = (PhoneNum) v.getTag();
            boolean isNeed = PrefUtils.getNeedToShowPhoneTipFromPreferece(OfficeVcardActivity.this);
            if (isNeed) {
                DialogUtils.showPhoneTips(OfficeVcardActivity.this, phone.getPhoneNum());
                PrefUtils.saveNeedToShowPhoneTipToPreferece(OfficeVcardActivity.this, false);
            } else {
                String phoneNumStr = "";
                MobclickAgent.onEvent(OfficeVcardActivity.this, "GSMCall");
                if (null != phone) {
                    phoneNumStr = phone.getPhoneNum();

                    switch (phone.getType()) {
                        case 1:
                            // 手机号处理
                            phoneNumStr = Utils.parsePhoneNum(phoneNumStr);
                            break;
                        case 7:
                            phoneNumStr = PhoneUtils.getSwitchBoard(phoneNumStr);
                            break;
                        case 14:
                            phoneNumStr = Utils.parsePhoneNum(phoneNumStr);
                            break;

                        default:
                            break;
                    }
                }
                // A mobile number longer than 11 characters after trimming goes through
                // intercepPhoneNumWithPrefix, e.g. a 13-character mobile string, while an
                // 11-character one is dialed as it is; an empty result only shows a toast.
                if (!TextUtils.isEmpty(phoneNumStr)) {
                    if (PhoneUtils.isMobileNumber(phoneNumStr)) {
                        if (phoneNumStr.trim().length() > 11) {
                            String intercepString = PhoneUtils
                                    .intercepPhoneNumWithPrefix(phoneNumStr);
                            PhoneUtils.callPhone(OfficeVcardActivity.this, intercepString);
                        } else {
                            PhoneUtils.callPhone(OfficeVcardActivity.this, phoneNumStr);
                        }

                    } else {
                        PhoneUtils.callPhone(OfficeVcardActivity.this, phoneNumStr);
                    }
                } else {
                    Toast.makeText(OfficeVcardActivity.this,
                            getResources().getString(R.string.no_phone_number), Toast.LENGTH_SHORT)
                            .show();
                }
            }

        }
    };

    /**
     * Starts a free call to the SIP number in the tag. It does nothing if a call is already in
     * progress; if that check throws, it carries on. When softphone use is not allowed, it shows a
     * warning with the contact's work mobile instead.
     */
    View.OnClickListener listenCallQixin = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            MobclickAgent.onEvent(OfficeVcardActivity.this, "IPCall");
            try {
                if (mCoreService.getSipPhoneManager().isCalling()) {
                    return;
                }
            } catch (RemoteException e1) {
                e1.printStackTrace();
            } // 当前在通话则返回
            String phoneNumStr = (String) arg0.getTag();
            if (null != phoneNumStr && !phoneNumStr.equals("")) {
                if (!PhoneUtils.isAllowUseSoftphone(OfficeVcardActivity.this)) {
                    VcardHelper helper = VcardHelper.getHelperInstance(OfficeVcardActivity.this);
                    String mGSMNum = helper.getWorkCellByJid(StringUtils.parseBareAddress(mJID));
                    DialogUtils.showWarningDialog(OfficeVcardActivity.this, getResources()
                            .getString(R.string.change_gsm_call), mGSMNum);
                } else {
                    boolean isOwnPager = false;
                    // Builds the user's own number from the stored SIP account. The tag matches it
                    // either directly or with the SIP code in front, e.g. code "8" and tag "1001"
                    // match an own number of "81001".
                    String newNum = PhoneUtils.replaceSipCodeFromWorkPager(OfficeVcardActivity.this,
                            PrefUtils.getSipAccountFromPreference(OfficeVcardActivity.this));
                    if (newNum.equals(phoneNumStr)
                            || newNum.equals(PrefUtils.getSipCodeFromPreferece(OfficeVcardActivity.this)
                            + phoneNumStr)) {
                        isOwnPager = true;
                    }
                    if (isOwnPager) {
                        Toast.makeText(
                                OfficeVcardActivity.this,
                                getResources().getString(R.string.not_support_call_myself),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // Spaces are removed before the length check, e.g. "123 456" becomes
                        // "123456"; anything still longer than 24 characters is refused with a
                        // toast.
                        phoneNumStr = phoneNumStr.replaceAll(" ", "");
                        if (phoneNumStr.length() > 24) {
                            Toast.makeText(OfficeVcardActivity.this,
                                    R.string.number_exceed_length, Toast.LENGTH_SHORT).show();
                        } else {
                            // Hands the call to InCallActivity with the number, the bare JID and
                            // the nickname, and asks it to always add the call prefix.
                            Intent intent = new Intent(OfficeVcardActivity.this,
                                    InCallActivity.class);
                            intent.setAction("make_call_action");
                            intent.putExtra("makecall", phoneNumStr);
                            intent.putExtra("always_add_callprefix", true);
                            intent.putExtra("participant",
                                    StringUtils.parseBareAddress(mJID));
                            intent.putExtra("name", mVcard.getNickName());
                            startActivity(intent);
                        }
                    }
                }
            } else {
                Toast.makeText(OfficeVcardActivity.this,
                        getResources().getString(R.string.no_phone_number), Toast.LENGTH_SHORT)
                        .show();
            }

        }
    };

    /**
     * 显示快捷操作窗口
     */
    private void showQuickAction(final View v, final List<ActionItem> items) {
        // Items are added in the order of the list given, so each caller decides the menu order.
        QuickAction quickAction = new QuickAction(OfficeVcardActivity.this, 0);
        quickAction.setAnimStyle(4);

        // 设置每个Item的标题和图标
        for (ActionItem item : items) {
            quickAction.addActionItem(item);
        }

        // 设置item点击事件
        quickAction
                .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(QuickAction source, int pos, int actionId) {
                        // Reads the text of the parent view, which is set just before show below;
                        // every action uses the text as shown, masked or not.
                        String phoneNumStr = ((TextView) source.getParentView()).getText()
                                .toString();
                        Intent intent;
                        switch (actionId) {
                            case ID_COPY:
                                try {
                                    ClipboardManager clipboard =
                                            (ClipboardManager) OfficeVcardActivity.this
                                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                                    // The clip has no label, only the plain text.
                                    ClipData clip = ClipData.newPlainText(null,
                                            phoneNumStr);
                                    clipboard.setPrimaryClip(clip);
                                    Toast.makeText(
                                            OfficeVcardActivity.this,
                                            getResources().getString(
                                                    R.string.copied_to_clipboard),
                                            Toast.LENGTH_SHORT).show();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case ID_ZOOM:
                                // Opens the full-screen text view with the pressed view's text,
                                // using a zoom-in animation.
                                Intent zoomIntent = new Intent(OfficeVcardActivity.this,
                                        ShowTextActivity.class);
                                zoomIntent.putExtra("show_text", ((TextView) v).getText()
                                        .toString());
                                startActivity(zoomIntent);
                                overridePendingTransition(R.anim.zoom_enter, 0);
                                break;
                            case ID_GSM_MSG:
                                MobclickAgent.onEvent(OfficeVcardActivity.this, "msgBtn");
                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SENDTO);
                                // Same length rule as listenGsmCall: text longer than 11
                                // characters after trimming is passed through
                                // intercepPhoneNumWithPrefix before the smsto: URI is built.
                                if (phoneNumStr.trim().length() > 11) {
                                    String intercepString = PhoneUtils
                                            .intercepPhoneNumWithPrefix(phoneNumStr);
                                    intent.setData(Uri.parse("smsto:" + intercepString));
                                } else {
                                    intent.setData(Uri.parse("smsto:" + phoneNumStr));
                                }
                                startActivity(intent);
                                break;
                            case ID_GSM_CALL:
                                // With the voice gateway enabled it shows the call menu. Otherwise
                                // it behaves like listenGsmCall's tip-then-dial flow, but dials
                                // the text as shown, without the type-based normalisation.
                                if (PrefUtils.getIsVoiceGatawayEnabledFromPreferece(OfficeVcardActivity.this)) {
                                    CallMenuUtils.showCallMenu(OfficeVcardActivity.this, mCoreService,
                                            phoneNumStr, mJID, mVcard.getNickName());
                                } else {
                                    boolean isNeed = PrefUtils
                                            .getNeedToShowPhoneTipFromPreferece(OfficeVcardActivity.this);
                                    if (isNeed) {
                                        DialogUtils.showPhoneTips(OfficeVcardActivity.this,
                                                phoneNumStr);
                                        PrefUtils.saveNeedToShowPhoneTipToPreferece(
                                                OfficeVcardActivity.this, false);
                                    } else {
                                        PhoneUtils.callPhone(OfficeVcardActivity.this, phoneNumStr);
                                    }
                                }
                                break;
                            case ID_EMAIL:
                                try {
                                    // Builds the mailto: URI from the view's text; a missing mail
                                    // app leads to the same toast as the row icon.
                                    intent = new Intent(Intent.ACTION_SENDTO);
                                    intent.setData(Uri.parse("mailto:"
                                            + ((TextView) source.getParentView()).getText()
                                            .toString()));
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                    Toast.makeText(OfficeVcardActivity.this, getResources()
                                            .getString(R.string.cannot_sendmail), Toast.LENGTH_SHORT)
                                            .show();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
        quickAction.setParentView(v);
        quickAction.show(v);
    }

    // 点击后显示更多菜单的操作View
    private void showMoreMenu(Context mContext) {
        // The x offset is the screen width minus the popup width, which puts the popup at the
        // right edge under the header, e.g. 1080 px screen and 400 px popup give an offset of 680.
        int xoffInPixels = menuWindow.getWidth();
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        menuWindow.showAsDropDown(headView, metric.widthPixels - xoffInPixels, 0);
        // This activity becomes the popup's callback for top-contact and friend actions.
        menuWindow.setMenuClickListener(this);

    }

    @Override
    public void onAddTopContact() {
        // The string is kept as the task's dialogType; onPreExecute is empty, so it is never
        // shown. The command "add_topcontact" selects the add branch.
        AddTopContactAsyncTask task = new AddTopContactAsyncTask(getResources().getString(
                R.string.adding_topcontact));
        task.executeOnExecutor(Executors.newCachedThreadPool(), new String[]{"add_topcontact"});
    }

    @Override
    public void onDeleteTopContact() {
        // Same task with the "del_topcontact" command; the menu is refreshed only if the call
        // returns true.
        AddTopContactAsyncTask task = new AddTopContactAsyncTask(getResources().getString(
                R.string.deleting_topcontact));
        task.executeOnExecutor(Executors.newCachedThreadPool(), new String[]{"del_topcontact"});
    }

    private class MyNetworkChangedListener extends NetworkChangedListener {
        @Override
        public void onNetworkStateChanged() throws RemoteException {
            // When softphone use is not allowed, the button shows a forbidden icon with a "wifi
            // unavailable" text and stops taking clicks; otherwise it is restored to the free-call
            // look.
            if (PhoneUtils.isAllowUseSoftphone(OfficeVcardActivity.this)) {
                mIconBottomRight.setImageResource(R.drawable.icon_nacard_call_n);
                mTextBottomRight.setText(getResources().getString(R.string.namecard_free_call));
                mFreeCallLayout.setClickable(true);
            } else {
                mIconBottomRight.setImageResource(R.drawable.icon_forbid2);
                mTextBottomRight.setText(getResources().getString(
                        R.string.namecard_wifi_unavailable));
                mFreeCallLayout.setClickable(false);
            }
        }
    }

    /**
     * 增加或删除置顶联系人异步请求任务
     */
    class AddTopContactAsyncTask extends AsyncTask<String, Void, Boolean> {
        String dialogType = "";

        public AddTopContactAsyncTask(String type) {
            dialogType = type;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Stored in the shared field from the background thread before it is compared.
            mCmdType = params[0];

            boolean result = false;

            try {
                if (mCmdType.equals("add_topcontact")) {
                    result = mCoreService.getTopContactManager().addTopContacts(mJID);
                } else if (mCmdType.equals("del_topcontact")) {
                    result = mCoreService.getTopContactManager().deleteTopContacts(mJID);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                // After a successful change the menu is rebuilt so it offers the opposite action.
                menuWindow.refreshMenu();
            }

        }

    }

    /**
     * Called by the friend manager after a friend request succeeds; it posts ADDFRIENDSUCCESS
     * through mHandler so that the dialog is shown from handleMessage.
     */
    private class MyAddFriendListener extends AddFriendListener {
        @Override
        public void onAddFriendSuccess(List<String> userIdList) throws RemoteException {
            Message msg = mHandler.obtainMessage();
            msg.what = ADDFRIENDSUCCESS;
            mHandler.sendMessage(msg);
        }
    }

    private class MyDeleteFriendsListener extends DeleteFriendsListener {
        @Override
        public void onDoDeleteFriendMsg(List<String> userIdList) throws RemoteException {
            menuWindow.refreshMenu();
        }

        @Override
        public void onReceivedDeleteFriend(String userId) throws RemoteException {
            menuWindow.refreshMenu();
        }
    }

    /**
     * Set in initOnService, which also registers mAddFriendListener on it; onDestroy removes that
     * listener.
     */
    private IFriendManager mFriendManager;
    private MyAddFriendListener mAddFriendListener;

    @Override
    public void onAddFriend() {
        try {
            // When disconnected it shows a toast and stops. If the check itself throws, the
            // request is sent anyway.
            if (!mXmppConnection.isConnected()) {
                Toast.makeText(this, getResources().getString(R.string.network_wrong),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        List<String> userIdList = new ArrayList<String>();
        userIdList.add(mJID);
        // Only the request is sent here; success is reported later through MyAddFriendListener.
        new AddFriendTask().execute(userIdList);

    }

    /**
     * Sends the friend request in the background through AsyncTask's default executor; a
     * RemoteException is only logged, so the user gets no error message.
     */
    class AddFriendTask extends AsyncTask<List<String>, Void, Void> {

        @Override
        protected Void doInBackground(List<String>... params) {
            try {
                mFriendManager.addFriends(params[0]);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public void onDeleteFriend() {
        // Runs only after the user confirms in the dialog. It checks the connection again at that
        // moment, sends the delete request on the shared executor, and closes the screen without
        // waiting for the result.
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (!mXmppConnection.isConnected()) {
                        Toast.makeText(OfficeVcardActivity.this,
                                getResources().getString(R.string.network_wrong), Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        List<String> jids = new ArrayList<String>();
                        jids.add(mJID);
                        try {
                            mCoreService.getFriendManager().delFriends(jids);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                };
                ShareExecutorService.execute(r);
                finish();
            }
        };
        DialogUtils.showExitSessionDialog(this, getResources().getString(R.string.go_on),
                getResources().getString(R.string.delete_friend_text), listener);

    }

    private static class ViewHolder {
        public ImageView operIcon;
        public TextView phoneTip;
        public TextView phoneNum;
    }

    /**
     * Non-null only while a load is pending; it is cleared on back press and after a card is
     * drawn, and onDestroy cancels it if it is still set.
     */
    private LoadVcardInfoAsyncTask mLoadVcardAsyncTask = null;

    /**
     * Adds drawing to LoadVcardTask. It keeps its own copy of the type so its callbacks can choose
     * between the full card and the stranger card; -1 means no type has been set.
     */
    class LoadVcardInfoAsyncTask extends LoadVcardTask {
        private int mType = -1;

        public LoadVcardInfoAsyncTask(ICoreService coreService) {
            super(coreService);
        }

        @Override
        public void setType(int type) {
            super.setType(type);
            mType = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressLayout.showProgress();
            try {
                mVcard = mVcardManager.getVcardFromDB(mJID);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            setJid(mJID);
            if (mVcard == null) {
                setVersion("0");
            } else {
                setVersion(mVcard.getVersion());
                mProgressLayout.showContent();
                if (1 == mType) {
                    initNotFriendView();
                } else {
                    initViews();
                }
            }
        }

        @Override
        protected void onPostExecute(Vcard vcard) {
            // A fetched card replaces mVcard; for type 0 initViews redraws it, clearing the old
            // rows first. With neither a fetched nor a cached card, the unknown-contact layout is
            // shown and the more button is hidden. For type 1 the stranger view is redrawn
            // whenever any card exists.
            super.onPostExecute(vcard);
            mProgressLayout.showContent();
            if (vcard != null) {
                mVcard = vcard;
                if (mType == 0) {
                    initViews();
                }
            }
            if (mVcard == null) {
                // The header stays because it belongs to the action bar, not to the content view.
                setContentView(R.layout.office_vcard_unknown);
                headView.findViewById(R.id.tab_more).setVisibility(View.INVISIBLE);
            } else {
                if (mType == 1) {
                    initNotFriendView();
                }
                mLoadVcardAsyncTask = null;
            }
        }
    }

    private final class MyServiceConnection implements ServiceConnection {

        public MyServiceConnection() {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Wraps the binder in the service's AIDL proxy for all later calls.
            mCoreService = ICoreService.Stub.asInterface(service);

            try {
                // A bound but not yet started service sends the user to the welcome screen and
                // closes this one. If the check throws, setup goes on with initOnService.
                if (!mCoreService.isStarted()) {
                    // 服务没有启动，则启动服务之后再初始化数据
                    startActivity(new Intent(OfficeVcardActivity.this, WelcomeActivity.class));
                    finish();
                    JeLog.e(TAG, "service is not started yet, but staty in " + TAG);
                    return;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            initOnService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

    }
}
