// A small stand-in for the co.lujun:androidtagview TagContainerLayout, written for this app.
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class TagContainerLayout extends ViewGroup {

    private Typeface typeface;
    private int gravity;
    private float bdDistance;
    private int verticalPadding;
    private int horizontalPadding;

    public TagContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTagTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * This stub reads only the vertical bits, centring shorter chips within their row in onLayout;
     * horizontal gravity is ignored and each row starts at the left padding, whereas the library's
     * setGravity aligns rows left, centre or right.
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
        requestLayout();
    }

    // Used as the gap, in dp, between chips.
    public void setTagBdDistance(float distance) {
        bdDistance = distance;
    }

    public void setTagVerticalPadding(int padding) {
        verticalPadding = padding;
    }

    public void setTagHorizontalPadding(int padding) {
        horizontalPadding = padding;
    }

    public void setTags(List<String> tags) {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < tags.size(); i++) {
            // Each tag becomes a plain TextView with fixed 12sp text and grey colours and no click
            // handling, whereas the library adds its own drawn tag views that follow the layout's
            // style setters and support tag click listeners.
            TextView chip = new TextView(getContext());
            chip.setText(tags.get(i));
            chip.setTypeface(typeface);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            chip.setTextColor(0xff333333);
            chip.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xffe6e6e6);
            background.setCornerRadius(4 * density);
            chip.setBackground(background);
            addView(chip);
        }
    }

    private int gap() {
        return (int) (bdDistance * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int avail = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int childWidthSpec = unbounded ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(Math.max(avail, 0), MeasureSpec.AT_MOST);
        int gap = gap();
        int x = 0, rowHeight = 0, height = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (x > 0 && !unbounded && x + child.getMeasuredWidth() > avail) {
                height += rowHeight + gap;
                x = 0;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth() + gap;
            widest = Math.max(widest, x - gap);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        height += rowHeight;
        setMeasuredDimension(resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int avail = r - l - getPaddingLeft() - getPaddingRight();
        int gap = gap();
        boolean centre = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL;
        int top = getPaddingTop();
        int start = 0;
        while (start < getChildCount()) {
            int end = start, x = 0, rowHeight = 0;
            while (end < getChildCount()) {
                View child = getChildAt(end);
                if (x > 0 && x + child.getMeasuredWidth() > avail) {
                    break;
                }
                x += child.getMeasuredWidth() + gap;
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
                end++;
            }
            int left = getPaddingLeft();
            for (int i = start; i < end; i++) {
                View child = getChildAt(i);
                int offset = centre ? (rowHeight - child.getMeasuredHeight()) / 2 : 0;
                child.layout(left, top + offset, left + child.getMeasuredWidth(), top + offset + child.getMeasuredHeight());
                left += child.getMeasuredWidth() + gap;
            }
            top += rowHeight + gap;
            start = end;
        }
    }
}
