/*
 * Multi-page version of the first-run guide. It reuses the parent's onCreate, listeners and
 * startLogin, and changes only the layout (through getLayoutId) and initViews. Each pager page is
 * a cropped ImageView built from PAGES. A page-change listener shows the start button only on the
 * last page.
 */
package com.renlelia.qixin.ui;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renlelia.qixin.R;

/**
 * First-run guide of several pictures to swipe through; the start button shows on the last page
 * and leads to the login screens.
 */
public class WizardActivity extends SinglePicWizardActivity {

    /**
     * Picture order here is the page order; the last entry is the page that shows the start
     * button.
     */
    private static final int[] PAGES = {
            R.drawable.wizard_page_1, R.drawable.wizard_page_2, R.drawable.wizard_page_3
    };

    private View mStartButton;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wizard;
    }

    @Override
    protected void initViews() {
        mStartButton = getViewById(R.id.wizard_start);
        // The button starts hidden because onPageSelected is not called for the first page shown,
        // page 0.
        mStartButton.setVisibility(View.GONE);
        ViewPager pager = getViewById(R.id.wizard_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return PAGES.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own ImageView, as returned by instantiateItem.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView page = new ImageView(WizardActivity.this);
                page.setScaleType(ImageView.ScaleType.CENTER_CROP);
                page.setImageResource(PAGES[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With 3 pages, only position 2 shows the button; swiping back to page 0 or 1
                // hides it again.
                mStartButton.setVisibility(position == PAGES.length - 1 ? View.VISIBLE : View.GONE);
            }
        });
    }
}
