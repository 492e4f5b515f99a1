// Stand-in for AndroidAutoSize (not served): no design size is configured (the manifest names
// none), so the system density is kept as it is.
package me.jessyan.autosize;

import android.content.res.Resources;

public final class AutoSizeCompat {
    public static void autoConvertDensityOfGlobal(Resources resources) {
    }
}
