/*
 * View group that places children left to right and wraps to a new row when the next child would
 * pass the available width. onMeasure measures each visible child, works out the wrapping to size
 * itself, and stores the row height in lineHeight. onLayout then repeats a similar walk using that
 * stored height, so it depends on a prior measure pass.
 */
package com.dravavik.commons.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {

    /**
     * Tallest child plus vertical spacing from the last measure pass. onLayout advances every row
     * by this single value.
     */
    private int lineHeight;

    public FlowLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p){
        // Children whose params fail this check get them converted by generateLayoutParams, so the
        // casts during measuring and layout hold.
        return p instanceof FlowLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams(){
        // All three generators return spacing 1 and 1, ignoring any XML attributes or params
        // passed in.
        return new FlowLayoutParams(1,1);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs){
        return new FlowLayoutParams(1,1);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p){
        return new FlowLayoutParams(1,1);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
        final int count=getChildCount();
        final int width=r-l;
        int xpos=getPaddingLeft();
        int ypos=getPaddingTop();

        for(int i=0; i<count; i++){
            final View child=getChildAt(i);
            if(child.getVisibility() != GONE){
                final int childw=child.getMeasuredWidth();
                final int childh=child.getMeasuredHeight();
                final FlowLayoutParams flp=(FlowLayoutParams)child.getLayoutParams();
                // Wraps against r-l, the full width with padding included.
                if(xpos + childw > width){
                    xpos=getPaddingLeft();
                    ypos+=lineHeight;
                }
                child.layout(xpos, ypos, xpos+childw, ypos+childh);
                xpos+=childw+flp.horizontalSpacing;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        int widthSize=MeasureSpec.getSize(widthMeasureSpec) -
                getPaddingLeft() - getPaddingRight();
        int heightSize=MeasureSpec.getSize(heightMeasureSpec) -
                getPaddingTop() - getPaddingBottom();

        int count=getChildCount();

        int xpos=getPaddingLeft();
        int ypos=getPaddingTop();

        int childHeightMeasureSpec;
        // Children get a height cap only under AT_MOST. Otherwise they are measured with mode 0,
        // which is UNSPECIFIED.
        if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST){
            childHeightMeasureSpec=MeasureSpec.makeMeasureSpec(
                    heightSize, MeasureSpec.AT_MOST);
        }
        else{
            childHeightMeasureSpec=MeasureSpec.makeMeasureSpec(0, 0);
        }

        int maxHeight=0;

        for(int i=0; i<count; i++){
            View child=getChildAt(i);
            if(child.getVisibility() != GONE){
                FlowLayoutParams flp=(FlowLayoutParams)child.getLayoutParams();
                child.measure(
                        MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST),
                        childHeightMeasureSpec);
                int childw=child.getMeasuredWidth();
                int childh=child.getMeasuredHeight();
                // A running maximum over all children so far, not per row, so each wrap advances
                // by the tallest child seen up to that point. For example, with widthSize 100,
                // zero left padding, widths 40, 40 and 40 and spacing 1, xpos goes 0, 41, 82, and
                // 82+40 > 100 wraps the third child.
                maxHeight=Math.max(maxHeight, childh + flp.verticalSpacing);
                if(xpos + childw > widthSize){
                    xpos=getPaddingLeft();
                    ypos+=maxHeight;
                }
                xpos+=childw + flp.horizontalSpacing;
            }
        }

        this.lineHeight=maxHeight;

        // UNSPECIFIED takes the content height, AT_MOST takes the smaller of the content and
        // available heights, and EXACTLY keeps the given size minus padding. The measured width is
        // always the spec size minus padding.
        if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED){
            heightSize=ypos + maxHeight;
        }
        else if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST){
            if(ypos + maxHeight < heightSize){
                heightSize=ypos + maxHeight;
            }
        }

        setMeasuredDimension(widthSize, heightSize);

    }

    public static class FlowLayoutParams extends ViewGroup.LayoutParams{
        public final int horizontalSpacing;
        public final int verticalSpacing;

        public FlowLayoutParams(int horizontalSpacing, int verticalSpacing){
            super(0,0);
            this.horizontalSpacing=horizontalSpacing;
            this.verticalSpacing=verticalSpacing;
        }
    }
}
