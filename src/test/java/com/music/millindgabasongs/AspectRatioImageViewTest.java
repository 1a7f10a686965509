/*
 * Measures an AspectRatioImageView under Robolectric with a 100x50 drawable and 10 px padding. The
 * tests check how the adjust_view_bounds flags scale the picture to the given space, and how
 * parent_id with parent_width_ratio caps the width by an ancestor's size. Every expected size is
 * content scaled by one factor plus 20 px of padding on each axis.
 */
package com.music.millindgabasongs;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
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

    // A 100x50 picture in a view with 10 px padding on every side.
    private AspectRatioImageView view(String adjust, String widthRatio) {
        // Every view here points parent_id at the toolbar id, so the cap depends only on whether
        // an ancestor with that id exists.
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.adjust_view_bounds, adjust)
            .addAttribute(R.attr.parent_id, "@id/toolbar")
            .addAttribute(R.attr.parent_width_ratio, widthRatio).build());
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(100);
        picture.setIntrinsicHeight(50);
        view.setImageDrawable(picture);
        view.setPadding(10, 10, 10, 10);
        return view;
    }

    private static void assertMeasures(AspectRatioImageView view, int width, int height,
            int expectedWidth, int expectedHeight) {
        // A size of 0 becomes an UNSPECIFIED spec, letting that side follow the picture; any other
        // size is EXACTLY.
        view.measure(makeMeasureSpec(width, width == 0 ? UNSPECIFIED : EXACTLY),
            makeMeasureSpec(height, height == 0 ? UNSPECIFIED : EXACTLY));
        assertEquals(expectedWidth, view.getMeasuredWidth());
        assertEquals(expectedHeight, view.getMeasuredHeight());
    }

    @Test
    public void bothSidesFitThePictureInsideTheSpace() {
        // content 200x200: the width limits the scale to 2
        assertMeasures(view("width|height", "1.0"), 220, 220, 220, 120);
    }

    @Test
    public void oneSideFollowsTheOther() {
        // 220 wide leaves 200 of content, scale 2, so the height is 100 + 20 = 120; 120 high
        // leaves 100 of content, scale 2, so the width is 200 + 20 = 220.
        assertMeasures(view("width", "1.0"), 220, 0, 220, 120);
        assertMeasures(view("height", "1.0"), 0, 120, 220, 120);
    }

    @Test
    public void ancestorWithTheIdCapsTheSize() {
        AspectRatioImageView view = view("width|height", "0.5");
        FrameLayout middle = new FrameLayout(context);
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.toolbar);
        // Only the ancestor's layout width matters; the middle frame shows that the search for the
        // id goes past the direct parent.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        middle.addView(view);
        ancestor.addView(middle);
        // 400 * 0.5 - 20 = 180 content width
        assertMeasures(view, 1000, 1000, 200, 110);
    }

    @Test
    public void withNoAncestorWithTheIdInTheWindowNoCapApplies() {
        AspectRatioImageView view = view("width|height", "0.5");
        FrameLayout content = new FrameLayout(context);
        content.addView(view);
        // In a real activity window with no view carrying the toolbar id, the result matches the
        // uncapped case: 220x120.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(content);
        assertMeasures(view, 220, 220, 220, 120);
    }

    @Test
    public void withoutPictureTheSpecsStand() {
        AspectRatioImageView view = view("width|height", "1.0");
        view.setImageDrawable(null);
        // With no drawable there is no ratio to keep, so the exact specs are taken as they are.
        assertMeasures(view, 300, 300, 300, 300);
    }
}
