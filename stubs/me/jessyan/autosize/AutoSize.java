// Stand-in for AndroidAutoSize (not served): screens keep the system density, so there is no
// adaptation to cancel.
package me.jessyan.autosize;

import android.app.Activity;

public final class AutoSize {
    public static void cancelAdapt(Activity activity) {
    }
}
