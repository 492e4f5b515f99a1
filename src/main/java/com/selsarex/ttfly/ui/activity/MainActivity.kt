package com.selsarex.ttfly.ui.activity

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.navigation.Navigation
import com.blankj.utilcode.util.LogUtils
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseActivity
import com.selsarex.ttfly.app.ext.showMessageDoubleBtn
import com.selsarex.ttfly.app.ext.showMessageSingleBtn
import com.selsarex.ttfly.app.ext.toJson
import com.selsarex.ttfly.data.bean.BaseInfoResponse
import com.selsarex.ttfly.data.bean.LogoutEvent
import com.selsarex.ttfly.data.bean.MainEvent
import com.selsarex.ttfly.data.bean.UserInfo
import com.selsarex.ttfly.databinding.ActivityMainBinding
import com.selsarex.ttfly.ui.fragment.main.RelaunchOnDismiss
import com.selsarex.ttfly.util.AppCache
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.viewmodel.request.RequestBaseInfoViewModel
import com.selsarex.ttfly.viewmodel.request.RequestUserInfoViewModel
import com.selsarex.ttfly.viewmodel.state.MainActivityViewModel
import me.hgj.jetpackmvvm.state.ResultState
import me.hgj.jetpackmvvm.ext.parseState
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity<MainActivityViewModel, ActivityMainBinding>() {
    private val baseInfoViewModel: RequestBaseInfoViewModel by viewModels()
    private val userInfoViewModel: RequestUserInfoViewModel by viewModels()

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Receives the LogoutEvent that the screens post, once, while the main screen lives
        EventBus.getDefault().register(this)
        // Navigate up inside the graph, or send the task to the background on the main page
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val navController = Navigation.findNavController(
                    this@MainActivity,
                    R.id.main_fragment
                )
                val currentDestination = navController.currentDestination
                // A null destination is treated like the main page, so back then moves the task to
                // the background instead of calling navigateUp on an empty graph.
                if (currentDestination != null && currentDestination.id != R.id.mainFragment) {
                    navController.navigateUp()
                } else {
                    // Moving the task back keeps this activity and its view models alive rather
                    // than finishing it, so cached state survives a return.
                    this@MainActivity.moveTaskToBack(true)
                }
            }
        })

        // Request base info if it is not cached yet
        if (SettingsCache.baseInfo == null) baseInfoViewModel.requestBaseInfo(true)

        // Request user info if logged in
        if (SettingsCache.login) userInfoViewModel.getUserInfo("login", false)
    }

    override fun createObserver() {
        super.createObserver()

        // Observe base info request
        baseInfoViewModel.baseInfoLiveData.observe(this) { resultState ->
            onBaseInfoResult(resultState)
        }
        // Observe user info request
        userInfoViewModel.userInfoLiveData.observe(this) { resultState ->
            onUserInfoResult(resultState)
        }
    }

    /**
     * Handle the base info request result
     * @param resultState state of the base info request
     */
    private fun onBaseInfoResult(resultState: ResultState<BaseInfoResponse>) {
        parseState(resultState, {
            SettingsCache.run {
                // Save base info to local
                clearBaseInfo()
                baseInfo = it
            }
        }, {
            // Base info is required to continue: the only ways out are leaving the activity or
            // retrying the same request, and the retry result arrives through the same observer.
            showMessageDoubleBtn(
                message = getString(R.string.dialog_network_failed),
                negativeButtonText = getString(R.string.drop_out),
                negativeAction = { finish() },
                positiveButtonText = getString(R.string.retry),
                positiveAction = { baseInfoViewModel.requestBaseInfo(true) })
        })
    }

    /**
     * Handle the user info request result
     * @param resultState state of the user info request
     */
    private fun onUserInfoResult(resultState: ResultState<UserInfo>) {
        parseState(resultState, {
            LogUtils.d("--------MainActivity-----getinfo${it.toJson()}")
            SettingsCache.login = true
            SettingsCache.user = it
            appViewModel.userInfo.value = it
        }, { throwable ->
            SettingsCache.logout()
            appViewModel.userInfo.value = null
            // The dialog cannot be dismissed, so the logout event is always posted before the user
            // can go on.
            showMessageSingleBtn(
                message = throwable.errorMsg,
                cancel = false,
                positiveAction = {
                    EventBus.getDefault().post(LogoutEvent(true, 1))
                })
        })
    }

    override fun onDestroy() {
        // The cached app list is dropped here so the next launch rebuilds it instead of reading a
        // stale copy.
        AppCache.get(this).remove("all_apps_list")
        EventBus.getDefault().post(MainEvent(true, 1))
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Signs out and relaunches the app, whose splash then opens login.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogout(event: LogoutEvent) {
        SettingsCache.logout()
        RelaunchOnDismiss()
    }
}
