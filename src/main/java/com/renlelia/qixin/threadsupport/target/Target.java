package com.renlelia.qixin.threadsupport.target;

import android.support.annotation.Nullable;

import com.renlelia.qixin.threadsupport.core.Request;
import com.renlelia.qixin.threadsupport.lifecycle.ILifecycleListener;

/**
 * Extends ILifecycleListener, so a target can be registered with an ILifecycle and follow the
 * page. Name and request may both be null.
 */
public interface Target<R> extends ILifecycleListener{
    /**
     * 当资源加载完成之后通过Response的onFinished方法返回到客户端
     * @param resource 结果
     */
    void onFinished(R resource);

    /**
     * 当资源在加载中取消的时候执行此方法
     */
    void onCleared();

    /**
     * 设置目标名
     * @param name
     */
    void setName(@Nullable String name);

    /**
     * 得到目标名称
     * @return
     */
    @Nullable
    String getName();

    /**
     * 设置请求
     * @param request
     */
    void setRequest(@Nullable Request request);

    /**
     * 得到请求
     * @return
     */
    @Nullable
    Request getRequest();
}
