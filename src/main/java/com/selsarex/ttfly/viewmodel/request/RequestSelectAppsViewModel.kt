/*
 * Scans the installed packages, keeps only those without the system flag, and turns each into a
 * SelectAppBean holding its label, PNG icon bytes and package name. The list is cached for a day
 * under "all_apps_list" and then posted to selectAppsLiveData.
 */
package com.selsarex.ttfly.viewmodel.request

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import com.blankj.utilcode.util.ImageUtils
import com.selsarex.ttfly.data.bean.SelectAppBean
import com.selsarex.ttfly.util.AppCache
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

class RequestSelectAppsViewModel : BaseViewModel() {
    val selectAppsLiveData = MutableLiveData<ArrayList<SelectAppBean>>()

    /**
     * With a null activity nothing is loaded or posted. The scan runs on the calling thread, and
     * postValue hands the result to observers on the main thread.
     */
    fun loadUserApps(activity: Activity?) {
        activity?.let {
            val packages = activity.packageManager.getInstalledPackages(0)
            val list = ArrayList<SelectAppBean>()
            if (packages.isNotEmpty()) {
                for (packageInfo in packages) {
                    // Infix `and` binds tighter than `<=`, so this is (flags and FLAG_SYSTEM) <=
                    // 0, which is true only when the system bit is clear.
                    if (packageInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM <= 0) {
                        val bean = SelectAppBean()
                        bean.appName = packageInfo.applicationInfo.loadLabel(activity.packageManager).toString()
                        // Each icon is drawn and compressed to a PNG at quality 100, so large
                        // lists hold a byte array per app.
                        bean.appIcon = ImageUtils.drawable2Bytes(packageInfo.applicationInfo.loadIcon(activity.packageManager), Bitmap.CompressFormat.PNG, 100)
                        bean.package_ame = packageInfo.packageName
                        list.add(bean)
                    }
                }
                // cached for one day (seconds)
                AppCache.get(activity).put("all_apps_list", list, 86400)
            }
            // This is posted even when no packages came back, so observers get an empty list
            // rather than nothing.
            selectAppsLiveData.postValue(list)
        }
    }
}
