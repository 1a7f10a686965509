package com.music.millindgabasongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that can size one or both dimensions from the drawable's aspect ratio, optionally
 * capped by a fraction of an ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;

    private final int parentId;

    private final double widthRatio; // parent width ratio
    private final double heightRatio; // parent height ratio

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // adjust_view_bounds is read as a bit set: bit 1 adjusts width and bit 2 adjusts height,
        // so 3 adjusts both and the default 0 leaves the measure specs alone.
        this.adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust_view_bounds, 0) & 1) == 1;
        this.adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust_view_bounds, 0) & 2) == 2;
        // NO_ID means no ancestor is used and the cap below is skipped.
        this.parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parent_id, View.NO_ID);
        // Both ratios default to 1.0, and when both are 1.0 the ancestor is not looked up even if
        // parent_id is set.
        this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_parent_width_ratio, 1.0f);
        this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_parent_height_ratio, 1.0f);

        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int originalWidthMeasureSpec, int originalHeightMeasureSpec) {

        // calculate padding to factor into final viewWidth and Height
        final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
        final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();

        // calculate final width and height
        double viewWidth = MeasureSpec.getSize(originalWidthMeasureSpec) - paddingWidth;
        // Padding is taken off here and added back when the EXACTLY specs are built, so ratios
        // apply to the content area only.
        double viewHeight = MeasureSpec.getSize(originalHeightMeasureSpec) - paddingHeight;

        // adjust viewWidth and viewHeight if new width and height dimensions need to be based on parent
        // get parent and adjust accordingly
        if( this.parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0) ) {
            // get the parent and adjust accordingly
            View v = (View)this.getParent();
            // Walks up from the direct parent to the first ancestor with a matching id; if none
            // matches, the walk ends at the window's root with v null and no cap applies.
            while (v != null) {
                if (v.getId() == this.parentId) {
                    break;
                }
                v = v.getParent() instanceof View ? (View)v.getParent() : null;
            }
            if (v != null) {
                // get parent layout params
                ViewGroup.LayoutParams lps = v.getLayoutParams();
                if (lps != null) {

                    // set view width based on parent dimension/ratio
                    double pw;
                    // Non-positive layout sizes (MATCH_PARENT, WRAP_CONTENT or 0) fall back to the
                    // ancestor's last measured size.
                    if(lps.width <= 0)
                        pw = v.getMeasuredWidth();
                    else
                        pw = lps.width;
                    // Example: ancestor 400 px wide, ratio 0.5, horizontal padding 20 gives a
                    // content cap of 180 px.
                    pw = pw * widthRatio - paddingWidth;

                    // set view height based on parent dimension/ratio
                    double ph;
                    if(lps.height <= 0)
                        ph = v.getMeasuredHeight();
                    else
                        ph = lps.height;
                    ph = ph * heightRatio - paddingHeight;

                    // adjust view height and width if needed
                    if(pw > 0 && viewWidth > pw)
                        viewWidth = pw;
                    // The cap only ever shrinks a dimension, and a non-positive cap is ignored.
                    if(ph > 0 && viewHeight > ph)
                        viewHeight = ph;
                }
            }
        }

        // get the actual drawable
        final Drawable d = this.getDrawable();

        // adjust based on the adjustWidth/adjustHeight flags
        // will fall back to the default measureSpec if drawable cannot be found or has no dimensions
        if(d != null) {

            if(this.adjustWidth && this.adjustHeight) {
                // if both are to be adjusted, we will set both dimensions as needed
                double iw = d.getIntrinsicWidth();
                double ih = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report non-positive values and fall back to
                // normal measuring.
                if(iw > 0 && ih > 0) {
                    double multScaleWidth = Math.abs(viewWidth / iw);
                    double multScaleHeight = Math.abs(viewHeight / ih);

                    // choose either the width or height multiplier based on what would avoid blowing up either dimension
                    double multFactor = Math.min(multScaleWidth, multScaleHeight);

                    // compute the final view dimensions
                    double finalWidth = iw * multFactor;
                    double finalHeight = ih * multFactor;

                    // round the final dimensions
                    finalWidth = finalWidth + 0.5;
                    // Adding 0.5 before the int cast rounds non-negative values to nearest, e.g.
                    // 149.6 becomes 150.
                    finalHeight = finalHeight + 0.5;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(((int)finalWidth + paddingWidth), MeasureSpec.EXACTLY)
                            ,MeasureSpec.makeMeasureSpec(((int)finalHeight + paddingHeight), MeasureSpec.EXACTLY));
                } else {
                    // fallback
                    super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
                }
            } else if(this.adjustWidth) {
                // only width is to be adjusted

                double iw = d.getIntrinsicWidth();

                if(iw > 0) {
                    double ih = d.getIntrinsicHeight();
                    double finalWidth = viewWidth;
                    // The width spec is passed through unchanged and only height is forced.
                    // Example: content width 200 and a 100x50 drawable give height 100.5, cast to
                    // 100 plus padding.
                    double finalHeight = (finalWidth * ih / iw);

                    finalHeight = finalHeight + 0.5;

                    super.onMeasure(originalWidthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(((int) finalHeight + paddingHeight), MeasureSpec.EXACTLY));
                } else {
                    // fallback
                    super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
                }
            } else if(this.adjustHeight) {
                // only height is to be adjusted

                double ih = d.getIntrinsicHeight();

                if(ih > 0) {
                    double iw = d.getIntrinsicWidth();
                    double finalHeight = viewHeight;
                    // Mirror of the width-only case: the height spec is kept and the width is
                    // derived.
                    double finalWidth = (finalHeight * iw / ih);

                    finalWidth = finalWidth + 0.5;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) finalWidth + paddingWidth), MeasureSpec.EXACTLY),
                            originalHeightMeasureSpec);
                } else {
                    // fallback
                    super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
                }
            } else {
                // no adjustments for the view dimensions
                super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
            }
        } else {
            // fallback
            super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
        }

    }
}
