package com.garvevik.wenkor.common;

import android.content.Context;

/**
 * Dimension convert utils between dp and px.
 */
public class DensityUtils {

    /**
     * @param dpValue dp dimension value
     * @return pixel of input dimension
     */
    public static int dipToPx(Context context, float dpValue) {
    	int px = 0;
    	// Without a context a fixed scale of 2 is assumed, e.g. 10dp gives (int)(20 + 0.5) = 20px.
    	if (context == null) {
    		px = (int) (2.0f * dpValue + 0.5f);
    	} else {
            float scale = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 before the cast rounds to nearest for non-negative input, e.g. 3dp at 1.5
            // gives (int)5.0 = 5px.
            px = (int) (dpValue * scale + 0.5f);
    	}
		return px;
    }

    /**
     * @param pxValue pixel value
     * @return dp dimension of input pixel
     */
    public static int pxToDip(Context context, float pxValue) {
    	int dip = 0;
    	if (context == null) {
    		// Inverse of dipToPx with the same fallback scale of 2, e.g. 21px gives (int)(10.5 +
    		// 0.5) = 11dp.
    		dip = (int) ((pxValue / 2.0f) + 0.5f);
    	} else {
        	float scale = context.getResources().getDisplayMetrics().density;
        	dip = (int) ((pxValue / scale) + 0.5f);
    	}
    	return dip;
    }

}
