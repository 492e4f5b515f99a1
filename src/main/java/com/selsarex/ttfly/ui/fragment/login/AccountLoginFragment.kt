/*
 * Runs the phone-and-password login screen. It fills the fields from SettingsCache, checks the
 * input when login is clicked, and asks RequestLoginViewModel to log in. The result comes back
 * through loginData, which createObserver watches, and onLoginState either saves the user and
 * credentials and opens MainActivity, or shows an error dialog. Other buttons go to the register,
 * reset-password or web screens. Most field lookups use view!!, so these methods must run only
 * while the fragment's view exists.
 */
package com.selsarex.ttfly.ui.fragment.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.ToastUtils
import com.gyf.immersionbar.ImmersionBar
import com.selsarex.ttfly.R
import com.selsarex.ttfly.XApplication
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.ext.hideSoftKeyboard
import com.selsarex.ttfly.app.ext.showMessageSingleBtn
import com.selsarex.ttfly.app.view.PasswordEditText
import com.selsarex.ttfly.util.EmulatorDetector
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.data.bean.UserInfo
import com.selsarex.ttfly.databinding.FragmentLoginBinding
import com.selsarex.ttfly.ui.activity.MainActivity
import com.selsarex.ttfly.viewmodel.request.RequestLoginViewModel
import me.hgj.jetpackmvvm.state.ResultState
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.navigateAction
import me.hgj.jetpackmvvm.ext.view.clickNoRepeat
import me.hgj.jetpackmvvm.ext.parseState

class AccountLoginFragment : BaseFragment<RequestLoginViewModel, FragmentLoginBinding>() {
    /**
     * Scoped to this fragment instance, so loginData can still hold an earlier result when the
     * view is recreated.
     */
    private val viewModel by viewModels<RequestLoginViewModel>()

    override fun getLayoutId() = R.layout.fragment_login

    override fun initView(savedInstanceState: Bundle?) {
        ImmersionBar.with(this).titleBar(view?.findViewById<View>(R.id.fl_top)).init()
        fillSavedAccount()

        // Click listeners of the login screen
        view!!.findViewById<View>(R.id.buttonLogin).clickNoRepeat {
            hideSoftKeyboard(activity)
            // Validation runs before any request, so invalid input shows only a toast and never
            // reaches the view model.
            if (!isInputValid()) return@clickNoRepeat
            startLogin()
        }
        view!!.findViewById<View>(R.id.textRegister).clickNoRepeat {
            hideSoftKeyboard(activity)
            nav().navigateAction(R.id.registerFragment)
        }
        view!!.findViewById<View>(R.id.textForgotPassword).clickNoRepeat {
            hideSoftKeyboard(activity)
            nav().navigateAction(R.id.resetPasswordFragment)
        }
        view!!.findViewById<View>(R.id.tv_website).clickNoRepeat {
            nav().navigateAction(
                R.id.action_go_webFragment,
                Bundle().apply {
                    putString("webTitle", "星帆")
                    // When baseInfo is not loaded yet, an empty URL is passed instead of null.
                    putString("webUrl", SettingsCache.baseInfo?.purchase ?: "")
                }
            )
        }
    }

    override fun createObserver() {
        super.createObserver()
        // A recreated view gets a new observer, which skips the result an earlier view handled
        val handled = viewModel.loginData.value
        viewModel.loginData.observe(viewLifecycleOwner, Observer { resultState ->
            if (resultState !== handled) onLoginState(resultState)
        })
    }

    // Hands the login result to the success and error handlers
    private fun onLoginState(resultState: ResultState<UserInfo>) {
        parseState(
            resultState,
            { user ->
                SettingsCache.login = true
                SettingsCache.user = user
                SettingsCache.setUserName(user.username)
                // The password is read from the field when the result arrives, not when the
                // request was sent.
                SettingsCache.setPassword(view!!.findViewById<PasswordEditText>(R.id.textPassword).getEditTextVaule().trim())
                appViewModel.userInfo.value = user
                // MainActivity is started before this activity finishes. The fade transition is
                // set after finish so it applies to this exit.
                activity?.let {
                    startActivity(Intent(it, MainActivity::class.java))
                    it.finish()
                    it.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                }
            },
            { error ->
                when (error.errCode) {
                    -8 -> showMessageSingleBtn(message = "手机号或密码错误")
                    else -> showMessageSingleBtn(message = error.errorMsg)
                }
            }
        )
    }

    /**
     * The checks run in order and stop at the first failure, so only one toast shows. A 10-digit
     * phone fails the length test before the regex runs. A password of "   " trims to empty and
     * fails the second check. "abc12" has length 5 and fails the third.
     */
    private fun isInputValid(): Boolean {
        val phone = view!!.findViewById<PasswordEditText>(R.id.textAccountName).getEditTextVaule().trim()
        if (!(phone.length == 11 && RegexUtils.isMobileExact(phone))) {
            ToastUtils.showShort(getString(R.string.login_phone_tip))
            return false
        }
        val password = view!!.findViewById<PasswordEditText>(R.id.textPassword).getEditTextVaule().trim()
        if (password.isEmpty()) {
            ToastUtils.showShort(getString(R.string.login_pwd_hint))
            return false
        }
        if (password.length < 6) {
            ToastUtils.showShort(getString(R.string.login_pwd_tip))
            return false
        }
        return true
    }

    private fun startLogin() {
        val phone = view!!.findViewById<PasswordEditText>(R.id.textAccountName).getEditTextVaule().trim()
        val password = view!!.findViewById<PasswordEditText>(R.id.textPassword).getEditTextVaule().trim()
        // The fields are read again here because isInputValid returns only a flag, not the values.
        viewModel.loginAndGetUserInfo(EmulatorDetector.getDeviceId(XApplication.instance.applicationContext), phone, password, true)
    }

    private fun fillSavedAccount() {
        val titleText = view!!.findViewById<TextView>(R.id.textTitleLogin)
        titleText.text = String.format(getString(R.string.title_login), getString(R.string.app_name))
        val savedPhone = SettingsCache.userName
        val savedPassword = SettingsCache.password
        // Saved values are written only when non-empty, so a first-time user sees the empty fields
        // as laid out.
        if (savedPhone.isNotEmpty()) {
            view!!.findViewById<PasswordEditText>(R.id.textAccountName).setEditText(savedPhone)
        }
        if (savedPassword.isNotEmpty()) {
            view!!.findViewById<PasswordEditText>(R.id.textPassword).setEditText(savedPassword)
        }
    }

    override fun lazyLoadData() {}

    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .keyboardEnable(true)
            .titleBar(view?.findViewById<View>(R.id.fl_top))
            .init()
    }
}
