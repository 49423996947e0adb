/*
 * Returns the display density, that is, pixels per dp, from the context's display metrics.
 */
package com.amoad;

import android.content.Context;

final class DensityHelper {
    static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
