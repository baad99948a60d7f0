/*
 * Abstract base for the app's activities that logs creation and, on destroy, runs the subclass's
 * clearObjects. It also serves as a click listener with an empty default handler. It declares the
 * init hooks that subclasses must implement, but of these only clearObjects is called here.
 */
package com.renlelia.qixin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;

public abstract class AbsActivity extends ActionBarActivity implements
        View.OnClickListener {

    private static final String TAG = AbsActivity.class.getSimpleName();

    /**
     * Set only by the two-argument constructor, so an instance the system creates through the
     * no-argument constructor has both null unless a subclass assigns them.
     */
    protected Activity mActivity;

    protected Context mContext;

    /**
     * No-arg constructor, used when the system creates the Activity
     */
    public AbsActivity() {

    }

    /**
     * Constructor taking the Activity and the Context
     * 
     * @param activity
     * @param ctx
     */
    public AbsActivity(Activity activity, Context ctx) {
        mActivity = activity;
        mContext = ctx;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate called");
    }

    protected abstract void initOnService();

    protected abstract void initActionBar();

    protected abstract void initViews();

    protected abstract void initEvents();

    protected abstract void clearObjects();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Subclass cleanup runs after the framework's own onDestroy has returned.
        clearObjects();
    }

    @Override
    public void onClick(View view) {

    }
}
