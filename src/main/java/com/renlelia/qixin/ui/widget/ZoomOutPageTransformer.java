/*
 * ViewPager calls transformPage for each visible page while scrolling, with position 0 for the
 * centred page and -1 or 1 for one page to either side. Scale, shift and alpha are all derived
 * from that one value.
 */
package com.renlelia.qixin.ui.widget;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page transition for the image browser: pages leaving or entering the screen shrink and fade, the
 * page in the middle is shown at full size.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();
        if (position < -1 || position > 1) {
            // Off screen on either side.
            view.setAlpha(0);
            return;
        }
        // The scale falls linearly from 1 at the centre and stops at 0.85 from 0.15 away; position
        // 0.1 gives 0.9.
        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
        float vertMargin = pageHeight * (1 - scale) / 2;
        float horzMargin = pageWidth * (1 - scale) / 2;
        // Shifts the shrunken page back towards the centre so pages stay next to each other.
        if (position < 0) {
            view.setTranslationX(horzMargin - vertMargin / 2);
        } else {
            view.setTranslationX(-horzMargin + vertMargin / 2);
        }
        view.setScaleX(scale);
        view.setScaleY(scale);
        // Maps scale 0.85 to 1 onto alpha 0.5 to 1, so scale 0.9 gives 0.5 + 0.05 / 0.15 * 0.5,
        // about 0.667.
        view.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
    }
}
