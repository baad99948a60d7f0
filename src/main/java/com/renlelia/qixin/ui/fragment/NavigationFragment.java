/*
 * Builds the content of a side navigation drawer: a header with the account's name, signature and
 * avatar, and a RecyclerView menu built from menu item objects. The hosting activity must
 * implement CallBack. onAttach casts the activity to it, and header or menu row taps are forwarded
 * to it as view ids. The public onNavigationItemSelected turns such an id into an action, such as
 * opening a chat, a settings screen or a web page. On every onResume the header is reloaded from
 * vcard data and the avatar is fetched with Glide. The callback then receives either a circular
 * copy of the avatar or a default circle showing the user's initials.
 */
package com.renlelia.qixin.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.CooperationPlatformActivity;
import com.renlelia.qixin.ui.MyNameCardActivity;
import com.renlelia.qixin.ui.RecommendActivity;
import com.renlelia.qixin.ui.SettingActivity;
import com.renlelia.qixin.ui.WebViewActivity;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.DensityUtils;
import com.renlelia.qixin.utils.GlideUrlNoToken;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 侧滑菜单
 *
 * Activities that contain this fragment must implement the
 * {@link NavigationFragment.CallBack} interface
 * to handle interaction events.
 */
public class NavigationFragment extends Fragment {
    /**
     * Used as part of the name of the worker thread started for feedback.
     */
    public static final String TAG = NavigationFragment.class.getSimpleName();
    /**
     * Bundle keys for the arguments written by newInstance and read back in onCreate.
     */
    private static final String ARG_JID = "jid";
    private static final String ARG_CORE_SERVICE = "core_service";

    private TextView mAccountNameText;
    private TextView mSignatureText;
    private CircleImageView mAvatarView;
    private RecyclerView mCustomMenuListView;

    private CallBack mCallBack;
    /**
     * The account jid from the arguments; it drives every vcard lookup and is the target of the
     * devices chat and the account page.
     */
    private String mJid;
    /**
     * Filled by updateUI; reused by the avatar fallback paths and by the devices chat, so it is
     * null until the first onResume.
     */
    private String mNickName;
    /**
     * Where this comes from depends on API level: the arguments binder on 18 and above,
     * setCoreService below that.
     */
    private ICoreService mCoreService;

    public NavigationFragment() {
        // Required empty constructor
    }

    /**
     * New NavigationFragment fragment instance
     *
     * @param jid user jid
     * @param coreService {@link ICoreService}
     * @return {@link NavigationFragment}
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static NavigationFragment newInstance(String jid, ICoreService coreService) {
        NavigationFragment fragment = new NavigationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_JID, jid);
        // Bundle.putBinder exists only from API 18, so older devices keep the service in the field
        // and not in the arguments. A null coreService throws here on the asBinder call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            args.putBinder(ARG_CORE_SERVICE, coreService.asBinder());
        } else {
            fragment.setCoreService(coreService);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing on API 18 and above, because onCreate there overwrites the field with the
     * interface rebuilt from the arguments binder.
     */
    public void setCoreService(ICoreService coreService) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mCoreService = coreService;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the empty constructor; mJid then
        // stays null.
        if (getArguments() != null) {
            mJid = getArguments().getString(ARG_JID);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // asInterface wraps the stored binder, returning the local object when in the same
                // process and a proxy otherwise.
                mCoreService = ICoreService.Stub.asInterface(getArguments().getBinder(ARG_CORE_SERVICE));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View naviView = inflater.inflate(R.layout.fragment_navigation, container, false);
        setupNavigationView(naviView);
        return naviView;
    }

    private void setupNavigationView(View naviView) {
        setupNavigationHeader(naviView);
        setupNavigationCustomMenu(naviView);
    }

    private void setupNavigationCustomMenu(View naviView) {
        // Keeps the list view both in the field and in a local variable used for the setup below.
        RecyclerView customMenuListView = mCustomMenuListView = (RecyclerView) naviView.findViewById(R.id.custom_menu_view);
        // The order of additions is the display order. A non-DYQX build shows 3 rows (devices,
        // settings, separator); a DYQX build adds 4 more, making 7, which fits the initial
        // capacity of 10.
        List<BaseMenuItem> menuItems = new ArrayList<>(10);
        // 我的设备
        menuItems.add(MenuFactory.createRemarkableMenuItem(R.id.my_devices, R.string.my_devices, R.string.my_devices_sub_title, R.drawable.icon_mypc));
        // 系统设置
        menuItems.add(MenuFactory.createRemarkableNewVerMenuItem(R.id.system_setting, R.string.sub_system_setting, R.drawable.icon_set));
        // 分割线无占位内容
        menuItems.add(MenuFactory.createSeparateMenuItem());
        if (JeApplication.IS_DYQX_VERSION) {
            // 意见反馈
            menuItems.add(MenuFactory.createSimpleMenuItem(R.id.feedback_layout, R.string.advice_feedback, R.drawable.icon_set_sugestion));
            // 应用分享
            menuItems.add(MenuFactory.createSimpleMenuItem(R.id.share_app, R.string.recommend_qixin, R.drawable.icon_set_share));
            // 新功能助手
            menuItems.add(MenuFactory.createSimpleMenuItem(R.id.new_feature, R.string.new_feature, R.drawable.icon_set_new));
            // 合作平台
            menuItems.add(MenuFactory.createSimpleMenuItem(R.id.promotion_platform, R.string.promotion, R.drawable.icon_set_platform));
        }

        // Tells RecyclerView that its own size may change with the adapter content.
        customMenuListView.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        customMenuListView.setLayoutManager(layoutManager);
        // mCallBack is already set here because onAttach runs before onCreateView. The adapter
        // keeps its own reference, captured at this moment.
        CustomMenuAdapter<BaseMenuItem> adapter = new CustomMenuAdapter<BaseMenuItem>(getActivity(), menuItems, mCallBack);
        customMenuListView.setAdapter(adapter);
    }

    /**
     * Casts the root to NavigationView and forwards the id of each selected menu item to the
     * callback. Returning true lets the item be shown as selected.
     */
    private void setupNavigationMenu(View naviView) {
        NavigationView navigationView = (NavigationView) naviView;
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                if (mCallBack != null) {
                    mCallBack.onNavigationItemSelected(menuItem.getItemId());
                }
                return true;
            }
        });
    }

    private void setupNavigationHeader(View naviView) {
        mAccountNameText = (TextView) naviView.findViewById(R.id.name_text);
        mSignatureText = (TextView) naviView.findViewById(R.id.signature_text);
        mAvatarView = (CircleImageView) naviView.findViewById(R.id.avatarView);
        // A tap anywhere in the header reports R.id.avatarView, which onNavigationItemSelected
        // maps to the account page.
        naviView.findViewById(R.id.nav_header_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallBack != null) {
                    mCallBack.onNavigationItemSelected(R.id.avatarView);
                }
            }
        });
    }

    private void updateUI() {
        // Captured as final so the Glide callbacks can use it after this method returns.
        final String jid = mJid;
        Context context = getActivity();
        mNickName = VcardHelper.getHelperInstance(context).getNickNameByJid(jid);
        String engName = VcardHelper.getHelperInstance(context).getEngNameByJid(jid);
        String signature = VcardHelper.getHelperInstance(context).getSignatrueByJid(jid);
        // For example, nickname "Li Lei" with English name "Leo" shows "Li Lei(Leo)"; an empty
        // English name shows the nickname alone.
        mAccountNameText.setText(TextUtils.isEmpty(engName) ? mNickName : mNickName + "(" + engName + ")");
        mSignatureText.setText(signature);

        final String avatarUrl = VcardHelper.getHelperInstance(context).getAvatarUrlByJid(jid);
        if (!TextUtils.isEmpty(avatarUrl)) {
            // Rewrites the stored URL's domain to the current server, then appends
            // thumbnail=middle and the download token as query parameters.
            String avatarUrlServer = JeApplication.mServerAddr.replaceUrlDomain(avatarUrl);
            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("thumbnail", "middle");
            paramMap.put("token", PrefUtils.getDownloadToken(getActivity()));
            avatarUrlServer = Utils.getUrlWithParams(avatarUrlServer, paramMap);
            // SimpleTarget asks Glide for a 150 by 150 bitmap and delivers it to the callbacks
            // below instead of to a view.
            Glide.with(context).load(new GlideUrlNoToken(
                    avatarUrlServer)).asBitmap().into(new SimpleTarget<Bitmap>(150, 150) {

                @Override
                public void onResourceReady(Bitmap resource,
                                            GlideAnimation<? super Bitmap> glideAnimation) {
                    // On success, character mode is turned off so the bitmap shows. The callback
                    // gets a 40dp circular copy for use elsewhere.
                    mAvatarView.setCharacterview(false);
                    mAvatarView.setImageBitmap(resource);
                    if (mCallBack != null) {
                        Drawable avaterBmpDrawable = createCircleAvatarDrawable(resource);
                        mCallBack.onAvatarResourceReady(avaterBmpDrawable);
                    }
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    // On failure, the view switches to character mode, colored by jid and titled
                    // with the nickname. The callback gets a default initials circle.
                    mAvatarView.setBackgroundColor(jid);
                    mAvatarView.setCharacterview(true);
                    mAvatarView.setTitleText(mNickName);
                    if (mCallBack != null) {
                        Drawable avaterBmpDrawable = createDefaultCircleAvatarDrawable(getDrawName(mNickName));
                        mCallBack.onAvatarLoadDefault(avaterBmpDrawable);
                    }
                }


            });
        } else {
            // With no avatar URL, the same fallback as a failed load is applied at once, without
            // any request.
            if (mCallBack != null) {
                mCallBack.onAvatarLoadDefault(createDefaultCircleAvatarDrawable(getDrawName(mNickName)));
            }
            mAvatarView.setBackgroundColor(jid);
            mAvatarView.setCharacterview(true);
            mAvatarView.setTitleText(mNickName);
        }
    }

    /**
     * Crops the bitmap to a circle first, then scales it to a 40dp square. On a density-2 screen,
     * for example, that is 80 by 80 pixels.
     */
    private Drawable createCircleAvatarDrawable(Bitmap resource) {
        int actionBarCircleAvaterSize = DensityUtils.dip2px(getActivity(), 40);
        Bitmap avaterBmpInToolbar = Bitmap.createScaledBitmap(createCircleBitmap(resource), actionBarCircleAvaterSize, actionBarCircleAvaterSize, true);
        return new BitmapDrawable(getResources(), avaterBmpInToolbar);
    }

    /**
     * Draws an opaque circle and then paints the source with SRC_IN, so only source pixels inside
     * the circle are kept. The source is drawn at 0,0, so a 150x100 input gives length 100 and
     * radius 50, keeping the leftmost 100 columns.
     */
    private static Bitmap createCircleBitmap(Bitmap source) {
        int length = Math.min(source.getWidth(), source.getHeight());
        int radius = length / 2;
        Bitmap target = Bitmap.createBitmap(length, length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        return target;
    }

    private Drawable createDefaultCircleAvatarDrawable(String nickName) {
        int actionBarCircleAvaterSize = DensityUtils.dip2px(getActivity(), 40);
        // Half the pixel size is passed as the radius, and the bitmap is 2 times that. An odd size
        // such as 81px gives radius 40 and an 80px bitmap.
        int centerX = actionBarCircleAvaterSize / 2;
        int color_white = getResources().getColor(R.color.white);
        int primaryDark = getResources().getColor(R.color.circle_bg_color);
        return new BitmapDrawable(getResources(), createDefaultCircleAvatarBitmap(nickName, color_white, primaryDark, centerX));
    }

    /**
     * The text size shrinks as the name gets longer: diameter 80 with a 2-character name gives
     * 80*0.8/2 = 32px.
     */
    private static Bitmap createDefaultCircleAvatarBitmap(String name, int textColor, int avatarColor, int radius) {
        int diameter = radius * 2;
        Bitmap target = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(avatarColor);
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setColor(textColor);
        int length = name.length();
        float textSize = diameter * 0.8f / length;
        Rect textBound = new Rect();
        paint.setTextSize(textSize);
        // The measured text height sets the baseline. For a height of 30 in an 80px circle, dy is
        // (80+30)/2 = 55, which centers the glyphs vertically.
        paint.getTextBounds(name, 0, length, textBound);
        // With CENTER alignment, the x passed to drawText is the horizontal middle of the text, so
        // drawing at the radius centers it.
        paint.setTextAlign(Paint.Align.CENTER);
        int dy = (diameter + textBound.height()) / 2;
        canvas.drawText(name, radius, dy, paint);
        return target;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up vcard edits made on other screens, such as the name
        // card page.
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a clearer message when the host activity does not implement
            // CallBack.
            mCallBack = (CallBack) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NavigationFragment.CallBack");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the callback makes late Glide results and header clicks skip the activity,
        // because each use checks for null.
        mCallBack = null;
    }

    /**
     * 侧滑菜单中各个Item点击回调处理事件
     *
     * @param naviItemId 点击的菜单项目ID
     */
    public void onNavigationItemSelected(int naviItemId) {
        // Ids with no case here are ignored.
        switch (naviItemId) {
            case R.id.feedback_layout:
                onNaviItemFeedback();
                break;
            case R.id.my_devices:
                onNaviItemMyDevices();
                break;
            case R.id.my_files:
                onNaviItemMyFiles();
                break;
            case R.id.new_feature:
                onNaviItemNewFeature();
                break;
            case R.id.promotion_platform:
                onNaviItemPromotionPlatform();
                break;
            case R.id.share_app:
                onNaviItemShareApp();
                break;
            case R.id.system_setting:
                onNaviItemSystemSetting();
                break;
            case R.id.avatarView:
                onNaviItemAccount();
                break;
        }
    }

    /**
     * 跳转到我的设备页面
     */
    private void onNaviItemMyDevices() {
        // Opens ChatActivity for the user's own jid through Utils.startChat, passing the nickname
        // loaded by updateUI.
        Utils.startChat(getActivity(), ChatActivity.class, mJid,
                mNickName, 1);
    }

    /**
     * 跳转到我的文件界面
     */
    private void onNaviItemMyFiles() {
        // Only shows a toast; no screen is opened.
        Toast.makeText(getActivity(), "我的文件", Toast.LENGTH_LONG).show();
    }

    /**
     * 跳转到我的帐户页面
     */
    private void onNaviItemAccount() {
        Intent editMyAcc = new Intent(getActivity(), MyNameCardActivity.class);
        try {
            // MyNameCardActivity receives the jid under the key "jid".
            editMyAcc.putExtra("jid", mJid);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        startActivity(editMyAcc);
    }

    /**
     * 分享应用
     */
    private void onNaviItemShareApp() {
        Intent promotionIntent = new Intent(getActivity(), RecommendActivity.class);
        // Looks the nickname up again rather than using mNickName, so it reflects the current
        // vcard.
        String name = VcardHelper.getHelperInstance(getActivity()).getNickNameByJid(mJid);
        promotionIntent.putExtra("name", name);
        startActivity(promotionIntent);
    }

    /**
     * 新功能助手
     */
    private void onNaviItemNewFeature() {
        // Opens the guide page in WebViewActivity, passed as the "url" extra.
        Intent newFeatureIntent = new Intent(getActivity(), WebViewActivity.class);
        newFeatureIntent.putExtra("url", "http://www.messenger.example/m/guide.html ");
        startActivity(newFeatureIntent);
    }

    /**
     * 意见反馈
     */
    private void onNaviItemFeedback() {
        // A Handler made without a Looper binds to the calling thread, here the main thread. The
        // chat is therefore started on the UI thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String nickName = PublicAccountHelper.getHelperInstance(
                        getActivity()).getPublicNameByJid((String) msg.obj);
                Utils.startChat(getActivity(), ChatActivity.class, (String) msg.obj,
                        nickName, 4);
            }
        };
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The remote call runs on a worker thread. The jid is "customerservice@jepublic."
                // followed by the connection's service name. On RemoteException jidStr stays null,
                // no message is sent, and nothing opens.
                String jidStr = null;
                try {
                    jidStr = "customerservice@"
                            + "jepublic." + mCoreService.getXmppConnection().getServiceName();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(jidStr)) {
                    // Message.obtain reuses a pooled message with what 0 and the jid as obj;
                    // sendToTarget queues it on the handler.
                    Message msg = Message.obtain(handler, 0, jidStr);
                    msg.sendToTarget();
                }
            }
        }, "thread_" + TAG + "_onNaviItemFeedback");
        thread.start();
    }

    /**
     * 合作平台
     */
    private void onNaviItemPromotionPlatform() {
        Intent intent = new Intent(getActivity(), CooperationPlatformActivity.class);
        startActivity(intent);
    }

    /**
     * 系统设置
     */
    private void onNaviItemSystemSetting() {
        // Records a "system_setting" analytics event through MobclickAgent before opening
        // SettingActivity.
        MobclickAgent.onEvent(getActivity(), "system_setting");
        Intent setting = new Intent(getActivity(), SettingActivity.class);
            startActivity(setting);
    }

    /**
     * The host activity receives the avatar drawables and every menu or header click through this
     * interface.
     */
    public interface CallBack {
        /**
         * 侧滑菜单中，账号头像加载完成
         */
        void onAvatarResourceReady(Drawable bmpDrawable);

        /**
         * 侧滑菜单中，账号头像加载失败
         */
        void onAvatarLoadDefault(Drawable defaultDrawable);

        /**
         * 菜单项目点击回调
         *
         * @param id 被点击的菜单项目ID
         */
        void onNavigationItemSelected(int id);
    }

    /**
     * Removes spaces and keeps at most the last two characters. "Zhang San" becomes "ZhangSan" and
     * then "an"; "王小明" gives "小明"; null or empty gives "".
     */
    public String getDrawName(String drawName) {
        if (TextUtils.isEmpty(drawName)) {
            drawName = "";
        } else {
            drawName = drawName.replaceAll(" ", "");
            if (drawName.length() > 2) {
                drawName = drawName.substring(drawName.length() - 2, drawName.length());
            }
        }

        return drawName;
    }

    /**
     * The adapter maps each item's type to a view type, lets MenuFactory build the matching
     * holder, and has the holder bind the item. The types line up because the view type comes from
     * the same item that is later bound.
     */
    public static class CustomMenuAdapter<MENUITEM extends BaseMenuItem> extends RecyclerView.Adapter<BaseViewHolder<MENUITEM>> {
        private List<MENUITEM> mCustomMenuItems;
        private CallBack mCallBack;
        private Context mContext;

        public CustomMenuAdapter(Context context, List<MENUITEM> menuItems, CallBack callBack) {
            mContext = context;
            mCustomMenuItems = menuItems;
            mCallBack = callBack;
        }

        @Override
        public int getItemViewType(int position) {
            BaseMenuItem baseMenuItem = mCustomMenuItems.get(position);
            return baseMenuItem.getItemType();
        }

        @Override
        public int getItemCount() {
            // A null list is treated as empty.
            return mCustomMenuItems != null ? mCustomMenuItems.size() : 0;
        }

        @Override
        public BaseViewHolder<MENUITEM> onCreateViewHolder(ViewGroup parent, int viewType) {
            // The factory returns a holder typed for the view type. Because of that, binding the
            // item at the same position passes the holder the subclass it expects.
            return MenuFactory.createViewHolder(parent, viewType, mCallBack);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder<MENUITEM> holder, int position) {
            MENUITEM customMenuItem = mCustomMenuItems.get(position);
            holder.onBindViewHolder(customMenuItem, position);
        }
    }

    /**
     * Static constructors for the four menu item kinds, plus the switch that turns an item type
     * into an inflated row and holder.
     */
    public static class MenuFactory {
        public static BaseMenuItem createSeparateMenuItem() {
            return new SeparateMenuItem();
        }

        public static BaseMenuItem createSimpleMenuItem(int menuItemId, int menuItemTitleResId, int menuItemIconRes) {
            return new SimpleMenuItem(menuItemId, menuItemTitleResId, menuItemIconRes);
        }

        public static BaseMenuItem createRemarkableMenuItem(int menuItemId, int menuItemTitleResId, int menuItemSubTitleResId, int menuItemIconRes) {
            return new RemarkableMenuItem(menuItemId, menuItemTitleResId, menuItemSubTitleResId, menuItemIconRes);
        }

        public static BaseMenuItem createRemarkableNewVerMenuItem(int menuItemId, int menuItemTitleResId, int menuItemIconRes) {
            return new RemarkableNewVerMenuItem(menuItemId, menuItemTitleResId, menuItemIconRes);
        }

        /**
         * Separator rows get no callback, so tapping them does nothing. Any type not listed throws
         * IllegalArgumentException.
         */
        public static <MENUITEM extends BaseMenuItem> BaseViewHolder<MENUITEM> createViewHolder(ViewGroup parent, int viewType, CallBack callBack) {
            View itemView;
            BaseViewHolder vh;
            switch (viewType) {
                case BaseMenuItem.MENU_ITEM_TYPE_SEPARATE: {
                    itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_navigation_separate, parent, false);

                    vh = new SeparateViewHolder(itemView);
                    break;
                }
                case BaseMenuItem.MENU_ITEM_TYPE_SIMPLE: {
                    itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_navigation, parent, false);
                    vh = new SimpleViewHolder<SimpleMenuItem>(itemView, callBack);
                    break;
                }
                case BaseMenuItem.MENU_ITEM_TYPE_REMARKABLE: {
                    itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_navigation_remarkable, parent, false);
                    vh = new RemarkableViewHolder(itemView, callBack);
                    break;
                }
                case BaseMenuItem.MENU_ITEM_TYPE_REMARKABLE_NEW_VERSION: {
                    itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_navigation_remarkable_new_version, parent, false);
                    vh = new RemarkableNewVerViewHolder(itemView, callBack);
                    break;
                }
                default:
                    throw new IllegalArgumentException("no such menu type!");
            }
            return vh;
        }
    }

    /**
     * The type constants are 1, 2, 4 and 8. Here they serve only as distinct RecyclerView view
     * types.
     */
    public static class BaseMenuItem {
        public static final int MENU_ITEM_TYPE_SEPARATE = 1;
        public static final int MENU_ITEM_TYPE_SIMPLE = 1 << 1;
        public static final int MENU_ITEM_TYPE_REMARKABLE = 1 << 2;
        public static final int MENU_ITEM_TYPE_REMARKABLE_NEW_VERSION = 1 << 3;

        /**
         * The default is always replaced by the constructor argument.
         */
        private int mItemType = MENU_ITEM_TYPE_SIMPLE;

        protected BaseMenuItem(int menuItemType) {
            mItemType = menuItemType;
        }

        public int getItemType() {
            return mItemType;
        }
    }

    public static class SeparateMenuItem extends BaseMenuItem {
        public SeparateMenuItem() {
            super(MENU_ITEM_TYPE_SEPARATE);
        }
    }

    public static class SimpleMenuItem extends BaseMenuItem {
        @IdRes
        private int mId;
        @StringRes
        private int mTitleResId;
        @DrawableRes
        private int mIconResId;

        public SimpleMenuItem(int menuItemId, int menuItemTitleResId, int menuItemIconRes) {
            this(MENU_ITEM_TYPE_SIMPLE, menuItemId, menuItemTitleResId, menuItemIconRes);
        }

        protected SimpleMenuItem(int menuItemType, int menuItemId, int menuItemTitleResId, int menuItemIconRes) {
            super(menuItemType);
            mId = menuItemId;
            mTitleResId = menuItemTitleResId;
            mIconResId = menuItemIconRes;
        }

        public int getId() {
            return mId;
        }

        public int getTitleResId() {
            return mTitleResId;
        }

        public int getIconResId() {
            return mIconResId;
        }
    }

    public static class RemarkableMenuItem extends SimpleMenuItem {
        @StringRes
        private int mSubTitleResId;

        public RemarkableMenuItem(int menuItemId, int menuItemTitleResId, int menuItemSubTitleResId, int menuItemIconRes) {
            super(MENU_ITEM_TYPE_REMARKABLE, menuItemId, menuItemTitleResId, menuItemIconRes);
            mSubTitleResId = menuItemSubTitleResId;
        }

        public int getSubTitleResId() {
            return mSubTitleResId;
        }
    }

    public static class RemarkableNewVerMenuItem extends SimpleMenuItem {
        public RemarkableNewVerMenuItem(int menuItemId, int menuItemTitleResId, int menuItemIconRes) {
            super(MENU_ITEM_TYPE_REMARKABLE_NEW_VERSION, menuItemId, menuItemTitleResId, menuItemIconRes);
        }
    }

    /**
     * Each holder registers itself as the click listener of its row and forwards clicks to an
     * optional OnItemClickListener.
     */
    public static abstract class BaseViewHolder<MENUITEM extends BaseMenuItem> extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OnItemClickListener mOnItemClickListener;

        public BaseViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // The adapter position is passed both as the position and as the id. The row's
                // parent is cast to ViewGroup.
                mOnItemClickListener.onItemClick((ViewGroup) v.getParent(), v, getAdapterPosition(), getAdapterPosition());
            }
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }

        public interface OnItemClickListener {
            void onItemClick(ViewGroup parent, View item, int position, long id);
        }

        public abstract void onBindViewHolder(MENUITEM customMenuItem, int position);
    }

    public static class SeparateViewHolder extends BaseViewHolder<SeparateMenuItem> {
        public SeparateViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onBindViewHolder(SeparateMenuItem customMenuItem, int position) {

        }
    }

    /**
     * Clicks report the row view's id, which onBindViewHolder sets to the menu item id. The
     * callback therefore receives ids such as R.id.system_setting.
     */
    public static class SimpleViewHolder<MENUITEM extends SimpleMenuItem> extends BaseViewHolder<MENUITEM> {
        public ImageView mIconImageView;
        public TextView mTitleTextView;
        private CallBack mCallBack;

        public SimpleViewHolder(View itemView, CallBack callBack) {
            super(itemView);
            mIconImageView = (ImageView) itemView.findViewById(R.id.icon);
            mTitleTextView = (TextView) itemView.findViewById(R.id.title);
            mCallBack = callBack;
            setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(ViewGroup parent, View item, int position, long id) {
                    if (mCallBack != null) {
                        mCallBack.onNavigationItemSelected(item.getId());
                    }
                }
            });
        }

        @Override
        public void onBindViewHolder(MENUITEM customMenuItem, int position) {
            // Setting the view id is how a click knows its menu item. Rebinding a recycled row
            // replaces the old id.
            itemView.setId(customMenuItem.getId());
            mIconImageView.setImageResource(customMenuItem.getIconResId());
            mTitleTextView.setText(customMenuItem.getTitleResId());
        }
    }

    /**
     * Binds like a simple row, then also fills the subtitle from the item's subtitle resource.
     */
    public static class RemarkableViewHolder extends SimpleViewHolder<RemarkableMenuItem> {
        private TextView mSubTitleTextView;

        public RemarkableViewHolder(View itemView, CallBack callBack) {
            super(itemView, callBack);
            mSubTitleTextView = (TextView) itemView.findViewById(R.id.sub_title);
        }

        @Override
        public void onBindViewHolder(RemarkableMenuItem customMenuItem, int position) {
            super.onBindViewHolder(customMenuItem, position);
            mSubTitleTextView.setText(customMenuItem.getSubTitleResId());
        }
    }

    /**
     * Typed on SimpleMenuItem so that RemarkableNewVerMenuItem, a subclass, can be bound.
     */
    public static class RemarkableNewVerViewHolder extends SimpleViewHolder<SimpleMenuItem> {
        private ImageView mHasNewVersionImageView;

        public RemarkableNewVerViewHolder(View itemView, CallBack callBack) {
            super(itemView, callBack);
            mHasNewVersionImageView = (ImageView) itemView.findViewById(R.id.has_new_version);
        }

        @Override
        public void onBindViewHolder(SimpleMenuItem customMenuItem, int position) {
            super.onBindViewHolder(customMenuItem, position);
            Context context = itemView.getContext();
            // The badge state is read from preferences on each bind. Both branches set the
            // visibility, so a recycled row never keeps the previous state.
            boolean hasNewVersion = SharePrefUtils.hasNewVersion(context);
            if (hasNewVersion) {
                mHasNewVersionImageView.setVisibility(View.VISIBLE);
            } else {
                mHasNewVersionImageView.setVisibility(View.GONE);
            }
        }
    }
}
