/*
 * A horizontal bar that fills a share of its width with a colour. Two empty text views sit side by
 * side, and their layout weights split the width: the coloured one gets the fraction and the other
 * gets the rest. The colour and the end the bar starts from come from the FillInBarView
 * attributes, and the share starts at one half.
 */
package hu.zalroro.corelibrary.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.zalroro.corelibrary.R;

public class FillInBar extends LinearLayout {

    TextView emptySpace, bar;

    public FillInBar(final Context context) {
        this(context, null);
    }

    public FillInBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FillInBarView, 0, 0);

        final int barColor = a.getColor(R.styleable.FillInBarView_barColor, 0);
        final int direction = a.getInt(R.styleable.FillInBarView_align, 0);
        a.recycle();

        bar = new TextView(context);
        emptySpace = new TextView(context);

        bar.setBackgroundColor(barColor);

        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        bar.setLayoutParams(params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        emptySpace.setLayoutParams(params);

        // An align value of 0, also the default, puts the bar first; any other value puts it after
        // the empty space, so it fills from the far end.
        if (direction == 0) {
            addView(bar);
            addView(emptySpace);
        } else {
            addView(emptySpace);
            addView(bar);
        }

        SetPersentage(0.50f);
    }

    public FillInBar(Context context, AttributeSet attrs, int defStyleAttr) {
        // Builds the bar and the empty space as the two-argument constructor does, which reads the
        // attributes without a default style.
        this(context, attrs);


    }

    /**
     * With both views empty, the weights split nearly all of the width, so 0.3 gives the bar
     * weight 0.3 and the empty space 0.7, about 30% and 70% of the width.
     */
    public void SetPersentage(float persentage) {
        ((LinearLayout.LayoutParams) bar.getLayoutParams()).weight = persentage;
        ((LinearLayout.LayoutParams) emptySpace.getLayoutParams()).weight = 1 - persentage;

        bar.invalidate();
        emptySpace.invalidate();
        invalidate();
    }

    public void SetColor(int resourceId) {
        bar.setBackgroundColor(resourceId);
    }


}
