/*
 * Hosts the login navigation graph. The start destination is the register screen when the
 * launching intent has the DoRegister action, and the login screen otherwise. Back presses inside
 * the graph navigate up. At the start screen, the first press shows a toast and a second press
 * within two seconds closes the activity.
 */
package com.selsarex.ttfly.ui.activity

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.navigation.Navigation
import com.blankj.utilcode.util.ToastUtils
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseActivity
import com.selsarex.ttfly.databinding.ActivityLoginBinding
import com.selsarex.ttfly.viewmodel.state.LoginViewModel
import me.hgj.jetpackmvvm.navigation.NavHostFragment

class LoginActivity : BaseActivity<LoginViewModel, ActivityLoginBinding>() {

    /**
     * Time of the last back press at the start screen. Starting at 0 makes the first press always
     * show the toast.
     */
    private var backPressedTime: Long = 0

    override fun getLayoutId(): Int = R.layout.activity_login

    override fun initView(savedInstanceState: Bundle?) {
        onBackPressedDispatcher.addCallback(this, object :
            OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val navController = Navigation.findNavController(this@LoginActivity, R.id.container)
                val curDestId = navController.currentDestination?.id
                // The root screen depends on the intent action, matching the start destination
                // chosen below, so back only exits from that root.
                if ("com.wanlcc.jiasujingl.LoginActivity.DoRegister" == intent?.action) {
                    if (curDestId != null && curDestId != R.id.registerFragment) {
                        navController.navigateUp()
                    } else {
                        // If the previous press was at 1000 ms, a press at 2500 ms finishes the
                        // activity. A press at 3500 ms shows the toast again and resets the time.
                        if (System.currentTimeMillis() - backPressedTime > 2000) {
                            ToastUtils.showShort("再按一次退出程序")
                            backPressedTime = System.currentTimeMillis()
                        } else {
                            finish()
                        }
                    }
                } else {
                    if (curDestId != null && curDestId != R.id.loginFragment) {
                        navController.navigateUp()
                    } else {
                        if (System.currentTimeMillis() - backPressedTime > 2000) {
                            ToastUtils.showShort("再按一次退出程序")
                            backPressedTime = System.currentTimeMillis()
                        } else {
                            finish()
                        }
                    }
                }
            }
        })
        val host: NavHostFragment? =
            supportFragmentManager.findFragmentById(R.id.container) as NavHostFragment?
        host?.run {
            navController?.apply {
                // The graph is inflated by hand so its start destination can be set before it is
                // assigned to the controller.
                navInflater.inflate(R.navigation.nav_login_graph).apply {
                    startDestination = if ("com.wanlcc.jiasujingl.LoginActivity.DoRegister" == intent?.action) {
                        R.id.registerFragment
                    } else {
                        R.id.loginFragment
                    }
                    // Assigning the graph makes the controller show the chosen start destination.
                    graph = this
                }
            }
        }
    }


}
