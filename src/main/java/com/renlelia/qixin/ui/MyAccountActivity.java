/*
 * An account settings screen that opens only while the core service runs and binds to CoreService
 * to fill itself. When the service connects, it reads the XMPP connection, finds the user's own
 * contact by bare jid, shows or hides the client window row from that contact's status, and wires
 * the modify-password button and a fixed two-row binding list. The back button finishes the
 * screen, and message 100 on mHandler unbinds, sets RESULT_OK and finishes.
 */
package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v7.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.dialog.ModifyPasswordDialog;
import com.umeng.analytics.MobclickAgent;

import org.jivesoftware.smack.util.StringUtils;

public class MyAccountActivity extends SherlockFragmentActivity implements View.OnClickListener {
	private static final String TAG = MyAccountActivity.class.getSimpleName();

	private static final Intent CORE_SERVICE_INTENT = new Intent();

	private ICoreService mCoreService;

	private IXmppConnection mXmppConnection;

	private final ServiceConnection mServiceConnection = new MyServiceConnection();

	/**
	 * True only after a successful bindService. onDestroy and mHandler both check it and clear it
	 * so the service is unbound at most once.
	 */
	private boolean mBinded = false;

	static {
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
	}

	private final class MyServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mCoreService = ICoreService.Stub.asInterface(service);

			try {
				mXmppConnection = mCoreService.getXmppConnection();

                // Strips the resource part from the connected XMPP user, for example
                // "user@host/phone" becomes "user@host", so it matches the contact manager's key.
                String myJid = StringUtils.parseBareAddress(mXmppConnection.getXmppUser());

				// the client window row is shown only when bit 1 of my status is set
				Contact me = mCoreService.getContactManager().getContact(myJid);
				if (me == null || (me.getStatus() & 1) != 1) {
					findViewById(R.id.client_windows).setVisibility(View.GONE);
				} else {
					findViewById(R.id.client_windows).setVisibility(View.VISIBLE);
				}
			} catch (RemoteException e) {
				// If the remote call fails, the visibility of the client window row stays as the
				// layout set it, and the button and list below are still wired.
				e.printStackTrace();
			}

			findViewById(R.id.btn_modify_pswd).setOnClickListener(MyAccountActivity.this);

			ListView lv = (ListView) findViewById(R.id.listview_1);
			ListAdapter1 listAdapter = new ListAdapter1();
			lv.setAdapter(listAdapter);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	}

	/**
	 * Fixed two-row list for the telephone and email binding rows. Both rows have empty value
	 * text, and no item data or ids are provided.
	 */
	class ListAdapter1 extends BaseAdapter {

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row and ignores convertView. This is cheap here because the
			// count is always 2.
			View v = getLayoutInflater().inflate(R.layout.my_account_binding,
					null);
			TextView tv1 = (TextView) v.findViewById(R.id.tv1);
			TextView tv2 = (TextView) v.findViewById(R.id.tv2);
			if (position == 0) {
				tv1.setText(R.string.binding_telephone);
				tv2.setText("");
			} else if (position == 1) {
				tv1.setText(R.string.binding_email);
				tv2.setText("");
			}

			return v;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same start gate as the make-call screen: without a running core service the user is
		// sent to WelcomeActivity and this screen finishes.
		if (!JeApplication.isCoreServiceRunning(this)) {
			Intent intent = new Intent(this, WelcomeActivity.class);
			startActivity(intent);
			finish();
		} else {
			setContentView(R.layout.my_account);

			initActionBar();
			// The views that need the service are filled in onServiceConnected, after this
			// asynchronous bind completes.
			mBinded = this.bindService(CORE_SERVICE_INTENT, mServiceConnection, Context.BIND_ADJUST_WITH_ACTIVITY);

		}

	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

    private void initActionBar() {
        // actionbar的设置
        ActionBar actionBar = getSupportActionBar();
        LayoutInflater inflater = LayoutInflater.from(this);
        View headView = inflater.inflate(R.layout.actionbar_layout2, null);
        actionBar.setCustomView(headView);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);

        ViewGroup backBtn = (ViewGroup) headView.findViewById(R.id.tab_back);
        backBtn.setOnClickListener(this);
        TextView titleTextView = (TextView) headView.findViewById(R.id.titleText);
        titleTextView.setText(R.string.my_account_setting);

        final View refreshButton = headView.findViewById(R.id.tab_refresh_layout);
        refreshButton.setVisibility(View.INVISIBLE);
    }

	public ICoreService getCoreService() {
		return mCoreService;
	}

	public ServiceConnection getServiceConnection() {
		return mServiceConnection;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mBinded) {
			this.unbindService(mServiceConnection);
			mBinded = false;
		}
		JeLog.d(TAG, "onDestory");
	}

	/**
	 * Message 100 unbinds before finishing and clears mBinded so onDestroy does not unbind again.
	 * It then reports RESULT_OK to the caller. Other message codes are ignored.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				if (mBinded) {
					unbindService(mServiceConnection);
					mBinded = false;
				}
				setResult(RESULT_OK);
				finish();
				break;
			default:
				break;
			}

		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_back:
			finish();
			break;
		case R.id.btn_modify_pswd:
            // The password dialog is shown as a fragment under the tag "flag" in the support
            // fragment manager.
            ModifyPasswordDialog newFragment = new ModifyPasswordDialog();
            newFragment.show(getSupportFragmentManager(), "flag");
			break;
		}

	}
}
