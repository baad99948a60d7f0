/*
 * Shows the card of the public account named by the "jid" extra: its name, avatar and description,
 * plus a button that opens a chat. onCreate only binds to the core service. When the connection
 * arrives, the account is loaded and the action bar, views and listeners are built in that order.
 * initViews reads the account and the action bar's custom view, and setListeners uses a view found
 * in initViews. If the core service is not running or not started, the user is sent to the welcome
 * screen instead. A long press on the description opens a copy or zoom popup.
 */
package com.renlelia.qixin.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.service.PublicAccount;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.widget.ActionItem;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.QuickAction;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AXinVcardActivity extends JeActivity implements OnClickListener {

	private String TAG = "AXinVcardActivity";
	
	private PublicAccount mPublicAccount;
	private CircleImageView mAvatarView;
	private TextView mSignatureText;
	private LinearLayout mSendMsgLayout;
	
	private View headView;
	
	/**
	 * Action ids given to the popup items; onItemClick switches on them.
	 */
	private static final int ID_COPY = 0;
	private static final int ID_ZOOM = 1;
	private ActionItem mCopyItem;	
	private ActionItem mZoomItem;
	
	private String mJid;
	
	/**
	 * Explicit component intent for binding the core service, built once for all instances.
	 */
	private static final Intent CORE_SERVICE_INTENT = new Intent();
	static {
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
	}
	// 与Service交互的变量
	private final ServiceConnection mServConn = new MyServiceConnection();
	private ICoreService mCoreService;

	/**
	 * True only while a bind has succeeded and not been undone, so onDestroy unbinds at most once.
	 */
	private boolean mBinded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On this path no layout is set and no binding happens, so none of the later setup runs.
		if (!JeApplication.isCoreServiceRunning(AXinVcardActivity.this))
		{
			ActivityUtils.skip2Activity(this, WelcomeActivity.class);
		}
		else
		{
			// Read before binding because the connection callback looks up the account by mJid.
			mJid = getIntent().getStringExtra("jid");
			setContentView(R.layout.activity_axin_vcard);
			
			// Both items are built once and reused by every long-press popup.
			mCopyItem = new ActionItem(ID_COPY, getResources().getString(R.string.copy), getResources().getDrawable(R.drawable.list_not_select));
			mZoomItem = new ActionItem(ID_ZOOM, getResources().getString(R.string.checkview), getResources().getDrawable(R.drawable.list_not_select));
			initOnService();
		}
	}

	@Override
	protected void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
    	headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout2, null);
    	actionBar.setCustomView(headView);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		enforceCustomViewMatchActionbar(headView);
		
		// The back tab is handled in onClick by its view id.
		headView.findViewById(R.id.tab_back).setOnClickListener(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mBinded)
		{
			unbindService(mServConn);
			mBinded = false;
		}
	}
	
	@Override
	protected void initViews() {
		// Relies on initActionBar having run first, since the title lives in its custom view.
		TextView tv = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.titleText);
		tv.setText(mPublicAccount.getName());
		mAvatarView = (CircleImageView) getViewById(R.id.avatarView);
		mSignatureText = (TextView) getViewById(R.id.signature_text);
		mSignatureText.setText(mPublicAccount.getDescription());
		mSignatureText.setOnLongClickListener(new OnLongClickListener()
		{

			@Override
			public boolean onLongClick(View v)
			{
				// Empty text shows no popup. Returning false leaves the long press unconsumed.
				if (!TextUtils.isEmpty(((TextView) v).getText()))
				{
					List<ActionItem> items = new ArrayList<ActionItem>();
					items.add(mCopyItem);
					items.add(mZoomItem);
					showQuickAction(v, items);
				}
				return false;
			}
		});
		// Default avatar derived from mJid, passed in as the fallback drawable for loading the
		// icon URL.
		Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(this, mJid, "");
		GlideImageLoader.loadAvaterImage(this, mAvatarView, defAvaterDrawable, mPublicAccount.getIconUrl());

		mSendMsgLayout = (LinearLayout) this.getViewById(R.id.send_msg_layout);

	}
	
	@Override
	protected void setListeners()
	{
		mSendMsgLayout.setOnClickListener(this);
	}

	@Override
	protected void initOnService()
	{
		// The returned flag decides whether onDestroy unbinds. BIND_ADJUST_WITH_ACTIVITY ties the
		// service's importance to this activity's visibility.
		mBinded = bindService(CORE_SERVICE_INTENT, mServConn,
				Context.BIND_ADJUST_WITH_ACTIVITY);
	}

	private final class MyServiceConnection implements ServiceConnection
	{
		public MyServiceConnection()
		{
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mCoreService = ICoreService.Stub.asInterface(service);
			
			try
			{
				// A service that is not started sends the user to the welcome screen and builds no
				// views. A RemoteException is only logged, and setup then continues.
				if (!mCoreService.isStarted())
				{
					ActivityUtils.skip2Activity(AXinVcardActivity.this, WelcomeActivity.class);
					return;
				}
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
			
			// initViews and onClick read the name, description and icon URL from this account.
			mPublicAccount = PublicAccountHelper.getHelperInstance(AXinVcardActivity.this).getPublicAccount(mJid);
			initActionBar();
			initViews();
			setListeners();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
		}
	}
	
	private void showQuickAction(final View view, List<ActionItem> items)
	{
		QuickAction quickAction = new QuickAction(this, 0);
		quickAction.setAnimStyle(4);
		for (ActionItem item : items)
		{
			quickAction.addActionItem(item);
		}
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
		{

			@Override
			public void onItemClick(QuickAction source, int pos, int actionId)
			{
				// Text of the view given to setParentView below, which is the long-pressed
				// description.
				String phoneNumStr = ((TextView)source.getParentView()).getText().toString();
				switch (actionId)
				{
				case ID_COPY:
					try
					{
						// If the clipboard service is missing, the NullPointerException is logged
						// and no toast is shown.
						ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						clipboard.setPrimaryClip(ClipData.newPlainText(null, phoneNumStr));
						Toast.makeText(AXinVcardActivity.this, getResources().getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
					}
					catch (NullPointerException e)
					{
						e.printStackTrace();
					}
					break;
				case ID_ZOOM:
					Intent intent = new Intent(AXinVcardActivity.this, ShowTextActivity.class);
					// Sends the anchor view's text to ShowTextActivity under the key show_text.
					intent.putExtra("show_text", ((TextView) view).getText());
					ActivityUtils.showActivity(AXinVcardActivity.this, intent);
					// Zoom-in enter animation, with no exit animation.
					AXinVcardActivity.this.overridePendingTransition(R.anim.zoom_enter, 0);
					break;
				default:
					break;
				}
			}
		});
		// Set before show so that onItemClick can read the anchored view's text.
		quickAction.setParentView(view);
		quickAction.show(view);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.tab_back:
			ActivityUtils.finishActivity(AXinVcardActivity.this);
			break;
		case R.id.send_msg_layout:
			// Opens a chat with this account's jid and display name.
			Utils.startChat(AXinVcardActivity.this, ChatActivity.class, mJid, mPublicAccount.getName(), 4);
			break;
		default:
			break;
		}
	}

}
