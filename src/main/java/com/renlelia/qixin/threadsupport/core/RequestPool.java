/*
 * Fixed-capacity object pool; Request keeps up to 50 recycled instances in it.
 */
package com.renlelia.qixin.threadsupport.core;

import android.support.v4.util.Pools;

public class RequestPool<T> extends Pools.SimplePool<T> {
    public RequestPool(int maxPoolSize) {
        super(maxPoolSize);
    }
}
