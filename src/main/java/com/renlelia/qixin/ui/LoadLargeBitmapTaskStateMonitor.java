/*
 * Callbacks for the start, success and failure of a large image load.
 */
package com.renlelia.qixin.ui;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

interface LoadLargeBitmapTaskStateMonitor{
    
    public void onLoadStarted();
    
    public void onLoadSuccessed(GlideDrawable drawable);
    
    public void onLoadFailed();
}
