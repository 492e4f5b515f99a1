// Stand-in for JetpackMvvm's UnPeekLiveData (library not served): a MutableLiveData for state
// shared between screens.
package me.hgj.jetpackmvvm.callback.livedata

import androidx.lifecycle.MutableLiveData

/**
 * Here a new observer gets the last value, which the library's UnPeekLiveData does not replay.
 */
open class UnPeekLiveData<T> : MutableLiveData<T>()
