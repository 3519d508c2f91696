/*
 * Checks that an AspectRatioImageView set to adjust both width and height grows a 200 by 100
 * drawable as far as the space allows while keeping the 2:1 ratio.
 */
package com.brameto.lagutasyarosmalaoffline;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void adjustingBothFitsTheDrawableIntoTheSpace() {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // Width is the binding limit: 400 wide gives 200 high, within the 300 allowed. Filling the
        // height instead would need 600 wide, which is over 400.
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
