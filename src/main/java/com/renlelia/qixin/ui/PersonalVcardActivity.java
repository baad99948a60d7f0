/*
 * Shows one contact's card and drives the actions on it: name, avatar, main number, and a list of
 * every number stored under the contact's local name, with copy, SMS, phone or in-app calls, an
 * SMS invitation to all listed numbers, and an add or delete friend button. onCreate either sends
 * the user to WelcomeActivity when the core service is not running, or binds to it and reads the
 * jid and phone number extras. Once the binder arrives, the connection runs initOnService,
 * initActionBar, initViews and setListeners in that order. Later steps use fields and views the
 * earlier ones create. Friend events from the service come back through MyAddFriendListener and
 * mHandler into handleMessage, which updates the friend label on the action bar.
 */
package com.renlelia.qixin.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ShareExecutorService;
import com.renlelia.qixin.providers.FriendHelper;
import com.renlelia.qixin.providers.LocalContactHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.LocalVcard;
import com.renlelia.qixin.service.aidl.IAddFriendsListener;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IFriendManager;
import com.renlelia.qixin.service.aidl.ILocalContactManager;
import com.renlelia.qixin.ui.listener.AddFriendListener;
import com.renlelia.qixin.ui.widget.ActionItem;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.QuickAction;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.AndroidVersion;
import com.renlelia.qixin.utils.CallMenuUtils;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.renlelia.qixin.utils.WeakHandler;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Its UI is built only after the service connects, so any view field stays null until
 * onServiceConnected has run; onCreate alone leaves them unset.
 */
@SuppressWarnings("deprecation")
public class PersonalVcardActivity extends JeActivity implements OnClickListener, OnLongClickListener,WeakHandler.IHandler {

    /**
     * Bare JID from the "jid" extra; it keys the friend check, the local contact name and vcard
     * lookups, and the avatar colour, and is passed as "participant" to InCallActivity.
     */
    private String mJid;
    //通过电话号码拨打 ，拨打服务器网关
    private String phoneNum;
    /**
     * Local contact name looked up by mJid in initViews; it also selects which stored numbers fill
     * phoneList, and goes to LargeAvatarActivity and InCallActivity.
     */
    private String name;
    private TextView mFriendText;
    private ICoreService mCoreService;
    private boolean isLongClick = false;
    private CircleImageView mAvatarView;
    private TextView mNameText;
    private ImageView mPhoneIcon;
    private TextView mPhoneNum;
    /**
     * Copy popup built once in initViews and shared by every long-pressable number view;
     * onLongClick re-anchors it to the pressed view so the copy action reads that view's text.
     */
    private QuickAction mQuickAction;
    /**
     * Rebuilt on every tap of a number, so it always carries the listener for the number just
     * tapped.
     */
    private QuickAction mGsmAction;
    private LocalVcard mLocalVcard;
    private String TAG = PersonalVcardActivity.class.getSimpleName();

    private static final int ID_COPY = 0;
    private static final int ID_GSM_MSG = 1;

    private ActionItem mCopyItem;
    private ActionItem mGSMMsgItem;
    private IFriendManager mFriendManager;
    private ILocalContactManager mLocalContactManager;
    /**
     * Only seeds the friend label in initActionBar; after that the label text itself is the state
     * that onClick checks.
     */
    private boolean isFriend = false;
    private LinearLayout mRecommendQixinLayout;
    private LinearLayout mVcradLayout;
    private View headView;

    /**
     * Turns each number in the given list into a row with an SMS popup on tap, the shared copy
     * popup on long press, and an in-app call button when the voice gateway preference is on.
     */
    class PhoneNumListAdapter extends BaseAdapter {
        private List<String> mPhoneNumList;

        public PhoneNumListAdapter(List<String> list) {
            this.mPhoneNumList = list;
        }

        @Override
        public int getCount() {
            // The row count comes straight from the list passed in, so a null list from the
            // contact lookup fails here when the list view measures.
            return this.mPhoneNumList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.vcard_contact_item, null);
            // Final copy of this row's number; the listeners below capture it, so inside them
            // phoneNum means this row's number, not the activity field.
            final String phoneNum = this.mPhoneNumList.get(position);
            TextView phoneNumTipView = (TextView) view.findViewById(R.id.phone_tip);
            TextView phoneNumView = (TextView) view.findViewById(R.id.phone_number);
            ImageView callView = (ImageView) view.findViewById(R.id.phone_call_btn);
            ImageView softphoneCallImageView = (ImageView) view.findViewById(R.id.softphone_call_btn);
            ImageView msgView = (ImageView) view.findViewById(R.id.phone_msg_btn);
            LinearLayout callLayout = (LinearLayout) view.findViewById(R.id.call_layout);
            // Read from preferences on each getView call, so a changed setting shows up as rows
            // are redrawn.
            boolean isVoiceGateWayEnabled = PrefUtils.getIsVoiceGatawayEnabledFromPreferece(PersonalVcardActivity.this);
            // Tapping a number builds a one-item popup whose only action opens the SMS app
            // addressed to this row's number.
            OnClickListener listenGsmSendMsg = new OnClickListener() {

                @Override
                public void onClick(final View view) {
                    mGSMMsgItem = new ActionItem(ID_GSM_MSG, getResources().getString(R.string.gsm_msg), getResources().getDrawable(R.drawable.list_not_select));
                    mGsmAction = new QuickAction(PersonalVcardActivity.this, 0);
                    mGsmAction.setAnimStyle(4);
                    mGsmAction.addActionItem(mGSMMsgItem);
                    mGsmAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

                        @SuppressLint("NewApi")
                        @Override
                        public void onItemClick(QuickAction quickAction, int pos, int actionId) {
                            if (actionId == ID_GSM_MSG) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_SENDTO);
                                if (phoneNum != null) {
                                	 // Numbers longer than 11 characters after trimming, e.g. a
                                	 // 13-character "8613812345678", pass through
                                	 // PhoneUtils.intercepPhoneNumWithPrefix first; an 11-digit
                                	 // "13812345678" is used as is.
                                	 if(phoneNum.trim().length() > 11){
                                		String intercepString = PhoneUtils.intercepPhoneNumWithPrefix(phoneNum);
                                		intent.setData(Uri.parse("smsto:"+ intercepString));
                                	}else{
                                		intent.setData(Uri.parse("smsto:"+ phoneNum));
                                	}
                                	// Nothing is sent when the number is null; the SENDTO intent
                                	// only opens a composer, and an ActivityNotFoundException here
                                	// is not caught.
                                	startActivity(intent);
                                }                               
                            }
                        }
                    });

                    mGsmAction.setParentView(view);
                    mGsmAction.show(view);

                }
            };
            OnClickListener listenQixinMsg = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(phoneNum)) {
                        if(phoneNum.trim().length() > 11){
                    		String intercepString = PhoneUtils.intercepPhoneNumWithPrefix(phoneNum);
                    		PhoneUtils.callPhone(PersonalVcardActivity.this, intercepString);
                    	}else{
                    		PhoneUtils.callPhone(PersonalVcardActivity.this, phoneNum);
                    	}
                    } else {
                        Toast.makeText(PersonalVcardActivity.this, getResources().getString(R.string.no_phone_number), Toast.LENGTH_SHORT).show();
                    }

                }
            };
            OnClickListener listenQiXinCallTelephone = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phoneNum = mPhoneNumList.get((Integer) v.getTag());

                    if (!TextUtils.isEmpty(phoneNum)) {

                    	try {
                            if(mCoreService.getSipPhoneManager().isCalling()) return;
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    	
                        phoneNum=phoneNum.replaceAll(" ", "").replaceAll("-", "");
                        if(phoneNum.length()>24){
                        	Toast.makeText(PersonalVcardActivity.this, R.string.number_exceed_length, Toast.LENGTH_SHORT).show();
                        }else{
                        	//调用InCallActivity拨打电话
                            Intent intent = new Intent(PersonalVcardActivity.this, InCallActivity.class);
                            intent.setAction("make_call_action");
                            intent.putExtra("makecall", phoneNum);
                            intent.putExtra("always_add_callprefix", true);
                            intent.putExtra("name", name);
                            intent.putExtra("participant", mJid);
                            startActivity(intent);
                        }
                    } else {
                        Toast.makeText(PersonalVcardActivity.this, getResources().getString(R.string.no_phone_number), Toast.LENGTH_SHORT).show();
                    }
                }
            };
            OnClickListener listenGsmCallTelephone = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String workVoice = mPhoneNumList.get((Integer) v.getTag());
                    if (!TextUtils.isEmpty(workVoice)) {
                        workVoice = workVoice.replace(" ", "").replace("-", "");
                        PhoneUtils.callPhone(PersonalVcardActivity.this, workVoice);
                    } else {
                        Toast.makeText(PersonalVcardActivity.this, getResources().getString(R.string.no_phone_number), Toast.LENGTH_SHORT).show();
                    }
                }
            };



            OnClickListener listenSoftPhone = new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (!TextUtils.isEmpty(phoneNum)) {
                    	try {
                            if(mCoreService.getSipPhoneManager().isCalling()) return;
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
						String[] intercepNum = phoneNum.split("-");
						String workPager = intercepNum[intercepNum.length - 1];
						String local = PhoneUtils.replaceSipCodeFromWorkPager(PersonalVcardActivity.this,
								PrefUtils.getSipAccountFromPreference(PersonalVcardActivity.this));
						if (local.equals(workPager)) {
							Toast.makeText(PersonalVcardActivity.this, getResources().getString(R.string.not_support_call_myself),
									Toast.LENGTH_SHORT).show();
						} else {
							workPager=workPager.replaceAll(" ", "");
							if(workPager.length()>24){
	                        	Toast.makeText(PersonalVcardActivity.this, R.string.number_exceed_length, Toast.LENGTH_SHORT).show();
	                        }else{
	                        	//调用InCallActivity拨打电话
	                        	Intent intent = new Intent(PersonalVcardActivity.this, InCallActivity.class);
	                        	intent.setAction("make_call_action");
	                        	intent.putExtra("makecall", workPager);
	                        	intent.putExtra("always_add_callprefix", true);
	                        	intent.putExtra("name", name);
	                        	intent.putExtra("participant", mJid);
	                        	startActivity(intent);
	                        }
							
						}
                    } else {
                        Toast.makeText(PersonalVcardActivity.this, getResources().getString(R.string.no_phone_number), Toast.LENGTH_SHORT).show();
                    }
                }
            };
            // Starts an in-app call to this row's number through InCallActivity after checks for
            // an active call, softphone permission and calling oneself.
            OnClickListener listenSoftPhoneIP = new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (!TextUtils.isEmpty(phoneNum)) {
                    	// A call already in progress makes the tap do nothing; a RemoteException
                    	// is only logged, and the checks continue as if no call were running.
                    	try {
                            if(mCoreService.getSipPhoneManager().isCalling()) return;
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
						// When PhoneUtils.isAllowUseSoftphone says no, a dialog is shown and no
						// call is started.
						if(!PhoneUtils.isAllowUseSoftphone(PersonalVcardActivity.this)){
							DialogUtils.showNoSupportSipDialog(PersonalVcardActivity.this);
						}else{
							// The user's own SIP account, after replaceSipCodeFromWorkPager, is
							// compared with the raw row number to refuse a call to oneself.
							String local = PhoneUtils.replaceSipCodeFromWorkPager(PersonalVcardActivity.this,
                                    PrefUtils.getSipAccountFromPreference(PersonalVcardActivity.this));

                            if (local.equals(phoneNum)) {
                                Toast.makeText(PersonalVcardActivity.this, getResources().getString(R.string.not_support_call_myself),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                            	String num = phoneNum.replaceAll(" ", "");
                            	// Spaces are stripped before the length check, so "138 1234 5678"
                            	// counts 11 characters; anything over 24 shows
                            	// number_exceed_length and stops.
                            	if(num.length()>24){
    	                        	Toast.makeText(PersonalVcardActivity.this, R.string.number_exceed_length, Toast.LENGTH_SHORT).show();
    	                        }else{
    	                        	//调用InCallActivity拨打电话
    	                        	Intent intent = new Intent(PersonalVcardActivity.this, InCallActivity.class);
    	                            // InCallActivity gets the number, the always-add-prefix flag,
    	                            // the contact name and the JID under these extra keys, with
    	                            // action "make_call_action".
    	                            intent.setAction("make_call_action");
    	                            intent.putExtra("makecall", num);
    	                            intent.putExtra("always_add_callprefix", true);
    	                            intent.putExtra("name", name);
    	                            intent.putExtra("participant", mJid);
    	                            startActivity(intent);
    	                        }                                
                            }
						}
                        
                    } else {
                        Toast.makeText(PersonalVcardActivity.this, getResources().getString(R.string.no_phone_number), Toast.LENGTH_SHORT).show();
                    }

                }
            };

            OnClickListener listenSendEmail = new OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        Log.d(TAG, "will send email to " + v.getTag());
                        Intent data = new Intent(Intent.ACTION_SENDTO);
                        data.setData(Uri.parse("mailto:" + v.getTag()));
                        startActivity(data);

                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(PersonalVcardActivity.this, getResources().getString(R.string.cannot_sendmail), Toast.LENGTH_SHORT).show();
                    }

                }
            };

            callLayout.setTag(position);
            phoneNumView.setText(phoneNum);

            // A tap opens the SMS popup for this row; a long press goes to the activity's
            // onLongClick, which offers copy.
            phoneNumView.setOnClickListener(listenGsmSendMsg);
            phoneNumView.setOnLongClickListener(PersonalVcardActivity.this);
            
			try {
				StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            
			// The softphone button follows the voice gateway preference, which is read again for
			// every row; it calls this row's number from the app.
			if (isVoiceGateWayEnabled) {
				softphoneCallImageView.setVisibility(View.VISIBLE);
				softphoneCallImageView.setOnClickListener(listenSoftPhoneIP);
			} else {
				softphoneCallImageView.setVisibility(View.GONE);
			}
           
            return view;
        }
    }

    /**
     * Explicit component intent for the app's core service, used by onCreate to bind.
     */
    private static final Intent CORE_SERVICE_INTENT;
    static {
        CORE_SERVICE_INTENT = new Intent();
        CORE_SERVICE_INTENT.setComponent(
                new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService")
        );
    }
    private final ServiceConnection mServConn = new MyServiceConnection();
    /**
     * Holds the result of bindService, so onDestroy unbinds only after a bind that succeeded.
     */
    private boolean mBinded = false;
    /**
     * Message codes for mHandler; MyAddFriendListener sends the same values as literals 1 and 2.
     */
    public static final int ADDFRIENDSUCCESS=1;
    public static final int RECIVEAPPLAYFRIEND=2;
    /**
     * Friend callbacks post here so that label and dialog changes happen in handleMessage rather
     * than inside the listener call.
     */
    private WeakHandler mHandler = new WeakHandler(this);
    private ListView mPhoneListView;
    /**
     * Numbers stored locally under the contact's name; replaced in initViews, shown by the adapter
     * and copied as recipients of the invitation SMS.
     */
    private List<String> phoneList = new ArrayList<String>();
    private PhoneNumListAdapter mPhoneNumListAdapter;
    /**
     * Numbers handed to addNotQiXinUser; onCreate puts phoneNum in first and each AddFriendtask
     * run appends it again before sending.
     */
    private List<String> mobileList = new ArrayList<String>();

    private final class MyServiceConnection implements ServiceConnection {
        public MyServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Initialize our Core Service Object
            mCoreService = ICoreService.Stub.asInterface(service);
            // The order matters: initOnService needs mCoreService, initActionBar creates headView
            // and mFriendText, and initViews creates the views and popup that setListeners wires
            // up.
            initOnService();
            initActionBar();
            initViews();
            setListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // A successful add shows a confirmation dialog, but not while the activity is finishing,
        // since the window would already be going away.
        if(msg.what == ADDFRIENDSUCCESS){
            if(!isFinishing()){
                DialogUtils.showCommonDialog(this, getResources().getString(R.string.add_business_success),
                        null);
            }
        }else if(msg.what == RECIVEAPPLAYFRIEND){
            // The other side accepted the request, so the button now offers deletion, which
            // onClick reads from this text.
            mFriendText.setText(getResources().getString(R.string.delete_friend));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      //如果CoreService没有运行，跳到WelcomeActivity启动
        if (!JeApplication.isCoreServiceRunning(this)) {
            Intent i = new Intent(this, WelcomeActivity.class);
            startActivity(i);
            finish();
        } else {
            setContentView(R.layout.personal_vcard);

            // BIND_ADJUST_WITH_ACTIVITY lets the service's priority follow this activity's
            // visibility; the rest of setup waits for onServiceConnected.
            mBinded = bindService(CORE_SERVICE_INTENT, mServConn, Context.BIND_ADJUST_WITH_ACTIVITY);

            mJid = StringUtils.parseBareAddress(getIntent().getStringExtra("jid"));
            // Dashes are removed from the extra, so "138-1234-5678" becomes "13812345678"; a
            // missing extra throws here.
            phoneNum = getIntent().getStringExtra("phonenum").replace("-", "");
            // A value that fails Utils.isNumeric or is empty is replaced by the number the local
            // contact helper stores for mJid.
            if(!Utils.isNumeric(phoneNum) ||
                    TextUtils.isEmpty(phoneNum)){
                phoneNum = LocalContactHelper.getHelperInstance(PersonalVcardActivity.this)
                        .getLocalContactPhoneNumByJid(mJid);
            }
            mobileList.add(phoneNum);
            // Checked once against the local friend store; only the initial label of the friend
            // button depends on it.
            isFriend = FriendHelper.getHelperInstance(this).isFriendExist(mJid);
        }
    }

    @Override
    protected void initActionBar() {
        // Replaces the action bar with a custom header whose title and friend button are inflated
        // here; setListeners later wires its back button.
        final ActionBar actionBar = getSupportActionBar();
        headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout2, null);
        TextView titleText = (TextView) headView.findViewById(R.id.titleText);
        titleText.setText(getResources().getString(R.string.detail_info));
        mFriendText = (TextView)headView.findViewById(R.id.add_friend);
        mFriendText.setVisibility(View.VISIBLE);
        // The label starts as delete_friend for an existing friend and add_friend otherwise;
        // onClick compares against these same strings.
        mFriendText.setText(isFriend ? getResources().getString(R.string.delete_friend)
                                        :getResources().getString(R.string.add_friend));
        mFriendText.setOnClickListener(PersonalVcardActivity.this);
        actionBar.setCustomView(headView);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        // Stretches the custom header to the action bar's width through the base class helper.
        enforceCustomViewMatchActionbar(headView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }
        // Unregisters the listener added in initOnService, so the service no longer calls into
        // this destroyed activity; skipped when the manager was never obtained.
        if(mFriendManager != null){
            try {
                mFriendManager.removeAddFriendsListener(mAddFriendListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void initViews() {
    	// An empty name leaves the vcard section hidden and shows the phone number in the name
    	// field instead.
    	name = LocalContactHelper.getHelperInstance(this).getLocalContactNameByJid(mJid);
        mNameText = (TextView) getViewById(R.id.name);
        if(!TextUtils.isEmpty(name)){
        	mNameText.setText(name);
        	getViewById(R.id.vcard).setVisibility(View.VISIBLE);
        }else{
        	mNameText.setText(phoneNum);
        }

        mPhoneNum = (TextView) getViewById(R.id.contact_phone_number);
        mPhoneNum.setText(phoneNum);
        mPhoneIcon = (ImageView) getViewById(R.id.phone_icon);
        // The block that offers recommending the app is hidden when the helper reports mJid as a
        // QiXin user.
        getViewById(R.id.namecard_dolayout).setVisibility(
        		LocalContactHelper.getHelperInstance(PersonalVcardActivity.this)
        		.JudgeQiXinUserByContactId(mJid) ? View.GONE : View.VISIBLE);

        mRecommendQixinLayout = (LinearLayout)getViewById(R.id.recommend_qixin_layout);
        mAvatarView = (CircleImageView) getViewById(R.id.avatarView);
        // The avatar draws a colour derived from the JID and a character from the name, not a
        // photo.
        mAvatarView.setBackgroundColor(mJid);
        mAvatarView.setCharacterview(true);
        mAvatarView.setTitleText(name);
        mCopyItem = new ActionItem(ID_COPY, getResources().getString(R.string.copy), getResources().getDrawable(R.drawable.list_not_select));

        mQuickAction = new QuickAction(this, 0);
        mQuickAction.setAnimStyle(4);
        mQuickAction.addActionItem(mCopyItem);
        
        // Numbers are fetched by name, not by JID, so every local entry sharing this name
        // contributes its numbers to the list.
        phoneList = LocalContactHelper.getHelperInstance(this).getLocalContactPhonesByName(name);
        mPhoneListView = (ListView) getViewById(R.id.contact_items_list);
        mPhoneNumListAdapter = new PhoneNumListAdapter(phoneList);
        mPhoneListView.setAdapter(mPhoneNumListAdapter);
    }

    @Override
    protected void setListeners() {
        // headView is created in initActionBar, which must run first or this lookup fails.
        headView.findViewById(R.id.tab_back).setOnClickListener(this);
        mAvatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalVcardActivity.this,LargeAvatarActivity.class);
                intent.putExtra("jid", mJid);
                intent.putExtra("name", name);
                startActivity(intent);
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
            }
        });
        
        mRecommendQixinLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0) {
                try {
                    // Every number the card lists, so the invite goes to all of them at once.
                    List<String> phoneNums = new ArrayList<String>(phoneList);
                    // The invitation is signed with the current user's own nickname, taken from
                    // the XMPP user's bare JID; the local name shadows the contact's name field.
                    String jid = StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser());
                    String name = VcardHelper.getHelperInstance(PersonalVcardActivity.this).getNickNameByJid(jid);
                    Intent recommendIntent = new Intent(Intent.ACTION_SENDTO);
                    // The list's toString becomes the recipient string: "[138, 139]" loses its
                    // brackets and the comma turns into a semicolon, giving "138; 139" with the
                    // space kept.
                    recommendIntent.setData(Uri.parse("smsto:"+phoneNums.toString().replace("[", "").replace(",", ";").replace("]","")));
                    // A null nickname is replaced by the unknown_name string before it fills the
                    // %s placeholder.
                    String shareWithFriend=String.format("%s向您推荐免费的工作宝：支持企业通讯录、电话会议、即时通信的云模式企业通信工具。链接地址：http://www.app.example 。【工作宝】·【示例公司】",name == null ? getResources().getString(R.string.unknown_name) : name);
                    recommendIntent.putExtra("sms_body", shareWithFriend);
                    startActivity(recommendIntent);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onItemClick(QuickAction quickAction, int pos, int actionId) {
                if (actionId == ID_COPY) {
                    // On Honeycomb and later the text goes to the newer clipboard; the older
                    // ClipboardManager call below runs on every version, so newer devices set it
                    // twice.
                    if (AndroidVersion.isHoneycombOrHigher()) {
                        android.content.ClipboardManager mClipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(null, ((TextView) quickAction.getParentView()).getText());
                        mClipboard.setPrimaryClip(clip);
                    }
                    android.text.ClipboardManager cmb = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(((TextView) quickAction.getParentView()).getText());
                    Toast.makeText(PersonalVcardActivity.this, getResources().getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
                }
            }
        });
        mPhoneNum.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The main number gets the same SMS popup as the list rows, but reads the
                // activity's phoneNum field and opens the composer through
                // ActivityUtils.showActivity.
                mGSMMsgItem = new ActionItem(ID_GSM_MSG, getResources().getString(R.string.gsm_msg), getResources().getDrawable(R.drawable.list_not_select));
                mGsmAction = new QuickAction(PersonalVcardActivity.this, 0);
                mGsmAction.setAnimStyle(4);
                mGsmAction.addActionItem(mGSMMsgItem);

                mGsmAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onItemClick(QuickAction quickAction, int pos, int actionId) {
                        if (actionId == ID_GSM_MSG) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SENDTO);
                            if(phoneNum != null){
                            	// The same 11-character rule as the list rows: longer numbers go
                            	// through intercepPhoneNumWithPrefix before the smsto: address is
                            	// built.
                            	if(phoneNum.trim().length() > 11){
                            		String intercepString = PhoneUtils.intercepPhoneNumWithPrefix(phoneNum);
                            		intent.setData(Uri.parse("smsto:"+ intercepString));
                            	}else{
                            		intent.setData(Uri.parse("smsto:"+ phoneNum));
                            	}
                                ActivityUtils.showActivity(PersonalVcardActivity.this, intent);
                            }
                        }
                    }
                });

                mGsmAction.setParentView(view);
                mGsmAction.show(view);
            }
        });
        // A long press on the main number opens the shared copy popup instead of the SMS one.
        mPhoneNum.setOnLongClickListener(this);
        OnClickListener listenGsmCallTelephone = new OnClickListener() {
            @Override
            public void onClick(View v) {

				// The first tap while the tip preference is set only shows the phone tip and
				// clears the flag; the call itself happens on a later tap.
				boolean isNeed = PrefUtils.getNeedToShowPhoneTipFromPreferece(PersonalVcardActivity.this);

                if (isNeed) {
                	//点击弹出对话框提示
                	DialogUtils.showPhoneTips(PersonalVcardActivity.this, phoneNum);
                	PrefUtils.saveNeedToShowPhoneTipToPreferece(PersonalVcardActivity.this, false);
                }else{
                	String workVoice = phoneNum;
                	if (!TextUtils.isEmpty(workVoice)) {
                		// Spaces and dashes are removed before dialing, so "138 1234-5678" becomes
                		// "13812345678".
                		workVoice = workVoice.replace(" ", "").replace("-", "");
                		PhoneUtils.callPhone(PersonalVcardActivity.this, workVoice);
                	} else {
                		Toast.makeText(PersonalVcardActivity.this, getResources().getString(R.string.no_phone_number),
                				Toast.LENGTH_SHORT).show();
                	}
                }
                
            }
        };
        boolean isVoiceGateWayEnabled = PrefUtils.getIsVoiceGatawayEnabledFromPreferece(this);
		// With the voice gateway on, the phone icon opens the CallMenuUtils call menu for this
		// number; otherwise it dials through the phone directly.
		if (isVoiceGateWayEnabled) {
			mPhoneIcon.setOnClickListener(CallMenuUtils.showCallMenuListener(this, mCoreService, phoneNum, mJid, name));
		} else {
			mPhoneIcon.setOnClickListener(listenGsmCallTelephone);
		}
    }
    
    @Override
    protected void initOnService() {
        try {
            mLocalContactManager = mCoreService.getLocalContactManager();
            mLocalVcard = mLocalContactManager.getLocalVcard(mJid);
            mFriendManager = mCoreService.getFriendManager();
            // The listener is created and registered only here, and onDestroy removes it again;
            // any failure is caught and logged, leaving later managers possibly null.
            mAddFriendListener = new MyAddFriendListener();
            if(mFriendManager != null){
                mFriendManager.addAddFriendsListener(mAddFriendListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tab_back:
                ActivityUtils.finishActivity(this);
                break;
            case R.id.add_friend:
                // The button's current text decides the action: add_friend starts AddFriendtask,
                // delete_friend asks for confirmation first with deleteFriendListener.
                if (mFriendText.getText().equals(getResources().getString(R.string.add_friend))) {
                    new AddFriendtask().execute();
                }else if(mFriendText.getText().equals(getResources().getString(R.string.delete_friend))){
                    DialogUtils.showExitSessionDialog(this,
                            getResources().getString(R.string.go_on),
                            getResources().getString(R.string.delete_friend_text),
                            deleteFriendListener);
                }
                break;
            default:
                break;
        }

    }
    
    @Override
    public boolean onLongClick(View view) {
        // Returns true, so the long press is consumed.
        isLongClick = true;
        // Only text views with non-empty text open the copy popup; the press is consumed either
        // way.
        if (view instanceof TextView && !((TextView) view).getText().equals("")) {
            mQuickAction.setParentView(view);
            mQuickAction.show(view);
        }
        return true;
    }

    private IAddFriendsListener mAddFriendListener;
    /**
     * Callbacks from the friend manager are forwarded as messages so handleMessage updates the UI.
     */
    private class MyAddFriendListener extends AddFriendListener{
        @Override
        public void onAddFriendSuccess(List<String> userIdList) throws RemoteException {
            super.onAddFriendSuccess(userIdList);
            Message message = mHandler.obtainMessage();
            // 1 is ADDFRIENDSUCCESS, read by handleMessage to show the success dialog.
            message.what = 1;
            mHandler.sendMessage(message);
        }

        @Override
        public void onReceivedAcceptApplyFriend(String userId) throws RemoteException {
            super.onReceivedAcceptApplyFriend(userId);
            Message message = mHandler.obtainMessage();
            // 2 is RECIVEAPPLAYFRIEND, read by handleMessage to switch the button to
            // delete_friend.
            message.what = 2;
            mHandler.sendMessage(message);
        }
    }
    View.OnClickListener deleteFriendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // With no XMPP connection the user sees network_wrong and nothing is deleted; a
                // RemoteException from the check is logged and deletion goes ahead.
                if(!mCoreService.getXmppConnection().isConnected()){
                    Toast.makeText(PersonalVcardActivity.this,getResources().getString(R.string.network_wrong),Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // The binder call runs on ShareExecutorService, off the main thread.
            Runnable r = new Runnable(){
                @Override
                public void run() {
                    List<String> jids = new ArrayList<String>();
                    jids.add(mJid);
                    try {
                        mCoreService.getFriendManager().delFriends(jids);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            };
            ShareExecutorService.execute(r);
            // The label flips to add_friend at once, without waiting for the deletion's outcome.
            mFriendText.setText(getResources().getString(R.string.add_friend));
        }
    };

    class AddFriendtask extends AsyncTask<Void,Void,Void>{
        @Override
        protected Void doInBackground(Void... params) {
            // Runs on AsyncTask's background thread, appending phoneNum and then sending the whole
            // mobileList to addNotQiXinUser; success arrives later through MyAddFriendListener.
            mobileList.add(phoneNum);
            try {
                mFriendManager.addNotQiXinUser(mobileList);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
