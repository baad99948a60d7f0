/*
 * Holds a popup entry's id, title and icon as fixed values. The getters only return them, with no
 * checks for null.
 */
package com.renlelia.qixin.ui.widget;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup: the id handed back on click, a title and an optional icon.
 */
public class ActionItem {

    private final int mActionId;
    private final String mTitle;
    private final Drawable mIcon;

    public ActionItem(int actionId, String title, Drawable icon) {
        mActionId = actionId;
        mTitle = title;
        mIcon = icon;
    }

    public int getActionId() {
        return mActionId;
    }

    public String getTitle() {
        return mTitle;
    }

    public Drawable getIcon() {
        return mIcon;
    }
}
