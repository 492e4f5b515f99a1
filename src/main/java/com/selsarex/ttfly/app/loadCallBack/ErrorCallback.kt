/*
 * LoadSir state callback that inflates the error layout for its state.
 */
package com.selsarex.ttfly.app.loadCallBack

import com.kingja.loadsir.callback.Callback
import com.selsarex.ttfly.R

class ErrorCallback : Callback() {

    override fun onCreateView(): Int {
        return R.layout.layout_error
    }
}
