/*
 * Sizes an ImageView so its drawable keeps its aspect ratio. The constructor reads fixed settings
 * from style attributes: which sides to match, an optional ancestor id, and width and height
 * ratios. Each measure pass takes the space inside the padding and may shrink it to that
 * ancestor's size times the ratios. It then either fits the drawable within both sides or derives
 * one side from the other, and passes the result to ImageView. With no drawable, no match flag, or
 * no usable drawable size, ImageView measures as usual.
 */
package com.renvafen.maqarit19;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView
    extends ImageView
{
    /**
     * -1 means no ancestor cap. Only the parent chain is searched, so a sibling or child with this
     * id is never found.
     */
    private final int relativeViewId;
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * Both ratios default to 1.0, and the ancestor cap applies only if at least one differs from
     * 1.0, so an id given with two ratios of 1.0 has no effect.
     */
    private final double widthRatio;
    private final double heightRatio;
    
    
    public AspectRatioImageView(Context context, AttributeSet attrs) 
    {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);

        // Values are read by index into the styleable array: 0 holds the match flags, 1 the height
        // ratio, 2 the ancestor id and 3 the width ratio, so these indexes must follow the order
        // of ViewAttributes.Styleable.AspectRatioImageView.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ViewAttributes.Styleable.AspectRatioImageView, defStyle, 0);
        
        // bit 1 matches the width, bit 2 the height
        int flags = typedArray.getInt(0, 0);
        
        matchWidth = (flags & 1) == 1;
        matchHeight = (flags & 2) == 2;
        
        relativeViewId = typedArray.getResourceId(2, -1);
        
        widthRatio = typedArray.getFloat(3, 1.0f);
        heightRatio = typedArray.getFloat(1, 1.0f);
        
        typedArray.recycle();
        
        
    }
    
    
    
    
    
    

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        int widthMode   = MeasureSpec.getMode(widthMeasureSpec);

        int heightMode  = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize   = MeasureSpec.getSize(widthMeasureSpec);

        int heightSize  = MeasureSpec.getSize(heightMeasureSpec);
        
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        
        // These are the spec sizes less padding; under UNSPECIFIED the spec size is whatever the
        // parent passed, often 0, and padding larger than the size leaves a negative value.
        double constrainedWidth = widthSize - paddingWidth;
        
        double constrainedHeight = heightSize - paddingHeight;        
        
        // Skipped when no id is set or both ratios are 1.0, leaving the spec sizes as the only
        // limit.
        if (relativeViewId != -1 && (widthRatio != 1.0d || heightRatio != 1.0d))
        {
            ViewParent p = getParent();
            
            // The walk ends at the window's root, which is not a View.
            while (p instanceof View) 
            {
                View v = (View)p;
                
                if (v.getId() == relativeViewId)
                {
                    // match the size of the measured width of the relative view
                    // according to the widthRatio and its padding
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    
                    if (lp != null)
                    {
                        int w = lp.width;
                        
                        // A positive layout width is an explicit size and wins; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is
                        // used, which is 0 before its first measure. For example, a measured width
                        // of 400 with widthRatio 0.5 and 20 px of padding gives 400 * 0.5 - 20 =
                        // 180.
                        double relW = ((w > 0) ? w : v.getMeasuredWidth()) * widthRatio;
                        
                        double relH = -1;
                        
                        int h = lp.height;
                        
                        relH = ((h > 0) ? h : v.getMeasuredHeight()) * heightRatio;
                        
                        relW -= paddingWidth;
                        
                        relH -= paddingHeight;
                        
                        // The cap only ever shrinks the space, and a result of 0 or less is
                        // ignored, so a too-small or unmeasured ancestor leaves the spec size in
                        // place.
                        if (relW > 0 && constrainedWidth > relW)
                            constrainedWidth = relW;
                        
                        if (relH > 0 && constrainedHeight > relH)
                            constrainedHeight = relH;
                    }
                    
                    // The first ancestor with the id ends the walk even when it has no layout
                    // params.
                    break;
                }
                
                p = v.getParent();
            }

        }
        
        Drawable d = this.getDrawable();
        
        if (d != null)
        {
            if (matchWidth && matchHeight)
            {
                double intrinsicWidth = d.getIntrinsicWidth();
                
                double intrinsicHeight = d.getIntrinsicHeight();
                
                // A drawable with no intrinsic size reports -1, so both sides must be positive
                // before scaling.
                if (intrinsicWidth <= 0 ||
                    intrinsicHeight <= 0)
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    
                    return;
                }
                
                // Math.abs keeps the scale non-negative when padding exceeds the spec size. For
                // example, 300x200 of space and a 100x100 drawable give min(3, 2) = 2, so 200x200
                // plus padding. An unspecified side sets no limit, so the other side decides.
                double dWidth = Math.abs(constrainedWidth / intrinsicWidth);
                
                double dHeight = Math.abs(constrainedHeight / intrinsicHeight);
                
                // If width is unspecified the height scale is used even when height is unspecified
                // too; otherwise the smaller scale wins so the result fits both sides.
                double ratio = widthMode == MeasureSpec.UNSPECIFIED ? dHeight :
                    heightMode == MeasureSpec.UNSPECIFIED ? dWidth : Math.min(dWidth, dHeight);
                
                // Adding 0.5 before the cast rounds half up for non-negative sizes; for example
                // 100 * 1.995 + 0.5 = 200.0, which truncates to 200.
                int newWidth = (int)(intrinsicWidth * ratio + .5d) + paddingWidth;
                
                int newHeight = (int)(intrinsicHeight * ratio + .5d) + paddingHeight;
                
                super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
            }
            else if (matchWidth)
            {
                double intrinsicWidth = d.getIntrinsicWidth();
                
                double intrinsicHeight = d.getIntrinsicHeight();
                
                // The width spec passes through, narrowed to an ancestor's cap, and the height is
                // derived from it. For example, 300 px of width and a 200x100 drawable give ratio
                // 0.5, so 150 plus padding.
                if (intrinsicWidth > 0)
                {
                    double ratio = intrinsicHeight / intrinsicWidth;
                    
                    double w = constrainedWidth;
                    
                    int newHeight = (int)(w * ratio + .5d) + paddingHeight;
                    
                    // The width keeps the parent's original mode, so under AT_MOST ImageView may
                    // still pick a smaller width while the height is fixed.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) Math.round(w) + paddingWidth, widthMode), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (matchHeight)
            {
                double intrinsicWidth = d.getIntrinsicWidth();
                
                double intrinsicHeight = d.getIntrinsicHeight();
                
                // Mirror of the width case: the height spec passes through, narrowed to an
                // ancestor's cap, and the width follows the drawable's ratio.
                if (intrinsicHeight > 0)
                {
                    // ratio is width per unit of height; for example 300 px of height and a
                    // 200x100 drawable give 2.0, so a width of 600 plus padding.
                    double ratio = intrinsicWidth / intrinsicHeight;
                    
                    double h = constrainedHeight;
                    
                    int newWidth = (int)(h * ratio + .5d) + paddingWidth;
                    
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) Math.round(h) + paddingHeight, heightMode));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        
    }
    
    
}
