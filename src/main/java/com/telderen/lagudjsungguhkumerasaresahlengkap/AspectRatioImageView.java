/*
 * Sizes an ImageView from its drawable's intrinsic proportions instead of letting ImageView size
 * itself. The constructor reads the adjust flags, an ancestor id and two ratios from styled
 * attributes once. onMeasure removes padding from the spec sizes and, if asked, shrinks them to a
 * fraction of a named ancestor's size. It then builds EXACTLY specs from those bounds and the
 * drawable's proportions. Any case it does not handle goes back to the normal ImageView measure.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/*
    AspectRatioImageView sizes the image view to the aspect ratio of its drawable, adjusting the
    width, the height or both. The available space can be bounded by a ratio of the size of an
    ancestor view with a given id.
 */

public class AspectRatioImageView extends ImageView {
    /**
     * With only this bit set, the incoming width spec is kept and the height is derived from the
     * available width.
     */
    private final boolean useWidthRatio;  // 1 or 3
    /**
     * With only this bit set, the incoming height spec is kept and the width is derived from the
     * available height.
     */
    private final boolean useHeightRatio;  // 2 or 3, 0 for no ratios
    /**
     * Holds -1 when the attribute is absent, which turns off ancestor bounding.
     */
    private final int parentViewId;
    /**
     * Defaults to 1.0; when both ratios are 1.0 the ancestor search is skipped even if an id is
     * set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // both flags are bits of the same attribute
        useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1;
        useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2;
        // -1 is the sentinel that onMeasure tests before searching ancestors.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
        // All reads are done first, because the TypedArray must not be used after recycle().
        a.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Only the spec size is used and the mode is ignored, so AT_MOST and EXACTLY bounds are
        // treated alike; the result can go negative when padding exceeds the size.
        double availWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        if (parentViewId != -1) {
            View parent;

            if (widthRatio != 1.0 || heightRatio != 1.0) {
                // The search stops at the root, whose parent is no View.
                for (parent = (getParent() instanceof View) ? (View) getParent() : null; parent != null;
                        parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null) {
                    if (parent.getId() == parentViewId) {
                        ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
                        if (parentLayoutParams != null) {
                            // A positive fixed layout size wins; MATCH_PARENT (-1) and
                            // WRAP_CONTENT (-2) fall back to the ancestor's last measured size.
                            final double actualParentWidth = ((parentLayoutParams.width > 0) ? parentLayoutParams.width : parent.getMeasuredWidth());
                            // Example: an ancestor 1000 px wide, widthRatio 0.5 and 20 px of
                            // padding give 1000 * 0.5 - 20 = 480.
                            final double calculatedWidth = (actualParentWidth * widthRatio) - horizontalPadding;
                            final double actualParentHeight = ((parentLayoutParams.height > 0) ? parentLayoutParams.height : parent.getMeasuredHeight());
                            final double calculatedHeight = (actualParentHeight * heightRatio) - verticalPadding;
                            // The ancestor bound can only shrink the available space, never grow
                            // it, and a non-positive result is ignored.
                            if (calculatedWidth > 0 && availWidth > calculatedWidth) {
                                availWidth = calculatedWidth;
                            }
                            if (calculatedHeight > 0 && availHeight > calculatedHeight) {
                                availHeight = calculatedHeight;
                            }
                        }
                        // The nearest ancestor with a matching id ends the search, even if it has
                        // no layout params.
                        break;
                    }
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (useWidthRatio && useHeightRatio) {  // adjust both width and height
                double intrinsicW = d.getIntrinsicWidth();
                double intrinsicH = d.getIntrinsicHeight();
                // Drawables with no intrinsic size report -1, so those fall through to the default
                // measure.
                if (intrinsicW > 0 && intrinsicH > 0) {
                    // Example: available 300x400 and intrinsic 100x200 give scales 3 and 2; the
                    // smaller, 2, yields 200x400 before padding. abs keeps the scale positive when
                    // the available size went negative.
                    double aspectScale = Math.min(Math.abs(availWidth / intrinsicW), Math.abs(availHeight / intrinsicH));
                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel; padding is added back because it was subtracted earlier.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((intrinsicW * aspectScale) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec((int) ((intrinsicH * aspectScale) + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (useWidthRatio) {  // width only
                double intrinsicW = d.getIntrinsicWidth();
                if (intrinsicW > 0) {
                    // Example: an available width of 300 and an intrinsic size of 100x200 give a
                    // height of 0.5 + 300 * 200 / 100, cast to 600, plus vertical padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (0.5 + availWidth * d.getIntrinsicHeight() / intrinsicW) + verticalPadding, MeasureSpec.EXACTLY));
                } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (useHeightRatio) {  // height only
                double intrinsicH = d.getIntrinsicHeight();
                if (intrinsicH > 0) {
                    // Example: an available height of 400 and an intrinsic size of 100x200 give a
                    // width of 0.5 + 400 * 100 / 200, cast to 200, plus horizontal padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + availHeight * d.getIntrinsicWidth() / intrinsicH) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Without a drawable there are no proportions to keep.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
