/*
 * Shows the details of one call-log contact: header, avatar, signature, action buttons and the
 * recent calls of one group, read from a content provider. onCreate reads the contact from Intent
 * extras and binds to the core service. No view is set up until onServiceConnected runs. That
 * callback checks that the service has started, loads the contact's vcard, then runs
 * initOnService, initActionBar, initViews and setListeners in that order. Later steps rely on
 * fields the earlier ones fill: the vcard fields, headView and mCoreService. onDestroy unbinds the
 * service and unregisters the network listener that initOnService added.
 */
package com.renlelia.qixin.ui;

import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.ContactHelper;
import com.renlelia.qixin.providers.FriendHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.ISipPhoneManager;
import com.renlelia.qixin.ui.adapter.CallDetailsAdapter;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.listener.NetworkChangedListener;
import com.renlelia.qixin.ui.widget.ActionItem;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.QuickAction;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.CallMenuUtils;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class CallDetailsActivity extends JeActivity implements View.OnClickListener{

    private LinearLayout mButtonLayout;
    private LinearLayout mGSMCallBtn;
    private LinearLayout mIPCallBtn;
    private LinearLayout mMessageBtn;
    private TextView mName,mSignatureTv;
    /**
     * Filled from the Intent extras in onCreate, except mGSMNum, which onClick sets just before
     * dialling or warning. mCallJid keys every vcard lookup, and mCallNum is the number dialled by
     * the GSM button.
     */
    private String mGSMNum, mIPNum, mCallNum, mCallJid,mCallName;
    private CircleImageView mHeadIcon;
    private ListView mCallList;
    private TextView mPosition, mDepartment;
    private View mDivide1,mDivide2;
    /**
     * Explicit component target for bindService, so the bind is resolved by package and class name
     * rather than by an action; the static block below fills it once per process.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();
    private String TAG = CallDetailsActivity.class.getSimpleName();
    private View headView;
    /**
     * Read from the voice-gateway preference in initViews. setListeners reads it again, so
     * initViews must run first.
     */
    private boolean isNtxUser = false;
    private Vcard mVcard;
    private String mSignature;
    private String mEngName;
    private TextView mTitleName;
    private ISipPhoneManager mSipPhoneManager;
    private int mCallType;
    private String mGroupId;
    /**
     * Fixed id, so initLoader reuses an existing loader with this id instead of creating a second
     * one.
     */
    private static final int CALLDETIALSLOGS_LOADER_ID = 65712;


    /** 网络变化监听器。*/
    private MyNetworkChangedListener mNetworkChangedListener = new MyNetworkChangedListener();
    /** 服务连接对象。*/
    private final ServiceConnection mServConn = new MyServiceConnection();
    /** 是否已绑定 CoreService。*/
    private boolean mBinded = false;
    /**
     * Columns fetched for each call-log row and handed to CallDetailsAdapter through the cursor;
     * the query in onCreateLoader must keep these names in step with the provider's table.
     */
    private static final String[] PROJECTION = { "_id", "call_jid",
        "call_name", "call_num", "call_date",
        "call_type", "call_duration"};

    private CallDetailsAdapter mCallDetailsAdapter;
    /**
     * Action id given to the copy item and matched in the QuickAction click handler's switch.
     */
    private static final int ID_COPY = 0;
    private ActionItem mCopyItem;
    private ICoreService mCoreService;


    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
    }

    @Override
    protected void initViews() {

        mButtonLayout = (LinearLayout) getViewById(R.id.button_llyt);
        mGSMCallBtn = (LinearLayout) getViewById(R.id.gsm_call_btn);
        mIPCallBtn = (LinearLayout) getViewById(R.id.ip_call_btn);
        mMessageBtn = (LinearLayout) getViewById(R.id.message_btn);
        mName = (TextView) getViewById(R.id.name);
        mSignatureTv = (TextView) getViewById(R.id.signature);
        mHeadIcon = (CircleImageView) getViewById(R.id.head_icon);
        mCallList= (ListView)getViewById(R.id.call_list);
        mDepartment = (TextView) getViewById(R.id.department);
        mPosition = (TextView) getViewById(R.id.position);
        mDivide1 = getViewById(R.id.divide_vertical1);
        mDivide2 = getViewById(R.id.divide_vertical2);


        mCopyItem = new ActionItem(ID_COPY, getResources().getString(R.string.copy), getResources().getDrawable(R.drawable.list_not_select));

        isNtxUser = PrefUtils.getIsVoiceGatawayEnabledFromPreferece(this);

        // No vcard nickname for the jid means the contact is treated as outside the directory.
        // Only the GSM button stays visible, relabelled as a plain call, and both dividers are
        // hidden. The other two branches show the IP-call and message buttons and hide the GSM
        // one. They differ only in which divider they touch: the gateway branch shows divider 1
        // and the last branch hides divider 2.
        if (TextUtils.isEmpty(VcardHelper.getHelperInstance(this).getNickNameByJid(mCallJid))) {
            mButtonLayout.setWeightSum(2);
            mIPCallBtn.setVisibility(View.GONE);
            mMessageBtn.setVisibility(View.GONE);
            mGSMCallBtn.setVisibility(View.VISIBLE);
            TextView text = (TextView) getViewById(R.id.gsm_call_text);
            text.setText(getResources().getString(R.string.make_call));
            mDivide1.setVisibility(View.GONE);
            mDivide2.setVisibility(View.GONE);
        } else if (isNtxUser) {
            mButtonLayout.setWeightSum(2);
            mIPCallBtn.setVisibility(View.VISIBLE);
            mMessageBtn.setVisibility(View.VISIBLE);
            mGSMCallBtn.setVisibility(View.GONE);
            mDivide1.setVisibility(View.VISIBLE);

        } else {
            mButtonLayout.setWeightSum(2);
            mIPCallBtn.setVisibility(View.VISIBLE);
            mMessageBtn.setVisibility(View.VISIBLE);
            mGSMCallBtn.setVisibility(View.GONE);
            mDivide2.setVisibility(View.GONE);
        }

        // An English name is appended in brackets when present. For example, name "Li" with
        // English name "Lee" displays "Li(Lee)". mEngName is only set once the vcard has loaded,
        // which is why initViews runs after that lookup.
        mName.setText(TextUtils.isEmpty(mEngName) ? mCallName : mCallName + "(" + mEngName + ")");

        if(!TextUtils.isEmpty(mSignature)){
            mSignatureTv.setText(mSignature);
        }

        // The default avatar is built from jid and name and acts as the placeholder while Glide
        // fetches the stored avatar URL for the jid.
        Drawable default_avatar_drawable= DefaultResourceFactorys.getDefaultAvaterDrawable(this,mCallJid, mCallName);
        GlideImageLoader.loadAvaterImage(this, mHeadIcon, default_avatar_drawable, VcardHelper.getHelperInstance(this).getAvatarUrlByJid(mCallJid));

        mCallDetailsAdapter = new CallDetailsAdapter(this);
        mCallList.setAdapter(mCallDetailsAdapter);

        // Starts the call-log query; results arrive asynchronously in mCallLogsDetailsCallbacks,
        // which feed the adapter just attached above.
        getLoaderManager().initLoader(CALLDETIALSLOGS_LOADER_ID, null, mCallLogsDetailsCallbacks);

    }

    @Override
    protected void setListeners() {

        // headView only exists after initActionBar has inflated it, so calling setListeners
        // earlier would fail on this line.
        headView.findViewById(R.id.tab_back).setOnClickListener(this);

        if (isNtxUser) {
            // With the gateway enabled, the GSM button opens a call menu built from mCoreService.
            // That value is already set here because setListeners is only called from
            // onServiceConnected.
            mGSMCallBtn.setOnClickListener(CallMenuUtils.showCallMenuListener(this, mCoreService, mCallNum, mCallJid, mCallName));
        } else {//其他用户
            mGSMCallBtn.setOnClickListener(this);
        }

        mIPCallBtn.setOnClickListener(this);
        mMessageBtn.setOnClickListener(this);
        mHeadIcon.setOnClickListener(this);

        mName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The copy menu is offered only when the name has text. Returning false reports
                // the long click as not consumed.
                if(!TextUtils.isEmpty(((TextView)v).getText())){
                    List<ActionItem> items = new ArrayList<ActionItem>();
                    items.add(mCopyItem);
                    showQuickAction(v,items);
                }
                return false;
            }
        });
    }

    private void showQuickAction(View view, List<ActionItem> items){

        final QuickAction quickAction = new QuickAction(this, 0);

        quickAction.setAnimStyle(4);

        for(ActionItem item : items){
            quickAction.addActionItem(item);
        }

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                // The copied text is read from the view stored by setParentView, which is the
                // long-pressed name TextView, not a phone-number field.
                String phoneNumStr = ((TextView)source.getParentView()).getText().toString();
                switch(actionId){
                    case ID_COPY:
                        ClipboardManager clipboard;
                        try {
                            clipboard = (ClipboardManager) CallDetailsActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setPrimaryClip(ClipData.newPlainText(null,phoneNumStr));
                            Toast.makeText(CallDetailsActivity.this, getResources().getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
                        }catch (NullPointerException e){
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });

        // The parent view must be set before show, because the item handler reads its text when an
        // item is tapped.
        quickAction.setParentView(view);

        quickAction.show(view);

    }

    @Override
    protected void initOnService() {
        try {
            // Keeps the SIP manager in a field so onDestroy can remove the same listener. If the
            // remote call throws, the field may stay null and onDestroy then skips the removal.
            mSipPhoneManager = mCoreService.getSipPhoneManager();
            mSipPhoneManager.addNetworkChangedListener(mNetworkChangedListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private class MyNetworkChangedListener extends NetworkChangedListener {

        @Override
        public void onNetworkStateChanged() throws RemoteException {
            if(PhoneUtils.isAllowUseSoftphone(CallDetailsActivity.this)){
            }
        }
    }

    private final class MyServiceConnection implements ServiceConnection{
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Wraps the raw binder in the AIDL proxy; every later call on mCoreService is a remote
            // call that may throw RemoteException.
            mCoreService = ICoreService.Stub.asInterface(service);

            try {
                // A core service that has not started sends the user to WelcomeActivity and
                // finishes here, skipping all view setup. A RemoteException on this check is only
                // logged, and setup continues.
                if(!mCoreService.isStarted()) {
                    startActivity(new Intent(CallDetailsActivity.this, WelcomeActivity.class));
                    finish();
                    return;
                }
            } catch (RemoteException e2) {
                e2.printStackTrace();
            }

            try {
                // The vcard comes from the service's local database; a null result leaves the
                // signature and English name null, so initViews shows the bare name and keeps the
                // default signature text.
                mVcard = mCoreService.getVcardManager().getVcardFromDB(mCallJid);
                if(mVcard != null){
                    mSignature = mVcard.getSignatrue();
                    mEngName = mVcard.getEngName();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // Order matters: the network listener first, then the action bar that creates
            // headView, then views that read the vcard and gateway flag, then listeners that need
            // headView and mCoreService.
            initOnService();

            initActionBar();

            initViews();

            setListeners();
        }


        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_call_details);

        Intent intent = this.getIntent();
        mCallName =intent.getStringExtra("callName");
        mCallNum = intent.getStringExtra("callNum");
        mCallJid = intent.getStringExtra("callJid");
        mCallType = intent.getIntExtra("callType", 1);
        // The group id is the only selection argument of the call-log query; if the extra is
        // absent, String.valueOf turns null into the text "null".
        mGroupId = intent.getStringExtra("groupId");

        // The flags omit BIND_AUTO_CREATE, so onServiceConnected, and therefore all screen setup,
        // arrives only once the service is running. mBinded records whether onDestroy needs to
        // unbind.
        mBinded = bindService(CORE_SERVICE_INTENT, mServConn, Context.BIND_ADJUST_WITH_ACTIVITY);


    }

    @Override
    protected void initActionBar() {
        // Inflated without a parent because it becomes the action bar's custom view; the title
        // size of 20 is in scaled pixels, the unit TextView.setTextSize(float) uses.
        headView = LayoutInflater.from(this)
                .inflate(R.layout.actionbar_layout8, null);
        mTitleName = (TextView) headView.findViewById(R.id.titleText);
        mTitleName.setTextSize(20);
        mTitleName.setText(R.string.title_activity_calldetails);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(headView);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        enforceCustomViewMatchActionbar(headView);

    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.tab_back:
                this.finish();
                break;
            case R.id.head_icon:
                // An empty jid means the caller is not a known contact, so the office card opens
                // with an empty jid.
                if(TextUtils.isEmpty(mCallJid)){//未在联系人中
                    Intent intent = new Intent(this, OfficeVcardActivity.class);
                    intent.putExtra("jid","");
                    startActivity(intent);
                }else{
                    try {
                        // Each matching branch breaks out of the whole switch. The own bare jid
                        // opens the user's own card, and a jid containing the server part of the
                        // logged-in user's address opens the office card. Anything else, and any
                        // RemoteException, falls through to the personal card with both jid and
                        // phone number.
                        if(mCallJid.equals(mCoreService.getXmppConnection().getBareXmppUser())){//本人
                            Intent intent = new Intent(this,MyNameCardActivity.class);
                            intent.putExtra("jid", mCallJid);
                            startActivity(intent);
                            break;
                        }else if(mCallJid.contains(StringUtils.parseServer(mCoreService.getXmppConnection().getXmppUser()))){//单位内部成员
                            Intent intent = new Intent(this,OfficeVcardActivity.class);
                            intent.putExtra("jid", mCallJid);
                            startActivity(intent);
                            break;
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    //非本单位成员好友
                    Intent intent = new Intent(this,PersonalVcardActivity.class);
                    intent.putExtra("jid", mCallJid);
                    intent.putExtra("phonenum", mCallNum);
                    startActivity(intent);
                }
                break;
            case R.id.message_btn:
                startChat(mCallJid, mCallNum, mCallName);
                break;
            case R.id.ip_call_btn:
                MobclickAgent.onEvent(this, "ip_call");

                try {
                    // A call already in progress makes the button do nothing; on a RemoteException
                    // the check is skipped and the call attempt goes ahead.
                    if (mCoreService.getSipPhoneManager().isCalling())
                        break;
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
                // The IP call dials the SIP number from the contact's vcard, not mCallNum, so a
                // missing vcard or an empty SIP number only shows a toast.
                String phoneNumStr = mVcard == null ? null : mVcard.getSipAccount().getPhoneNum();
                if (phoneNumStr == null || phoneNumStr.equals("")) {
                    Toast.makeText(this, getResources().getString(R.string.no_phone_number) , Toast.LENGTH_SHORT).show();
                } else {
                    // When softphone use is disallowed, a warning dialog is shown with the
                    // contact's work mobile number taken from the vcard table, and no call starts
                    // here.
                    if (!PhoneUtils.isAllowUseSoftphone(this)) { //若用户设置了不允许使用软电话，则提示修改设置，且进行电话的呼出
                        mGSMNum = VcardHelper.getHelperInstance(this).getWorkCellByJid(mCallJid); //获取在VcardTable中名片的工作手机号码
                        DialogUtils.showWarningDialog(this, getResources().getString(R.string.change_gsm_call), mGSMNum);
                        break;
                    }
                    boolean isOwnPager = false;
                    String newNum = PhoneUtils.replaceSipCodeFromWorkPager(this,PrefUtils.getSipAccountFromPreference(this));
                    // Calling oneself is refused. The local SIP account, after PhoneUtils rewrites
                    // it, is compared both to the target and to the target with the stored SIP
                    // code in front. With code C and target N, a local value of N or CN counts as
                    // the user's own number.
                    if(newNum.equals(phoneNumStr) || newNum.equals(PrefUtils.getSipCodeFromPreferece(this) + phoneNumStr)) isOwnPager = true;
                    if (isOwnPager) {
                        Toast.makeText(this, getResources().getString(R.string.not_support_call_myself) , Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Spaces are stripped before the length check, so "138 0000 0000" becomes 11
                    // characters and passes; anything over 24 characters after stripping is
                    // rejected.
                    phoneNumStr = phoneNumStr.replaceAll(" ", "");
                    if(phoneNumStr.length() > 24){
                        Toast.makeText(this, R.string.number_exceed_length, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // InCallActivity receives the number, a flag to always add the call prefix,
                    // and the bare jid as participant; the display name comes from the vcard,
                    // which is non-null on this path.
                    Intent intent = new Intent(this, InCallActivity.class);
                    intent.setAction("make_call_action");
                    intent.putExtra("makecall", phoneNumStr);
                    intent.putExtra("always_add_callprefix", true);
                    intent.putExtra("participant", StringUtils.parseBareAddress(mCallJid));
                    intent.putExtra("name", mVcard.getNickName());
                    startActivity(intent);
                }
                break;
            case R.id.gsm_call_btn:
                MobclickAgent.onEvent(this, "gsm_call");
                try {
                    if (mCoreService.getSipPhoneManager().isCalling())
                        break;
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
                // The GSM button dials the number passed in the Intent through PhoneUtils. As with
                // the IP call, a call already in progress blocks it.
                mGSMNum = mCallNum;
                PhoneUtils.callPhone(this, mGSMNum);
                break;
            default:
                break;
        }
    }

    /**
     * A colleague or an existing friend gets an in-app chat; anyone else gets an SMS composer.
     * When num is a known SIP account, the SMS goes to the contact's work mobile instead. If no
     * app handles SENDTO, the ActivityNotFoundException is only logged.
     */
    void startChat(String jid, String num, String name) {

        String phoneNum;
        try{
            if (ContactHelper.getHelperInstance(this)
                    .isCompanion(mCoreService.getXmppConnection().getBareXmppUser(), jid)) {
                Utils.startChat(CallDetailsActivity.this, ChatActivity.class, jid, name, 1);
            } else if (FriendHelper.getHelperInstance(this).isFriendExist(jid)) {
                Utils.startChat(CallDetailsActivity.this, ChatActivity.class, jid, name, 1);
            }else {
                if(VcardHelper.getHelperInstance(this).isSipAccountExist(num)) {
                    phoneNum = VcardHelper.getHelperInstance(this).getWorkCellByJid(jid);
                } else {
                    phoneNum = num;
                }
                String intercepString = PhoneUtils.intercepPhoneNumWithPrefix(phoneNum);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("smsto:" + intercepString));
                startActivity(intent);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }catch (ActivityNotFoundException e){
            e.printStackTrace();
        }
    }

    private LoaderManager.LoaderCallbacks<Cursor> mCallLogsDetailsCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Rows are filtered by group id and ordered newest first by _id. The limit parameter
            // "0,30" follows SQLite's offset,count form: start at row 0 and return at most 30
            // rows.
            String where = "group_id=?";
            String[] selectArgs = {String.valueOf(mGroupId)};
            String orderStr = "_id DESC";
            Uri uri = UserDataMeta.CallLogTable.CONTENT_URI.buildUpon().appendQueryParameter("limit", "0,30").build();

            return new CursorLoader(CallDetailsActivity.this, uri, PROJECTION, where, selectArgs, orderStr);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loder, Cursor data) {
            // Each new cursor replaces the adapter's current one, so the list refreshes whenever
            // the loader delivers changed data.
            mCallDetailsAdapter.changeCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loder) {
            // Dropping the cursor on reset stops the adapter from reading a cursor the loader is
            // about to invalidate.
            mCallDetailsAdapter.changeCursor(null);
        }

    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only when bindService reported success, and clears the flag so a repeated call
        // does not unbind twice.
        if(mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }

        // The listener is removed only if initOnService obtained the SIP manager; otherwise
        // nothing was registered.
        if(mSipPhoneManager != null) {
            try {
                mSipPhoneManager.removeNetworkChangedListener(mNetworkChangedListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

}
