/*
 * Shows the articles of one news message in a RecyclerView, reusing the news_message_item layout.
 * Position 0 is a cover with a large picture and later positions are compact rows with thumbnails.
 * A one-article message shows its title and description instead. Picture URLs only have their
 * domain rewritten through JeApplication.mServerAddr before Glide loads them as GlideUrlNoToken,
 * so no download token is attached. Rows have no click handling and no application header.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.Article;
import com.renlelia.qixin.service.NewsMessage;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.utils.GlideUrlNoToken;

import java.util.List;

public class NewsMessagesRecylerAdapter extends RecyclerView.Adapter<NewsMessagesRecylerAdapter.ViewHolder> {

    private static final String TAG = NewsMessagesRecylerAdapter.class.getSimpleName();
    private Context mContext;
    private List<Article> articles;
    private NewsMessage msg;
    private ICoreService mCoreService;

    /**
     * Caches the sub-views of all layout variants. onBindViewHolder then chooses which ones are
     * visible for each position.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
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

        public ViewHolder(View layout) {
            super(layout);
            fristLayout = (RelativeLayout)layout.findViewById(R.id.frist_layout);
            fristTitleLayout = (RelativeLayout)layout.findViewById(R.id.frist_title_layout);
            singleTitle = (TextView)layout.findViewById(R.id.single_title);
            fristTitle = (TextView)layout.findViewById(R.id.frist_title);
            fristImage = (ImageView)layout.findViewById(R.id.frist_image);

            secondLayout = (RelativeLayout)layout.findViewById(R.id.second_layout);
            secondTitle = (TextView)layout.findViewById(R.id.second_title);
            secondImage = (ImageView)layout.findViewById(R.id.second_image);

            thridLayout = (LinearLayout)layout.findViewById(R.id.thrid_layout);
            description = (TextView)layout.findViewById(R.id.description_text);
            readDetails = (TextView)layout.findViewById(R.id.read_details_text);
        }
    }

    public NewsMessagesRecylerAdapter(Context context, List<Article> articles, NewsMessage msg, ICoreService mCoreService) {
        this.mContext = context;
        this.articles = articles;
        this.msg = msg;
        this.mCoreService = mCoreService;
    }

    @Override
    public NewsMessagesRecylerAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The row is inflated without a parent, so the root's XML layout params are not applied.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.news_message_item, null);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Article article = articles.get(position);
        String url = article.getPicUrl();
        // Only a non-empty picture URL has its domain replaced. An empty one hides the thumbnail
        // and keeps the no-image branches below.
        if(!TextUtils.isEmpty(url)){
            url = JeApplication.mServerAddr.replaceUrlDomain(url);
        }
        if(TextUtils.isEmpty(url)){
            viewHolder.secondImage.setVisibility(View.GONE);
        }

        // The first article fills the cover image, and later articles fill the thumbnail. Both use
        // news_gray while loading and on error.
        if (position == 0) {
            viewHolder.fristLayout.setVisibility(View.VISIBLE);
            viewHolder.secondLayout.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(url)) {
                Glide.with(mContext)
                        .load(new GlideUrlNoToken(url))
                        .centerCrop()
                        .error(new ColorDrawable(mContext.getResources().getColor(R.color.news_gray)))
                        .placeholder(new ColorDrawable(mContext.getResources().getColor(R.color.news_gray)))
                        .into(viewHolder.fristImage);
            } else {
                // With no picture, the cover image is hidden rather than given a default drawable.
                viewHolder.fristImage.setVisibility(View.GONE);
            }
        } else {
            viewHolder.fristLayout.setVisibility(View.GONE);
            viewHolder.secondLayout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(url)) {
                viewHolder.secondImage.setVisibility(View.VISIBLE);
                Glide.with(mContext)
                        .load(new GlideUrlNoToken(url))
                        .centerCrop()
                        .error(new ColorDrawable(mContext.getResources().getColor(R.color.news_gray)))
                        .placeholder(new ColorDrawable(mContext.getResources().getColor(R.color.news_gray)))
                        .into(viewHolder.secondImage);
            } else {
                viewHolder.secondImage.setVisibility(View.GONE);
            }
        }

        // Both titles are written because only one of the two layouts is visible for this
        // position.
        viewHolder.fristTitle.setText(article.getTitle());
        viewHolder.secondTitle.setText(article.getTitle());

        // A one-article list swaps the title overlay and compact row for singleTitle plus
        // description inside thridLayout.
        if (articles.size() == 1) {
            viewHolder.singleTitle.setVisibility(View.VISIBLE);
            viewHolder.fristTitleLayout.setVisibility(View.GONE);
            viewHolder.secondLayout.setVisibility(View.GONE);
            viewHolder.thridLayout.setVisibility(View.VISIBLE);
            viewHolder.singleTitle.setText(article.getTitle());
            viewHolder.description.setText(article.getDesc());
            if (TextUtils.isEmpty(url)) {
                viewHolder.fristImage.setVisibility(View.GONE);
                // Without a picture, singleTitle gets new wrap-content params with zero margins.
                // Any RelativeLayout rules it had from the XML are dropped with the old params.
                RelativeLayout.LayoutParams rewireParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                rewireParams.setMargins(0,0,0,0);
                viewHolder.singleTitle.setLayoutParams(rewireParams);
            }
        }

        //set selector for second layout
        if (position == articles.size() - 1) {
            // Only the last position gets news_selector_3, and earlier rows get news_selector_2.
            // For a 2-article list, position 1 is last and takes selector_3.
            viewHolder.secondLayout.setBackgroundResource(R.drawable.news_selector_3);
        } else {
            viewHolder.secondLayout.setBackgroundResource(R.drawable.news_selector_2);
        }
    }

    @Override
    public int getItemCount() {
        // The list size is logged on every call. RecyclerView queries the count often, so this
        // line can appear many times per layout pass.
        Log.d(TAG,"getItemCount " +articles.size())    ;
        return articles.size();
    }
}
