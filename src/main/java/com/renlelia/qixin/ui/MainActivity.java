/*
 * Runs the main tabbed screen and keeps it tied to the bound core service. onCreate binds to the
 * service first, and only after onServiceConnected confirms the service is started does the
 * activity take the manager interfaces, register its listeners, and build the toolbar, the
 * four-page pager, the drawer and the FABs, in that order. Service callbacks arrive on binder
 * threads and are posted to a main-looper Handler before they touch views. Kicks, auth failures
 * and role or membership changes end in fallbackToLogin, which unbinds, stops the service and
 * reopens the login screen. The back key sends the task home instead of finishing. onDestroy
 * unregisters the listeners, unbinds and stops the service.
 */
package com.renlelia.qixin.ui;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.ChatRoomHelper;
import com.renlelia.qixin.providers.LocalContactHelper;
import com.renlelia.qixin.providers.MessageHelper;
import com.renlelia.qixin.providers.NonTextMessageHelper;
import com.renlelia.qixin.providers.OfflineFileHelper;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.rpc.JSONRPCCaller;
import com.renlelia.qixin.rpc.JeJSONRPCException;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.JeMap;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.PickContact;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.Version;
import com.renlelia.qixin.service.aidl.IAppManager;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.INewOrgManager;
import com.renlelia.qixin.service.aidl.ISessionManager;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.service.aidl.IVersionManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.account.AccountDirectLoginActivity;
import com.renlelia.qixin.ui.adapter.RecyclerPopupAdapter;
import com.renlelia.qixin.ui.compatibility.SystemBarDelegate;
import com.renlelia.qixin.ui.dialog.DoneDialogClickListener;
import com.renlelia.qixin.ui.dialog.WarningDialog2;
import com.renlelia.qixin.ui.fragment.AppsFragment;
import com.renlelia.qixin.ui.fragment.NavigationFragment;
import com.renlelia.qixin.ui.fragment.NewContactFragment;
import com.renlelia.qixin.ui.fragment.PhoneFragment;
import com.renlelia.qixin.ui.fragment.SessionFragment;
import com.renlelia.qixin.ui.listener.ConnectionListener;
import com.renlelia.qixin.ui.listener.LoginListener;
import com.renlelia.qixin.ui.listener.MsgInviteUserListener;
import com.renlelia.qixin.ui.listener.MsgRemoveUserListener;
import com.renlelia.qixin.ui.listener.NewOrgListener;
import com.renlelia.qixin.ui.listener.RecyclerItemClickListener;
import com.renlelia.qixin.ui.listener.UserInfoListener;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;
import com.renlelia.qixin.ui.widget.DragFrameLayout;
import com.renlelia.qixin.ui.widget.FragmentPagerAdapter;
import com.renlelia.qixin.ui.widget.JeFloatingActionButton;
import com.renlelia.qixin.ui.widget.JeFloatingActionButtonGroup;
import com.renlelia.qixin.ui.widget.NavigatorInfo;
import com.renlelia.qixin.ui.widget.RecyclerPopupWindow;
import com.renlelia.qixin.utils.DensityUtils;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.NotificationUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.ResidentInfo;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面
 *
 */
public class MainActivity extends JeActivity implements PhoneFragment.Callbacks,NavigationFragment.CallBack,
  RecyclerPopupWindow.PlayRotateAnimation{
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code used when the weak-password dialog opens the password change screen.
     */
    private static final int REQUEST_MODIFY_PWD = 0;
    /**
     * Page indices must match the order of NAVIGATOR_ICONS, because initTabs builds fragments and
     * badge views in that order and other methods cast getItem(PAGE_PHONE) to PhoneFragment.
     */
    private static final int PAGE_MESSAGE = 0;
    private static final int PAGE_PHONE = 1;
    private static final int PAGE_CONTACTS = 2;
    private static final int PAGE_APPLICATION = 3;
    /**
     * Failure reasons passed to updateNetworkWarning, which only logs them; SessionFragment gets
     * just the failed flag and interval. They differ from the raw codes in
     * connectionClosedOnError: code 1 maps to SERVER_ERROR (3) and code 2 to NETWORK_ERROR (4).
     */
    private static final int OFFLINE_UNCONNECT = 1;
    private static final int SERVER_ERROR = 3;
    private static final int NETWORK_ERROR = 4;
    private static final int RECONNECT_FAILED = 2;
    /**
     * Tab table of title string resource and fragment class, instantiated by reflection in
     * initTabs; getTabView also reads titles from here by position.
     */
    private static final NavigatorInfo[] NAVIGATOR_ICONS = {
        new NavigatorInfo(R.string.fragment_message_text, SessionFragment.class),
        new NavigatorInfo(R.string.tab_phone_text, PhoneFragment.class),
        new NavigatorInfo(R.string.fragment_contacts_text, NewContactFragment.class),
        new NavigatorInfo(R.string.fragment_application_text, AppsFragment.class)
    };
    /**
     * Explicit component intent shared by bindService and stopService, so both address the same
     * service.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();
    static{
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin","com.renlelia.qixin.CoreService"));
    }
    /**
     * True while bound; guards against binding twice in onCreate and onResume and unbinding twice
     * across the exit paths.
     */
    private boolean mBinded;
    /**
     * Stays 0 until the first page selection, then becomes -1 for good; see updateNavTextView.
     * mLastPosition holds the last selected page and is the default tab in onNewIntent.
     */
    private int mInitPosition = 0;
    private int mLastPosition = 0;

    /**
     * Custom tab views kept so the badge methods can toggle their main_navigator_tip child; they
     * are null until initTabs runs after the service connects.
     */
    private View mUnreadMsgView;
    private View mMissedCallView;
    private View mReNewableContactView;
    private View mAppsView;
    private ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the core service is not running, hands off to WelcomeActivity and finishes;
        // mHandler then stays null, which the later callbacks check.
        if (!JeApplication.isCoreServiceRunning(this)) { //服务没起来
            startActivity(new Intent(this, WelcomeActivity.class));
            MainActivity.this.finish();
        } else {
            //消除通知
            JeApplication.mNeed2Activity = 0;
            setContentView(R.layout.activity_main);
            ResidentInfo residentInfo = new ResidentInfo();
            residentInfo.setGeneralInfo();
            NotificationUtils.sendResidentNotification(this,residentInfo);
            // Main-looper handler used to move service callbacks onto the UI thread.
            mHandler = new Handler(Looper.getMainLooper());
            // Binding is asynchronous and the views are built only in onServiceConnected, so
            // nothing in onCreate may touch mViewPager or the drawer.
            if (!mBinded) {
                // BIND_ADJUST_WITH_ACTIVITY ties the service process priority to this activity's
                // visibility.
                mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, BIND_ADJUST_WITH_ACTIVITY);
            }
            JeLog.d(TAG, "onCreate");
        }

        // Runs in both branches, even after finish(); the RPC listener returns early when mHandler
        // is null.
        checkPasswordLevel();
        // Fetches the analytics online config and turns off automatic activity duration tracking.
        MobclickAgent.updateOnlineConfig(this);
        MobclickAgent.openActivityDurationTrack(false);
    }

    /**
     * Leaves outState empty and skips the superclass call, so no view or fragment state is saved
     * for a later recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState){
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and menu keys are always reported as consumed; every other key goes to the
        // superclass.
        boolean flag = true;
        if(keyCode == KeyEvent.KEYCODE_BACK){

            if(mDrawerLayout!=null&&mDrawerLayout.isDrawerOpen(Gravity.START)){ //左侧导航Fragment显示的情况下
                mDrawerLayout.closeDrawer(Gravity.START);
                return true;
            }

            //拨号界面，正输入电话的时候，就清除所有输入内容
            if(mViewPager!=null&&mViewPager.getCurrentItem()==PAGE_PHONE){
                // The phone fragment gets first chance at back; only when it reports the key
                // unhandled does back go on to the home screen.
                PhoneFragment item = (PhoneFragment) ((MyPagerAdapter) mViewPager.getAdapter()).getItem(PAGE_PHONE);
                if(item.onKeyDown(keyCode,event)){
                    return true;
                }
            }
            //直接跳转到桌面，避免退出
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);

        }else if(keyCode == KeyEvent.KEYCODE_MENU){
            // Consumed, so the menu key produces no system behaviour here.
            flag = true;
        }else{
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    protected void initViews() {

        // The order matters. initTabs creates mViewPager, which initFabs wires to the FAB group,
        // and initLeftNaviView needs mXmppConnection from initOnService.
        initTabs();

        initLeftNaviView();

        initFabs();
    }

    @Override
    protected final void fitContentViewInSysBarV21(SystemBarDelegate delegate) {
        super.fitContentViewInSysBarV21(delegate);
        // The window must draw system bar backgrounds for a status bar color to apply on API 21
        // and above.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        //将状态栏的颜色设置为透明而不是系统的默认值
        delegate.setStatusBarColor(getResources().getColor(android.R.color.transparent));
    }

    @Override
    protected final void fitContentViewInSysBarV19(SystemBarDelegate delegate) {
        super.fitContentViewInSysBarV19(delegate);
        // On API 19 the drawer layout pads itself by the system window insets and does not clip
        // its children to that padding.
        ViewGroup drawerlayout = getViewById(R.id.drawer_layout);
        drawerlayout.setClipToPadding(false);
        drawerlayout.setFitsSystemWindows(true);

        //将状态栏颜色设置透明
        delegate.setStatusBarColor(getResources().getColor(android.R.color.transparent));

        //在main_content顶部添加一个跟状态栏处于平行的view，避免main_content的内容顶到状态栏
        ViewGroup mainContentView = getViewById(R.id.main_content);
        // A spacer with the status bar inset as its height and the delegate's default bar color,
        // inserted at index 0 so the content starts below the status bar.
        View viewBelowStatusbar = new View(this);
        int defaultStatusbarColor = delegate.getDefaultSystembarColor();
        viewBelowStatusbar.setBackgroundColor(defaultStatusbarColor);
        ViewGroup.LayoutParams mainLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,delegate
                    .getPixelInsetTop(false));
        viewBelowStatusbar.setLayoutParams(mainLP);
        mainContentView.addView(viewBelowStatusbar,0);
    }


    /**
     * Links the FAB group to the pager and drag layout and passes the applications page as an
     * excluded index. Each FAB id is routed to the same handler that the add popup uses.
     */
    private void initFabs(){
        DragFrameLayout dragFrameLayout=(DragFrameLayout)findViewById(R.id.dragLayout);
        JeFloatingActionButtonGroup fabg = (JeFloatingActionButtonGroup)findViewById(R.id.fabgroup);
        fabg.addExcludeIndex(PAGE_APPLICATION);
        fabg.setupWithViewPager(mViewPager,dragFrameLayout);
        fabg.addOnFabSelectedListener(new JeFloatingActionButtonGroup.OnFabSelectedListener() {
            @Override
            public void onFabSelected(JeFloatingActionButton fab) {
                // An unknown fab id falls through and does nothing.
                switch (fab.getId()){
                    case R.id.fab_main_group:
                        onFabMainGroupSelected(fab);
                        break;
                    case R.id.fab_main_conf:
                        onFabMainConfSelected(fab);
                        break;
                    case R.id.fab_main_friend:
                        onFabMainFriendSelected(fab);
                        break;
                }
            }
        });
    }

    /**
     * 主界面点击群组FAB
     * @param fab
     */
    private void onFabMainGroupSelected(JeFloatingActionButton fab){
        // All three FAB handlers ignore the button argument and delegate, so FABs and popup
        // entries behave the same.
        onGroupSelected();
    }

    /**
     * 主界面点击多方电话FAB
     * @param fab
     */
    private void onFabMainConfSelected(JeFloatingActionButton fab){
        onConfSelected();
    }

    /**
     * 主界面点击邀请好友FAB
     * @param fab
     */
    private void onFabMainFriendSelected(JeFloatingActionButton fab){
        onFriendSelected();
    }


    /**
     * Prepares group creation. The shared pick list in the contact manager is reset and seeded
     * with the user's own bare JID (flag false), then PickMemberActivity opens with the group type
     * value and the admin nickname. A RemoteException stops the flow before the activity starts.
     */
    private void onGroupSelected(){
        try {
            String pickJid = StringUtils.parseBareAddress(mXmppConnection.getXmppUser());
            mContactManager.getPickList().clearPickList();
            mContactManager.getPickList().addPickedContact(new PickContact(pickJid,false));
            String nickName = VcardHelper.getHelperInstance(MainActivity.this).getNickNameByJid(pickJid);
            Intent pickMemberIntent = new Intent(MainActivity.this,PickMemberActivity.class);
            pickMemberIntent.putExtra("pick_member_type", 301);
            pickMemberIntent.putExtra("admin_name", nickName);
            startActivity(pickMemberIntent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    //main actvity popup弹窗显示点击电话会议catch后跳转到电话会议页面方法
    private void onConfSelected(){
        // Without conference privilege, a dialog explains and nothing else happens. During an
        // active SIP call the tap is ignored silently.
        if (!PrefUtils.getConferenceEnabled(this)) { //不支持电话会议
            Dialog d = DialogUtils.showCommonDialog(this,getResources().getString(R.string.conference_no_privilege_tips), null);
            d.show();
        } else {
            try {
                // If isCalling throws, the error is logged and the flow continues as if the phone
                // were idle.
                if (mCoreService.getSipPhoneManager().isCalling()) { //电话中不能发起电话会议
                    return;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            try {
                // Resets both the pick list and the conference member list, then enters the user
                // as chairman. The number is the SIP account first, else the work cell. Example:
                // an empty SIP number with a work cell set picks the work cell.
                String chairmanJid = mCoreService.getXmppConnection().getBareXmppUser();
                mCoreService.getContactManager().getPickList().clearPickList();
                mCoreService.getConferenceManager().clearMembersList();
                Vcard chairmanVcard = mCoreService.getVcardManager().getVcardFromDB(chairmanJid);
                // With no local vcard for the user, the flow ends here without opening the picker.
                if(chairmanVcard==null)return;
                PhoneNum chairManNum = chairmanVcard.getSipAccount();
                if (chairManNum == null || TextUtils.isEmpty(chairManNum.getPhoneNum())) {
                    chairManNum = chairmanVcard.getWorkCell();
                }
                if (chairManNum != null) {
                    mContactManager.getPickList().addPickedContact(new PickContact(chairmanJid, chairManNum, false));
                } else if (chairmanVcard.getPhoneList().size() != 0 && chairmanVcard.getPhoneList().get(0) != null) {
                    chairmanVcard.getPhoneList().get(0).setCheck(true);
                }
                // The chairman always joins the member list, possibly with a null number.
                mCoreService.getConferenceManager().getMembersList().add(new ConfMemberInfo(chairmanVcard, chairManNum));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Also reached after a RemoteException in the block above, carrying whatever state had
            // been prepared by then.
            Intent intent = new Intent(this, PickMemberActivity.class);
            intent.putExtra("from", 1);
            startActivity(intent);
        }
    }

    private void onFriendSelected(){
        // Passes the user's bare JID; if the lookup fails over IPC, the activity still starts
        // without the extra.
        Intent inviteIntent = new Intent(this, InviteFriendActivity.class);
        try {
            inviteIntent.putExtra("jid", StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser()));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        startActivity(inviteIntent);
    }


    /**
     * Builds one fragment per NAVIGATOR_ICONS entry by no-arg reflection. A class that fails to
     * instantiate is only logged and skipped, so the PAGE_* indices hold only while every listed
     * class has an accessible no-arg constructor.
     */
    private void initTabs(){
        mViewPager = getViewById(R.id.viewpager);

        List<Fragment> fragments = new ArrayList<>();
        List<String> fragmentTitles = new ArrayList<>();
        for(NavigatorInfo info : NAVIGATOR_ICONS){
            try {
                fragments.add((Fragment) info.getClazz().newInstance());
                fragmentTitles.add(getResources().getString(info.getNameId()));
            } catch (InstantiationException e) {
                Log.e(TAG, "InstantiationException when new Instance fragment.");
            } catch (IllegalAccessException e) {
                Log.e(TAG, "IllegalAccessException when new Instance fragment.");
            }
        }
        mMyPagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), fragments, fragmentTitles);
        mViewPager.setAdapter(mMyPagerAdapter);

        TabLayout tabLayout = getViewById(R.id.tabs);
        // setupWithViewPager creates one tab per adapter page from getPageTitle; the tabs are then
        // given custom views.
        tabLayout.setupWithViewPager(mViewPager);

        //获取到每个tab页面的自定义view
        for(int i=0;i<tabLayout.getTabCount();i++) {
            // Each custom view carries its title and a main_navigator_tip badge. Indices 0 to 2
            // map to messages, phone and contacts, and any later index maps to the apps view.
            View view = mMyPagerAdapter.getTabView(i);

            if(i==PAGE_MESSAGE){
                mUnreadMsgView = view;
            }else if(i==PAGE_PHONE){
                mMissedCallView = view;
            }else if(i==PAGE_CONTACTS){
                mReNewableContactView = view;
            }else{
                mAppsView = view;
            }
            // The first tab starts selected to match the pager's initial page; updateNavTextView
            // clears this manual selection on the first page change.
            if(i==PAGE_MESSAGE){
                TextView curPosTextView = getViewById(mUnreadMsgView, R.id.main_navigator_text);
                curPosTextView.setSelected(true);
            }

            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(view);
        }
    }

    /**
     * The navigation fragment is added only when the fragment manager has none, so an existing one
     * is reused. commitAllowingStateLoss avoids the IllegalStateException a plain commit throws
     * after state is saved, which can happen because this runs from the service connection
     * callback.
     */
    private void initLeftNaviView() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        //set default shadow when open sidebar
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        FragmentManager fm = getSupportFragmentManager();
        Fragment navigationFragment = fm.findFragmentById(R.id.navi_fragment_container);

        if (navigationFragment == null) {
            navigationFragment = createNavigationFragment();
            fm.beginTransaction()
                    .add(R.id.navi_fragment_container, navigationFragment)
                    .commitAllowingStateLoss();
        }

        if (mDrawerLayout != null) {
            setupDrawerContent(mDrawerLayout);
        }
    }

    /**
     * Returns null when the JID lookup fails over IPC; mXmppConnection must already be set by
     * initOnService.
     */
    protected Fragment createNavigationFragment() {
        NavigationFragment fragment = null;
        try {
            fragment = NavigationFragment.newInstance(mXmppConnection.getBareXmppUser(),
              mCoreService);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return fragment;
    }

    @Override
    public void onNavigationItemSelected(int resId) {
        mDrawerLayout.setTag(R.id.curSelectedNaviItem, resId);
        mDrawerLayout.closeDrawers();
    }

    @Override
    public void onAvatarResourceReady(Drawable resource) {
        // When a newer version is flagged, a tip dot is drawn over the avatar before it becomes
        // the toolbar home indicator; both sides are 40 dp converted to pixels.
        if (SharePrefUtils.hasNewVersion(this)) {
            //需要在左上角显示提醒
            int loadedImageWidth = DensityUtils.dip2px(this, 40);
            int tipDrawableWidthOrHeight = loadedImageWidth;
            Drawable tipDrawable = getResources().getDrawable(R.drawable.main_tab_remind);
            resource = createTipBitmapDrawable(this, resource, tipDrawable, loadedImageWidth,
              tipDrawableWidthOrHeight);
        }

        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(resource);
    }

    @Override
    public void onAvatarLoadDefault(Drawable drawable) {
        // Applies the same tip overlay as onAvatarResourceReady, here to the default avatar.
        if (SharePrefUtils.hasNewVersion(this)) {
            int loadedImageWidth = DensityUtils.dip2px(this, 40);
            int tipDrawableWidthOrHeight = loadedImageWidth;
            Drawable tipDrawable = getResources().getDrawable(R.drawable.main_tab_remind);
            drawable = createTipBitmapDrawable(this, drawable, tipDrawable, loadedImageWidth,
              tipDrawableWidthOrHeight);
        }

        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(drawable);
    }

    /**
     * Draws srcDrawable scaled into a width x height ARGB bitmap, then draws the tip into the
     * top-right square, whose side is a quarter of the width. Example: width 120 px gives a 30 px
     * tip at bounds (90, 0, 120, 30). Both drawables have their bounds changed as a side effect.
     * height sizes only the bitmap; the tip size comes from width alone.
     */
    public static BitmapDrawable createTipBitmapDrawable(Context context,Drawable srcDrawable,
                                             Drawable tipDrawable, int width, int height) {
        Bitmap b1 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b1);
        srcDrawable.setBounds(0, 0, width, height);
        srcDrawable.draw(canvas);

        int tipDrawableWH = (int)((float)width * 0.25f);
        tipDrawable.setBounds(width - tipDrawableWH, 0, width, tipDrawableWH);
        tipDrawable.draw(canvas);

        //  没有处理图片大小与View大小不一致的情况
        return new BitmapDrawable(context.getResources(), b1);
    }

    /**
     * Opening the drawer resets the tag to -1, so closing without a choice passes -1 to the
     * navigation fragment. A choice made through onNavigationItemSelected overwrites the tag
     * before the close.
     */
    private void setupDrawerContent(final DrawerLayout drawerLayout) {
        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawerLayout.setTag(R.id.curSelectedNaviItem, -1);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                // Unboxes the tag, which is set on each open, so a value is present by the time
                // the drawer closes.
                int selectNaviItemId =
                  (int) (drawerLayout.getTag(R.id.curSelectedNaviItem));

                NavigationFragment navigationFragment = (NavigationFragment)
                  getSupportFragmentManager().findFragmentById(R.id.navi_fragment_container);
                if (navigationFragment != null) {
                    navigationFragment.onNavigationItemSelected(selectNaviItemId);
                }
            }
        });
    }

    @Override
    protected void setListeners() {
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrollStateChanged(int arg0) {}

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // Called on every scroll frame so the pager's parent does not intercept the
                // horizontal drags meant for paging.
                mViewPager.getParent().requestDisallowInterceptTouchEvent(true); //父容器不拦截触摸事件
            }

            @Override
            public void onPageSelected(int pos) {
                updateNavTextView(pos);
            }
        });
    }

    @Override
    protected void initActionBar() {
            // The home button shows the menu icon until an avatar callback replaces it; tapping it
            // opens the drawer through onOptionsItemSelected.
            mAppBarLayout = getViewById(R.id.appbar);
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(mToolbar);
            ActionBar ab = getSupportActionBar();
            ab.setHomeButtonEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_menu);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Search logs an analytics event and opens the search screen with a fade; returning false
        // lets normal menu dispatch continue.
        MenuItem searchItem = menu.add(R.string.search_hint);
        searchItem.setIcon(R.drawable.tlb_search);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                MobclickAgent.onEvent(MainActivity.this, "Search");
                Intent intent = new Intent(MainActivity.this, UniverseSearchActivity.class);
                startActivity(intent);
                MainActivity.this.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                return false;
            }
        });
        // The add entry is a submenu item with an inflated image as its action view, so taps go to
        // the click listener below instead of opening the empty submenu.
        SubMenu addMenu = menu.addSubMenu(R.string.str_buttonadd);
        mAddItem = addMenu.getItem();
        mAddItem.setIcon(R.drawable.tlb_plus);
        mAddItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        ImageView addImgView = (ImageView) LayoutInflater.from(this).inflate(R.layout.add_action_view, null);
        mAddItem.setActionView(addImgView);
        mActionView = mAddItem.getActionView();
        mActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(MainActivity.this, "tlb_add");
                // The popup is built on the first tap and reused afterwards; later taps only show
                // it again.
                if (mAddPopupWindow == null) {
                    final RecyclerPopupWindow popupWindow = new RecyclerPopupWindow(MainActivity.this, -1, -1, true);
                    RecyclerPopupAdapter adapter;
                    popupWindow.setPlayRotateAnimation(MainActivity.this);
                    // The version flag adds a fourth cell for creating a team, and showAsGrid gets
                    // the same count as the number of cells.
                    if (JeApplication.IS_DYQX_VERSION) {
                        int[][] data = new int[][]{
                          {R.string.new_room, R.drawable.icon_add_group_selector},
                          {R.string.sub_make_conference, R.drawable.icon_add_conf_selector},
                          {R.string.sub_business_friend, R.drawable.icon_add_friend_selector},
                          {R.string.create_team, R.drawable.icon_add_team_selector}
                        };
                        adapter = new RecyclerPopupAdapter(data, MainActivity.this);
                        popupWindow.showAsGrid(4, adapter);
                    } else {
                        int[][] data = new int[][]{
                          {R.string.new_room, R.drawable.icon_add_group_selector},
                          {R.string.sub_make_conference, R.drawable.icon_add_conf_selector},
                          {R.string.sub_business_friend, R.drawable.icon_add_friend_selector}
                        };
                        adapter = new RecyclerPopupAdapter(data, MainActivity.this);
                        popupWindow.showAsGrid(3, adapter);
                    }

                    RecyclerItemClickListener l = new RecyclerItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            // Positions follow the data arrays: 0 is group, 1 conference, 2 invite
                            // friend, and 3 create team, which exists only when the flag adds it.
                            // Only the default branch dismisses the popup here.
                            switch (position) {
                                case 0:
                                    onGroupSelected();
                                    break;
                                case 1:
                                    onConfSelected();
                                    break;
                                case 2:
                                    onFriendSelected();
                                    break;
                                case 3: {
                                    Intent createIntent = new Intent(MainActivity.this, CreateTenementActivity.class);
                                    startActivity(createIntent);
                                }
                                break;
                                default:
                                    popupWindow.dismiss();
                                    break;
                            }
                        }
                    };
                    adapter.setOnItemClickListener(l);
                    popupWindow.setTouchable(true);
                    // Returning false keeps the popup's normal touch handling.
                    popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return false;
                        }
                    });
                    // An empty background is set because, on older platforms, a PopupWindow
                    // without one does not dismiss on an outside touch or on back.
                    popupWindow.setBackgroundDrawable(new BitmapDrawable());
                    // Anchored under the toolbar; the onShow and onDismiss callbacks rotate the
                    // plus icon.
                    popupWindow.showAsDropDown(mToolbar);
                    mAddPopupWindow = popupWindow;
                } else {
                    mAddPopupWindow.showAsDropDown(mToolbar);
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled here; it opens the left drawer, which exists once
        // initViews has run.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                //点击ActionBar左边图标的事件
                mDrawerLayout.openDrawer(Gravity.START);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // 检查密码复杂度
    private void checkPasswordLevel() {
        // Prefers the external server address and falls back to the internal one when it is empty,
        // then formats it into the JSON-RPC endpoint template on port 9091.
        String host = SharePrefUtils.getEimOutIp(this);
        if (TextUtils.isEmpty(host)) {
            host = SharePrefUtils.getEimInIp(this);
        }
        String urlString = "https://%s:9091/plugins/eimplugin/jsonrpc";
        urlString = String.format(urlString, host);

        RPCCheckPasswordLevelListener listener = new RPCCheckPasswordLevelListener();
        // Sends the stored password for checking; results come back through
        // RPCCheckPasswordLevelListener, and its UI work is posted through mHandler.
        JSONRPCCaller aRPCCaller = new JSONRPCCaller(urlString, host);
        aRPCCaller.setOnRPCJsonRequestListener(listener);
        String password = SharePrefUtils.getPassword(this);
        aRPCCaller.checkPassword(password);
        JeLog.d(TAG, "check Password level");
    }

    /**
     * Success only logs. On failure the exception message must be JSON with a message field, and
     * if parsing fails no dialog appears. Only error 605 opens a dialog, whose button closes it
     * and opens ModifyPasswordActivity with modify_type 2 for a result.
     */
    private class RPCCheckPasswordLevelListener implements JSONRPCCaller.OnRPCJsonRequestListener {
        @Override
        public void onRequestSuccess(String result) {
            JeLog.d(TAG, "password is legal");
        }

        @Override
        public void onRequestFailed(JeJSONRPCException mSipException) {
            final int errorCode = mSipException.getErrorCode();
            final String message;
            try {
                message = new JSONObject(mSipException.getMessage()).getString("message");
                JeLog.e(TAG, "error ==> code [" + errorCode + "], message [" + message + "]");
                if (mHandler == null) return; // this screen closed at once, with no service running

                switch (errorCode) {
                    case 605: //密码复杂度不合格
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                // The dialog is kept in mCommonDialog so its own click listener
                                // can dismiss it.
                                mCommonDialog = DialogUtils.showCommonDialog(MainActivity.this, message,
                                  new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                          mCommonDialog.dismiss();
                                          Intent intent = new Intent(MainActivity.this, ModifyPasswordActivity.class);
                                          intent.putExtra("modify_type", 2);
                                          startActivityForResult(intent, REQUEST_MODIFY_PWD);
                                      }
                                  });
                                mCommonDialog.show();
                            }
                        });
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private Dialog mCommonDialog;

    /**
     * Pager over the fixed fragment list built in initTabs. After destorySelf the list is null, so
     * getCount reports 0 and getItem returns null.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter{
        public List<Fragment> mFragments;
        public List<String> mFragmentTitles;
        public MyPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> fragmentTitles) {
            super(fm);
            mFragments = fragments;
            mFragmentTitles = fragmentTitles;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }

        @Override
        public int getCount() {
            return mFragments == null ? 0 : mFragments.size();
        }

        @Override
        public Fragment getItem(int i) {
            return mFragments == null ? null : mFragments.get(i);
        }

        public void destorySelf(){
            mFragments.clear();
            mFragments = null;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        /**
         * Inflates a fresh tab view on each call; the title comes from NAVIGATOR_ICONS by
         * position, not from mFragmentTitles.
         */
        public View getTabView(int position){
            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.main_navigator_item, null);
            TextView tv = (TextView) view.findViewById(R.id.main_navigator_text);
            tv.setText(NAVIGATOR_ICONS[position].getNameId());
            return view;
        }
    }
    private MyPagerAdapter mMyPagerAdapter;

    /**
     * Forwards the warning state to the message page at index 0 when it is a SessionFragment.
     * failedReason is only logged. Does nothing while the pager is not built.
     */
    private void updateNetworkWarning(boolean failed, int interval, int failedReason) {
        Log.i(TAG, "failed:" + failed + " &failedReason:" + failedReason);

        if (mViewPager == null) {
            Log.d(TAG, "contentView is null...");
            return;
        }
        MyPagerAdapter adapter = (MyPagerAdapter) mViewPager.getAdapter();
        if (adapter != null && adapter.getCount() > 0) {
            Fragment fragment = adapter.getItem(0);
            if (fragment != null && fragment instanceof SessionFragment) {
                ((SessionFragment) fragment).updateNetworkWarning(failed, interval);
            }
        }
    }

    /**
     * 显示通话时 “返回到通话中” 提示
     */
    public void updateInCallTip() {
        if (mViewPager == null) {
            Log.d(TAG, "contentView is null...");
            return;
        }
        MyPagerAdapter adapter = (MyPagerAdapter) mViewPager.getAdapter();
        if (adapter != null && adapter.getCount() > 0) {
            Fragment fragment = adapter.getItem(PAGE_MESSAGE);
            if (fragment != null && fragment instanceof SessionFragment) {
                ((SessionFragment) fragment).updateInCallTip();
            }
        }
    }

    /**
     * visibility is a View constant such as VISIBLE or GONE; nothing happens before the tabs
     * exist.
     */
    public void refreshUnReadMsg(int visibility){
        if(mUnreadMsgView != null)
            mUnreadMsgView.findViewById(R.id.main_navigator_tip).setVisibility(visibility);
    }

    public void refreshMissedCall(int visibility){
        if(mMissedCallView != null)
            mMissedCallView.findViewById(R.id.main_navigator_tip).setVisibility(visibility);
    }
    public void refreshContactHasNew(){
        // Shows the contacts badge when the tenement table reports any newer organization,
        // otherwise hides it; the query runs on the calling thread.
        if(mReNewableContactView!=null){
            if(TenementHelper.getHelperInstance(this).hasAnyNewerOrg()){
                mReNewableContactView.findViewById(R.id.main_navigator_tip).setVisibility(View.VISIBLE);
            }else{
                mReNewableContactView.findViewById(R.id.main_navigator_tip).setVisibility(View.GONE);
            }
        }
    }

    public ICoreService getCoreService() {
        return mCoreService;
    }

    public IXmppConnection getConnection() {
        return mXmppConnection;
    }

    /**
     * Looks the tab layout up on each call rather than caching it.
     */
    public TabLayout getTabHost() {
        return (TabLayout) findViewById(R.id.tabs);
    }

    public void updateNavTextView(int curPos) {
        // Only the first page change matters. While mInitPosition is 0, moving to any other page
        // deselects the message title that initTabs selected by hand; afterwards every call just
        // records mLastPosition. Example: selecting page 2 first deselects the message title and
        // sets mLastPosition to 2. Selecting page 0 first sets -1 without deselecting anything.
        if (mInitPosition != curPos) {
            if (mInitPosition == PAGE_MESSAGE) {
                TextView noSelFirstView = (TextView) mUnreadMsgView.findViewById(R.id.main_navigator_text);
                noSelFirstView.setSelected(false);
            }
        }

        mInitPosition = -1;
        mLastPosition = curPos;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Handles an intent delivered while the activity exists: kick-out flags first, then
        // optional page jumps. A fallback calls finish, but the method goes on with the remaining
        // checks.
        if (intent != null) {
            //被踢
            if(intent.getBooleanExtra("fallback_to_login",false)){
                fallbackToLogin();
            }else if(intent.getBooleanExtra("fallback_to_exit",false)){
                fallbackToExit();
            }
            //需要跳转到页面
            if (intent.getBooleanExtra("need_to_contact",false) && mViewPager != null) {
                // Index 2 is PAGE_CONTACTS.
                mViewPager.setCurrentItem(2,true);
            }
            //正在通话中，更新通话中的提示
            if(intent.getBooleanExtra("in_call",false)){
                updateInCallTip();
            }else if(intent.hasExtra("FragmentTabPos")){
                //有消息进来，刷新Resident 通知
                ResidentInfo residentInfo = new ResidentInfo();
                residentInfo.setGeneralInfo();
                NotificationUtils.sendResidentNotification(this, residentInfo);
            }

            //选中一个页面
            int tabPostion = intent.getIntExtra("FragmentTabPos", mLastPosition);
            if(mViewPager!=null){
                PagerAdapter adapter = mViewPager.getAdapter();
                if (adapter != null && tabPostion>=0&&tabPostion<adapter.getCount()) {
                    mViewPager.setCurrentItem(tabPostion,true);
                }
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mAddPopupWindow!=null&&mAddPopupWindow.isShowing()){//点击Home或者锁屏，可能还在显示PopupWindow 这里直接隐藏
            // Clears the fill-after rotation on the plus icon before dismissing the popup at once.
            View view = mAddItem.getActionView();
            if (view != null)
                view.clearAnimation();
            mAddPopupWindow.instantDismiss();

        }


        // mNeed2Activity is a process-wide flag: 1 reopens the in-call screen and 2 the conference
        // screen. It is reset to 0 before starting, so each request is served once.
        if (JeApplication.mNeed2Activity == 1) { //语音、视频电话通话界面
            JeApplication.mNeed2Activity = 0;
            Intent intent = new Intent(this, InCallActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        } else if (JeApplication.mNeed2Activity == 2) {
            JeApplication.mNeed2Activity = 0;
            Intent intent = new Intent(this, ConfOperationActivity.class);
            startActivity(intent);
        }
        // Rebinds when an exit path or a failed bind left the activity unbound.
        if(!mBinded){
            mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, BIND_ADJUST_WITH_ACTIVITY);
        }
        updateInCallTip();
        JeLog.d(TAG, "onResume");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        JeLog.d(TAG, "onRestart");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Empties the adapter's fragment list, then tears down the service link through
        // removedFromRecentApp.
        super.onDestroy();
        // remove all fragment when activity destroy.
        if(mViewPager!=null&&mViewPager.getAdapter()!=null){
            MyPagerAdapter adapter = (MyPagerAdapter) mViewPager.getAdapter();
            adapter.destorySelf();
        }

        removedFromRecentApp();

    }

    /**
     * Removes the service listeners, unbinds and stops the core service.
     */
    private void removedFromRecentApp() {
        // Listener removal is split into two try blocks, so an IPC failure on the connection does
        // not skip the contact and org listeners. Unbinding still happens when bound, and
        // stopService runs even when not bound.
        if (mBinded) {
            try {
                if (mXmppConnection != null) {
                    mXmppConnection.removeConnectionListener(mConnectionListener);
                    mXmppConnection.removeLoginListener(mLoginListener);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            try {
                if (mContactManager != null) {
                    mContactManager.removeUserStatusChanged(mUserInfoListener);
                    mContactManager.removeMsgInviteUserListener(mMsgInviteUserListener);
                    mContactManager.removeMsgRemoveUserListener(mMsgRemoveUserListener);
                }
                if (mNewOrgManager != null) {
                    mNewOrgManager.removeNewOrgListener(mNewOrgListener);
                }
                // Also stops the caller display manager's telephone listening.
                if(mCoreService!=null&&mCoreService.getCallerDisplayManager()!=null)
                    mCoreService.getCallerDisplayManager().stopTelephoneListen();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            unbindService(mServiceConnection);
            mBinded = false;
        }
        stopService(CORE_SERVICE_INTENT);
    }




    private INewOrgManager mNewOrgManager;

    /**
     * Unregisters only the connection and login listeners, unbinds, sends the user home, stops the
     * service and finishes.
     */
    public void fallbackToExit() {
        if (mBinded) {
            try {
                if (mXmppConnection != null) {
                    mXmppConnection.removeConnectionListener(mConnectionListener);
                    mXmppConnection.removeLoginListener(mLoginListener);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            unbindService(mServiceConnection);
            mBinded = false;
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        stopService(CORE_SERVICE_INTENT);
        finish();
    }


    /**
     * Shared exit for kicks, auth failures and role or membership changes. It is called from
     * posted runnables and also directly from binder callbacks such as authFailed and
     * onUserStatusChanged.
     */
    public void fallbackToLogin() {

        if (mBinded) {
            try {
                if (mXmppConnection != null) {
                    mXmppConnection.removeConnectionListener(mConnectionListener);
                    mXmppConnection.removeLoginListener(mLoginListener);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            unbindService(mServiceConnection);
            mBinded = false;
        }

        // On devices whose brand is google, the login screen starts at once as a new task.
        // Elsewhere an RTC alarm opens it about 1000 ms from now through a PendingIntent, while
        // the service stop and finish below run right away.
        if (Build.BRAND.equalsIgnoreCase("google")) {
            Intent i = new Intent(this, AccountDirectLoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else {
            AlarmManager alm = (AlarmManager) getSystemService(ALARM_SERVICE);
            alm.set(AlarmManager.RTC, System.currentTimeMillis() + 1000,
              PendingIntent.getActivity(this, 0,
                new Intent(this, AccountDirectLoginActivity.class), 0));
        }
        stopService(CORE_SERVICE_INTENT);
        finish();
    }

    //返回指定的Fragment
    public Fragment getFragment(int index){
        // Returns null for indices outside 0..3 or when the adapter is missing; mViewPager must
        // already exist.
        Fragment fragment = null;
        if(index>=0&&index<=PAGE_APPLICATION){
            MyPagerAdapter adapter = (MyPagerAdapter)mViewPager.getAdapter();
            if(adapter!=null){
                fragment = adapter.getItem(index);
            }
        }
        return fragment;
    }

    /**
     * A single connection object, so bind and unbind refer to the same instance.
     */
    private final ServiceConnection mServiceConnection = new MyServiceConnection();
    private final class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // If the service is bound but not yet initialised, the user goes back through
            // WelcomeActivity and this screen finishes before any view is built.
            mCoreService = ICoreService.Stub.asInterface(service);

            try {
                boolean started = mCoreService.isStarted();
                if (!started) { //服务未初始化
                    startActivity(new Intent(MainActivity.this, WelcomeActivity.class));
                    MainActivity.this.finish();
                    JeLog.e(TAG, "service is not started yet, but staty in " + TAG);
                    return;
                }
            } catch (RemoteException e) {
                // A RemoteException from isStarted is logged and setup continues.
                e.printStackTrace();
            }

            // initViews needs the connection from initOnService, and setListeners needs mViewPager
            // from initViews, so this order must hold.
            initOnService();
            initActionBar();
            initViews();
            setListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
        }
    };

    @Override
    protected void initOnService() {
        try {
            mXmppConnection = mCoreService.getXmppConnection();
            mSessionManager = mCoreService.getSessionManager();
            mVcardManager = mCoreService.getVcardManager();
            mAppManager = mCoreService.getAppManager();
            mConferenceManager = mCoreService.getConferenceManager();


            SharePrefUtils.saveIsNewInstalled(this, false);
            SharePrefUtils.saveStartModeToPreferece(this, 12);
            // These flags are read from preferences, so a kick recorded earlier, such as by
            // authFailed, still forces re-login when the screen is rebuilt.
            if (SharePrefUtils.getConflictFlag(this)) {
                JeLog.d(TAG, "MainActivity finish because of " +
                  "ACCOUNT_CONFLICT 2!");
                fallbackToLogin();
            } else if (SharePrefUtils.getPasswordBeenModifyFlag(this)) {
                JeLog.d(TAG, "MainActivity finish because of " +
                  "PASSWORD_CHANGE 2!");
                fallbackToLogin();
            } else {
                JeLog.d(TAG, "mSipPhoneManager init called");
                mCoreService.getSipPhoneManager().init("");
                mXmppConnection.addConnectionListener(mConnectionListener);
                mXmppConnection.addLoginListener(mLoginListener);
                mContactManager = mCoreService.getContactManager();
                mContactManager.addUserStatusChanged(mUserInfoListener);
                mContactManager.addMsgInviteUserListener(mMsgInviteUserListener);
                mContactManager.addMsgRemoveUserListener(mMsgRemoveUserListener);

                mVersionManager = mCoreService.getVersionManager();
                mNewOrgManager = mCoreService.getNewOrgManager();

                try {
                    // The bare address drops the resource part: name@domain/res becomes
                    // name@domain.
                    mMyJid = StringUtils.parseBareAddress(mXmppConnection
                      .getXmppUser());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Runs on a new cached pool instead of the default serial executor, so it does not
                // wait behind other AsyncTasks.
                new LoadLocalContactsTask().executeOnExecutor(Executors.newCachedThreadPool()
                  );
                //若是process被杀，重启之后需要先显示离线，然后再处理登录
                if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("is_offline_login")) {
                    updateNetworkWarning(true, 0, OFFLINE_UNCONNECT);
                    // Passes the same value 12 that was stored as start mode above.
                    mXmppConnection.startLoginInBackground(
                      12);
                }

                if (mNewOrgManager != null) {
                    mNewOrgManager.addNewOrgListener(mNewOrgListener);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Service interfaces set in initOnService; the exit paths unbind but do not clear them.
     */
    private String mMyJid;
    private IVcardManager mVcardManager;
    private ISessionManager mSessionManager;
    private IXmppConnection mXmppConnection;
    private IContactManager mContactManager;
    private IVersionManager mVersionManager;
    private IAppManager mAppManager;

    private IConferenceManager mConferenceManager;

    /**
     * Null when onCreate found the service down; most callbacks check it before posting.
     */
    private Handler mHandler;
    private ICoreService mCoreService;
    private MyConnectionListener mConnectionListener = new MyConnectionListener();

    /**
     * Callbacks arrive on binder threads; each posts its UI work to mHandler, and
     * connectionClosedOnError and the reconnect callbacks do nothing when the handler is null.
     */
    private class MyConnectionListener extends ConnectionListener {
        @Override
        public void connectionClosedOnError(final int errorCode)
          throws RemoteException {
            if (mHandler != null) {
                // Cached vcard subscriptions are cleared on the binder thread before the UI
                // reacts.
                mCoreService.getVcardManager().clearVcardSubscribe();//清理好友数据

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Codes 1 and 2 only show the network warning. Codes 3 to 9 return to
                        // login, and any other code is ignored.
                        switch (errorCode) {
                            case 1: // 服务器错误
                                JeLog.d(TAG, "Server is error!");
                                updateNetworkWarning(true, 0, SERVER_ERROR);
                                break;
                            case 2: // 网络错误
                                JeLog.d(TAG, "Network is error!");
                                updateNetworkWarning(true, 0, NETWORK_ERROR);
                                break;
                            case 3: // 账号冲突
                                JeLog.d(TAG, "MainActivity finish because of " +
                                  "ACCOUNT_CONFLICT 1!");
                                fallbackToLogin();
                                break;
                            case 4:
                                JeLog.d(TAG, "MainActivity finish because of " +
                                  "PASSWORD_CHANGE 1!");
                                fallbackToLogin();
                                break;
                            // Account deletion is the only code that also deletes the user's
                            // database file (name from preferences plus .db) and clears user
                            // preferences before returning to login.
                            case 5:
                                JeLog.d(TAG, "MainActivity finish because of " +
                                  "ACCOUNT_DELETED 1!");
                                UserDataProvider.deleteDatabase(MainActivity.this, PrefUtils.getDatabaseNameFromPreferece(MainActivity.this) + ".db");
                                PrefUtils.clearUserPref(MainActivity.this);
                                fallbackToLogin();
                                break;
                            case 6:
                                JeLog.d(TAG, "MainActivity finish because of " + "ACCOUNT_STATUS_LIMITED 1!");
                                fallbackToLogin();
                                break;
                            case 7:
                                JeLog.d(TAG, "MainActivity finish because of " + "COMPANY_DELETED 1!");
                                fallbackToLogin();
                                break;
                            case 8:
                                JeLog.d(TAG, "MainActivity finish because of " + "COMPANY_STATUS_LIMITED 1!");
                                fallbackToLogin();
                                break;
                            case 9:
                                JeLog.d(TAG, "MainActivity finish because of " +
                                  "RESOURCE_DELETED 1!");
                                fallbackToLogin();
                                break;
                        }
                    }
                });

            }
        }

        @Override
        public void reconnectingIn(final int seconds, final int attempts)
          throws RemoteException {
            if(mHandler != null){
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The first reconnect attempt is silent. From the second attempt on, the
                        // warning shows the countdown; for example attempts 2 with seconds 10
                        // passes an interval of 10.
                        if (attempts >= 2){
                            updateNetworkWarning(true, seconds, RECONNECT_FAILED);
                        }
                    }
                });
            }
        }

        @Override
        public void reconnectionSuccessful() throws RemoteException {
            JeLog.d(TAG, "reconnectionSuccessful in MainActivity\t");
            if(mHandler != null){
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateNetworkWarning(false, 0, 0);
                    }
                });
            }

        }

        @Override
        public void reconnectionFailed() throws RemoteException {
        }

        @Override
        public void didDisconnect() throws RemoteException {
        }
    }

    private MyLoginListener mLoginListener = new MyLoginListener();

    /**
     * loginingIn shows the offline warning with its countdown; logined clears it.
     */
    private class MyLoginListener extends LoginListener {
        @Override
        public void loginingIn(final int seconds) throws RemoteException {
            if(mHandler != null){
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateNetworkWarning(true, seconds, OFFLINE_UNCONNECT);
                    }
                });
            }
        }

        @Override
        public void authFailed() throws RemoteException {
            // Saves the password-changed and logout flags first, so initOnService also forces
            // login if the screen is rebuilt, then exits directly on the binder thread.
            JeLog.d(TAG, "MainActivity finish because of " +
              "PASSWORD_CHANGE 3!");
            SharePrefUtils.savePasswordBeenModifyFlag(MainActivity.this, true);
            SharePrefUtils.saveLogoutFlagPreferece(MainActivity.this, true);
            fallbackToLogin();
        }

        @Override
        public void logined() throws RemoteException {
            if(mHandler != null){
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateNetworkWarning(false, 0, 0);
                    }
                });
            }
        }
    }

    private MyUserInfoListener mUserInfoListener = new MyUserInfoListener();

    private class MyUserInfoListener extends UserInfoListener {

        @Override
        public void onUserStatusChanged(String from, String to) throws RemoteException {
            Log.d(TAG, "oldStatus : [" + from + "], newStatus : [" + to + "]");
            // Status dimission wipes the stored password, sets the logout and account-deleted
            // flags, deletes the user database and preferences, then returns to login without a
            // dialog. A null new status throws NullPointerException.
            if (to.equals("dimission")) {
                SharePrefUtils.clearPasswordPreferece(MainActivity.this);
                SharePrefUtils.saveLogoutFlagPreferece(MainActivity.this, true);
                SharePrefUtils.saveAccDeletedPreferece(MainActivity.this, true);
                UserDataProvider.deleteDatabase(MainActivity.this, PrefUtils.getDatabaseNameFromPreferece(MainActivity.this) + ".db");
                PrefUtils.clearUserPref(MainActivity.this);
                fallbackToLogin();
            }
        }

        @Override
        public void onUserRoleChanged(final String oldRole, final String newRole) throws RemoteException {
            JeLog.d(TAG, "oldRole : [" + oldRole + "], newRole : ["
              + newRole + "]");

            // Credentials are cleared at once, before the user sees the dialog.
            SharePrefUtils.clearPasswordPreferece(MainActivity.this);
            SharePrefUtils.saveLogoutFlagPreferece(MainActivity.this, true);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    WarningDialog2 dialog = new WarningDialog2(MainActivity.this);
                    dialog.setTitle(MainActivity.this.getResources().getString(R.string.tip));
                    // Any role other than tenementAdmin is named with the superadmin string.
                    // Example: normal to tenementAdmin uses give_permission_tips with the admin
                    // name, tenementAdmin to normal uses cancel_permission_tips, and a change
                    // between two non-normal roles uses change_permission_tips with both names.
                    // When both roles are normal, no tip is set.
                    if (oldRole.equals("normal")) {
                        String string = newRole.equals("tenementAdmin") ? MainActivity.this.getResources().getString(R.string.tenement_admin) : MainActivity.this.getResources().getString(R.string.tenement_superadmin);
                        dialog.setTip(String.format(MainActivity.this.getResources().getString(R.string.give_permission_tips), string));
                    } else if (newRole.equals("normal")) {
                        String string = oldRole.equals("tenementAdmin") ? MainActivity.this.getResources().getString(R.string.tenement_admin) : MainActivity.this.getResources().getString(R.string.tenement_superadmin);
                        dialog.setTip(String.format(MainActivity.this.getResources().getString(R.string.cancel_permission_tips), string));
                    } else if (!oldRole.equals("normal") && !newRole.equals("normal")) {
                        String oldRoleString = oldRole.equals("tenementAdmin") ? MainActivity.this.getResources().getString(R.string.tenement_admin) : MainActivity.this.getResources().getString(R.string.tenement_superadmin);
                        String newRoleString = newRole.equals("tenementAdmin") ? MainActivity.this.getResources().getString(R.string.tenement_admin) : MainActivity.this.getResources().getString(R.string.tenement_superadmin);
                        dialog.setTip(String.format(MainActivity.this.getResources().getString(R.string.change_permission_tips), oldRoleString, newRoleString));
                    }
                    // Not cancelable, so the only way out is the button, which returns to login.
                    dialog.setCancelable(false);
                    dialog.setDialogClickListener(new DoneDialogClickListener() {
                        @Override
                        public void onYesClick() {
                            MainActivity.this.fallbackToLogin();
                        }
                    });

                    dialog.show();
                }
            });
        }

    }

    private MyMsgInviteUserListener mMsgInviteUserListener = new
      MyMsgInviteUserListener();

    /**
     * An invitation into a tenement shows the admin and tenement names, and its only button
     * returns to login; stored credentials are not touched here.
     */
    private class MyMsgInviteUserListener extends MsgInviteUserListener {

        @Override
        public void onInviteUserMsg(String tenementId, final String tenementName,
                                    final String adminName) throws RemoteException {
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    WarningDialog2 dialog = new WarningDialog2(MainActivity.this);
                    dialog.setTitle(MainActivity.this.getResources().getString(R.string
                      .tip));
                    dialog.setTip(String.format(MainActivity.this.getResources().getString(R.string.dialog_acc_add_tips), adminName, tenementName));
                    dialog.setCancelable(false);
                    dialog.setDialogClickListener(new DoneDialogClickListener() {
                        @Override
                        public void onYesClick() {
                            //先显示登录界面
                            MainActivity.this.fallbackToLogin();
                        }
                    });

                    dialog.show();
                }
            });
        }
    }

    private MyMsgRemoveUserListener mMsgRemoveUserListener = new
      MyMsgRemoveUserListener();

    private class MyMsgRemoveUserListener extends MsgRemoveUserListener {

        @Override
        public void onRemoveUserMsg(String tenementId, final String tenementName,
                                    String adminName) throws RemoteException {
            // The password and logout flag are cleared at once; the database and user preferences
            // are deleted only when the user confirms.
            SharePrefUtils.clearPasswordPreferece(MainActivity.this);
            SharePrefUtils.saveLogoutFlagPreferece(MainActivity.this, true);
            final String tenement = tenementName;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    WarningDialog2 dialog = new WarningDialog2(MainActivity.this);
                    dialog.setTitle(MainActivity.this.getResources().getString(R.string.tip));
                    dialog.setTip(String.format(MainActivity.this.getResources().getString(R.string.dialog_acc_exception_tips), tenement));
                    dialog.setCancelable(false);
                    dialog.setDialogClickListener(new DoneDialogClickListener() {
                        @Override
                        public void onYesClick() {

                            UserDataProvider.deleteDatabase(MainActivity.this, PrefUtils.getDatabaseNameFromPreferece(MainActivity.this) + ".db");
                            PrefUtils.clearUserPref(MainActivity.this);
                            MainActivity.this.fallbackToLogin();
                        }
                    });

                    dialog.show();
                }
            });

        }
    }

    private MyNewOrgListener mNewOrgListener = new MyNewOrgListener();

    private class MyNewOrgListener extends NewOrgListener {
        @Override
        public void onAcceptOrgInviteSuccess(String jid, String adminId, String tid) throws RemoteException {
            // Acts only when the event concerns the current user, and refreshes the dialpad only
            // when the phone fragment's isFirstUserVisible is set.
            if(jid.equals(StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser()))){
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mViewPager != null) {
                            PhoneFragment item = (PhoneFragment) ((MyPagerAdapter) mViewPager.getAdapter()).getItem(PAGE_PHONE);
                            if (item!=null&&item.isFirstUserVisible) {
                                item.refreshDialpadVisiable();
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onReceiveOrgRemove(final String jid, final String tid, String
          tenementName, final String adminId, String adminName) throws RemoteException {
            // For the current user, a warning names the admin and tenement, and the phone page
            // refreshes its dialpad whether or not it has been shown.
            if (jid.equals(StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser()))) {
                if (mHandler == null) return;
                final String formatString = String.format(getResources().getString(R.string
                  .receive_org_remove), adminName, tenementName);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showWarningDialog(MainActivity.this, formatString, true);
                        if (mViewPager != null) {
                            PhoneFragment item = (PhoneFragment) ((MyPagerAdapter) mViewPager.getAdapter())
                              .getItem(PAGE_PHONE);
                            if (item!= null) {
                                item.refreshDialpadVisiable();
                            }
                        }
                    }
                });
            }

        }

        /**
         * Creating a tenement on another client forces a re-login through a non-cancelable dialog.
         */
        @Override
        public void onMsgCreateTenement(final String id, final String operator, final
                                        String from) throws RemoteException {
            Log.d(TAG, "onMsgCreateTenement is called");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    WarningDialog2 dialog = new WarningDialog2(MainActivity.this);
                    dialog.setTitle(MainActivity.this.getResources().getString(R.string.tip));
                    dialog.setTip(MainActivity.this.getResources().getString(R.string.create_team_on_another_client));
                    dialog.setCancelable(false);
                    dialog.setDialogClickListener(new DoneDialogClickListener() {
                        @Override
                        public void onYesClick() {
                            MainActivity.this.fallbackToLogin();
                        }
                    });

                    dialog.show();
                }
            });
        }

        @Override
        public void onAsAdmin(String tid) throws RemoteException {
            // The tenement name is looked up locally on the binder thread and formatted into the
            // tip before the dialog is posted; onLoseAdmin and onDeleteTenement follow the same
            // pattern with other strings.
            String tenementName = TenementHelper.getHelperInstance(MainActivity.this).getTenementNameByTid(tid);
            final String tips = String.format(getResources().getString(R.string.str_get_admin), tenementName);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.showWarningDialog(MainActivity.this, tips, true);
                }
            });
        }

        @Override
        public void onLoseAdmin(String tid) throws RemoteException {
            String tenementName = TenementHelper.getHelperInstance(MainActivity.this).getTenementNameByTid(tid);
            final String tips = String.format(getResources().getString(R.string.str_lose_admin), tenementName);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.showWarningDialog(MainActivity.this, tips, true);
                }
            });
        }

        @Override
        public void onUpdateTenement(String tid) throws RemoteException {
            //refresh 通讯录 Tab有新的未阅读内容
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshContactHasNew();
                }
            });
        }

        @Override
        public void onDeleteTenement(String tid) throws RemoteException {
            String tenementName = TenementHelper.getHelperInstance(MainActivity.this).getTenementNameByTid(tid);
            final String tips = String.format(getResources().getString(R.string.str_destroy_team_admin), tenementName);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.showWarningDialog(MainActivity.this, tips, true);
                }
            });
        }
    }

    // 本地没有自己的名片时从服务器获取
    private class LoadInfoUpdateTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Requests the user's own vcard from the server only when the local database lacks
                // it, so a repeat run costs one database lookup.
                boolean vcardIsExit = VcardHelper.getHelperInstance(MainActivity.this)
                  .isVcardExit(mCoreService.getXmppConnection().getBareXmppUser());
                if(!vcardIsExit){
                mCoreService.getVcardManager().getVcards(new JeMap(mCoreService
                  .getXmppConnection().getBareXmppUser(), "0"), true);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    //加载本地通讯录数据
    private class LoadLocalContactsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                //判断本地是否要全量更新
                String preVersion = PrefUtils.getSysContactVersion(MainActivity.this);
                String version = LocalContactHelper.getHelperInstance(MainActivity.this).
                  getSystemContactVersion();
                PrefUtils.saveSysContactVersion(MainActivity.this, version);
                if (!preVersion.equals(version)) {
                    JeLog.d(TAG, "preVersion is not equals version");
                    LocalContactHelper.getHelperInstance(MainActivity.this).saveContactsToDB();
                }else {
                    JeLog.d(TAG, "preVersion equals version");
                }

                // On every run, loads contacts into the service and updates the state of chat
                // rooms, messages, non-text messages and offline files. Any exception stops the
                // remaining steps and is only logged.
                mCoreService.getLocalContactManager().loadFromDB();
                ChatRoomHelper.getHelperInstance(MainActivity.this).updateChatRoomState();
                MessageHelper.getHelperInstance(MainActivity.this).updateMessageSendState();
                NonTextMessageHelper.getHelperInstance(MainActivity.this).
                  updateNonTextMessageStatus();
                OfflineFileHelper.getHelperInstance(MainActivity.this).
                  updateOfflineFileStatus();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }


    private Dialog mVersionUpdateDialog;

    /**
     * Asks the version manager off the main thread; a RemoteException yields null, which shows no
     * dialog.
     */
    class CheckVersionTask extends AsyncTask<Void, Void, Version> {

        @Override
        protected Version doInBackground(Void... params) {
            Version serverQiXinVersion = null;
            try {
                serverQiXinVersion = mVersionManager.checkVersion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            return serverQiXinVersion;
        }

        @Override
        protected void onPostExecute(Version result) {
            super.onPostExecute(result);
            if (result != null) {
                final String type = result.getUpdateType();
                final String version = result.getVersionStr();
                String delayedVersion = SharePrefUtils.getDelayedVersion(MainActivity
                  .this);
                // Prompts unless the user already postponed this exact version, and only when the
                // new-version flag is set; a dialog already showing is not duplicated. On the
                // button, a force update finishes this screen, while any other type records the
                // version as postponed and closes the dialog.
                if (TextUtils.isEmpty(delayedVersion) ||
                  !delayedVersion.equals(version)) {
                    if (SharePrefUtils.hasNewVersion(MainActivity
                      .this)) {
                        if (mVersionUpdateDialog == null || !mVersionUpdateDialog.isShowing())
                            mVersionUpdateDialog = DialogUtils.showHasNewVerAlert(MainActivity.this, result, new View
                              .OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (type.equals("force")) {
                                        finish();
                                    } else {
                                        SharePrefUtils.setDelayedVersion(
                                          MainActivity.this, version);
                                        mVersionUpdateDialog.dismiss();
                                    }
                                }
                            });
                    }
                }
            }
        }
    }

    @Override
    public int getAppBarLayoutOffset() {
        return mAppBarLayoutOffset;
    }

    private RecyclerPopupWindow mAddPopupWindow;
    private View mActionView;
    private DrawerLayout mDrawerLayout;
    private Toolbar mToolbar;
    private AppBarLayout mAppBarLayout;
    private MenuItem mAddItem;
    private int mAppBarLayoutOffset;
    private AppBarLayout.OnOffsetChangedListener mOnOffsetChangedListener;

    /**
     * PlayRotateAnimation callbacks from the add popup: the plus icon turns a quarter on show and
     * back on dismiss, and fill-after keeps the end pose. mActionView must exist, which means the
     * options menu has been created.
     */
    @Override
    public void onShow() {

        Animation rotateQuarter = AnimationUtils.loadAnimation(this, R.anim
          .rotate_quarter);
        rotateQuarter.setFillAfter(true);
        mActionView.startAnimation(rotateQuarter);
    }

    @Override
    public void onDismiss() {
        Animation rotateLeft = AnimationUtils.loadAnimation(this, R.anim.rotate_left);
        rotateLeft.setFillAfter(true);
        mActionView.startAnimation(rotateLeft);
    }



}
