package it.torvirel.app;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Depth effect for ViewPager page transitions.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    /**
     * position is the page's offset from the current page in page widths: 0 is centred, -1 is
     * fully left, 1 is fully right.
     */
    @Override
    public void transformPage(View view, float position) {

        int pageWidth = view.getWidth();
        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0f);
        } else if (position <= 0) { // [-1,0]
            // Use the default slide transition when moving to the left page
            view.setAlpha(1);
            // View properties persist between calls, so a page that was last scaled or shifted on
            // the right is reset here.
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);
        } else if (position <= 1) { // (0,1]
            /** Fade the page out. */
            view.setAlpha(1 - position);
            /** Counteract the default slide transition. */
            view.setTranslationX(pageWidth * -position);
            /** Scale the page down (between 0.75 and 1). */
            float scaleFactor = 0.75f + (1 - 0.75f) * (1 - Math.abs(position));
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0f);
        }

    }
}
