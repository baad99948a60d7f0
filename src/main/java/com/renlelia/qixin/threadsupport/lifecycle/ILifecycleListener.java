/*
 * Receives foreground, background and destruction events for a page.
 */
package com.renlelia.qixin.threadsupport.lifecycle;

public interface ILifecycleListener {
    /**
     * 页面退出到后台的时候回调
     */
    void onStop();

    /**
     * 页面显示到前台的时候回调
     */
    void onStart();

    /**
     * 页面销毁的时候回调
     */
    void onDestroy();
}
