package com.velbevik.view.fragment.bubble;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;

/**
 * Bubble shapes for chat messages, built from two corner flags and a sent flag.
 */
public final class BubbleDrawables {

    private static SparseArray<GradientDrawable> cache = new SparseArray<>();

    /**
     * Generates or returns from cache a bubble drawable with only the first variable corner round.
     */
    public static GradientDrawable getBubble(Context theme, boolean sent) {

        return createBubble(theme, true, false,sent);
    }

    /**
     * Generates or returns from cache a bubble drawable with both variable corners round.
     */
    public static GradientDrawable getFullBubble(Context theme, boolean sent) {

        return createBubble(theme, true, true, sent);
    }

    /**
     * Generates or returns from cache a bubble drawable with only the second variable corner round.
     */
    public static GradientDrawable getRightBubble(Context theme, boolean sent) {

        return createBubble(theme,  false, true, sent);
    }

    /**
     * Generates or returns from cache a bubble drawable with neither variable corner round.
     */
    public static GradientDrawable getLeftBubble(Context theme, boolean sent) {

        return createBubble(theme, false, false, sent);
    }

    /**
     * Creates a bubble based on the parameters
     *
     * @param theme     the context used to resolve the bubble colors
     * @param left      whether the top corner is round (top-left when sent, top-right otherwise)
     * @param right     whether the bottom corner is round (bottom-left when sent, bottom-right otherwise)
     * @param sent      if the bubble represents a message that the user has sent or not
     * @return A shape drawable bubble with specific color and rounded corners depending on the
     * different parameters.
     */
    private static GradientDrawable createBubble(Context theme, boolean left, boolean right,  boolean sent) {

        final int l = left ? 1 : 2;
        final int r = right ? 1 : 2;
        final int s = sent ? 1 : 2;

        // Cache key: each digit is 1 for true and 2 for false of left, right and sent.
        final int hash = Integer.valueOf(new StringBuilder("1")
                .append(l == 1 ? 1 : 2)
                .append(r == 1 ? 1 : 2)
                .append(1)
                .append(s == 1 ? 1 : 2)
                .toString());

        final GradientDrawable cachedDrawable = cache.get(hash);

        // Built drawables are never put into the cache, so this lookup only hits if something else
        // fills it; one instance would also be shared by every view using it.
        if (cachedDrawable != null) {
            return cachedDrawable;
        }

        final float radius = 20.0F;
        float[] arrayDrawable = null;

        GradientDrawable drawable = new GradientDrawable();

        drawable.setColor(sent ? AppUtils.getColor(theme, R
                .color.ultraLightGreyColor_pressed) : AppUtils.getColor(theme, R.color.topBarBkgColor));

        // Radii come in x,y pairs ordered top-left, top-right, bottom-right, bottom-left; sent
        // bubbles always round the right side, received ones always round the left.
        if (sent) {
            arrayDrawable = new float[]{left ? radius : 0, left ? radius : 0, radius, radius, radius,
                    radius, right ? radius : 0, right ? radius : 0};
        } else {
            arrayDrawable = new float[]{radius, radius, left ? radius : 0, left ? radius : 0, right ?
                    radius : 0, right ? radius : 0, radius, radius};
        }

        drawable.setCornerRadii(arrayDrawable);

        return drawable;
    }

}
