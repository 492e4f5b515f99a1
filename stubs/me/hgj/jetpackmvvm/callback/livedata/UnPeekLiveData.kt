// Stand-in for JetpackMvvm's UnPeekLiveData (library not served): a MutableLiveData for state
// shared between screens that a screen observing it does not "peek" into: each observer site (the
// observer's class) gets each value once, a value set while its view was gone included, but never
// one set before it first observed. observeForever sees the current value, as LiveData does.
package me.hgj.jetpackmvvm.callback.livedata

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

open class UnPeekLiveData<T> : MutableLiveData<T>() {
    private var version = 0
    private val seen = HashMap<Class<*>, Int>()

    init {
        // Registered first, so it counts each new value before any site is told of it
        super.observeForever { version++ }
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        val site = observer.javaClass
        seen.getOrPut(site) { version }
        super.observe(owner) { value ->
            if (seen.getValue(site) < version) {
                seen[site] = version
                observer.onChanged(value)
            }
        }
    }
}
