/*
 * Shows a public account's card: avatar, name, tenement name, admin nicknames and a row of
 * subscriber tags. onCreate sends the user to WelcomeActivity if the core service is not running;
 * otherwise it binds to that service. Views are set up only once the binding connects and the
 * service reports started. Setting up the views starts two loaders, both keyed by the "jid" intent
 * extra. One reads the account from the local provider and fills in its tenement name. The other
 * asks the bound service for subscribers, and each subscriber becomes a tag. The tags loader
 * captures mCoreService when it is created, so the connection callback must assign it before
 * initViews runs.
 */
package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.model.loaders.BaseRawLoader;
import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.PublicAccount;
import com.renlelia.qixin.service.PublicSubscriber;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.GlideImageLoader;

import java.util.List;

import me.kaede.tagview.Tag;
import me.kaede.tagview.TagView;

public class PublicAccountVcardActivity extends JeActivity {
    /**
     * Explicit intent naming the service by package and class name; its component is set once in
     * the static block below.
     */
    private final static Intent CORE_SERVICE_INTENT = new Intent();
    private final static int PUBLIC_ACCOUNT_CLOUD_TAGS_LOADER_ID = R.id.public_account_cloud_tags_loader_id;
    private final static int PUBLIC_ACCOUNT_LOADER_ID = R.id.public_account_loader_id;
    private ICoreService mCoreService;
    /**
     * True only when bindService reported success, so onDestroy unbinds only a binding that
     * actually exists.
     */
    private boolean mBinded = false;
    private final ServiceConnection mServConn = new MyServiceConnection();

    private LoaderManager.LoaderCallbacks<PublicAccount> mPublicAccountLoaderCallback;
    private LoaderManager.LoaderCallbacks<List<PublicSubscriber>> mPublicAccountCloudTagsLoaderCallback;

    private ImageView mBackView;
    private TagView mTagView;
    private ImageView mAvatar;
    private TextView mPublicAccountName;
    private TextView mTenementName;
    private TextView mAnnouncementAdminsName;
    private String mJid;
    private PublicAccount mPublicAccount;

    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before setContentView means no layout and no binding; mBinded stays false, so
        // onDestroy skips the unbind.
        if (!JeApplication.isCoreServiceRunning(this)) {
            ActivityUtils.skip2Activity(this, WelcomeActivity.class);
            return;
        }
        // Used only for the fallback avatar when no account row is found; the loaders read "jid"
        // from the intent extras themselves.
        mJid = getIntent().getStringExtra("jid");
        setContentView(R.layout.activity_public_account_vcard);
        // Views and loaders are not created here; they wait for onServiceConnected.
        initOnService();//绑定服务
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }

        // mAvatar is still null if the service never connected, because initViews never ran.
        if (mAvatar != null) {
            Glide.clear(mAvatar);
        }

        getSupportLoaderManager().destroyLoader(PUBLIC_ACCOUNT_LOADER_ID);
    }

    @Override
    protected void initOnService() {
        // BIND_ADJUST_WITH_ACTIVITY ties the service's priority to this activity's visibility;
        // without BIND_AUTO_CREATE the binding relies on the service already running, which
        // onCreate checked.
        mBinded = bindService(CORE_SERVICE_INTENT, mServConn, Context.BIND_ADJUST_WITH_ACTIVITY);
    }

    @Override
    protected void initViews() {
        mTagView = (TagView) findViewById(R.id.tagview);
        mAvatar = (ImageView) findViewById(R.id.avatar);
        mPublicAccountName = (TextView) findViewById(R.id.name);
        mTenementName = (TextView) findViewById(R.id.tenement_name);
        // Clears any layout text until the account loader delivers its result.
        mPublicAccountName.setText("");
        mTenementName.setText("");
        mAnnouncementAdminsName = (TextView) findViewById(R.id.announcement_admins_text);

        // Loaders start only after the views are found, because a cached result can be delivered
        // straight to showPublicAccountInfo.
        setupPublicAccountLoader();
        setupPublicAccountCloudTagsLoader();
    }

    @Override
    protected void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        mBackView = (ImageView) toolbar.findViewById(R.id.tab_back);
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * A null account means no row for this jid: the avatar is generated from mJid with an empty
     * name and no icon URL, and the name and admin fields show fallback strings.
     */
    private void showPublicAccountInfo(PublicAccount data) {
        if (data == null) {
            GlideImageLoader.loadCircleImage(PublicAccountVcardActivity.this, mAvatar, DefaultResourceFactorys.getDefaultAvaterBitmap(PublicAccountVcardActivity.this, mJid, ""), "");
            mPublicAccountName.setText(R.string.unknown_name);
            mTenementName.setText("");
            mAnnouncementAdminsName.setText(getResources().getString(R.string.announcement_no_admins));
        } else {
            GlideImageLoader.loadCircleImage(PublicAccountVcardActivity.this, mAvatar, DefaultResourceFactorys.getDefaultAvaterBitmap(PublicAccountVcardActivity.this, data.getJid(), data.getName()), data.getIconUrl());
            mPublicAccountName.setText(data.getName());
            mTenementName.setText(data.getTenementName());
            String adminsNickNames = data.getAdmins() == null ? "" : String.valueOf(data.getAdmins());
            // strip the surrounding brackets of the list's string form
            if (adminsNickNames.length() > 1) {
                adminsNickNames = adminsNickNames.substring(1, adminsNickNames.length() - 1);
            }
            if (!TextUtils.isEmpty(adminsNickNames)) {
                mAnnouncementAdminsName.setText(adminsNickNames);
            } else {
                mAnnouncementAdminsName.setText(getResources().getString(R.string.announcement_no_admins));
            }
        }
    }

    /**
     * Tags are only appended, never cleared. A null or empty list adds nothing. "user" gets
     * employee styling, while "department" and "tenement" share department styling. Any other type
     * is skipped.
     */
    private void showCloudTagsOfPublicAccount(List<PublicSubscriber> tags) {
        if (tags != null && tags.size() > 0) {
            for (PublicSubscriber tag : tags) {
                if (tag.getType().equals("user")) {
                    addEmployeeNameTag(tag.getName());
                } else if (tag.getType().equals("department")) {
                    addDepartmentNameTag(tag.getName());
                } else if (tag.getType().equals("tenement")) {
                    addDepartmentNameTag(tag.getName());
                }
            }
        }
    }

    /**
     * Differs from addDepartmentNameTag only in the background colour, so employees and
     * departments are told apart by shade.
     */
    private void addEmployeeNameTag(String name) {
        Tag tag = new Tag(name);
        tag.tagTextColor = Color.parseColor("#111111");
        tag.layoutColor = Color.parseColor("#fbf1c4");
        tag.layoutColorPress = Color.parseColor("#fbf1c4");
        tag.radius = 0f;
        tag.tagTextSize = 14f;
        tag.layoutBorderSize = 0f;
        tag.layoutBorderColor = Color.parseColor("#FF0000");
        mTagView.addTag(tag);
    }

    private void addDepartmentNameTag(String name) {
        Tag tag = new Tag(name);
        tag.tagTextColor = Color.parseColor("#111111");
        tag.layoutColor = Color.parseColor("#fcf7e1");
        tag.layoutColorPress = Color.parseColor("#fcf7e1");
        tag.radius = 0f;
        tag.tagTextSize = 14f;
        tag.layoutBorderSize = 0f;
        tag.layoutBorderColor = Color.parseColor("#FF0000");
        mTagView.addTag(tag);
    }

    /**
     * The null check keeps a second call from building new callbacks, and initLoader reuses any
     * loader already registered under this id.
     */
    private void setupPublicAccountLoader() {
        if (mPublicAccountLoaderCallback == null) {
            mPublicAccountLoaderCallback = new LoaderManager.LoaderCallbacks<PublicAccount>() {
                @Override
                public Loader<PublicAccount> onCreateLoader(int id, Bundle args) {
                    // The bundle passed in is the activity's intent extras, so the jid comes from
                    // the same "jid" extra; the provider table URI is handed to the base loader.
                    PublicAccountCursorLoader pal = new PublicAccountCursorLoader(PublicAccountVcardActivity.this, new Uri[]{UserDataMeta.PublicAccountTable.CONTENT_URI}, args.getString("jid"));
                    return pal;
                }

                @Override
                public void onLoadFinished(Loader<PublicAccount> loader, PublicAccount data) {
                    showPublicAccountInfo(data);
                }

                @Override
                public void onLoaderReset(Loader<PublicAccount> loader) {

                }
            };


            getSupportLoaderManager().initLoader(PUBLIC_ACCOUNT_LOADER_ID, getIntent().getExtras(), mPublicAccountLoaderCallback);
        }
    }

    private void setupPublicAccountCloudTagsLoader() {
        if (mPublicAccountCloudTagsLoaderCallback == null) {
            mPublicAccountCloudTagsLoaderCallback = new LoaderManager.LoaderCallbacks<List<PublicSubscriber>>() {
                @Override
                public Loader<List<PublicSubscriber>> onCreateLoader(int id, Bundle args) {
                    // Hands over the service proxy as it is at creation time; the loader keeps
                    // that reference for every load.
                    PublicAccountCloudTagsLoader pactl = new PublicAccountCloudTagsLoader(PublicAccountVcardActivity.this, args.getString("jid"), mCoreService);
                    return pactl;
                }

                @Override
                public void onLoadFinished(Loader<List<PublicSubscriber>> loader, List<PublicSubscriber> data) {
                    showCloudTagsOfPublicAccount(data);
                }

                @Override
                public void onLoaderReset(Loader<List<PublicSubscriber>> loader) {

                }
            };

            getSupportLoaderManager().initLoader(PUBLIC_ACCOUNT_CLOUD_TAGS_LOADER_ID, getIntent().getExtras(), mPublicAccountCloudTagsLoaderCallback);
        }
    }

    /**
     * Static nested class, so the loader holds no implicit reference to the activity.
     */
    public static class PublicAccountCursorLoader extends BaseRawLoader<PublicAccount> {
        private String mJid;

        public PublicAccountCursorLoader(@NonNull Context context, @NonNull Uri[] uris, String jid) {
            super(context, uris);

            mJid = jid;
        }

        @Override
        public PublicAccount loadInBackground() {
            PublicAccountHelper pach = PublicAccountHelper.getHelperInstance(getContext());
            PublicAccount pa = pach.getPublicAccount(mJid);

            if (pa != null) {
                TenementHelper th = TenementHelper.getHelperInstance(getContext());
                String tenementName = th.getTenementNameByTid(pa.getTenementId());

                pa.setTenementName(tenementName);
            }

            return pa;
        }

        @Override
        protected void onReleaseResources(PublicAccount publicAccount) {
        }
    }//end - PublicAccountCursorLoader

    public static class PublicAccountCloudTagsLoader extends BaseRawLoader<List<PublicSubscriber>> {
        private String mJid;
        private ICoreService mCoreService;

        public PublicAccountCloudTagsLoader(@NonNull Context context, String jid, ICoreService coreService) {
            // An empty URI array, since subscribers come from the service rather than the
            // provider.
            super(context, new Uri[]{});

            mJid = jid;
            mCoreService = coreService;
        }

        @Override
        public List<PublicSubscriber> loadInBackground() {
            List<PublicSubscriber> tags = null;
            try {
                // On RemoteException the result stays null, which showCloudTagsOfPublicAccount
                // treats as no tags.
                tags = mCoreService.getPublicAccountManager().getSubscribers(mJid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return tags;
        }

        @Override
        protected void onReleaseResources(List<PublicSubscriber> publicSubscribers) {
            // Empties the delivered list when the loader releases it, after its entries have
            // already been turned into tags.
            if (publicSubscribers != null) {
                publicSubscribers.clear();
            }
        }
    }

    /**
     * 绑定Service后回调的函数
     */
    private final class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
            try {
                // If the service is not started, the user is sent to the welcome screen and setup
                // is skipped; a RemoteException is only logged and setup still proceeds.
                if (!mCoreService.isStarted()) {
                    ActivityUtils.skip2Activity(PublicAccountVcardActivity.this, WelcomeActivity.class);
                    return;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Order matters: initViews starts the tags loader, which needs mCoreService assigned
            // above.
            initActionBar();
            initViews();
            setListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
