/*
 * Holds one row of the file list: display name, size text, full path, and an icon given either as
 * a Drawable or as a drawable resource ID. The adapter uses the Drawable whenever it is set.
 */
package com.renlelia.qixin.filemanage;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class FileListItem {
    private String mName;
    private String mSize;
    private String mPath;
    private int mIconID;
    private Drawable mIcon;

    public FileListItem(String name, String size, String path, Drawable icon, int id) {
	this.mName = name;
	this.mSize = size;
	this.mPath = path;
	this.mIcon = icon;
	this.mIconID = id;
    }

    public String getName() {
	return mName;
    }

    public String getSize() {
	return mSize;
    }

    public void setIcon(Bitmap icon) {
	Drawable db = new BitmapDrawable(icon);
	this.mIcon = db;
    }

    public Drawable getIcon() {
	return mIcon;
    }

    public String getPath() {
	return mPath;
    }

    public void setIconID(int id) {
	this.mIconID = id;
    }

    public int getIconID() {
	return mIconID;
    }

}
