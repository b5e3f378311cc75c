/*
 * A NestedScrollView that does not pass initial focus on to its children.
 */
package it.torvirel.app.model;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;

public class NotFocusingScrollView extends NestedScrollView {

    public NotFocusingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns true without calling super, so no descendant is asked to take focus and the request
     * is reported as handled.
     */
    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        return true;
    }
}
