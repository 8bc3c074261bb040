/*
 * Measures AspectRatioImageView under Robolectric with a 200 by 100 drawable and exact measure
 * specs. The tests check which side the view derives from the other for each aspectAdjust value,
 * and how an ancestor found through aspectParentId caps the width.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the view from XML-style attributes. The parent id and width ratio are only ever added
     * together, so tests without a parent leave both unset.
     */
    private AspectRatioImageView view(String adjust, String parentId, String widthRatio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, adjust);
        if (parentId != null) {
            builder.addAttribute(R.attr.aspectParentId, parentId)
                    .addAttribute(R.attr.aspectWidthRatio, widthRatio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        // A 2:1 drawable keeps the expected sizes easy to check: the height is always half the
        // width.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        // The tests pass exact specs on purpose. The expected sizes differ from the offered ones,
        // which shows the view overriding them.
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void widthAdjustDerivesTheHeightFromTheWidth() {
        AspectRatioImageView view = view("1", null, null);
        // The offered height of 50 is overridden: 400 wide at 2:1 gives 200 high.
        view.measure(exactly(400), exactly(50));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void heightAdjustDerivesTheWidthFromTheHeight() {
        AspectRatioImageView view = view("2", null, null);
        // 300 high at 2:1 gives 600 wide, well past the 50 offered.
        view.measure(exactly(50), exactly(300));
        assertEquals(600, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());
    }

    @Test
    public void bothAdjustKeepsTheDrawableInsideBothLimits() {
        AspectRatioImageView view = view("3", null, null);
        // In a 300 by 300 box the width limits first: 300 wide gives 150 high, which fits.
        view.measure(exactly(300), exactly(300));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorWithTheIdBoundsTheAvailableWidth() {
        AspectRatioImageView view = view("1", "@android:id/content", "0.5");
        view.setPadding(10, 10, 10, 10);
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        // The ancestor's 1000 width comes from its layout params, without measuring it; the
        // expected 260 is derived from that width.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, ViewGroup.LayoutParams.WRAP_CONTENT));
        ancestor.addView(view);
        view.measure(exactly(2000), exactly(50));
        // 1000 * 0.5 - 20 = 480 available: height 480 * 100 / 200 + 20
        assertEquals(260, view.getMeasuredHeight());
    }

    @Test
    public void anIdThatNoAncestorHasLeavesTheSpaceUnbounded() {
        AspectRatioImageView view = view("1", "@android:id/list", "0.5");
        // in a window, the search climbs up to the root, whose parent is no view
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        view.measure(exactly(400), exactly(50));
        // No ancestor matches, so the offered width of 400 stands and the height is 200.
        assertEquals(200, view.getMeasuredHeight());
    }
}
