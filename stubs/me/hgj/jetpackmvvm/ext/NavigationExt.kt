// Stand-in for JetpackMvvm's navigation helpers (library not served): navController() is a name
// some callers use for nav(), navigateTo() for navigateAction().
package me.hgj.jetpackmvvm.ext

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

fun Fragment.nav(): NavController = NavHostFragment.findNavController(this)

fun Fragment.navController(): NavController = nav()

private var lastNavTime = 0L

/** A second navigation within `interval` ms of the last one is dropped (double taps). */
fun NavController.navigateAction(resId: Int, bundle: Bundle? = null, interval: Long = 500) {
    val now = System.currentTimeMillis()
    if (now - lastNavTime >= interval) {
        lastNavTime = now
        navigate(resId, bundle)
    }
}

fun NavController.navigateTo(resId: Int, bundle: Bundle? = null, interval: Long = 500) = navigateAction(resId, bundle, interval)
