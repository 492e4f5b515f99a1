/*
 * Runs the account registration screen: it checks the phone number, image captcha, SMS code and
 * password on the device, asks smsViewModel for an SMS code and asks registerViewModel to register
 * and log in. Results come back through LiveData observed in createObserver. An SMS success starts
 * the countdown on tv_countGetCode, and a register success fills SettingsCache and appViewModel
 * and then opens MainActivity. SettingsCache.baseInfo supplies the captcha image address and the
 * two clause URLs that the agreement sentence links to. The user must send an SMS code with a
 * valid phone and captcha before registering, because registration needs that code.
 */
package com.selsarex.ttfly.ui.fragment.login

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.NoCopySpan
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.View
import androidx.fragment.app.viewModels
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.gyf.immersionbar.ImmersionBar
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.dialog.MessagePopup
import com.selsarex.ttfly.app.ext.hideSoftKeyboard
import com.selsarex.ttfly.app.ext.showMessageSingleBtn
import com.selsarex.ttfly.data.bean.UserInfo
import com.selsarex.ttfly.databinding.FragmentRegisterBinding
import com.selsarex.ttfly.network.state.ApiResult
import com.selsarex.ttfly.ui.activity.MainActivity
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.viewmodel.request.RequestSendSmsViewModel
import com.selsarex.ttfly.viewmodel.state.AccountRegisterViewModel
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.fragment_register.*
import me.hgj.jetpackmvvm.base.appContext
import me.hgj.jetpackmvvm.ext.navController
import me.hgj.jetpackmvvm.ext.navigateTo
import me.hgj.jetpackmvvm.ext.parseState
import me.hgj.jetpackmvvm.ext.view.clickWithDelay
import me.hgj.jetpackmvvm.state.ResultState

class AccountRegisterFragment:BaseFragment<AccountRegisterViewModel, FragmentRegisterBinding>() {

    /**
     * Both view models come from viewModels(), so they belong to the fragment and not to its view;
     * their last results outlive a recreated view, which createObserver accounts for.
     */
    private val registerViewModel by viewModels<AccountRegisterViewModel>()

    private val smsViewModel by viewModels<RequestSendSmsViewModel>()
    /**
     * Kept in a field so the popup's own button lambdas can dismiss it; each tap on the help
     * button builds a new popup and replaces it.
     */
    private var messagePopup: MessagePopup? = null
    override fun getLayoutId(): Int = R.layout.fragment_register

    /**
     * Makes the status bar transparent with light icons, lets the layout adjust for the keyboard
     * and pads fl_top below the status bar.
     */
    override fun initImmersionBar() {
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(false)
                .keyboardEnable(true)
                .titleBar(fl_top)
                .init()
    }

    override fun createObserver() {
        super.createObserver()
        // A recreated view gets new observers, which skip the results an earlier view handled
        val handledSms = smsViewModel.smsResultLiveData.value
        val handledRegister = registerViewModel.registerResult.value
        // The check is by identity (!==), so a newly posted result is handled even when it equals
        // the old one.
        smsViewModel.smsResultLiveData.observe(viewLifecycleOwner) { if (it !== handledSms) onSendSmsResult(it) }
        registerViewModel.registerResult.observe(viewLifecycleOwner) { if (it !== handledRegister) onRegisterResult(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the countdown belonging to the view that is going away.
        tv_countGetCode.cancel()
    }

    override fun onResume() {
        super.onResume()
        // Calls resume on the countdown each time the fragment comes back to the foreground.
        tv_countGetCode.resume()
    }

    override fun initView(savedInstanceState: Bundle?) {
        ImmersionBar.with(this)
                .titleBar(fl_top)
                .init()

        initHeaderAndCaptcha()

        buttonRegister
                .clickWithDelay {
                    onRegisterClick()
                }

        buttonHaveAccount.setOnClickListener { onHaveAccountClick(it) }

        // Auto start is off, so a click only calls onSendCodeClick; the countdown starts later
        // from onSendSmsResult, and only when the send succeeds.
        tv_countGetCode.setIdleText(getString(R.string.register_send_code))
                .setTimeFormat("", "s")//倒计时文字
                .setEnableClick(true)
                .setAutoStart(false)
                .setShowUnit(false)
                .setTimeUnit(TimeUnit.SECONDS)//以秒计时
                .setOnClickListener { onSendCodeClick(it) }

        buttonCannotReceiveVerificationCode.clickWithDelay {
            // Both buttons just dismiss the popup; neither one triggers any other action.
            messagePopup = MessagePopup.Builder(activity)
                    .setTitle(getString(R.string.prompt_title_cannot_receive_code))
                    .setContent(
                            getString(R.string.prompt_message_cannot_receive_code))
                    .setPositiveButton(resources.getText(R.string.btn_ok).toString()
                    ) { messagePopup?.dismiss() }
                    .setNegativeButton(resources.getText(R.string.btn_cancel).toString())
                    { messagePopup?.dismiss() }
                    .create(3)
            messagePopup?.showPopupWindow()
        }

        layoutRefreshCaptcha.clickWithDelay {
            // After a 500 ms delay the address is built again with the current time in the t
            // parameter, so each refresh asks Glide for a new URL and not one it has already
            // loaded.
            layoutRefreshCaptcha.postDelayed({
                val imgPath = SettingsCache.baseInfo?.img_verify_code + "?t=" + System.currentTimeMillis()
                // The image replaces the hint, which shows when there was no captcha address at first
                imageCaptcha.visibility = View.VISIBLE
                textRefreshCaptcha.visibility = View.INVISIBLE
                Glide.with(appContext).load(imgPath).into(imageCaptcha)
            }, 500)
        }
    }

    private fun initHeaderAndCaptcha() {
        content@ run {
            textTitleRegister.text = String.format(getString(R.string.title_register),
                    getString(R.string.app_name))

            // The ClickableSpans from getClickableHtml only get taps because LinkMovementMethod is
            // set; the transparent highlight hides the colour shown behind a tapped link.
            textPrivacyUrlAndTerms.text = getClickableHtml(String.format(getString(R.string.text_submitting_agree),
                    getString(R.string.app_name)))
            textPrivacyUrlAndTerms.highlightColor = Color.TRANSPARENT
            // onPrivacyLongClick returns true, so every long press on this text is marked as
            // handled.
            textPrivacyUrlAndTerms.setOnLongClickListener { onPrivacyLongClick(it) }
            textPrivacyUrlAndTerms.movementMethod = LinkMovementMethod.getInstance()

            // If baseInfo is null, the string template gives "null?t=1700…", which does not start
            // with "http", so the refresh hint is shown in place of the image.
            val imgPath = SettingsCache.baseInfo?.img_verify_code + "?t=" + System.currentTimeMillis()
            if (imgPath.startsWith("http")) {
                imageCaptcha.visibility = View.VISIBLE
                textRefreshCaptcha.visibility = View.INVISIBLE
                Glide.with(appContext).load(imgPath).into(imageCaptcha)
            } else {
                imageCaptcha.visibility = View.INVISIBLE
                textRefreshCaptcha.visibility = View.VISIBLE
            }
        }
    }

    private fun onPrivacyLongClick(view: View): Boolean {
        return true
    }

    private fun onHaveAccountClick(view: View) {
        // Moves to the login screen inside the same navigation graph.
        navController().navigateTo(R.id.loginFragment)
    }

    private fun onSendCodeClick(view: View) {
        // The SMS request goes out only after the phone and captcha checks pass, and it sends the
        // typed captcha along with the number.
        if (isAccountAndCaptchaValid()) {
            smsViewModel.sendSms(textAccount.getEditTextVaule(), textCaptcha.getEditTextVaule())
        }
    }

    private fun isAccountAndCaptchaValid(): Boolean {
        val mobile = textAccount.getEditTextVaule()
        val imageCode: String = textCaptcha.getEditTextVaule()
        // The phone number must be exactly 11 characters and also pass isMobileExact; otherwise the phone
        // hint is shown.
        return if (mobile.length != 11 || !RegexUtils.isMobileExact(mobile)) {
            ToastUtils.showShort(getString(R.string.login_phone_tip))
            false
        } else if (imageCode.isEmpty()) {
            ToastUtils.showShort(getString(R.string.prompt_enter_captcha))
            false
        } else {
            true
        }
    }

    /**
     * The rules are checked in order and only the first failure shows its toast. For example, with
     * a valid 11-digit phone and the 5-character password "abcde" it stops at login_pwd_tip. A
     * password of 6 to 20 characters that is not equal to the phone passes, and the SMS code needs
     * at least 4 characters.
     */
    private fun isRegisterInputValid(mobile: String, password: String, smsCode: String): Boolean {
        return if (mobile.length != 11 || !RegexUtils.isMobileExact(mobile)) {
            ToastUtils.showShort(getString(R.string.login_phone_tip))
            false
        } else if (password.length < 6) {
            ToastUtils.showShort(getString(R.string.login_pwd_tip))
            false
        } else if (password.length > 20) {
            ToastUtils.showShort(getString(R.string.login_pwd_tip_max))
            false
        } else if (password == mobile) {
            ToastUtils.showShort(getString(R.string.register_pwd_tip))
            false
        } else if (smsCode.isEmpty() || smsCode.length < 4) {
            ToastUtils.showShort(getString(R.string.register_code))
            false
        } else {
            true
        }
    }

    private fun onSendSmsResult(result: ApiResult) {
        if (result.isSuccess) {
            ToastUtils.showShort(getString(R.string.register_send_success))
            // Starts the countdown at 60; the unit is seconds, as set in initView.
            tv_countGetCode.start(60)
        } else {
            // On failure the server's message is shown in a single-button dialog, and the
            // countdown stays idle so the user can try again.
            showMessageSingleBtn(result.errorMsg)
        }
    }

    private fun onRegisterClick() {
        // The keyboard is hidden first, so any toast or dialog that follows is not covered.
        hideSoftKeyboard(activity)
        val mobile = textAccount.getEditTextVaule()
        val smsCode = textVerificationCode.getEditTextVaule()
        val password = textPassword.getEditTextVaule()

        if (isRegisterInputValid(mobile, password, smsCode)) {
            // The same password value is passed for two of the arguments, and an empty string is
            // passed as the last one.
            registerViewModel.registerAndLogin(mobile, password, password, smsCode,
                    "")
        }
    }

    private fun onRegisterResult(resultState: ResultState<UserInfo>) {
        // parseState sends a success to the first lambda with the UserInfo and a failure to the
        // second with the error.
        parseState(resultState, {
            SettingsCache.registered = true
            SettingsCache.login = true
            SettingsCache.user = it
            SettingsCache.setUserName(it.username)
            // The saved password is read from the field when the result arrives, not taken from
            // the value sent with the request.
            SettingsCache.setPassword(textPassword.getEditTextVaule())
            appViewModel.userInfo.value = it
            ToastUtils.showShort(getString(R.string.register_success))

            activity?.apply {
                // The new activity starts before this one finishes, and the fade pair set
                // afterwards replaces the default transition.
                this@AccountRegisterFragment.startActivity(Intent(this,MainActivity::class.java))
                this.finish()
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }, {
            LogUtils.d("------注册--------it.errCode = ${it.errCode}")
            // Error code -17 shows the local register_failed text; every other code shows the
            // server's errorMsg.
            if (it.errCode == -17) {
                showMessageSingleBtn(getString(R.string.register_failed))
            } else {
                showMessageSingleBtn(it.errorMsg)
            }
        })
    }

    /**
     * Formats the agreement sentence so that the privacy phrase and the agreement phrase each
     * become a blue tappable link with no underline. Every other part of the sentence stays plain
     * text.
     */
    private fun getClickableHtml(content: String): SpannableStringBuilder {
        val spannableString = SpannableStringBuilder()
        spannableString.append(content)
        //链接文字颜色，不带下划线
        val underlineSpan1 = object : UnderlineSpan() {
            override fun updateDrawState(ds: TextPaint) {
                // Replacing the paint colour here overrides the link colour that ClickableSpan
                // would otherwise apply.
                ds.color = Color.parseColor("#4580ff")
                ds.isUnderlineText = false
            }
        }

        //链接文字颜色，不带下划线
        val underlineSpan2 = object : UnderlineSpan() {
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#4580ff")
                ds.isUnderlineText = false
            }
        }

        val privacyText = getString(R.string.text_privacy)
        // Span bounds come from the last occurrence of each link phrase in the formatted sentence.
        // privacyEnd and agreementEnd are exclusive ends, so a 4-character phrase found at index 10
        // covers 10 until 14.
        val privacyStart = content.lastIndexOf(privacyText)
        // Both phrases must appear in content: if one is missing, lastIndexOf gives -1 and setSpan
        // throws on the negative start.
        val privacyEnd = content.lastIndexOf(privacyText) + privacyText.length

        val agreementText = getString(R.string.text_agreement)
        val agreementStart = content.lastIndexOf(agreementText)
        val agreementEnd = content.lastIndexOf(agreementText) + agreementText.length


        // Tapping the privacy phrase opens action_global_termsFragment with the privacy title and
        // privacy_clause, or an empty URL when baseInfo is null.
        val urlSpan1 = object : ClickableSpan(), NoCopySpan {
            override fun onClick(widget: View) {
                navController().navigateTo(R.id.action_global_termsFragment, Bundle().apply {
                    putString("webTitle", getString(R.string.register_privacy_title))
                    putString("webUrl", SettingsCache.baseInfo?.privacy_clause ?: "")
                })
            }
        }

        // The services link is attached over the agreement phrase range (agreementStart until
        // agreementEnd).
        spannableString.setSpan(
                object : ClickableSpan(), NoCopySpan {
                    override fun onClick(widget: View) {
                        // Tapping this span opens action_global_privacyFragment with the terms
                        // title and the services_clause URL.
                        navController().navigateTo(R.id.action_global_privacyFragment, Bundle().apply {
                            putString("webTitle", getString(R.string.text_terms_of_agreement))
                            putString("webUrl", SettingsCache.baseInfo?.services_clause ?: "")
                        })
                    }
                },
                agreementStart, agreementEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )

        // SPAN_EXCLUSIVE_INCLUSIVE makes text inserted at a span's end join the span, while text
        // inserted at its start stays outside it.
        spannableString.setSpan(
                urlSpan1, privacyStart, privacyEnd,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )

        // The colour spans cover the same ranges as the click spans, so the whole tappable area is
        // drawn in the link colour.
        spannableString.setSpan(
                underlineSpan2, agreementStart, agreementEnd,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )

        spannableString.setSpan(
                underlineSpan1, privacyStart, privacyEnd,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )

        return spannableString
    }

    /**
     * Left empty, so this screen loads nothing lazily; its data is requested only through the
     * button taps.
     */
    override fun lazyLoadData() {
    }
}
