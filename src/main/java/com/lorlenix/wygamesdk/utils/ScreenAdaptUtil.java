/*
 * Scales views and text that were sized for a 360 dp wide design to the current screen width,
 * using the factor screenWidthDp / 360. Each call multiplies the current size, so applying it
 * twice to the same view scales twice.
 */
package com.lorlenix.wygamesdk.utils;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Description :按屏幕宽度缩放设计稿的尺寸
 * PackageName : com.lorlenix.wygamesdk.utils
 */
public class ScreenAdaptUtil {

    //设计稿宽度(dp)
    private static final float DESIGN_WIDTH_DP = 360f;

    private static float scale(View view) {
        // Float division: a 720 dp wide screen gives 2.0 and a 270 dp screen gives 0.75.
        return view.getResources().getConfiguration().screenWidthDp / DESIGN_WIDTH_DP;
    }

    /**
     * Scales the view's fixed width and height; match_parent and wrap_content stay.
     */
    public static void adaptView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        float scale = scale(view);
        // Only fixed sizes are positive; MATCH_PARENT (-1) and WRAP_CONTENT (-2) are skipped. For
        // example, 100 px at scale 2.0 becomes 200 px.
        if (params.width > 0) {
            params.width = Math.round(params.width * scale);
        }
        if (params.height > 0) {
            params.height = Math.round(params.height * scale);
        }
        // Setting the params again makes the view request a new layout with the changed size.
        view.setLayoutParams(params);
    }

    public static void adaptText(TextView view) {
        // getTextSize returns pixels, so the scaled size is set in pixels, e.g. 14 px at scale 2.0
        // becomes 28 px.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * scale(view));
    }
}
