/*
 * Holds the server addresses parsed from a JSON string kept in shared preferences, exposed through
 * one lazily created instance. It also rewrites URLs using a list of source-to-destination pairs.
 * load() resets every address field and the pair list before parsing, so values from an earlier
 * load do not carry over.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.text.TextUtils;

import com.renlelia.qixin.utils.SharePrefUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerAddr {

    private static ServerAddr mAddr = null;

    public boolean mIsReponsed = false;
    public String mEimfsUrl = "";
    public String mEimfsUrlSafe = "";
    public String mXmppLoginIP = "";
    public String mXmppLoginPort = "";
    public String mEimHttpPort = "";
    public List<AddrPair> mAdjustUrl = new ArrayList<AddrPair>();

    /**
     * Creates the instance on the first call; later calls return the same one.
     */
    public static ServerAddr getInstance() {
        if (mAddr == null) {
            mAddr = new ServerAddr();
        }
        return mAddr;
    }

    private void init() {
        mEimfsUrl = "";
        mEimfsUrlSafe = "";
        mXmppLoginIP = "";
        mXmppLoginPort = "";
        mEimHttpPort = "";
        if (mAdjustUrl == null) {
            mAdjustUrl = new ArrayList<AddrPair>();
        } else {
            mAdjustUrl.clear();
        }
    }

    /**
     * Keys are read in order. A missing key or bad JSON throws an exception, which is caught. The
     * fields read before the failure keep their values, the rest stay empty, and pairs added
     * before a bad entry stay in the list.
     */
    public void load(Context context) {
        init();
        try {
            JSONObject jResult = new JSONObject(SharePrefUtils.getServersAddr(context));
            mEimfsUrl = jResult.getString("eimfs.baseUrl");
            mEimfsUrlSafe = jResult.getString("eimfs.baseUrlSafe");
            mXmppLoginIP = jResult.getString("xmpp.login.ip");
            mXmppLoginPort = jResult.getString("xmpp.login.port");
            mEimHttpPort = jResult.getString("eim.http.port");
            JSONArray jList = jResult.getJSONArray("adjustUrlList");
            for (int i = 0; i < jList.length(); i++) {
                JSONObject object = jList.getJSONObject(i);
                addAddrPair(object.getString("srcUrl"), object.getString("dstUrl"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addAddrPair(String src, String dst) {
        mAdjustUrl.add(new AddrPair(src, dst));
    }

    public String replaceUrlDomain(String url) {
        String tempUrl = url;
        if (TextUtils.isEmpty(url)) {
            tempUrl = "";
        } else {
            for (AddrPair addr : mAdjustUrl) {
                if (tempUrl.contains(addr.src)) {
                    tempUrl = tempUrl.replaceFirst(addr.src, addr.dst);
                }
            }
        }
        return tempUrl;
    }

    @Override
    public String toString() {
        return "{" +
                "mEimfsUrl='" + mEimfsUrl + '\'' +
                ", mEimfsUrlSafe='" + mEimfsUrlSafe + '\'' +
                ", mXmppLoginIP='" + mXmppLoginIP + '\'' +
                ", mXmppLoginPort='" + mXmppLoginPort + '\'' +
                ", mEimHttpPort='" + mEimHttpPort + '\'' +
                ", mAdjustUrl=" + mAdjustUrl +
                '}';
    }

    class AddrPair {
        public String src = "";
        public String dst = "";

        public AddrPair(String src, String dst) {
            this.src = src;
            this.dst = dst;
        }

        @Override
        public String toString() {
            return "{" +
                    "src='" + src + '\'' +
                    ", dst='" + dst + '\'' +
                    '}';
        }
    }
}
