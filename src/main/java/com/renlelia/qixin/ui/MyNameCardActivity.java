/*
 * Shows the name card of the contact whose jid arrives in the launching intent, built from a vcard
 * the core service supplies. onCreate binds to the core service; once connected, initOnService
 * fetches the remote managers, sets the layout and starts LoadVcardInfoAsyncTask. That task first
 * draws the cached vcard from the database, then redraws when a fresh one arrives. Each draw runs
 * initViews, which rebuilds every row: mobile and email, then a block per tenement with company,
 * department, position, phones and extra attributes. Rows share one set of quick-action items for
 * copy, zoom, call, message and email, and the top bar's menu offers profile editing, which
 * triggers a reload, and a password change.
 */
package com.renlelia.qixin.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.service.ExtAttr;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Meta;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.TenementInfo;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.dialog.ModifyPasswordDialog;
import com.renlelia.qixin.ui.task.LoadVcardTask;
import com.renlelia.qixin.ui.widget.ActionItem;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.ProgressLayout;
import com.renlelia.qixin.ui.widget.QuickAction;
import com.renlelia.qixin.ui.widget.QuickAction.OnActionItemClickListener;
import com.renlelia.qixin.ui.widget.SubMenuPopupWindow;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.CallMenuUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.JeLinkify;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.util.StringUtils;

/*
 * The jid in the input intent identifies whose vcard to view.
 */
public class MyNameCardActivity extends JeActivity implements OnClickListener {
	private String TAG = MyNameCardActivity.class.getSimpleName();;
	/**
	 * Explicit intent for the core service; its component is set in the static block and it is
	 * used only by bindService in onCreate.
	 */
	private static final Intent CORE_SERVICE_INTENT = new Intent();
	/**
	 * Request code for EditMyProfileActivity; onActivityResult matches it to reload the vcard
	 * after an edit.
	 */
	public static final int NAMECARD_EDITPROFILE = 1;
	/**
	 * Action ids carried by the shared ActionItems; showQuickAction switches on these values, so
	 * each must stay distinct.
	 */
	private static final int ID_COPY = 0;
	private static final int ID_ZOOM = 1;
	private static final int ID_GSM_MSG = 2;
	private static final int ID_GSM_CALL = 3;
	private static final int ID_EMAIL = 4;
	/**
	 * Remote service proxy, null until onServiceConnected runs; the call listeners, the password
	 * dialog and the loader all assume it is already set.
	 */
	private ICoreService mCoreService;
	private IXmppConnection mXmppConnection;
	private IContactManager mContactManager;
	/**
	 * Read by the loader's onPreExecute to fetch the cached vcard for mJID.
	 */
	private IVcardManager mVcardManager;
	private ProgressLayout mProgressLayout;
	private TextView mAccountNameText;
	private LinearLayout mIMLayout;
	private CircleImageView mAvatarView;
	private LinearLayout mVCardItemList;
	/**
	 * The running vcard loader, or null once it has finished or the back key has cancelled it.
	 */
	private LoadVcardInfoAsyncTask mLoadVcardAsyncTask = null;
	/**
	 * Bare jid with any resource stripped; stays null when the intent has no "jid" extra.
	 */
	private String mJID;// jid in input intent.
	/**
	 * Vcard currently shown; replaced by the loader before each initViews call, and read later by
	 * click listeners for the nickname.
	 */
	private Vcard mVcard;
	private final ServiceConnection mServConn = new MyServiceConnection();
	/**
	 * True only while a successful bindService is still held; the handler and onDestroy both check
	 * and clear it so the service is unbound at most once.
	 */
	private boolean mBinded = false;
	private boolean mIsAvartarModified = false;
	/**
	 * Shared popup items, recreated on every initViews call and reused by every quick action on
	 * the screen.
	 */
	private ActionItem mCopyItem;
	private ActionItem mZoomItem;
	private ActionItem mGsmMsg;
	private ActionItem mGsmCall;
	private ActionItem mEmailItem;
	/**
	 * Custom action bar view; it also serves as the anchor for the more-menu popup.
	 */
	private View mHeadView;

	/**
	 * Handed to ModifyPasswordDialog in onClick. On message 100 it unbinds first, so onDestroy
	 * will not unbind again, then reports RESULT_OK and opens MainActivity with
	 * "fallback_to_login" before finishing.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message m) {
			switch (m.what) {
			case 100:
				if (mBinded) {
					unbindService(mServConn);
					mBinded = false;
				}
				MyNameCardActivity.this.setResult(Activity.RESULT_OK);
				Intent intent = new Intent(MyNameCardActivity.this,
						MainActivity.class);
				intent.putExtra("fallback_to_login", true);
				MyNameCardActivity.this.startActivity(intent);
				MyNameCardActivity.this.finish();
				break;
			}
		}
	};

	static {
		// Pins the bind intent to the core service component in the app's own package, so
		// bindService reaches that exact service.
		CORE_SERVICE_INTENT.setComponent(new ComponentName(
				"com.renlelia.qixin",
				"com.renlelia.qixin.CoreService"));
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a running core service there is nothing to bind to, so the user is sent to
		// WelcomeActivity and this screen finishes with mBinded left false.
		if (!JeApplication.isCoreServiceRunning(this)) {
			Intent i = new Intent(this, WelcomeActivity.class);
			startActivity(i);
			finish();
		} else {
			initActionBar();
			// parseBareAddress drops the resource part, for example "a@host/phone" becomes
			// "a@host", so DB lookups and chats use the bare jid.
			if (getIntent().getStringExtra("jid") != null) {
				mJID = StringUtils.parseBareAddress(getIntent().getStringExtra(
						"jid"));
			}
			Log.i(TAG, "mJID: " + mJID);
			// Binding is asynchronous: no layout is set here, and views appear only after
			// onServiceConnected calls initOnService. BIND_ADJUST_WITH_ACTIVITY ties the service's
			// priority to this activity's visibility.
			mBinded = bindService(CORE_SERVICE_INTENT, mServConn,
					Context.BIND_ADJUST_WITH_ACTIVITY);
		}
	}

	/**
	 * Replaces the standard action bar with a custom layout whose back and more buttons route to
	 * this activity's onClick.
	 */
	protected void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		mHeadView = LayoutInflater.from(this).inflate(
				R.layout.actionbar_layout6, null);
		actionBar.setCustomView(mHeadView);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		enforceCustomViewMatchActionbar(mHeadView);

		mHeadView.findViewById(R.id.tab_back).setOnClickListener(this);
		((TextView) mHeadView.findViewById(R.id.titleText))
				.setText(R.string.detail_info);
		mHeadView.findViewById(R.id.tab_more).setOnClickListener(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected");
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBinded) {
			unbindService(mServConn);
			mBinded = false;
		}
		try {
			if (mContactManager != null) {
				mContactManager.unSubscribe(mJID);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Cancelling on back stops a pending load. A cancelled AsyncTask gets onCancelled instead
		// of onPostExecute, so the field is cleared here itself; the key still goes to super,
		// which finishes the activity as usual.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (mLoadVcardAsyncTask != null)
				&& (!mLoadVcardAsyncTask.isCancelled())) {
			JeLog.d(TAG, "cancel LoadAsyncTask when Back Button is pressed!");
			mLoadVcardAsyncTask.cancel(true);
			mLoadVcardAsyncTask = null;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Used on call icons when the voice gateway preference is on: instead of dialing, it opens the
	 * call menu through showCallMenu.
	 */
	private OnClickListener showCallMenuClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(MyNameCardActivity.this, "ShowCallMenu");
			showCallMenu(v);
		}
	};
	
	/**
	 * Direct-dial listener used when the voice gateway is off. The number comes from the PhoneNum
	 * tag on the tapped view.
	 */
	private OnClickListener listenGsmCall = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String phoneNumStr = "";
			MobclickAgent.onEvent(MyNameCardActivity.this, "GSMCall");
			try {
				// No new call starts while a SIP call is in progress; if that check itself fails
				// remotely, dialing proceeds anyway.
				if (mCoreService.getSipPhoneManager().isCalling()) {
					return;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			PhoneNum phone = (PhoneNum)v.getTag();
			if (phone != null) {
				phoneNumStr = phone.getPhoneNum();
				// Normalizes by phone type: types 1 and 14 go through Utils.parsePhoneNum and type
				// 7 through PhoneUtils.getSwitchBoard. Other types, such as the 8 used for office
				// phones, are dialed as stored.
				switch (phone.getType()) {
				case 1:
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

			// An empty result, including a view with no tag, shows a "no phone number" toast
			// instead of dialing.
			if (!TextUtils.isEmpty(phoneNumStr)) {
				if (PhoneUtils.isMobileNumber(phoneNumStr)) {
					// A mobile string longer than 11 characters after trimming, for example one of
					// 14, is first cut by intercepPhoneNumWithPrefix; one of 11 or fewer is dialed
					// unchanged.
					if (phoneNumStr.trim().length() > 11) {
						String intercepString = PhoneUtils
								.intercepPhoneNumWithPrefix(phoneNumStr);
						PhoneUtils.callPhone(MyNameCardActivity.this,
								intercepString);
					} else {
						PhoneUtils.callPhone(MyNameCardActivity.this,
								phoneNumStr);
					}
				} else {
					PhoneUtils.callPhone(MyNameCardActivity.this, phoneNumStr);
				}
			} else {
				Toast.makeText(
								MyNameCardActivity.this,
								getResources().getString(R.string.no_phone_number),
								Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@Override
	protected void initViews() {
		mAvatarView = (CircleImageView) getViewById(R.id.avatarView);
		getViewById(R.id.namecard_bottom_two).setVisibility(View.GONE);
		mIMLayout = (LinearLayout) getViewById(R.id.namecard_bottom_whole);
		mIMLayout.setVisibility(View.VISIBLE);
		mAccountNameText = (TextView) getViewById(R.id.name_text);
		// Shows the nickname alone when there is no English name; otherwise it shows "nick(eng)",
		// for example "Li(Lee)".
		mAccountNameText.setText(TextUtils.isEmpty(mVcard.getEngName()) ? mVcard.getNickName() : (mVcard.getNickName() + "(" + mVcard.getEngName() + ")"));
		((TextView)getViewById(R.id.signature_text)).setText(mVcard.getSignatrue());
		((ImageView)getViewById(R.id.sex_view)).setImageResource(
				mVcard.getSex().equals("1") ? R.drawable.icon_boy : R.drawable.icon_girl);
		String url = mVcard.getAvatarUrl();
		Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(this, mVcard.getJid(), mVcard.getNickName());
		// The generated default avatar, based on jid and nickname, is shown until or unless the
		// avatar URL loads.
		GlideImageLoader.loadAvaterImage(this, mAvatarView, defAvaterDrawable, url);

		mVCardItemList = (LinearLayout) getViewById(R.id.profile_items_layout);
		mVCardItemList.removeAllViews();
		if (mVCardItemList.getVisibility() == View.GONE) {
			mVCardItemList.setVisibility(View.VISIBLE);
		}
		// Row order: mobile first, then company email, then one block per tenement, then a closing
		// divider.
		showExtAttribute(getResources().getString(R.string.mycard_cell),
				mVcard.getWorkCell().getPhoneNum(), "callNum", 1, (Meta) mVcard.getMetaMap().get("mobile"));
		showEmailItem(mVcard.getCompanyEmail(), (Meta) mVcard.getMetaMap().get("email"));
		buildPositionInfo();

		getLayoutInflater().inflate(R.layout.divider_black_layout,
				mVCardItemList);
		
		// ActionItems are recreated here on each rebuild, so any popup opened afterward uses the
		// current instances.
		mCopyItem = new ActionItem(ID_COPY, getResources().getString(R.string.copy), getResources().getDrawable(R.drawable.list_not_select));
    	mZoomItem = new ActionItem(ID_ZOOM, getResources().getString(R.string.checkview), getResources().getDrawable(R.drawable.list_not_select));
    	mGsmMsg = new ActionItem(ID_GSM_MSG, getResources().getString(R.string.menu_msg), getResources().getDrawable(R.drawable.list_not_select));
    	mGsmCall = new ActionItem(ID_GSM_CALL, getResources().getString(R.string.menu_call), getResources().getDrawable(R.drawable.list_not_select));
    	mEmailItem = new ActionItem(ID_EMAIL, getResources().getString(R.string.send_email), getResources().getDrawable(R.drawable.list_not_select));
		
		setListeners();
	}

	@Override
	protected void setListeners() {
		mAvatarView.setOnClickListener(this);
		mIMLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MobclickAgent.onEvent(MyNameCardActivity.this, "start_session");
				// Opens the chat with mJID under the card's nickname, then finishes, so back from
				// the chat skips this card.
				Utils.startChat(MyNameCardActivity.this, ChatActivity.class, mJID, mVcard.getNickName(), 1);
				finish();
			}
		});
		mAccountNameText.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (!TextUtils.isEmpty(((TextView) view).getText())) {
					List<ActionItem> items = new ArrayList<ActionItem>();
					items.add(mCopyItem);
					items.add(mZoomItem);
					showQuickAction(view, items);
				}
				// Returning false leaves the long press unconsumed after the popup is shown.
				return false;
			}
		});
		getViewById(R.id.signature_text).setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (!TextUtils.isEmpty(((TextView) view).getText())) {
					List<ActionItem> items = new ArrayList<ActionItem>();
					items.add(mCopyItem);
					items.add(mZoomItem);
					showQuickAction(view, items);
				}
				return false;
			}
		});
	}
	
	/**
	 * Adds a divider and an email row unless the meta marks it "hide" or the address is empty or
	 * the literal text "null". The label comes from meta's display name, with a default string as
	 * fallback.
	 */
	private void showEmailItem(final String email, Meta meta) {
		if ((meta != null && meta.getShowMode().equals("hide")) || TextUtils.isEmpty(email) || email.equals("null")) {
			return;
		}
		
		getLayoutInflater().inflate(R.layout.divider_black_layout, mVCardItemList);
		View contentView = getLayoutInflater().inflate(R.layout.vcard_item, null);
		if (meta == null || TextUtils.isEmpty(meta.getDn())) {
			((TextView) contentView.findViewById(R.id.phone_tip)).setText(R.string.myvcard_email);
		} else {
			((TextView) contentView.findViewById(R.id.phone_tip)).setText(meta.getDn());
		}
		((ImageView)contentView.findViewById(R.id.oper_icon)).setImageResource(R.drawable.vcard_email_selector);
		contentView.findViewById(R.id.oper_icon).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Sends through a mailto intent; when no app can handle it,
				// ActivityNotFoundException is caught and a toast says mail cannot be sent.
				MobclickAgent.onEvent(MyNameCardActivity.this, "SendEMail");
				try {
					Intent intent = new Intent(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse("mailto:" + email));
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(
									MyNameCardActivity.this,
									getResources().getString(R.string.cannot_sendmail),
									Toast.LENGTH_SHORT).show();
				}
			}
		});
		((TextView)contentView.findViewById(R.id.phone_number_text)).setText(email);
		((TextView)contentView.findViewById(R.id.phone_number_text)).setOnLongClickListener(new OnLongClickListener() {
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
	 * Adds one labelled row for a value, following the same hide, empty and "null" rules as
	 * showEmailItem. The category decides the behavior: "callNum" gets a call icon and call menus,
	 * "url" gets links, and anything else only copy and zoom.
	 */
	private void showExtAttribute(String dn, String value, String category, int phoneType, Meta meta) {
		if ((meta != null && meta.getShowMode().equals("hide")) || TextUtils.isEmpty(value) || value.equals("null")) {
			return;
		}
		
		getLayoutInflater().inflate(R.layout.divider_black_layout, mVCardItemList);
		View contentView = getLayoutInflater().inflate(R.layout.vcard_item,	null);
		TextView phoneText = (TextView) contentView.findViewById(R.id.phone_number_text);
		if (meta == null || TextUtils.isEmpty(meta.getDn())) {
			((TextView) contentView.findViewById(R.id.phone_tip)).setText(dn);
		} else {
			((TextView) contentView.findViewById(R.id.phone_tip)).setText(meta.getDn());
		}
		phoneText.setText(value);
		// Checking for empty before equals keeps a null category out of the comparison; such a
		// category falls into the last branch.
		if (!TextUtils.isEmpty(category) && category.equals("callNum")) {
			ImageView operView = (ImageView) contentView.findViewById(R.id.oper_icon);
			operView.setVisibility(View.VISIBLE);
			PhoneNum phone = new PhoneNum(value, phoneType);
			// The same PhoneNum goes on both the icon and the text, because showCallMenu and
			// listenGsmCall read the number from whichever view's tag they receive.
			operView.setTag(phone);
			// The gateway preference is read when the row is built, so changing it takes effect
			// only after the rows are rebuilt.
			if (PrefUtils.getIsVoiceGatawayEnabledFromPreferece(this)) {
				operView.setOnClickListener(showCallMenuClickListener);
			} else {
				operView.setOnClickListener(listenGsmCall);
			}
			phoneText.setTag(phone);
			phoneText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!TextUtils.isEmpty(((TextView) view).getText())) {
						List<ActionItem> items = new ArrayList<ActionItem>();
						items.add(mGsmCall);
						items.add(mGsmMsg);
						items.add(mCopyItem);
						items.add(mZoomItem);
						showQuickAction(view, items);
					}
				}
			});
			phoneText.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					List<ActionItem> items = new ArrayList<ActionItem>();
					items.add(mGsmCall);
					items.add(mGsmMsg);
					items.add(mCopyItem);
					items.add(mZoomItem);
					showQuickAction(view, items);
					return false;
				}
			});
		} else if (!TextUtils.isEmpty(category) && category.equals("url")) {
			contentView.findViewById(R.id.oper_icon).setVisibility(View.INVISIBLE);
			phoneText.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					List<ActionItem> items = new ArrayList<ActionItem>();
					items.add(mCopyItem);
					items.add(mZoomItem);
					showQuickAction(view, items);
					return false;
				}
			});
			// Turns the text into clickable links; a tapped URL opens in WebViewActivity rather
			// than an external browser.
			JeLinkify.addLinks(phoneText, 1);
			JeLinkify.setListener(new JeLinkify.OnLinkClickListener() {
				@Override
				public void onUrlClick(String url,String msgBody) {	
			        Intent urlIntent = new Intent(MyNameCardActivity.this,WebViewActivity.class);
			        urlIntent.putExtra("url", url); 
			        ActivityUtils.showActivity(MyNameCardActivity.this,urlIntent);  
				}	
			});
		} else {
			contentView.findViewById(R.id.oper_icon).setVisibility(View.INVISIBLE);
			phoneText.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					List<ActionItem> items = new ArrayList<ActionItem>();
					items.add(mCopyItem);
					items.add(mZoomItem);
					showQuickAction(view, items);
					return false;
				}
			});
		}
		mVCardItemList.addView(contentView);
	}
	
	/**
	 * Same in-call guard as listenGsmCall. The tag's number is passed raw, without the type-based
	 * normalization, together with the bare jid and nickname for the call menu.
	 */
	private void showCallMenu(View view){
		try {
			if (mCoreService.getSipPhoneManager().isCalling()) {
				return;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		String phoneNum = "";
		PhoneNum pn = (PhoneNum) view.getTag();
		if (pn != null) {
			phoneNum = pn.getPhoneNum();
		}
		CallMenuUtils.showCallMenu(this, mCoreService, phoneNum,
				StringUtils.parseBareAddress(mJID), mVcard.getNickName());
	}
	
	/**
	 * Builds a fresh popup for each request from the given items; the click handler acts on the
	 * text of the view the popup is attached to.
	 */
	private void showQuickAction(View view, List<ActionItem> items) {
    	QuickAction quickAction = new QuickAction(this, 0);
    	quickAction.setAnimStyle(4);
    	for (ActionItem item : items) {
    		quickAction.addActionItem(item);
    	}
        quickAction.setOnActionItemClickListener(new OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// The popup's parent view is always the TextView it was opened from, so its text
				// is the value to copy, message or mail.
				String phoneNumStr = ((TextView)source.getParentView()).getText().toString();
				switch (actionId) {
				case ID_COPY:
					try {
						ClipboardManager clipboard = (ClipboardManager) MyNameCardActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
						// Copies as plain text with no label; a NullPointerException, for example
						// from a missing clipboard service, is caught and logged.
						clipboard.setPrimaryClip(ClipData.newPlainText(null, phoneNumStr));
						Toast.makeText(
										MyNameCardActivity.this,
										getResources().getString(R.string.copied_to_clipboard),
										Toast.LENGTH_SHORT).show();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					break;
				case ID_ZOOM:
					Intent it = new Intent(MyNameCardActivity.this, ShowTextActivity.class);
					it.putExtra("show_text",((TextView) view).getText().toString());
					startActivity(it);
					overridePendingTransition(R.anim.zoom_enter, 0);
					break;
				case ID_GSM_MSG:
					MobclickAgent.onEvent(MyNameCardActivity.this, "msgBtn");
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SENDTO);
					// Same length rule as direct dialing: an SMS target longer than 11 characters
					// after trimming is cut by intercepPhoneNumWithPrefix first.
					if (phoneNumStr.trim().length() > 11) {
						String intercepString = PhoneUtils.intercepPhoneNumWithPrefix(phoneNumStr);
						intent.setData(Uri.parse("smsto:" + intercepString));
					} else {
						intent.setData(Uri.parse("smsto:" + phoneNumStr));
					}
					startActivity(intent);
					break;
				case ID_GSM_CALL:
					// Passes the TextView itself, whose PhoneNum tag was set in showExtAttribute,
					// so the call menu gets the number.
					showCallMenu(view);
					break;
				case ID_EMAIL:
					try {
						Intent sendmailIntent = new Intent(Intent.ACTION_SENDTO);
						sendmailIntent.setData(Uri.parse("mailto:" + ((TextView)source.getParentView()).getText().toString()));
						startActivity(sendmailIntent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
						Toast.makeText(
										MyNameCardActivity.this,
										getResources().getString(R.string.cannot_sendmail),
										Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		});
    	// The parent must be set before show, because the click handler reads it back through
    	// getParentView.
    	quickAction.setParentView(view);
    	quickAction.show(view);
	}
	
	/**
	 * Appends one block per tenement in list order; an empty list adds nothing. Each block holds a
	 * company row, then department and position rows only when non-empty, then phones, extra
	 * attributes and work email.
	 */
	private void buildPositionInfo(){
		if (mVCardItemList.getVisibility() == View.GONE) {
			mVCardItemList.setVisibility(View.VISIBLE);
		}

		List<TenementInfo> titles = mVcard.getTenementList();
		for (final TenementInfo title : titles) {
			getLayoutInflater().inflate(R.layout.divider_black_layout, mVCardItemList);
			ViewGroup companyView = (ViewGroup)getLayoutInflater().inflate(R.layout.company_listitem, null);
			CircleImageView tenementIconView = (CircleImageView)companyView.findViewById(R.id.tenementIconView);
			tenementIconView.setVisibility(View.VISIBLE);
			
			// The tenement icon URL is looked up by tid, with a generated default drawable for
			// that tid used as the fallback.
			String avatarUrl = TenementHelper.getHelperInstance(this).getIconByTid(title.getTid());
			Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(this, true, title.getTid(), "");
			GlideImageLoader.loadAvaterImage(this, tenementIconView, defAvaterDrawable, avatarUrl);
			
			TextView company = (TextView)companyView.findViewById(R.id.companyText);
			company.setVisibility(View.VISIBLE);
			company.setText(title.getCompanyName());
			company.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					if (!TextUtils.isEmpty(((TextView) view).getText())) {
						List<ActionItem> items = new ArrayList<ActionItem>();
						items.add(mCopyItem);
						items.add(mZoomItem);
						showQuickAction(view, items);
					}
					return false;
				}
			});
			mVCardItemList.addView(companyView);

			final String departName = title.getDepartment();
			if (!TextUtils.isEmpty(departName)) {
				getLayoutInflater().inflate(R.layout.divider_black_layout, mVCardItemList);
				ViewGroup departmentView = (ViewGroup)getLayoutInflater().inflate(R.layout.position_listitem, null);
				TextView departmentTips = (TextView)departmentView.findViewById(R.id.departmentTips);
				Button arrowView = (Button)departmentView.findViewById(R.id.detail);
				
				departmentTips.setVisibility(View.VISIBLE);
				departmentTips.setText(R.string.department);
				
				TextView department = (TextView)departmentView.findViewById(R.id.departmentText);
				department.setVisibility(View.VISIBLE);
				department.setText(departName);

				arrowView.setVisibility(View.VISIBLE);
				// The arrow, the department text and the whole row all open DepartmentInfoActivity
				// for this tenement and jid, so a tap anywhere on the row works.
				arrowView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(DepartmentInfoActivity.newIntent(MyNameCardActivity.this, title.getTid(),
										mJID));
					}
				});
				
				department.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(DepartmentInfoActivity.newIntent(MyNameCardActivity.this, title.getTid(),
										mJID));
					}
				});
				departmentView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(DepartmentInfoActivity.newIntent(MyNameCardActivity.this, title.getTid(),
										mJID));
					}
				});
				department.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						if (!TextUtils.isEmpty(((TextView) view).getText())) {
							List<ActionItem> items = new ArrayList<ActionItem>();
							items.add(mCopyItem);
							items.add(mZoomItem);
							showQuickAction(view, items);
						}
						return false;
					}
				});
				mVCardItemList.addView(departmentView);
			}
			
			final String job = title.getPosition();
			if (!TextUtils.isEmpty(job)) {
				getLayoutInflater().inflate(R.layout.divider_black_layout, mVCardItemList);
				ViewGroup positionView = (ViewGroup)getLayoutInflater().inflate(R.layout.position_listitem, null);
				TextView positionTips = (TextView)positionView.findViewById(R.id.departmentTips);
				positionTips.setVisibility(View.VISIBLE);
				positionTips.setText(R.string.position);
				TextView position = (TextView)positionView.findViewById(R.id.departmentText);
				position.setVisibility(View.VISIBLE);
				position.setText(job);
				position.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						if (!TextUtils.isEmpty(((TextView) view).getText())) {
							List<ActionItem> items = new ArrayList<ActionItem>();
							items.add(mCopyItem);
							items.add(mZoomItem);
							showQuickAction(view, items);
						}
						return false;
					}
				});
				mVCardItemList.addView(positionView);
			}

			// Office and extension phones use type 8 and the call menus; the job number uses
			// category "normal", so it gets only copy and zoom. Each looks up its meta by a fixed
			// key.
			showExtAttribute(getResources().getString(R.string.mycard_voice), title.getTelePhone(), "callNum", 8, (Meta) title.getMetaMap().get("telephone"));
			showExtAttribute(getResources().getString(R.string.mycard_jobnumber), title.getJobNumber(), "normal", 14, (Meta) title.getMetaMap().get("jobNumber"));
			showExtAttribute(getResources().getString(R.string.mycard_work_pager), title.getExtPhone(), "callNum", 8, (Meta) title.getMetaMap().get("extTelephone"));
			// Extra attributes whose category is "email" become email rows; all others go through
			// showExtAttribute by their own category, with meta looked up by the attribute id.
			for (ExtAttr ext : title.getExtAttrs()) {
				if (ext.getCategory().equals("email")) {
					showEmailItem(ext.getValue(), (Meta) title.getMetaMap().get(ext.getId()));
				} else {
					showExtAttribute(ext.getDn(), ext.getValue(), ext.getCategory(), 14, (Meta) title.getMetaMap().get(ext.getId()));
				}
			}
			showEmailItem(title.getWorkEmail(), (Meta) title.getMetaMap().get("workEmail"));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case NAMECARD_EDITPROFILE:
			Log.e(TAG, "Return from EditMyProfileActivity, resultCode: " + resultCode);
			if (resultCode == Activity.RESULT_OK) {
				mLoadVcardAsyncTask = new LoadVcardInfoAsyncTask(mCoreService);
				// Each load runs on a newly created cached thread pool instead of AsyncTask's
				// default serial executor.
				mLoadVcardAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), new Integer[0]);
			}
			break;
		}
	}

	@Override
	protected void initOnService() {
		try {
			mXmppConnection = mCoreService.getXmppConnection();
			mContactManager  = mCoreService.getContactManager();
			mVcardManager = mCoreService.getVcardManager();
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		setContentView(R.layout.activity_namecard);
		mProgressLayout = (ProgressLayout) getViewById(R.id.progress_layout);
		mLoadVcardAsyncTask = new LoadVcardInfoAsyncTask(mCoreService);
		mLoadVcardAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(), new Integer[0]);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_back:
			MobclickAgent.onEvent(MyNameCardActivity.this, "tab_back_EditMyProfile");
			if (mIsAvartarModified) {

			}
			finish();
			break;
		case R.id.tab_more:
			SubMenuPopupWindow popWindow = new SubMenuPopupWindow(this);
			popWindow.addSubMenuItem(null, getResources().getString(R.string.namecard_edit_profile), new SubMenuPopupWindow.SubMenuClickListener() {
				@Override
				public void onClick() {
					MobclickAgent.onEvent(MyNameCardActivity.this, "edit_myprofile");
					Intent intent = new Intent(MyNameCardActivity.this, EditMyProfileActivity.class);
					startActivityForResult(intent, NAMECARD_EDITPROFILE);
				}
			});

			final String pwdModifyEnabled = SharePrefUtils.getGeneralConfig(MyNameCardActivity.this,
					"client.modify.pwd.enabled");

			// The password item shows when the config is missing or empty, or parses as true;
			// Boolean.valueOf ignores case, so "TRUE" shows it and "yes" hides it.
			if (TextUtils.isEmpty(pwdModifyEnabled) || Boolean.valueOf(pwdModifyEnabled)) {
				popWindow.addSubMenuItem(null, getResources().getString(R.string.modifying_pwd_title),
						new SubMenuPopupWindow.SubMenuClickListener() {
							@Override
							public void onClick() {
								MobclickAgent.onEvent(MyNameCardActivity.this, "modify_password");
								ModifyPasswordDialog modifyPasswordDialog = ModifyPasswordDialog.create(
										false, getResources().getColor(R.color.colorAccent));
								modifyPasswordDialog.setCoreService(mCoreService);
								modifyPasswordDialog.setHandler(MyNameCardActivity.this.mHandler);
								modifyPasswordDialog.show(getSupportFragmentManager(), "ModifyPasswordDialog");
							}
						});
			}

			// The x offset is the screen width minus the popup width, for example 1080 - 400 =
			// 680, placing the popup at the right edge below the header.
			int xoffInPixels = popWindow.getWidth();
			DisplayMetrics metric = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metric);
			popWindow.showAsDropDown(mHeadView,
					metric.widthPixels - xoffInPixels, 0);
			break;
		case R.id.avatarView:
			MobclickAgent.onEvent(MyNameCardActivity.this, "avatarView");
			// Opens the large avatar screen with jid and nickname, using a fade transition.
			Intent intent = new Intent(this, LargeAvatarActivity.class);
			intent.putExtra("jid", mJID);
			intent.putExtra("name", mVcard.getNickName());
			startActivity(intent);
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		}
	}

	/**
	 * Loads the vcard for mJID in two stages: the cached copy on the UI thread first, then the
	 * base task's result.
	 */
	class LoadVcardInfoAsyncTask extends LoadVcardTask {

		public LoadVcardInfoAsyncTask(ICoreService coreService) {
			super(coreService);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mProgressLayout.showProgress();

			try {
				// Reads the cached vcard; if present, it is drawn at once so the user does not
				// wait for the refresh.
				mVcard = mVcardManager.getVcardFromDB(mJID);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			if (mVcard == null) {
				// With no cached copy, a blank Vcard for mJID stands in and the progress view
				// stays up until onPostExecute.
				mVcard = new Vcard(mJID);
			} else {
				mProgressLayout.showContent();
				initViews();
			}

			// Gives the base task the jid and the cached version to load against; a blank vcard
			// supplies its own version.
			setJid(mJID);
			setVersion(mVcard.getVersion());
		}

		@Override
		protected void onPostExecute(Vcard vcard) {
			super.onPostExecute(vcard);

			// A null result keeps whatever is already shown; a non-null one replaces mVcard and
			// rebuilds every row.
			if (vcard != null) {
				mVcard = vcard;
				initViews();
			}

			mProgressLayout.showContent();

			if (mVcard == null) {
				try {
					// Falls back to a blank vcard for the logged-in user's bare jid if no vcard is
					// set at this point.
					mVcard = new Vcard(StringUtils.parseBareAddress(mXmppConnection.getXmppUser()));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			// Clearing the field marks the load as finished, so a later back press does not try to
			// cancel it.
			mLoadVcardAsyncTask = null;
		}
	}

	/**
	 * Stores the service proxy on connect and then runs initOnService, which starts the whole
	 * screen setup.
	 */
	private final class MyServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mCoreService = ICoreService.Stub.asInterface(service);
			initOnService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	}

	/**
	 * Holds a row's type and value together with the view that shows it; the constructor does not
	 * set viewId.
	 */
	class ProfileItem {
		public int viewId;
		public int type;
		public String value;
		public View view;

		public ProfileItem(int type, String value) {
			this.type = type;
			this.value = value;
		}

		public void setView(View view) {
			this.view = view;
		}
	}
}
