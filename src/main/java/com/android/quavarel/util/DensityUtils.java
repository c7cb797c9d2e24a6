package com.android.quavarel.util;

import android.content.Context;

public class DensityUtils {
	
	public static int dpToPx(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds positive values to the nearest pixel. Example: 3dp at density 1.5
		// gives 4.5 + 0.5, which is 5.
		int px = (int)((dp * density)+0.5f);
		return px;
	}
}
