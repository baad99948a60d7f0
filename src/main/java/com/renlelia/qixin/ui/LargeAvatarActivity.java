/*
 * Full-screen viewer for a contact's large avatar. It first binds to the core service, and it
 * builds the views only once that service reports it has started. It waits for the PhotoView's
 * first real layout, then loads the avatar through Glide with a download token. While the request
 * runs it shows a progress overlay, and it falls back to a round text drawable made from the
 * contact's name. A tap on the image closes the screen, and onDestroy unbinds the service and
 * cancels any pending Glide request.
 */
package com.renlelia.qixin.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.widget.ProgressLayout;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.GlideUrlWithToken;
import com.renlelia.qixin.utils.PrefUtils;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class LargeAvatarActivity extends JeActivity{
    
    private String TAG = LargeAvatarActivity.class.getSimpleName();
     
    /**
     * Explicit component intent for the core service, shared by every instance; bindService needs
     * an explicit target, so the package and class are set once in the static block.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();
    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
    }

    private final ServiceConnection mServConn = new MyServiceConnection();    
    private ICoreService mCoreService;
    /**
     * Holds what bindService returned, so onDestroy unbinds only a connection that was actually
     * made.
     */
    private boolean mBinded = false;
    
    private PhotoView photoView;
    private ProgressLayout mProgressLayout;
    private String mJid;
    private String mName;
    
    @SuppressLint("NewApi")
    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the core service is not running, the layout is never set and nothing is bound, so
        // mBinded stays false and photoView stays null; onDestroy relies on both of those values.
        if (!JeApplication.isCoreServiceRunning(this)) {
            Intent i = new Intent(this, WelcomeActivity.class);
            startActivity(i);
            finish();
        }else{
            setContentView(R.layout.activity_larger_avatar_browser);
            mBinded = bindService(CORE_SERVICE_INTENT, mServConn, Context.BIND_ADJUST_WITH_ACTIVITY);
        }
    }
    
    /**
     * Views, action bar and listeners are set up only here, after the binder arrives, so a screen
     * whose service never connects shows only the layout.
     */
    private final class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
            try {
                // A service that is bound but not started sends the user back to the welcome
                // screen; if the remote call throws instead, setup still goes ahead.
                if (!mCoreService.isStarted()) {
                    startActivity(new Intent(LargeAvatarActivity.this, WelcomeActivity.class));
                    finish();
                    return;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            initViews();
            initActionBar();
            setListeners();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    @Override
    protected void initViews() {
        photoView = (PhotoView) getViewById(R.id.photoView);
        mProgressLayout = (ProgressLayout) getViewById(R.id.progress_layout);
        
        // The "jid" extra selects the avatar URL, and the "name" extra supplies the text for the
        // fallback drawable.
        Intent intent = getIntent();
        mJid = intent.getStringExtra("jid");
        mName = intent.getStringExtra("name");
        
        startLoadAvaterAfterLayoutFinished(photoView);
    }

    /**
     * Before the first layout pass the view is 0 by 0, so the listener fires on each layout until
     * both sides are positive, then removes itself so the avatar loads only once.
     */
    private void startLoadAvaterAfterLayoutFinished(final PhotoView photoView) {
        photoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                Log.i(TAG, "PhotoView OnGlobalLayoutListener width x height : " + photoView.getWidth() + " x " + photoView.getHeight());
                if(photoView.getWidth() > 0 && photoView.getHeight() > 0){
                    // removeOnGlobalLayoutListener exists only from API 16; older devices need the
                    // deprecated method, which takes the same listener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        photoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        photoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    // The view's width becomes the diameter of the round fallback, so the fallback
                    // matches the screen width.
                    startToLoadAvater(photoView.getWidth());
                }
            }
        });
    }
    
    /**
     * Clears any earlier request on the view first, so a late result cannot replace this one.
     */
    private void startToLoadAvater(int diameter) {
        Glide.clear(photoView);
        int backgroundColor = getResources().getColor(R.color.circle_bg_color);
        // The font size is a third of the diameter; for example, a width of 1080 gives 360-pixel
        // text on a 1080 by 1080 circle.
        Drawable defAvaterDrawable = TextDrawable.builder().beginConfig().textColor(Color.WHITE)
                    .width(diameter).height(diameter).fontSize(diameter / 3).endConfig()
                    .buildRound(DefaultResourceFactorys.getDrawName(mName), backgroundColor);
        String url = VcardHelper.getHelperInstance(this).getAvatarUrlByJid(mJid);
        // With a null URL no request is made at all, and the view stays cleared.
        if(url != null){
            if(!TextUtils.isEmpty(url))
                url = JeApplication.mServerAddr.replaceUrlDomain(url);
            // The "?thumbnail=large" query is appended to the rewritten URL, and the token travels
            // with the request through GlideUrlWithToken.
            StringBuilder sb = new StringBuilder(url);
            sb.append("?thumbnail=large");
            GlideUrl glideUrl = new GlideUrlWithToken(sb.toString(), PrefUtils.getDownloadToken(this));
            
            // The placeholder shows while the image loads; the text avatar replaces it when the
            // load fails (error) or when the model is null (fallback).
            Glide.with(this)
                .load(glideUrl)
                .fitCenter()
                .crossFade()
                .placeholder(R.drawable.empty_photo)
                .error(defAvaterDrawable)
                .fallback(defAvaterDrawable)
                .into(new GlideDrawableImageViewTarget(photoView) {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        // Each callback calls super first so Glide updates the view, then switches
                        // the overlay: progress on start, content on success and on failure.
                        mProgressLayout.showProgress();
                    }

                    @Override
                    public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> animation) {
                        super.onResourceReady(drawable, animation);
                        mProgressLayout.showContent();
                    }
                    
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        mProgressLayout.showContent();
                    }
                });
            }
    }

    @Override
    protected void initActionBar() {
    }

    @Override
    protected void setListeners() {
        // A single tap anywhere on the zoomable image closes the viewer.
        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                ActivityUtils.finishActivity(LargeAvatarActivity.this);
            }
        });
    }

    @Override
    protected void initOnService() {
        
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }
        // photoView is null when onCreate took the welcome-screen branch or the service never
        // connected.
        if (photoView != null) {
            Glide.clear(photoView);
        }
    }
}
