// Stand-in for JetpackMvvm's request and parseState helpers (library not served).
package me.hgj.jetpackmvvm.ext

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.hgj.jetpackmvvm.base.activity.BaseVmActivity
import me.hgj.jetpackmvvm.base.fragment.BaseVmFragment
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.network.AppException
import me.hgj.jetpackmvvm.network.BaseResponse
import me.hgj.jetpackmvvm.network.ExceptionHandle
import me.hgj.jetpackmvvm.state.ResultState
import me.hgj.jetpackmvvm.state.paresException
import me.hgj.jetpackmvvm.state.paresResult

private fun <T> ResultState<T>.dispatch(
    showLoading: (String) -> Unit, dismissLoading: () -> Unit, onSuccess: (T) -> Unit,
    onError: ((AppException) -> Unit)?, onLoading: (() -> Unit)?
) {
    when (this) {
        is ResultState.Loading -> { showLoading(loadingMessage); onLoading?.invoke() }
        is ResultState.Success -> { dismissLoading(); onSuccess(data) }
        is ResultState.Error -> { dismissLoading(); onError?.invoke(error) }
    }
}

fun <T> BaseVmActivity<*>.parseState(
    resultState: ResultState<T>, onSuccess: (T) -> Unit,
    onError: ((AppException) -> Unit)? = null, onLoading: (() -> Unit)? = null
) = resultState.dispatch(::showLoading, ::dismissLoading, onSuccess, onError, onLoading)

fun <T> BaseVmFragment<*>.parseState(
    resultState: ResultState<T>, onSuccess: (T) -> Unit,
    onError: ((AppException) -> Unit)? = null, onLoading: (() -> Unit)? = null
) = resultState.dispatch(::showLoading, ::dismissLoading, onSuccess, onError, onLoading)

fun <T> BaseViewModel.request(
    block: suspend () -> BaseResponse<T>, resultState: MutableLiveData<ResultState<T>>,
    isShowDialog: Boolean = false, loadingMessage: String = "请求网络中..."
) = viewModelScope.launch {
    runCatching {
        if (isShowDialog) resultState.value = ResultState.onAppLoading(loadingMessage)
        withContext(Dispatchers.IO) { block() }
    }.onSuccess { resultState.paresResult(it) }.onFailure { resultState.paresException(it) }
}

fun <T> BaseViewModel.request(
    block: suspend () -> BaseResponse<T>, success: (T) -> Unit, error: (AppException) -> Unit = {},
    isShowDialog: Boolean = false, loadingMessage: String = "请求网络中..."
) = viewModelScope.launch {
    if (isShowDialog) loadingChange.showDialog.value = loadingMessage
    runCatching { withContext(Dispatchers.IO) { block() } }.onSuccess {
        loadingChange.dismissDialog.value = false
        if (it.isSucces) runCatching { success(it.getResponseData()) }.onFailure { e -> error(ExceptionHandle.handleException(e)) }
        else error(AppException(it.getResponseCode(), it.getResponseMsg()))
    }.onFailure {
        loadingChange.dismissDialog.value = false
        error(ExceptionHandle.handleException(it))
    }
}
