/*
 * A ViewPager that sizes its height to the child at index 0. The pager first measures normally,
 * then measures that child with the incoming specs. It then measures itself again with the child's
 * measured height as an EXACTLY spec.
 */
package it.torvirel.app.model;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

// Simple ViewPager subclass that determines its height based on the height of it's current child
public class HeightWrappingViewPager extends ViewPager {
    public HeightWrappingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // This first pass sets the pager's own dimensions. With no children, it is the only
        // measurement taken.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        View child = getChildAt(0);

        if (child != null) {
            child.measure(widthMeasureSpec, heightMeasureSpec);
            // Example: if the child measures 480 px tall, the pager's height spec becomes exactly
            // 480, whatever the parent offered.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }
}
