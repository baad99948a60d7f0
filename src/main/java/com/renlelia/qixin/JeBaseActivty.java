/*
 * Base activity that lazily creates a JeAppCompatDelegate, passing itself as the callback, and
 * asks it to apply the system bar policy each time the content view changes.
 * fitContentViewInSystemBar, part of that callback interface, chooses a per-API hook: an empty one
 * for Lollipop and up, and one that makes the content view fit system windows on KitKat.
 */
package com.renlelia.qixin;

import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.renlelia.qixin.ui.compatibility.JeAppCompatCallback;
import com.renlelia.qixin.ui.compatibility.JeAppCompatDelegate;
import com.renlelia.qixin.ui.compatibility.SystemBarDelegate;

public abstract class JeBaseActivty extends AppCompatActivity implements JeAppCompatCallback {

    private static final String TAG = JeBaseActivty.class.getSimpleName();

    private JeAppCompatDelegate mDelegate;

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        getJeAppCompatDelegate().makeSystemBarPolicy();
    }

    /**
     * Returns the first child of android.R.id.content, which is the root view set by
     * setContentView; getChildAt gives null if no content has been set yet.
     */
    public final View getContentView() {
        return ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    }

    protected final JeAppCompatDelegate getJeAppCompatDelegate() {
        // Created on first use rather than in onCreate, so an overridden createJeAppCompatDelegate
        // takes effect. The same instance is reused afterwards.
        if (mDelegate == null) {
            mDelegate = createJeAppCompatDelegate();
        }
        return mDelegate;
    }

    protected JeAppCompatDelegate createJeAppCompatDelegate() {
        return JeAppCompatDelegate.create(this, this);
    }

    protected final SystemBarDelegate getSystemBarDelegate() {
        return getJeAppCompatDelegate().getSystemBarDelegate();
    }

    public final void setStatusBarColor(int color) {
        getSystemBarDelegate().setStatusBarColor(color);
    }

    @Override
    public void fitContentViewInSystemBar(SystemBarDelegate systemBarDelegate) {
        // Below KitKat neither hook runs, so the content view is left as laid out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fitContentViewInSysBarV21(systemBarDelegate);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            fitContentViewInSysBarV19(systemBarDelegate);
        }
    }

    protected void fitContentViewInSysBarV21(SystemBarDelegate systemBarDelegate) {
    }

    protected void fitContentViewInSysBarV19(SystemBarDelegate systemBarDelegate) {
        getContentView().setFitsSystemWindows(true);
    }

}
