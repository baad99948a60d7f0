/*
 * Builds the ListView rows for the articles of one news message, all from the single
 * news_message_item layout, whose parts getView shows or hides. Position 0 becomes a cover card
 * with a large image, plus an application header when the sender id contains "jeapp". Later
 * positions become compact rows with an optional thumbnail. A message with exactly one article
 * switches to a title-and-description layout. Each bind rewrites the picture URL's domain through
 * JeApplication.mServerAddr and adds the download token. Glide then loads the picture through
 * GlideUrlWithToken. Read-details taps open the article URL in WebViewActivity.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.AppHelper;
import com.renlelia.qixin.service.Article;
import com.renlelia.qixin.service.NewsMessage;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.WebViewActivity;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.GlideUrlWithToken;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;

import java.util.HashMap;
import java.util.List;

public class NewsMessageAdapter extends BaseAdapter {
    private Context mContext;
    private List<Article> articles;
    private NewsMessage msg;
    public static final String TAG = NewsMessageAdapter.class.getSimpleName();

    /**
     * Holds every sub-view of news_message_item, because one inflated layout contains the cover,
     * row, single-article and application variants, and getView toggles their visibility per
     * position.
     */
    class ViewHolder {

        private RelativeLayout fristLayout;
        private RelativeLayout fristTitleLayout;
        private TextView singleTitle;
        private TextView fristTitle;
        private ImageView fristImage;
        private RelativeLayout secondLayout;
        private TextView secondTitle;
        private ImageView secondImage;
        private LinearLayout thridLayout;
        private TextView description;
        private TextView readDetails;
        private RelativeLayout applicationLayout;
        private CircleImageView applicationImage;
        private TextView applicationTitle;
    }

    public NewsMessageAdapter(Context context, List<Article> articles, NewsMessage msg, ICoreService mCoreService) {
        this.mContext = context;
        this.articles = articles;
        this.msg = msg;
    }

    @Override
    public int getCount() {
        // articles must be non-null. Each article becomes exactly one row.
        return articles.size();
    }

    @Override
    public Object getItem(int position) {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The article is final so the read-details listener below can capture it.
        final Article article = articles.get(position);

        ViewHolder holder = null;
        // A fresh row is inflated and its views are looked up once. The holder is stored in the
        // view's tag so recycled rows skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.news_message_item, null);
            holder.fristLayout = (RelativeLayout) convertView.findViewById(R.id.frist_layout);
            holder.fristTitleLayout = (RelativeLayout) convertView.findViewById(R.id.frist_title_layout);
            holder.fristTitle = (TextView) convertView.findViewById(R.id.frist_title);
            holder.fristImage = (ImageView) convertView.findViewById(R.id.frist_image);


            holder.secondLayout = (RelativeLayout) convertView.findViewById(R.id.second_layout);
            holder.secondTitle = (TextView) convertView.findViewById(R.id.second_title);
            holder.secondImage = (ImageView) convertView.findViewById(R.id.second_image);

            holder.thridLayout = (LinearLayout) convertView.findViewById(R.id.thrid_layout);
            holder.singleTitle = (TextView) convertView.findViewById(R.id.single_title);
            holder.description = (TextView) convertView.findViewById(R.id.description_text);
            holder.readDetails = (TextView) convertView.findViewById(R.id.read_details_text);

            holder.applicationLayout = (RelativeLayout) convertView.findViewById(R.id.application_layout);
            holder.applicationImage = (CircleImageView) convertView.findViewById(R.id.application_image);
            holder.applicationTitle = (TextView) convertView.findViewById(R.id.application_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The URL is resolved before any branch. An empty picUrl hides the thumbnail up front and
        // stays empty, so every later branch takes its no-image path.
        String url = article.getPicUrl();
        if (android.text.TextUtils.isEmpty(url)) {
            holder.secondImage.setVisibility(View.GONE);
        } else {
            // A non-empty picUrl first has its domain replaced by the configured server. A "token"
            // parameter holding the download token is then added, and the same token is also given
            // to GlideUrlWithToken when loading.
            url = JeApplication.mServerAddr.replaceUrlDomain(url);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("token", PrefUtils.getDownloadToken(mContext));
            url = Utils.getUrlWithParams(url, params);
        }

        // Only the first article uses the cover layout. All others use the compact row.
        if (position == 0) {
            holder.fristLayout.setVisibility(View.VISIBLE);
            holder.secondLayout.setVisibility(View.GONE);
            // A sender id containing "jeapp" marks an application message. The cover switches to
            // news_selector_2 and shows an app header with the sender name and the icon_attendance
            // image as its default.
            if (!android.text.TextUtils.isEmpty(msg.getSenderId()) && msg.getSenderId().contains("jeapp")) {
                String appTitle = msg.getSenderName();
                String appIcon = AppHelper.getHelperInstance(mContext).getAppIconByAppID(
                        msg.getSenderId());
                holder.fristLayout
                        .setBackgroundResource(R.drawable.news_selector_2);
                holder.applicationLayout.setVisibility(View.VISIBLE);
                holder.applicationTitle.setText(appTitle);
                holder.applicationImage
                        .setImageResource(R.drawable.icon_attendance);
                // 加载应用头像
                if (!TextUtils.isEmpty(appIcon) && !TextUtils.isEmpty(appTitle)) {
                    // The app's own icon is requested only when both the icon address and the
                    // title are present. icon_attendance serves as placeholder, error and fallback
                    // image.
                    GlideUrl glideUrl = new GlideUrlWithToken(appIcon, PrefUtils
                            .getDownloadToken(mContext));
                    Glide.with(mContext)
                            .load(glideUrl)
                            .asBitmap()
                            .centerCrop()
                            .placeholder(mContext.getResources().getDrawable(R.drawable.icon_attendance))
                            .error(mContext.getResources().getDrawable(R.drawable.icon_attendance))
                            .fallback(mContext.getResources().getDrawable(R.drawable.icon_attendance))
                            .into(holder.applicationImage);
                }
            }
            // The cover picture loads centre-cropped, with a news_gray colour shown while loading
            // and on error. Without a URL, news_default is set as the image view's background
            // instead.
            if (!android.text.TextUtils.isEmpty(url)) {
                GlideUrl glideUrl = new GlideUrlWithToken(url, PrefUtils.getDownloadToken(mContext));
                Glide.with(mContext)
                        .load(glideUrl)
                        .asBitmap()
                        .centerCrop()
                        .error(new ColorDrawable(mContext.getResources().getColor(R.color.news_gray)))
                        .placeholder(new ColorDrawable(mContext.getResources().getColor(R.color.news_gray)))
                        .into(holder.fristImage);
            } else {
                holder.fristImage.setBackgroundResource(R.drawable.news_default);
            }
        } else {
            // Rows after the first hide the cover and the application header. The thumbnail
            // appears only when the resolved URL is non-empty.
            holder.fristLayout.setVisibility(View.GONE);
            holder.secondLayout.setVisibility(View.VISIBLE);
            holder.applicationLayout.setVisibility(View.GONE);
            if (!android.text.TextUtils.isEmpty(url)) {
                holder.secondImage.setVisibility(View.VISIBLE);
                GlideUrl glideUrl = new GlideUrlWithToken(url, PrefUtils.getDownloadToken(mContext));
                Glide.with(mContext)
                        .load(glideUrl)
                        .asBitmap()
                        .centerCrop()
                        .error(new ColorDrawable(mContext.getResources().getColor(R.color.news_gray)))
                        .placeholder(new ColorDrawable(mContext.getResources().getColor(R.color.news_gray)))
                        .into(holder.secondImage);
            } else {
                holder.secondImage.setVisibility(View.GONE);
            }
        }

        // Both titles are set on every bind, since the position branch has already decided which
        // of the two layouts is visible.
        holder.fristTitle.setText(article.getTitle());
        holder.secondTitle.setText(article.getTitle());
        // The listener is replaced on every bind. A tap does nothing when the article has no URL.
        holder.readDetails.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!android.text.TextUtils.isEmpty(article.getUrl())) {
                    Intent intent = new Intent(mContext, WebViewActivity.class);
                    intent.putExtra("url", article.getUrl());
                    intent.putExtra("showTitle", "yes");
                    mContext.startActivity(intent);
                }
            }
        });

        // A single-article message uses singleTitle and description in thridLayout in place of the
        // cover title overlay and the compact row.
        if (articles.size() == 1) {
            holder.singleTitle.setVisibility(View.VISIBLE);
            holder.fristTitleLayout.setVisibility(View.GONE);
            holder.secondLayout.setVisibility(View.GONE);
            holder.thridLayout.setVisibility(View.VISIBLE);
            holder.singleTitle.setText(article.getTitle());
            holder.description.setText(article.getDesc());
            // With no picture, the cover image is removed and its contents are centred vertically.
            // The background is news_selector_5 for application senders and news_selector_4
            // otherwise.
            if (android.text.TextUtils.isEmpty(url)) {
                if (msg.getSenderId() != null && msg.getSenderId().contains("jeapp"))
                    holder.fristLayout
                            .setBackgroundResource(R.drawable.news_selector_5);
                else
                    holder.fristLayout.setBackgroundResource(R.drawable.news_selector_4);
                holder.fristImage.setVisibility(View.GONE);
                holder.fristLayout.setGravity(Gravity.CENTER_VERTICAL);
            }
        }

        //set selector for second layout
        if (position == articles.size() - 1) {
            // The last position gets news_selector_3 and every earlier one news_selector_2. With 3
            // articles, position 1 gets selector_2 and position 2 gets selector_3.
            holder.secondLayout.setBackgroundResource(R.drawable.news_selector_3);
        } else {
            holder.secondLayout.setBackgroundResource(R.drawable.news_selector_2);
        }
        return convertView;
    }

}
