// Stand-in for JetpackMvvm's BaseViewModel (library not served): carries the loading-dialog
// events that the request helpers post and the base screens show.
package me.hgj.jetpackmvvm.base.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.lang.reflect.ParameterizedType

open class BaseViewModel : ViewModel() {
    val loadingChange = UiLoadingChange()

    inner class UiLoadingChange {
        val showDialog = MutableLiveData<String>()
        val dismissDialog = MutableLiveData<Boolean>()
    }
}

/** The screen's first type argument: the ViewModel class its base creates. */
fun viewModelClass(screen: Class<*>): Class<*> {
    var type = screen.genericSuperclass
    while (type !is ParameterizedType) type = (type as Class<*>).genericSuperclass
    return type.actualTypeArguments[0] as Class<*>
}
