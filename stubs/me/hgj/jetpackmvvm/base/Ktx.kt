// Stand-in for JetpackMvvm's global application context (library not served).
package me.hgj.jetpackmvvm.base

import android.app.Application

lateinit var appContext: Application
