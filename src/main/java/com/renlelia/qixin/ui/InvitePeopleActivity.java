package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.ContactPerson;
import com.renlelia.qixin.service.SearchContact;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IInvitePeopleListener;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.adapter.InvitePeopleAdapter;
import com.renlelia.qixin.ui.dialog.NoTitleDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Handles clicks both for the back button in the custom action bar view and for the query_invite
 * layout.
 */
public class InvitePeopleActivity extends SherlockFragmentActivity implements OnClickListener{

	private static final String TAG = InvitePeopleActivity.class.getSimpleName();
	/**
	 * Identifies the single contacts loader, so that initLoader in onCreate and destroyLoader in
	 * onDestroy refer to the same loader.
	 */
	private static final int INVITE_PEOPLE_LOADER_ID = 53992;
	private static final String[] PROJECTION = {
	        Phone._ID, // 0
	        Phone.DISPLAY_NAME, // 1
	        Phone.NUMBER// 2
	    };
	/**
	 * Picked contacts, returned by getQueryPersonList. The registration callback updates them in
	 * place, and the send-invite task reads them. The list is set to null in onDestroy, so nothing
	 * may touch it afterwards.
	 */
	private List<ContactPerson> mQueryPersonList = new ArrayList<ContactPerson>();
	private ICoreService mCoreService;
	private final static Intent CORE_SERVICE_INTENT;
	private final ServiceConnection mServiceConnection = new MyServiceConnection();
	private IXmppConnection mXmppConnection;
	private InvitePeopleListener mInvitePeopleListener;
	protected ListView mInvitePeopleListView;
	private InvitePeopleAdapter mInvitePeopleAdapter;
	private boolean mBinded = false;
	/**
	 * True until a registration result arrives. It decides whether a click runs the check or sends
	 * the invite.
	 */
	private boolean mSelecting = true;
	private NoTitleDialog mDoDialog;
	/**
	 * Count of unregistered numbers from the last registration result. While it is zero, the
	 * invite click does nothing.
	 */
	private int mNotRegNum = 0;
	private Handler mHandler = new Handler();
	private String mToDo;
	private static final int ASYNTASK_CHECK_PHONE = 0x000001;
	private static final int ASYNTASK_SEND_INVITE = 0x000002;
	private View mHeadView;
	private TextView mHeadTitleText;
	private View mDoLayout;
	
	
	
	/**
	 * Swaps each new cursor into the adapter and clears it on reset, so the list never holds a
	 * cursor the loader has released.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        	mInvitePeopleAdapter.changeCursor(null);
            Log.d(TAG, "onLoaderReset");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        	mInvitePeopleAdapter.changeCursor(data);
            Log.d(TAG, "onLoadFinished");
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String selection = null;
            // SQL expression that strips spaces from the phone number before matching. For
            // example, "138 0000 0000" becomes "13800000000", which has 11 characters and so
            // matches "13_________".
            String extraColumn = "\"replace\"(" + Data.DATA1 + ",' ','')";
            String[] selectionArgs = null;
            // With no "invite" mode, selection and selectionArgs stay null and the loader returns
            // every phone number.
            if("invite".equals(mToDo)){                                                                                                                                                                                      
            	selection = extraColumn + " LIKE ? or " + extraColumn + " LIKE ? or (" + extraColumn + " LIKE ? and " + extraColumn + " NOT LIKE ?)"
        			+ " or " + extraColumn + " LIKE ? or " + extraColumn + " LIKE ? or (" + extraColumn + " LIKE ? and " + extraColumn + " NOT LIKE ?)"
        			+ " or " + extraColumn + " LIKE ? or " + extraColumn + " LIKE ? or (" + extraColumn + " LIKE ? and " + extraColumn + " NOT LIKE ?)";
            	// The twelve arguments fill the twelve placeholders in order, as four patterns for
            	// each of three prefix forms: bare, leading "0" and "+86". In LIKE, each "_"
            	// matches exactly one character. The third pair in each group keeps numbers
            	// starting with "15" but drops those starting with "154".
            	selectionArgs = new String[]{ "13_________",
                	    "18_________",
                	    "15_________",
                	    "154________",
                	    "013_________",
                	    "018_________",
                	    "015_________",
                	    "0154________",
                	    "+8613_________",
                	    "+8618_________",
                	    "+8615_________",
                	    "+86154________"
            	};
            }
            // Rows come back sorted by the alternative sort key.
            CursorLoader contactsLoader = new CursorLoader(InvitePeopleActivity.this,
            		Phone.CONTENT_URI, PROJECTION, selection, selectionArgs,
                    Phone.SORT_KEY_ALTERNATIVE);
            
            Log.d(TAG, "onCreateLoader");

            return contactsLoader;
        }

        
    };
	
	static {
        // An explicit component, so the bind targets the CoreService class in the com.renlelia.qixin
        // package.
        CORE_SERVICE_INTENT = new Intent();
        ComponentName cn;
        cn = new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService");
        CORE_SERVICE_INTENT.setComponent(cn);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_people);
		mInvitePeopleListView = (ListView)this.findViewById(R.id.people_phone_num_list);
		// Read before the loader starts, because onCreateLoader consults mToDo to build its
		// selection.
		mToDo = this.getIntent().getStringExtra("todo");
		mInvitePeopleAdapter = new InvitePeopleAdapter(this);
		mInvitePeopleListView.setAdapter(mInvitePeopleAdapter);
		this.getSupportLoaderManager().initLoader(INVITE_PEOPLE_LOADER_ID, null, mLoaderCallback);
		mDoLayout = findViewById(R.id.query_invite);
		mDoLayout.setOnClickListener(this);
		((TextView)mDoLayout.findViewById(R.id.confirm_query)).setText(String.format(this.getResources().getString(R.string.check_for_invite), mQueryPersonList.size()));
		this.buildActionBar();
		// Records whether the bind succeeded, so onDestroy only unbinds a connection that exists.
		// The flag ties the service's importance to this activity's visibility.
		mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection,
                Context.BIND_ADJUST_WITH_ACTIVITY);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.tab_back:
        	MobclickAgent.onEvent(this, "tab_back_InvitePeople");
            Log.d(TAG, "clicked on tab_back Button");
            this.finish();
            break;
        case R.id.query_invite:
        	MobclickAgent.onEvent(this, "query_invite");
        	// Recommend mode skips the registration check. An empty selection does nothing,
        	// because sendSMSMessages cannot handle zero numbers.
        	if("recomend".equals(mToDo)){
        		if(!mQueryPersonList.isEmpty()){
        			try {
						sendSMSMessages();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
        		}
        	}else{
	    		// First phase: ask the service which picked numbers are registered.
	    		if (mSelecting) {
	        		Log.d(TAG, "send query [isAuthKeyRegistered]");
	        		if(!mQueryPersonList.isEmpty()){
	        			new InvitePeopleAsynTask(ASYNTASK_CHECK_PHONE).execute();
	        		}
	        	} else {
	        		Log.d(TAG, "send Invite [createUsers]");
	        		// Second phase: only runs when the last check found at least one unregistered
	        		// number.
	        		if(mNotRegNum != 0){
	            		new InvitePeopleAsynTask(ASYNTASK_SEND_INVITE).execute();
	        		}
	        	}
        	}
        	break;
        default:
            break;
		}
	}
	
	/**
	 * Builds an "smsto:" URI listing every picked number and opens the SMS composer with a
	 * recommendation text that carries the user's nickname. For example, numbers 111 and 222 give
	 * "smsto:111;222". It needs mCoreService to be connected and the list to be non-empty.
	 */
	private void sendSMSMessages() throws RemoteException{
		StringBuilder inviteNums= new StringBuilder("smsto:");
		for(ContactPerson p : mQueryPersonList){
			inviteNums.append(p.getAuthPhone()).append(";");
		}
		// Drops the trailing separator. With no numbers, lastIndexOf would return -1 and
		// deleteCharAt would throw, which is why callers check isEmpty first.
		inviteNums.deleteCharAt(inviteNums.lastIndexOf(";"));
		Log.d(TAG,inviteNums.toString());
		// The nickname is looked up by the bare JID of the logged-in XMPP user, with the resource
		// part removed.
		String jid = StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser());
		VcardHelper vcardhelper = new VcardHelper(this);
		String nickName = vcardhelper.getNickNameByJid(jid);
		String message = String.format("%s向您推荐免费的第一企信：支持企业通讯录、电话会议、即时通信的云模式企业通信工具。链接地址：http://www.download.example 。【第一企信】·【示例公司】",nickName) ;
		Log.d(TAG, message);
		Uri smsUri = Uri.parse(inviteNums.toString());
	    Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
	    intent.putExtra("sms_body",message);
	    startActivity(intent);    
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

	@Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is only removed while bound. mCoreService is still referenced after
        // unbinding, so the removal call can be made.
        if (mBinded) {
        	unbindService(mServiceConnection);
            mBinded = false;
            if (mCoreService != null) try {
				mCoreService.getContactManager().removeInvitePeopleListener(mInvitePeopleListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
            mInvitePeopleListener = null;
        }
        // The list is cleared and set to null after unbinding. Any later callback or task that
        // touches the list would fail.
        mQueryPersonList.clear();
        mQueryPersonList = null;
        this.getSupportLoaderManager().destroyLoader(INVITE_PEOPLE_LOADER_ID);
        mInvitePeopleAdapter = null;
    }
	
	public List<ContactPerson> getQueryPersonList(){
		return mQueryPersonList;
	}
	
	private void buildActionBar() {
        mHeadView = LayoutInflater.from(this).inflate(
                R.layout.actionbar_layout4, null);
        mHeadTitleText = (TextView) mHeadView.findViewById(R.id.titleText);
        mHeadTitleText.setText(R.string.title_select_tel);
        mHeadView.findViewById(R.id.tab_back).setOnClickListener(this);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(mHeadView);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}
	
	/**
	 * When the service connects, this keeps the AIDL proxy and registers the invite listener. The
	 * disconnect callback leaves those fields as they are.
	 */
	private final class MyServiceConnection implements ServiceConnection{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mCoreService =  ICoreService.Stub.asInterface(service);
			try {
				mXmppConnection = mCoreService.getXmppConnection();
				mInvitePeopleListener = new InvitePeopleListener();
				mCoreService.getContactManager().addInvitePeopleListener(mInvitePeopleListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		
	}
	
	/**
	 * AIDL callback object registered with the service's contact manager. Its methods may run on a
	 * binder thread, so UI changes go through mHandler.
	 */
	class InvitePeopleListener extends IInvitePeopleListener.Stub{
		private String mPassword;
		@Override
		public void setPassword(String password) {
			// Stored for onCreateUsers, which puts it into the invite text. It stays null until
			// the service calls setPassword.
			mPassword = password;
		}
		@Override
		public void onIsAuthKeyRegistered(List<ContactPerson> personList)
				throws RemoteException {
			// Recounted on every result, so a repeated check replaces the earlier count.
			mNotRegNum = 0;
			for(ContactPerson contactPerson1:personList){
				if(!contactPerson1.getIsRegistered()){
					mNotRegNum++;
				}
				// Copies the registered flag onto the picked contact with the same auth phone.
				// Only the first match is updated, because of the break. Results with no match are
				// still counted.
				for(ContactPerson contactPerson2:mQueryPersonList){
					if(contactPerson2.getAuthPhone().equals(contactPerson1.getAuthPhone())){
						contactPerson2.setIsRegistered(contactPerson1.getIsRegistered());
						break;
					}
				}
			}
			// Switches to the invite phase, so the next click sends invites.
			mSelecting = false;
			mInvitePeopleAdapter.setSelecting(false);
			// mHandler was created on the activity's thread when the activity was built, so this
			// Runnable changes the views there. It shows the send_invite button with the
			// unregistered count and hides the query text.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mInvitePeopleAdapter.notifyDataSetChanged();
					mHeadTitleText.setText(getResources().getString(R.string.title_invite));
					mDoLayout.findViewById(R.id.confirm_query).setVisibility(View.GONE);
					mDoLayout.findViewById(R.id.send_invite).setVisibility(View.VISIBLE);
					((TextView)mDoLayout.findViewById(R.id.send_invite)).setText(String.format(getResources().getString(R.string.send_invite), mNotRegNum));
					mDoLayout.findViewById(R.id.ignore_registered_num).setVisibility(View.VISIBLE);
				}
			});
		}

		@Override
		public void onCreateUsers(List<ContactPerson> personList)
				throws RemoteException {
			// Opens the SMS app addressed to every returned number, with the invite text carrying
			// the nickname and the stored password. An empty list opens nothing.
			if(!personList.isEmpty()){
				StringBuilder inviteNums= new StringBuilder();
				for(ContactPerson p : personList){
					inviteNums.append(p.getAuthPhone()).append(";");
				}
				// Removes the trailing ";" so that the address reads, for example, "111;222".
				inviteNums.deleteCharAt(inviteNums.lastIndexOf(";"));
				Log.d(TAG,inviteNums.toString());
				String jid = StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser());
				VcardHelper vcardhelper = new VcardHelper(InvitePeopleActivity.this);
				String nickName = vcardhelper.getNickNameByJid(jid);
				String message = String.format("%s邀请您加入第一企信。您的登陆信息如下，登陆帐号：您的手机号码，密码：%s。手机客户端下载请点击www.download.example 。【第一企信】·【示例公司】",nickName,mPassword) ;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.putExtra("address", inviteNums.toString());
				intent.putExtra("sms_body",message);
				intent.setType("vnd.android-dir/mms-sms");
				startActivity(intent);
			}
		}

		/** This screen sends no team invite, user lookup or search: these results are not its own. */
		@Override
		public void onInviteUsers(List<ContactPerson> persons) {
		}

		@Override
		public void onGetUsersWithAuthKey(List<ContactPerson> persons) {
		}

		@Override
		public void onQueryUserBaseInfo(List<SearchContact> searchContacts, int totalResultCount) {
		}
	}
	
	/**
	 * Shows a non-cancelable progress dialog and runs one service call off the UI thread, either
	 * the registration check or the invite request, chosen by mEvent. It ignores its execute
	 * parameters and uses mCoreService.
	 */
	public class InvitePeopleAsynTask extends AsyncTask<ICoreService, Integer, Integer>{
        /**
         * Unregistered contacts to invite. It is filled on the UI thread in onPreExecute, before
         * the background call reads it.
         */
        List<ContactPerson> mInvitePeosonList = new ArrayList<ContactPerson>();
        int mEvent;

        public InvitePeopleAsynTask(int event) {
            mEvent = event;
        }
 
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.v(TAG, "InvitePeopleAsynTask onPreExecute");
            mDoDialog = new NoTitleDialog();
            mDoDialog.setTip(getResources().getString(
                    R.string.str_data_process));
            mDoDialog.show(getSupportFragmentManager(), "doingdialog");
            mDoDialog.setCancelable(false);
            switch (mEvent) {
            case ASYNTASK_CHECK_PHONE:
            	break;
            case ASYNTASK_SEND_INVITE:
	        	// Only contacts marked unregistered by the last check are invited.
	        	for(ContactPerson p : mQueryPersonList){
	        		if(!p.getIsRegistered()){
	        			mInvitePeosonList.add(p);
	        		}
	        	}
            default:
                break;
            }
        }

        @Override
        protected Integer doInBackground(ICoreService... arg0) {
            Log.d(TAG, "InvitePeopleAsynTask doInBackground");
            switch (mEvent) {
            case ASYNTASK_CHECK_PHONE:
	        	try {
					// The service delivers its result through onIsAuthKeyRegistered, not through
					// this task's return value.
					mCoreService.getContactManager().isAuthKeyRegistered(mQueryPersonList);
				} catch (RemoteException e) {
					e.printStackTrace(); 
				} 
            	break;
            case ASYNTASK_SEND_INVITE:
            	try {
	            	mCoreService.getContactManager().sendInviteRequest(mInvitePeosonList);
	            } catch (RemoteException e) {
	                e.printStackTrace();
	            }
            default:
                break;
            }
            // The result is always null. onPostExecute acts on mEvent only.
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            mDoDialog.dismiss();
            switch (mEvent) {
            case ASYNTASK_CHECK_PHONE:
            	break;
            case ASYNTASK_SEND_INVITE:
            	// After sending invites, the activity closes, so the check result is not reused.
            	finish();
            	break;
            default:
            	break;
            }
        }
    } 

}
