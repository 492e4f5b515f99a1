/*
 * Drives a password reset screen for a phone account. The user enters a phone number and a
 * captcha, then taps the countdown label to request an SMS code through the SMS view model. After
 * that the user enters a password and the code and taps reset, which goes through the password
 * view model. Each request's result comes back through the LiveData observed in createObserver: a
 * sent code starts the countdown from 60, a changed password leaves the screen, and any failure
 * shows its error message in a one-button dialog. Input is validated before each request, and a
 * failed check stops the request with a toast.
 */
package com.selsarex.ttfly.ui.fragment.login

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.createViewModelLazy
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.gyf.immersionbar.ImmersionBar
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.ext.hideSoftKeyboard
import com.selsarex.ttfly.app.ext.showMessageSingleBtn
import com.selsarex.ttfly.app.view.CountDownTextView
import com.selsarex.ttfly.app.view.PasswordEditText
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.databinding.FragmentRegisterBinding
import com.selsarex.ttfly.viewmodel.request.RequestPasswordViewModel
import com.selsarex.ttfly.viewmodel.request.RequestSendSmsViewModel
import me.hgj.jetpackmvvm.base.appContext
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.view.clickNoRepeat
import java.util.concurrent.TimeUnit

class AccountPasswordFragment : BaseFragment<RequestPasswordViewModel, FragmentRegisterBinding>() {

    /**
     * Scoped to this fragment's own viewModelStore, so the view model and its last result outlive
     * the view being destroyed and rebuilt. The handled-result check in createObserver relies on
     * this. It is resolved through smsViewModel on first access.
     */
    private val smsViewModelLazy = createViewModelLazy(
        RequestSendSmsViewModel::class,
        { viewModelStore }
    )

    /**
     * Same scoping as the SMS view model; it is read through passwordViewModel.
     */
    private val passwordViewModelLazy = createViewModelLazy(
        RequestPasswordViewModel::class,
        { viewModelStore }
    )

    /**
     * Makes the status bar transparent with light icons and pads fl_top below it. keyboardEnable
     * lets the content move up when the soft keyboard opens.
     */
    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .keyboardEnable(true)
            .titleBar(view?.findViewById<View>(com.selsarex.ttfly.R.id.fl_top))
            .init()
    }

    override fun initView(savedInstanceState: Bundle?) {
        ImmersionBar.with(this)
            .titleBar(view?.findViewById<View>(com.selsarex.ttfly.R.id.imageBack))
            .init()

        val args = arguments
        if (args != null) {
            // If arguments exist but have no title key, the reset password string is used. If
            // there are no arguments at all, the layout's own title text stays.
            val title = args.getString(
                "title",
                getString(com.selsarex.ttfly.R.string.title_reset_password)
            )
            requireView().findViewById<TextView>(com.selsarex.ttfly.R.id.textTitle).text = title
        }

        requireView().findViewById<ImageView>(com.selsarex.ttfly.R.id.imageBack).setOnClickListener {
            nav().navigateUp()
        }

        // The countdown label doubles as the send-code button. Its timer is started only from
        // handleSmsResult after a successful send, cancelled in onDestroyView and resumed in
        // onResume.
        requireView().findViewById<CountDownTextView>(
            com.selsarex.ttfly.R.id.tv_countGetCode
        )
            .setIdleText(getString(com.selsarex.ttfly.R.string.register_send_code))
            .setTimeFormat("", "s")
            .setEnableClick(false)
            .setAutoStart(false)
            .setTimeUnit(TimeUnit.SECONDS)
            .setOnClickListener {
                onSendCodeClicked(it)
            }

        requireView().findViewById<View>(com.selsarex.ttfly.R.id.layoutRefreshCaptcha).clickNoRepeat {
            // The image replaces the hint, which shows when there was no captcha address at first
            requireView().findViewById<ImageView>(com.selsarex.ttfly.R.id.imageCaptcha).visibility = View.VISIBLE
            requireView().findViewById<TextView>(com.selsarex.ttfly.R.id.textRefreshCaptcha).visibility = View.INVISIBLE
            // The timestamp query makes each refresh a new URL, so Glide fetches a fresh image
            // instead of reusing its cached one. Unlike the first load below, this path has no
            // http check and no error image.
            Glide.with(appContext)
                .load("${SettingsCache.baseInfo?.img_verify_code}?t=${System.currentTimeMillis()}")
                .into(requireView().findViewById<ImageView>(com.selsarex.ttfly.R.id.imageCaptcha))
        }

        // The captcha image is only loaded when its address is a web URL; otherwise the refresh hint is shown.
        val captchaUrl = "${SettingsCache.baseInfo?.img_verify_code}?t=${System.currentTimeMillis()}"
        // If baseInfo is null, the template yields "null?t=" plus the time. That string fails this
        // check, so the refresh hint stays visible instead of the image.
        if (captchaUrl.startsWith("http")) {
            requireView().findViewById<ImageView>(com.selsarex.ttfly.R.id.imageCaptcha).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(com.selsarex.ttfly.R.id.textRefreshCaptcha).visibility =
                View.INVISIBLE
            Glide.with(appContext)
                .load(captchaUrl)
                .error(com.selsarex.ttfly.R.drawable.icon_net_error)
                .into(requireView().findViewById<ImageView>(com.selsarex.ttfly.R.id.imageCaptcha))
        } else {
            requireView().findViewById<ImageView>(com.selsarex.ttfly.R.id.imageCaptcha).visibility =
                View.INVISIBLE
            requireView().findViewById<TextView>(com.selsarex.ttfly.R.id.textRefreshCaptcha).visibility =
                View.VISIBLE
        }

        requireView().findViewById<View>(com.selsarex.ttfly.R.id.buttonResetPassword)
            .clickNoRepeat {
                submitPasswordReset()
            }
    }

    override fun createObserver() {
        super.createObserver()
        // A recreated view gets new observers, which skip the results an earlier view handled
        val handledSms = smsViewModel.smsResultLiveData.value
        val handledChange = passwordViewModel.modifyResult.value
        // The comparison is by identity. Only a result object other than the one present at
        // observe time reaches the handler, even if it is equal in content.
        smsViewModel.smsResultLiveData.observe(viewLifecycleOwner) { if (it !== handledSms) handleSmsResult(it) }
        passwordViewModel.modifyResult.observe(viewLifecycleOwner) { if (it !== handledChange) handleChangePasswordResult(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels the countdown together with the view; onResume resumes it on the next return.
        requireView().findViewById<CountDownTextView>(
            com.selsarex.ttfly.R.id.tv_countGetCode
        ).cancel()
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<CountDownTextView>(
            com.selsarex.ttfly.R.id.tv_countGetCode
        ).resume()
    }

    override fun initData() {}

    /**
     * Only the phone format and a non-empty captcha are checked here. sendSms gets the phone and
     * the captcha text as typed, and its result arrives in handleSmsResult.
     */
    private fun onSendCodeClicked(view: View) {
        if (!validateCaptcha()) {
            return
        }
        smsViewModel.sendSms(
            requireView().findViewById<PasswordEditText>(com.selsarex.ttfly.R.id.textAccount)
                .getEditTextVaule(),
            requireView().findViewById<PasswordEditText>(
                com.selsarex.ttfly.R.id.textCaptcha
            ).getEditTextVaule()
        )
    }

    private fun handleSmsResult(apiResult: com.selsarex.ttfly.network.state.ApiResult) {
        if (apiResult.isSuccess) {
            ToastUtils.showShort(getString(com.selsarex.ttfly.R.string.register_send_success))
            // The label counts down from 60 in the seconds unit set in initView.
            requireView().findViewById<CountDownTextView>(
                com.selsarex.ttfly.R.id.tv_countGetCode
            )
                .start(60)
        } else {
            this.showMessageSingleBtn(apiResult.errorMsg)
        }
    }

    private fun handleChangePasswordResult(result: com.selsarex.ttfly.network.state.ApiResult) {
        if (result.isSuccess) {
            ToastUtils.showLong(getString(com.selsarex.ttfly.R.string.register_modify_success))
            // The screen is left only on success. On failure the user stays on the screen with the
            // inputs kept and can correct them.
            this.nav().navigateUp()
        } else {
            showMessageSingleBtn(result.errorMsg)
        }
    }

    override fun getLayoutId(): Int = com.selsarex.ttfly.R.layout.fragment_reset_password

    private val smsViewModel by smsViewModelLazy

    private val passwordViewModel by passwordViewModelLazy

    /**
     * Checks run in order and only the first failure is reported. The phone must be 11 characters
     * and pass isMobileExact; the password must be 6 to 20 characters and differ from the phone; the code
     * must be at least 4 characters. For example, a 5-character password reports the
     * minimum-length tip even if the code is empty.
     */
    private fun validateInput(mobile: String, password: String, code: String): Boolean {
        when {
            mobile.length != 11 || !RegexUtils.isMobileExact(mobile) -> {
                ToastUtils.showShort(getString(com.selsarex.ttfly.R.string.login_phone_tip))
                return false
            }

            password.length < 6 -> {
                ToastUtils.showShort(getString(com.selsarex.ttfly.R.string.login_pwd_tip))
                return false
            }

            // This check is reached only with a password of at least 6 characters. An 11-character
            // password equal to the phone passes both length checks, so this check is what rejects
            // it.
            password == mobile -> {
                ToastUtils.showShort(getString(com.selsarex.ttfly.R.string.register_pwd_tip))
                return false
            }

            password.length > 20 -> {
                ToastUtils.showShort(getString(com.selsarex.ttfly.R.string.login_pwd_tip_max))

                return false
            }

            // Any code that fails the first condition also fails the second, since an empty code
            // is shorter than 4. For example, a 3-digit code shows the register_code tip.
            code.isEmpty() || code.length < 4 -> {
                ToastUtils.showShort(getString(com.selsarex.ttfly.R.string.register_code))

                return false
            }
        }
        return true
    }

    private fun validateCaptcha(): Boolean {
        val account =
            requireView().findViewById<PasswordEditText>(com.selsarex.ttfly.R.id.textAccount)
                .getEditTextVaule()
        // Same phone rule as validateInput. It runs before the captcha check, so an invalid phone
        // is reported first even when the captcha is empty.
        if (account.length != 11 || !RegexUtils.isMobileExact(account)) {
            ToastUtils.showShort(getString(com.selsarex.ttfly.R.string.login_phone_tip))
            return false
        }
        if (requireView().findViewById<PasswordEditText>(com.selsarex.ttfly.R.id.textCaptcha)
                .getEditTextVaule()
                .isEmpty()
        ) {
            ToastUtils.showShort(getString(com.selsarex.ttfly.R.string.prompt_enter_captcha))
            return false
        }
        return true
    }

    private fun submitPasswordReset() {
        // The keyboard is hidden before validation, so a failing check's toast appears with the
        // keyboard already closed.
        hideSoftKeyboard(activity)
        val account = requireView().findViewById<PasswordEditText>(
            com.selsarex.ttfly.R.id.textAccount
        ).getEditTextVaule()
        val password = requireView().findViewById<PasswordEditText>(
            com.selsarex.ttfly.R.id.textPassword
        ).getEditTextVaule()
        val code = requireView().findViewById<PasswordEditText>(
            com.selsarex.ttfly.R.id.textVerificationCode
        ).getEditTextVaule()
        if (!validateInput(account, password, code)) return
        // The single password value fills both the second and third arguments of modifyPwd, since
        // only one password field is read. The result arrives through modifyResult and is handled
        // by handleChangePasswordResult.
        passwordViewModel.modifyPwd(account, password, password, code)
    }
}
