/*
 * Gives targets storage for a name and the request they belong to. Every result, clear and
 * lifecycle callback is left empty, so subclasses override only the ones they need.
 */
package com.renlelia.qixin.threadsupport.target;

import android.support.annotation.Nullable;

import com.renlelia.qixin.threadsupport.core.Request;

public abstract class BaseTarget<R> implements Target<R> {
    private String mName;
    private Request mRequest;

    @Override
    public void setName(@Nullable String name) {
        mName = name;
    }

    @Override
    @Nullable
    public String getName() {
        return mName;
    }

    @Override
    public void setRequest(Request request) {
        mRequest = request;
    }

    @Nullable
    @Override
    public Request getRequest() {
        return mRequest;
    }

    @Override
    public void onFinished(R resource) {

    }

    @Override
    public void onCleared() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public String toString() {
        // Only the name is printed, not the request.
        return "BaseTarget{" +
                "name='" + mName + '\'' +
                '}';
    }
}
