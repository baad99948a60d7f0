/*
 * Reads the user's name from the intent and the share url once in onCreate, then builds the screen
 * from the server's general config, with local strings where the config is empty. The share button
 * hands the url to ShareMsgUtils. The SMS button opens an SMS composer prefilled with the config
 * text or a local template.
 */
package com.renlelia.qixin.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.ShareMsgUtils;
import com.renlelia.qixin.ui.widget.Toast;

/**
 * Recommends the app to others: shows the download QR code and the description that the server's
 * general config gives (client.share.*), shares the download page through the share dialog, or
 * writes an SMS (client.sms.shareApp, where %s stands for the user's name, extra "name").
 */
public class RecommendActivity extends JeActivity {

    private String mName;
    private String mWebsiteUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend);
        mName = getIntent().getStringExtra("name");
        // An absent or empty name becomes the unknown-name string, so the SMS text always has a
        // name to insert.
        if (TextUtils.isEmpty(mName)) {
            mName = getString(R.string.unknown_name);
        }
        // Read once; later changes in the stored config reach this screen only when it is created
        // again.
        mWebsiteUrl = SharePrefUtils.getGeneralConfig(this, Constant.CLIENT_SHARE_UMENG_WEBSITE_URL);
        initActionBar();
        initViews();
        setListeners();
    }

    @Override
    protected void initActionBar() {
        View headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout6, null);
        ((TextView) headView.findViewById(R.id.titleText)).setText(R.string.recommend_title);
        headView.findViewById(R.id.tab_back).setOnClickListener(this);
        headView.findViewById(R.id.tab_more).setVisibility(View.INVISIBLE);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(headView);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        enforceCustomViewMatchActionbar(headView);
    }

    @Override
    protected void initViews() {
        ImageView qrCode = getViewById(R.id.recommend_qrcode);
        String qrCodeUrl = SharePrefUtils.getGeneralConfig(this, Constant.CLIENT_SHARE_QRCODE_URL);
        // A missing url hides the image view, so it gives up its space in the layout.
        if (TextUtils.isEmpty(qrCodeUrl)) {
            qrCode.setVisibility(View.GONE);
        } else {
            Glide.with(this).load(qrCodeUrl).into(qrCode);
        }
        TextView desc = getViewById(R.id.recommend_desc);
        String descText = SharePrefUtils.getGeneralConfig(this, Constant.CLIENT_SHARE_UMENG_DESC);
        desc.setText(TextUtils.isEmpty(descText) ? getString(R.string.recommend_desc) : descText);
    }

    @Override
    protected void setListeners() {
        getViewById(R.id.recommend_share_btn).setOnClickListener(this);
        getViewById(R.id.recommend_sms_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_back:
                finish();
                break;
            case R.id.recommend_share_btn:
                // With no url the share dialog is never opened; only a toast is shown.
                if (TextUtils.isEmpty(mWebsiteUrl)) {
                    Toast.makeText(this, R.string.recommend_no_url, Toast.LENGTH_SHORT).show();
                } else {
                    ShareMsgUtils.shareURL(this, mWebsiteUrl);
                }
                break;
            case R.id.recommend_sms_btn:
                sendSms();
                break;
            default:
                break;
        }
    }

    private void sendSms() {
        String text = SharePrefUtils.getGeneralConfig(this, Constant.CLIENT_SMS_SHARE_APP);
        if (TextUtils.isEmpty(text)) {
            // The local template takes two arguments, the name and the url, with a null url passed
            // as an empty string.
            text = getString(R.string.recommend_sms_text, mName, mWebsiteUrl == null ? "" : mWebsiteUrl);
        } else if (text.contains("%s")) {
            text = String.format(text, mName);
        }
        // The smsto: uri has no number, so the user chooses the recipient, and sms_body prefills
        // the message.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", text);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.recommend_no_sms, Toast.LENGTH_SHORT).show();
        }
    }
}
