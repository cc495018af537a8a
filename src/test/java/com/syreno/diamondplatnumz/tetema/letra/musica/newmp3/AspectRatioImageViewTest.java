package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/**
 * AspectRatioImageView as a layout declares it: the inflater's two-argument constructor given the layout's
 * attributes (built with Robolectric's AttributeSetBuilder, so no test-only layout ships in the app), showing an
 * image of the given intrinsic size.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * attrs alternate an attribute id (Integer) with its value as a layout string, so an odd count
     * throws on attrs[i + 1].
     */
    private static AspectRatioImageView inflate(int imageWidth, int imageHeight, Object... attrs) {
        AttributeSetBuilder layout = Robolectric.buildAttributeSet();
        for (int i = 0; i < attrs.length; i += 2) {
            layout.addAttribute((Integer) attrs[i], (String) attrs[i + 1]);
        }
        // The two-argument constructor is the one the layout inflater calls, so the attributes go
        // through the same parsing as in a real layout.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), layout.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(imageWidth);
        image.setIntrinsicHeight(imageHeight);
        view.setImageDrawable(image);
        return view;
    }

    /** Measures the view with the specs a parent gives and answers its size as "WxH". */
    private static String measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    /**
     * An UNSPECIFIED spec carries no size, so the 0 here sets no limit.
     */
    private static final int UNSPECIFIED = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

    @Test
    public void widthDrivenHeightFollowsTheWidthInsideThePadding() {
        AspectRatioImageView view = inflate(400, 200, R.attr.driver, "width", android.R.attr.padding, "10px");
        // 300 minus 10px padding on each side leaves 280 inside; the 2:1 image gives 140 inside,
        // plus 20 padding is 160 high.
        assertEquals("300x160", measure(view, exactly(300), UNSPECIFIED));
    }

    @Test
    public void heightDrivenWidthFollowsTheHeight() {
        AspectRatioImageView view = inflate(400, 200, R.attr.driver, "height");
        // No padding: 100 high at 2:1 gives 200 wide.
        assertEquals("200x100", measure(view, UNSPECIFIED, exactly(100)));
    }

    @Test
    public void bothDrivenFitsInsideBothLimits() {
        AspectRatioImageView view = inflate(200, 100, R.attr.driver, "width|height");
        // The 2:1 image meets the 300 width first, so 300 wide and 150 high, inside both limits.
        assertEquals("300x150", measure(view, atMost(300), atMost(300)));
    }

    @Test
    public void namedAncestorTimesItsRatioCapsTheView() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        // The test never measures or lays out the ancestor, so its size here comes only from these
        // layout params.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(800, 400));
        FrameLayout between = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(between);
        AspectRatioImageView capped = inflate(400, 200, R.attr.driver, "width|height",
                R.attr.parentId, "@android:id/content", R.attr.widthRatio, "0.5", R.attr.heightRatio, "0.25",
                android.R.attr.padding, "10px");
        between.addView(capped);
        // 800 * 0.5 - 20 padding = 380 wide at most; 400 * 0.25 - 20 = 80 high at most, which binds.
        assertEquals("180x100", measure(capped, atMost(1000), atMost(1000)));

        // Ratios of 1 leave the ancestor out: only the specs limit the view.
        AspectRatioImageView uncapped = inflate(400, 200, R.attr.driver, "width|height",
                R.attr.parentId, "@android:id/content", android.R.attr.padding, "10px");
        between.addView(uncapped);
        // 1000 minus 20 padding leaves 980 inside; at 2:1 that is 490 inside, plus 20 is 510 high.
        // The 1000 height limit does not bind.
        assertEquals("1000x510", measure(uncapped, atMost(1000), atMost(1000)));

        // A named id that no ancestor has, in a window: the walk ends at the window root and the specs stand.
        AspectRatioImageView unmatched = inflate(400, 200, R.attr.driver, "width|height",
                R.attr.parentId, "@id/recycler", R.attr.widthRatio, "0.5", android.R.attr.padding, "10px");
        // setContentView gives the view a window root for the ancestor walk to stop at. A matched
        // widthRatio of 0.5 would have held the width near 400, so 1000 shows no match was made.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(unmatched);
        assertEquals("1000x510", measure(unmatched, atMost(1000), atMost(1000)));
    }
}
