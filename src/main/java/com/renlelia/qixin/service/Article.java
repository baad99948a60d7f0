package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One article of a news message: title, description, picture and link.
 */
public class Article implements Parcelable {

    public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
        public Article createFromParcel(Parcel source) {
            return new Article(source);
        }

        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    private String mArticleId;
    private String mTitle;
    private String mDesc;
    private String mPicUrl;
    private String mUrl;

    public Article() {
    }

    private Article(Parcel in) {
        mArticleId = in.readString();
        mTitle = in.readString();
        mDesc = in.readString();
        mPicUrl = in.readString();
        mUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mArticleId);
        dest.writeString(mTitle);
        dest.writeString(mDesc);
        dest.writeString(mPicUrl);
        dest.writeString(mUrl);
    }

    public String getArticleId() {
        return mArticleId;
    }

    public void setArticleId(String articleId) {
        mArticleId = articleId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDesc() {
        return mDesc;
    }

    public void setDesc(String desc) {
        mDesc = desc;
    }

    public String getPicUrl() {
        return mPicUrl;
    }

    public void setPicUrl(String picUrl) {
        mPicUrl = picUrl;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}
