/*
 * ImageView that sizes itself to keep its drawable's aspect ratio, optionally capped by a scaled
 * size of a chosen ancestor. The constructor reads layout attributes once to fix which axes
 * adjust, the ancestor id and both ratios. onMeasure subtracts padding, shrinks the available
 * space to the ancestor cap, derives an exact size from the drawable's intrinsic dimensions and
 * hands that spec to ImageView.onMeasure. With no drawable, no usable intrinsic size or no adjust
 * bit, it measures like a plain ImageView.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Inflation constructor; a defStyle of 0 applies no default style attribute.
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit mask: bit 0x1 adjusts width, 0x2 adjusts height, so 3
        // adjusts both.
        this.adjustWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1);
        this.adjustHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2);
        // An id of NO_ID means no ancestor cap; both ratios default to 1.0.
        this.parentViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        final int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
        // Sizes come from the specs whatever their mode, so an UNSPECIFIED spec still contributes
        // its size here.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        double parentWidth = 0.0;
        double maxWidth = 0.0;
        double availableWidth = widthSize - horizontalPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        // Limit the available size by the scaled size of the ancestor with the configured id
        if (this.parentViewId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            View view = (View)this.getParent();
            while (true) {
                if (view == null) {
                    break;
                }
                // Climbs one ancestor at a time and stops at the first whose id matches.
                if (view.getId() != this.parentViewId) {
                    // The root's parent is not a View: the walk ends there.
                    view = (view.getParent() instanceof View) ? (View)view.getParent() : null;
                }
                else {
                    final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // MATCH_PARENT and WRAP_CONTENT are negative, so only an explicit positive
                        // width is used; otherwise the ancestor's last measured width is taken.
                        // Example: width 1000, widthRatio 0.5, padding 20 gives maxWidth 480.
                        parentWidth = (layoutParams.width > 0) ? layoutParams.width : view.getMeasuredWidth();
                        maxWidth = parentWidth * this.widthRatio - horizontalPadding;
                        double maxHeight;
                        if (layoutParams.height > 0) {
                            maxHeight = layoutParams.height * this.heightRatio - verticalPadding;
                        }
                        else {
                            maxHeight = view.getMeasuredHeight() * this.heightRatio - verticalPadding;
                        }
                        // A cap that is not positive, such as from an unmeasured ancestor, or one
                        // larger than the space, leaves the available size alone.
                        if (maxWidth > 0.0 && availableWidth > maxWidth) {
                            availableWidth = maxWidth;
                        }
                        if (maxHeight > 0.0 && availableHeight > maxHeight) {
                            availableHeight = maxHeight;
                        }
                    }
                    // Ends the walk once the matching ancestor is found, even when it has no
                    // layout params.
                    break;
                }
            }
        }
        final Drawable drawable = this.getDrawable();
        double intrinsicWidth;
        double intrinsicHeight;
        double scale;
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else if (this.adjustWidth && this.adjustHeight) {
            intrinsicWidth = drawable.getIntrinsicWidth();
            intrinsicHeight = drawable.getIntrinsicHeight();
            // Drawables without an intrinsic size report -1, so these fall back to default
            // measuring.
            if (intrinsicWidth <= 0.0 || intrinsicHeight <= 0.0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else {
                // The smaller factor makes the image fit both axes. Example: intrinsic 200x100 in
                // 400x400 gives min(2, 4) = 2, so exactly 400x200 plus padding.
                scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
                // Adding 0.5 before the int cast rounds to the nearest pixel.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * scale + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * scale + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
            }
        }
        else if (this.adjustWidth) {
            intrinsicWidth = drawable.getIntrinsicWidth();
            if (intrinsicWidth <= 0.0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else {
                // The width spec passes through unchanged; height follows it. Example: available
                // width 300, intrinsic 150x100 gives 300 * 100 / 150 = 200 plus vertical padding.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(0.5 + availableWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + verticalPadding, MeasureSpec.EXACTLY));
            }
        }
        else if (this.adjustHeight) {
            intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicHeight <= 0.0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else {
                // Mirror of the width case: the height spec is kept and width is derived. Example:
                // available height 200, intrinsic 400x100 gives 800 plus horizontal padding.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + availableHeight * drawable.getIntrinsicWidth() / intrinsicHeight) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
