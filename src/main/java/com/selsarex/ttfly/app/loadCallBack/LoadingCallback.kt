/*
 * LoadSir state callback showing the loading layout; returning true from onReloadEvent keeps taps
 * on it from triggering a reload.
 */
package com.selsarex.ttfly.app.loadCallBack

import android.content.Context
import android.view.View
import com.kingja.loadsir.callback.Callback
import com.selsarex.ttfly.R

class LoadingCallback : Callback() {

    override fun onCreateView(): Int {
        return R.layout.layout_loading
    }

    override fun onReloadEvent(context: Context?, view: View?): Boolean {
        return true
    }
}
