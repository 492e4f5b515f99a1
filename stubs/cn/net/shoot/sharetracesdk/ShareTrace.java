// Stand-in for the ShareTrace install-attribution SDK (an ad-like vendor service, not rebuilt):
// no install trace can be had here, so every request reports an error to its listener.
package cn.net.shoot.sharetracesdk;

import android.app.Application;

public class ShareTrace {
    private static Application app;

    public static void init(Application application) {
        app = application;
    }

    public static void getInstallTrace(ShareTraceInstallListener listener) {
        if (app == null) listener.onError(-1, "ShareTrace is not initialised");
        else listener.onError(-2, "no install trace");
    }
}
