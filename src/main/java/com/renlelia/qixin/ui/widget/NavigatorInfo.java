/*
 * Holds an int id, a Class and an optional Bundle of arguments, all changeable through setters.
 * The arguments stay null when the two-argument constructor is used and setArgs() is never called.
 */
package com.renlelia.qixin.ui.widget;

import android.os.Bundle;

public class NavigatorInfo {
    private Bundle mArgs = null;
    private int mNameId;
    private Class<?> mClazz;

    public NavigatorInfo(int id, Class<?> clazz) {
        mNameId = id;
        mClazz = clazz;
    }

    public NavigatorInfo(int id, Class<?> clazz, Bundle args) {
        mNameId = id;
        mClazz = clazz;
        mArgs = args;
    }

    public Bundle getArgs() {
        return mArgs;
    }

    public void setArgs(Bundle args) {
        mArgs = args;
    }

    public int getNameId() {
        return mNameId;
    }

    public void setNameId(int nameId) {
        mNameId = nameId;
    }

    public Class<?> getClazz() {
        return mClazz;
    }

    public void setClazz(Class<?> clazz) {
        mClazz = clazz;
    }
}
