/*
 * Chat smiley panel with a group strip (GridView), a ViewPager of 15-cell pages and a row of page
 * dots. init loads string and drawable resource ids through SmileyUtils.getFileId and pairs each
 * resolved string with its drawable in mSmileyMap. It then sizes the pager from the current
 * group's list. Each pager page is built by SmileyPagerAdapter and filled by a
 * SmileyGridViewAdapter that slices the group's lists by page. Tapping a cell inserts its string
 * into the EditText given to setEditText, or sends a backspace for the delete cell. Choosing a
 * group or page updates groupIndex, pagerCount and the dots, and every adapter reads these live.
 */
package com.renlelia.qixin.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.chat.ChatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/***
 * 表情选择面板
 */

@SuppressLint("NewApi")
public class SmileyPicker extends RelativeLayout {
    public static final String TAG = SmileyPicker.class.getSimpleName();
    private LinearLayout pagerPoint_layout;
    private ViewPager mSmileyPager;


    /**
     * 表情分组GridView
     */
    private GridView expressionGroup;

    /**
     * Maps each smiley's resolved string text to its drawable id. It is filled in init, and every
     * entry of mImageList refers to this one map.
     */
    private HashMap<String, Integer> mSmileyMap = new HashMap<String, Integer>();
    public static final String QiXin_Resource = "com.renlelia.qixin.R";
    /**
     * Cells per pager page: 14 smileys plus one delete cell. This matches the spacing getFileId
     * puts into the id lists.
     */
    private final int maxCount = 15;
    /**
     * Number of groups init loads. Each pass makes the same getFileId calls, so every group holds
     * lists with the same contents.
     */
    private final int groupCount = 1;
    /**
     * Per-group lists of string resource ids, index-aligned with mDrawableArrayList. Position i in
     * both lists describes the same cell, including the delete entries.
     */
    private List<List<Integer>> mStrArrayList = new ArrayList<List<Integer>>();
    private List<List<Integer>> mDrawableArrayList = new ArrayList<List<Integer>>();
    private List<HashMap<String, Integer>> mImageList = new ArrayList<HashMap<String, Integer>>();
    /**
     * Per-group lists holding one map reference per smiley. The adapters read the map only through
     * a string key, so which element is fetched does not change the result.
     */
    private List<List<HashMap<String, Integer>>> mImageGroupList = new ArrayList<List<HashMap<String, Integer>>>();
    /**
     * 显示那个表情分组
     */
    private int groupIndex = 0;
    private EditText mEditText;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Page count of the current group. SmileyPagerAdapter.getCount, the dot rebuild and the page
     * listener all read it, so it is updated before a new pager adapter is set.
     */
    private int pagerCount = 0;
    /**
     * Dot views, one per page in page order. initPagerPoint rebuilds them so the list size matches
     * pagerCount.
     */
    private List<ImageView> pagerPoints = new ArrayList<ImageView>();

    public SmileyPicker(Context context) {
        super(context);
    }

    public SmileyPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        // The child views are looked up here before init runs, because init sets adapters and
        // listeners on them.
        View contentView = mInflater.inflate(R.layout.smiley_layout, null);
        mSmileyPager = (ViewPager) contentView.findViewById(R.id.chat_smiley_viewpager);
        expressionGroup = (GridView) contentView.findViewById(R.id.group_gridView);
        pagerPoint_layout = (LinearLayout) contentView.findViewById(R.id.chat_pager_point);
        addView(contentView);
        init();
    }

    public void init() {
        for (int i = 1; i <= groupCount; i++) {
            List<Integer> Strs1 = SmileyUtils.getFileId("com.renlelia.qixin.R$string", "smiley_str_");
            List<Integer> Drawables1 = SmileyUtils.getFileId("com.renlelia.qixin.R$drawable", "smiley_");
            mStrArrayList.add(Strs1);
            mDrawableArrayList.add(Drawables1);
        }

        for (int i = 0; i < mStrArrayList.size(); i++) {
            List<Integer> Strs = mStrArrayList.get(i);
            List<Integer> Drawables = mDrawableArrayList.get(i);
            for (int j = 0; j < mStrArrayList.get(i).size(); j++) {
                String tmp = mContext.getResources().getString(Strs.get(j));
                mSmileyMap.put(tmp, Drawables.get(j));
                // Adds the same map instance once per smiley. mImageList thus grows to the group's
                // entry count, and its page slices line up with the id lists.
                mImageList.add(mSmileyMap);
            }
            mImageGroupList.add(mImageList);
        }

        // Rounded-up division: 22 entries give (22 - 1) / 15 + 1 = 2 pages, and the second page
        // holds entries 15 to 21.
        pagerCount = (mStrArrayList.get(0).size() - 1) / maxCount + 1;
        mSmileyPager.setAdapter(new SmileyPagerAdapter());
        initPagerPoint();

        // Group strip width in pixels, at 100 per group, so one group gives a 100-pixel strip.
        int width = 100 * mStrArrayList.size();
        android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(width,
                android.widget.RelativeLayout.LayoutParams.FILL_PARENT);
        expressionGroup.setLayoutParams(params);
        expressionGroup.setAdapter(new EmitionAdapter());
        expressionGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //让之前选中为透明
                for (int i = 0; i < parent.getChildCount(); i++) {
                    LinearLayout layout = (LinearLayout) parent.getChildAt(i);
                    layout.setBackgroundColor(mContext.getResources().getColor(R.color.white_transparent_all));
                }
                // The tapped cell gets the selected colour after all the others are cleared, so
                // only it stays highlighted.
                LinearLayout layout = (LinearLayout) parent.getChildAt(position);
                layout.setBackgroundColor(mContext.getResources().getColor(R.color.msg_emotebar_item_selected));

                // Switching group recomputes the page count before the new adapter is set, since
                // getCount reads pagerCount. The dot row is then rebuilt to the new count.
                groupIndex = position;
                pagerCount = (mStrArrayList.get(groupIndex).size() - 1) / maxCount + 1;
                mSmileyPager.setAdapter(new SmileyPagerAdapter());
                initPagerPoint();
            }
        });

        mSmileyPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Walks all pagerCount dots and marks only the selected page green. pagerPoints
                // holds pagerCount views because initPagerPoint rebuilds it from the same count.
                for (int i = 0; i < pagerCount; i++) {
                    if (position == i) {
                        pagerPoints.get(i).setImageDrawable(SmileyPicker.this.mContext.getResources().getDrawable(R.drawable.tab_green));
                    } else {
                        pagerPoints.get(i).setImageDrawable(SmileyPicker.this.mContext.getResources().getDrawable(R.drawable.tab_grey));
                    }
                }
            }
        });

    }

    public void initPagerPoint() {
        // Old dots are cleared first so that switching groups does not stack a second row. The
        // first dot starts green as the selected page.
        pagerPoint_layout.removeAllViews();
        pagerPoints.clear();
        for (int i = 0; i < pagerCount; i++) {
            ImageView point = new ImageView(mContext);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params1.setMargins(0, 0, 10, 0);
            point.setLayoutParams(params1);
            if (i == 0) {
                point.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tab_green));
            } else {
                point.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tab_grey));
            }
            pagerPoints.add(point);
            pagerPoint_layout.addView(point);
        }
    }

    /**
     * Sets the field the grid cells write into; until it is set, cell taps do nothing.
     */
    public void setEditText(Context context, EditText mEditText) {
        this.mEditText = mEditText;
    }

    /**
     * Shows the panel and keeps the soft keyboard hidden; the mode change runs only when the panel
     * was not already visible. The context must be a ChatActivity, or the cast throws
     * ClassCastException.
     */
    public void show(Context context, boolean isSoftInputShown) {
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            ((ChatActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

    }

    /**
     * Hides the panel with GONE and switches the window back to resizing for the keyboard. It does
     * nothing if the panel is already GONE.
     */
    public void hide(Context context) {
        if (getVisibility() != View.GONE) {
            setVisibility(View.GONE);
            ((ChatActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        }

    }

    /**
     * Backs one pager page with subList views of the current group's map list and string-id list
     * covering that page's cells.
     */
    class SmileyGridViewAdapter extends BaseAdapter {

        List<HashMap<String, Integer>> smileyImageItem = new ArrayList<HashMap<String, Integer>>();

        List<Integer> strArrayList = new ArrayList<Integer>();
        private Context context;

        public SmileyGridViewAdapter(Context context, int pos) {
            this.context = context;

            smileyImageItem.clear();
            strArrayList.clear();

            // Full pages take exactly maxCount entries, so page 1 covers indexes 15 to 29. The
            // last page ends at the list size: with 22 entries it covers 15 to 21, which is seven
            // cells.
            if (pos != pagerCount - 1) {
                smileyImageItem = mImageGroupList.get(groupIndex).subList(pos * maxCount, (pos + 1) * maxCount);
                strArrayList = mStrArrayList.get(groupIndex).subList(pos * maxCount, (pos + 1) * maxCount);
            } else {
                smileyImageItem = mImageGroupList.get(groupIndex).subList(pos * maxCount, mStrArrayList.get(groupIndex).size());
                strArrayList = mStrArrayList.get(groupIndex).subList(pos * maxCount, mStrArrayList.get(groupIndex).size());
            }

        }

        @Override
        public int getCount() {
            return smileyImageItem.size();
        }

        @Override
        public HashMap<String, Integer> getItem(int position) {
            return smileyImageItem.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.smiley_gridview_item, null);
                viewHolder.smileyView = (ImageView) convertView.findViewById(R.id.smiley_img);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Resolves the cell's string id to its text and uses that text as the key into the
            // map, which gives the drawable id paired with it in init.
            viewHolder.smileyView.setImageResource(smileyImageItem.get(position).get(context.getResources().getString(strArrayList.get(position))));

            // A new listener is attached on every call because a recycled row can come back for a
            // different position, and the listener captures position.
            convertView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mEditText != null) {
                        String str = getResources().getString(strArrayList.get(position));
                        // The delete cell's string resource must resolve to "/delete" to reach the
                        // backspace path; any other string is inserted as text.
                        if (str.equals("/delete")) {
                            SmileyUtils.deleteChar(mEditText);
                        } else {
                            // Inserts at the cursor, then moves the cursor past the inserted text.
                            // For example, a cursor at 2 with a 4-character string ends at 6.
                            int start = mEditText.getSelectionStart();
                            String tmp = mEditText.getText().insert(start, str).toString();
                            mEditText.setText(tmp);
                            mEditText.setSelection(str.length() + start);
                            mEditText.requestFocus();

                        }

                    }
                }
            });

            return convertView;
        }

        private class ViewHolder {
            ImageView smileyView;
        }
    }

    /***
     * 表情选择游标切换面板
     */
    class SmileyPagerAdapter extends PagerAdapter {
        public SmileyPagerAdapter() {
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a fresh GridView filled by a SmileyGridViewAdapter for this position,
            // which reads groupIndex and pagerCount when it is created.
            View view = LayoutInflater.from(mContext).inflate(R.layout.smiley_gridview, container, false);
            GridView gridView = (GridView) view.findViewById(R.id.smiley_view);
            gridView.setTag("gridView");
            SmileyGridViewAdapter smileyAdapter = new SmileyGridViewAdapter(mContext, position);
            gridView.setAdapter(smileyAdapter);
            // The inflated page view itself is returned as the key object. isViewFromObject
            // compares it with equals, and destroyItem removes it.
            container.addView(view, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            return view;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Reads pagerCount live, so the count reflects whichever group was chosen last.
            return pagerCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }

    /**
     * 表情分组GridView的适配器
     */
    class EmitionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mStrArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return mImageGroupList.get(position).get(0);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Inflates a fresh view on every call and does not reuse convertView.
            View view = LayoutInflater.from(mContext).inflate(R.layout.smiley_expression_group, null);

            // Highlights the first group cell to match the default groupIndex of 0.
            if (position == 0) {
                LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.expression_group);
                linearLayout.setBackgroundColor(mContext.getResources().getColor(R.color.msg_emotebar_item_selected));
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.expression_group_icon);
            // The group's icon is its first smiley: the first string id resolves to a key, and
            // that key's drawable is looked up in the group's map.
            imageView.setImageResource(mImageGroupList.get(position).get(0).get(mContext.getResources().getString(mStrArrayList.get(position).get(0))));

            return view;
        }

    }
}
