package com.selsarex.ttfly.vpn.util

import io.reactivex.disposables.CompositeDisposable

object Utils {
    /** Rx work of the VPN screens, disposed together when MainViewModel is cleared. */
    private val disposables = CompositeDisposable()

    fun disposeAll() {
        // clear() disposes what has been added, but the container stays usable for later
        // additions.
        disposables.clear()
    }
}
