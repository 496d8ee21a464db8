/*
 * An expandable list that lets registered views keep touch gestures that start inside them, such
 * as swipes in a pager, instead of the list taking them over to scroll. Views can be added to and
 * removed from the registry at any time, and each touch is checked against the current registry.
 */
package hu.zalroro.corelibrary.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

public class ScrollableContentList extends ExpandableListView {

    List<View> mInterceptScrollViews = new ArrayList<View>();

    public ScrollableContentList(Context context) {
        super(context);
    }

    public ScrollableContentList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollableContentList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addScrollable(View pager) {
        mInterceptScrollViews.add(pager);
    }

    public void removeScrollable(View pager) {
            mInterceptScrollViews.remove(pager);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // If the touch falls inside a registered scrollable view, leave the event to that view.
        // Checks registry for any touch intercepts
        if (mInterceptScrollViews.size() > 0) {
            int touchX = (int) ev.getX();
            int touchY = (int) ev.getY();

            Rect pagerRect = new Rect();

            for (View interceptScrollView : mInterceptScrollViews) {
                // getHitRect gives the view's bounds in its parent's coordinates, which match the
                // event's coordinates in this list only for views placed directly inside it.
                interceptScrollView.getHitRect(pagerRect);

                if (pagerRect.contains(touchX, touchY))
                    return false;
            }

        }
        return super.onInterceptTouchEvent(ev);
    }


}
