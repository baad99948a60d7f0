/*
 * Shows a list of promotions fetched from the core service, each opening its link in a web view
 * when tapped. The activity binds to the core service in onCreate and does all further setup in
 * MyServiceConnection.onServiceConnected, once the contact and vcard managers are fetched.
 * initViews then picks a path. With no network it shows a failure dialog and closes the screen
 * about three seconds later. With network, AsynPromotionListTask loads the list off the UI thread,
 * builds a PromotionListAdapter from it and attaches the adapter on the UI thread.
 */
package com.renlelia.qixin.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Promotion;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.AndroidVersion;
import com.renlelia.qixin.utils.ConnectivityUtil;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.GlideImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class CooperationPlatformActivity extends JeActivity implements
		View.OnClickListener {
	
	private static final String TAG = CooperationPlatformActivity.class.getSimpleName();
	private ICoreService mCoreService;
	private ListView mPormotionListView;
	/**
	 * Replaced wholesale by the list the contact manager returns in the background task; the
	 * adapter keeps that same list reference.
	 */
	private List<Promotion> promotionList = new ArrayList<Promotion>();
	private PromotionListAdapter mPromotionListAdapter;
	private Dialog loadPromotionListDialog;
	private IContactManager mContactManager;
	private IVcardManager mVcardManager;
	/**
	 * Explicit component intent, filled once in the static block, so binding targets the core
	 * service by package and class name.
	 */
	private static final Intent CORE_SERVICE_INTENT = new Intent();
	private final ServiceConnection mServiceConnection = new MyServiceConnection();
	/**
	 * True only if bindService succeeded, so onDestroy unbinds only a connection that was actually
	 * requested.
	 */
	private boolean mBinded = false;

	static {
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
				"com.renlelia.qixin.CoreService"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actvity_cooperation_platform);
		// The action bar and views are not built here; they wait for onServiceConnected, because
		// initViews may start a load that needs mContactManager.
		initOnService();
	}

	@Override
	protected void initOnService() {
		// BIND_ADJUST_WITH_ACTIVITY lets the service's importance follow this activity's
		// visibility.
		mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection,
				Context.BIND_ADJUST_WITH_ACTIVITY);
	}

	@Override
	protected void initViews() {
		mPormotionListView = (ListView)getViewById(R.id.promotion_listview);
		boolean isNetConn = ConnectivityUtil.isConnected(CooperationPlatformActivity.this);
		if(!isNetConn) {
			DialogUtils.showDoingDialog(CooperationPlatformActivity.this, 
					getResources().getString(R.string.tip), 
					getResources().getString(R.string.networkfail));

			// Sleeping on a separate thread keeps the UI thread free to show the failure dialog
			// during the three-second wait.
			Thread dialogThread1 = new Thread(new Runnable() {

				@Override
				public void run() {
					try {

						// Wait for 3 seconds
						Thread.sleep(3 * 1000);
						CooperationPlatformActivity.this.finish();

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});

			dialogThread1.start();
		}else {
			// A new cached thread pool is passed, so this load does not queue behind other tasks
			// on AsyncTask's default serial executor.
			new AsynPromotionListTask().executeOnExecutor(Executors.newCachedThreadPool());
		}
	}

	@Override
	protected void setListeners() {		
	}
		
	
	@Override
	protected void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		View headView = LayoutInflater.from(this).inflate(
				R.layout.actionbar_layout2, null);
		actionBar.setCustomView(headView);
		// Passing only DISPLAY_SHOW_CUSTOM clears the other display flags, such as the default
		// title.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		enforceCustomViewMatchActionbar(headView);
		headView.findViewById(R.id.tab_back).setOnClickListener(this);
		TextView mHeadTitleText = (TextView) headView.findViewById(R.id.titleText);
		mHeadTitleText.setText(getResources().getString(R.string.promotion));		
	}
	
	 @Override
    public void onDestroy(){
    	super.onDestroy();
    	if (mBinded) {
			unbindService(mServiceConnection);
			mBinded = false;
		}
    	JeLog.d(TAG, "onDestory");
    }
	 
	/**
	 * Fetches the managers before calling initViews, so the promotion load finds mContactManager
	 * already set. A RemoteException from either getter skips the action bar and view setup.
	 */
	private final class MyServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mCoreService = ICoreService.Stub.asInterface(service);

			try {
				mContactManager = mCoreService.getContactManager();
				mVcardManager = mCoreService.getVcardManager();
				initActionBar();
				initViews();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	}
	
	/**
	 * onPreExecute shows the loading dialog, doInBackground makes the remote call and builds the
	 * adapter, and onPostExecute dismisses the dialog and attaches the adapter.
	 */
	class AsynPromotionListTask extends AsyncTask<Void, Void, Void>{		
		protected void onPreExecute() {
						
			super.onPreExecute();
			loadPromotionListDialog = DialogUtils.showDoingDialog(CooperationPlatformActivity.this, 
					getResources().getString(R.string.tip), getResources().getString(R.string.loading_promotion));
			
		};
		

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Remote call with the arguments 0 and 20; the returned list becomes promotionList
				// and backs the new adapter.
				promotionList = mContactManager.getPromotionItem(0, 20);
				
				mPromotionListAdapter = new PromotionListAdapter(promotionList);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (loadPromotionListDialog != null
					&& loadPromotionListDialog.isShowing()) {
				loadPromotionListDialog.dismiss();
			}
					// Setting the adapter here keeps the ListView change on the UI thread.
					mPormotionListView.setAdapter(mPromotionListAdapter);

			super.onPostExecute(result);
		}
	}
		
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_back:
			finish();
			break;
		
		default:
			break;
		}
	}
	
	class PromotionListAdapter extends BaseAdapter{
		private List<Promotion> mPromotionList;
		
		public PromotionListAdapter(List<Promotion> mPromotionList) {
			this.mPromotionList = mPromotionList;
		}

		@Override
		public int getCount() {
			return mPromotionList.size();
		}

		@Override
		public Object getItem(int pos) {
			return mPromotionList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// The id comes from the item's hashCode rather than its position.
			return mPromotionList.get(pos).hashCode();
		}
		
		@SuppressLint("NewApi")
		@Override
		
		public View getView(final int pos, View convertView, ViewGroup p) {
			final Promotion promotion = mPromotionList.get(pos);
			
			final ViewHolder holder;
			// A new row is inflated only when there is no recycled view; a recycled row reuses the
			// holder stored in its tag, which avoids repeated findViewById calls.
			if(convertView == null) {
				holder = new ViewHolder();
				
				convertView = getLayoutInflater().inflate(R.layout.promotion_item_layout,null);
				holder.avatar = (CircleImageView) convertView.findViewById(R.id.promotion_image);
				holder.promotionName = (TextView) convertView.findViewById(R.id.promotion_text);
				holder.promotionButton = (ImageButton) convertView.findViewById(R.id.promotion_button);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();	
			}
			
			
			Drawable defAvaterDrawable = getResources().getDrawable(R.drawable.head_notice);
			GlideImageLoader.loadAvaterImage(CooperationPlatformActivity.this, holder.avatar, defAvaterDrawable, promotion.getIcon());
			// An empty or null name falls back to a fixed literal text.
			holder.promotionName.setText(TextUtils.isEmpty(promotion.getName()) ? "xxxx"
					: promotion.getName());
			
			// Both listeners are set again on every bind, so a recycled row captures this
			// position's promotion and holder instead of the ones it showed before.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// callOnClick is only available from API 15 onward, so older devices use
					// performClick; either way, tapping the row runs the button's handler.
					if (AndroidVersion.isIceCreamSandwichMr1OrHigher()) {
						holder.promotionButton.callOnClick();
					} else {
						holder.promotionButton.performClick();
					}
				}
			});
			
			holder.promotionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens WebViewActivity with the promotion's url and the showTitle extra set
					// to "yes".
					Intent urlIntent = new Intent(
							CooperationPlatformActivity.this,
							WebViewActivity.class);
					urlIntent.putExtra("url", promotion.getUrl());
					urlIntent.putExtra("showTitle", "yes");
					startActivity(urlIntent);
				}

			});
			
			return convertView;
		}

		
		/**
		 * Holds the three child views of one inflated row, found once and stored as that row's
		 * tag.
		 */
		public class ViewHolder{
			public CircleImageView avatar;
			public TextView promotionName;
			public ImageButton promotionButton;
		}
	}
}
