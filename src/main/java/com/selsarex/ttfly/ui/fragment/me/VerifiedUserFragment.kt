/*
 * Runs the real-name check for the user: it reads a name and ID number, asks
 * RequestVerifyViewModel for a certify id, then either launches the Alipay verify SDK or shows a
 * QR code of the returned URL. On click, bizCode is taken from the SDK before getCertifyId is
 * called, because startVerify reads it when certifyInfoLiveData delivers the response. startVerify
 * stores certifyId, and the final status arrives through certifyStatusLiveData. It is queried at
 * once, from the QR dialog, or later in onResume when needQuery was set. Users already certified
 * get the form filled and locked by showVerifiedState.
 */
package com.selsarex.ttfly.ui.fragment.me

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.viewModels
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.lifecycle.lifecycleOwner
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.android.verify.sdk.ServiceFactory
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.gyf.immersionbar.ImmersionBar
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.ext.initClose
import com.selsarex.ttfly.app.ext.showMessageSingleBtn
import com.selsarex.ttfly.util.IdCardUtils
import com.selsarex.ttfly.util.MembershipChecker
import com.selsarex.ttfly.util.PowerHelper
import com.selsarex.ttfly.util.QrCodeUtils
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.data.bean.VerifyInfoResponse
import com.selsarex.ttfly.data.event.VerifiedEvent
import com.selsarex.ttfly.databinding.FragmentAlipayVerifyBinding
import com.selsarex.ttfly.viewmodel.request.RequestVerifyViewModel
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.navigateAction
import me.hgj.jetpackmvvm.ext.parseState
import me.hgj.jetpackmvvm.ext.view.clickNoRepeat
import me.hgj.jetpackmvvm.network.AppException

class VerifiedUserFragment :
    BaseFragment<RequestVerifyViewModel, FragmentAlipayVerifyBinding>() {

    /**
     * Every request and observer in this fragment goes through this instance, not through another
     * view model.
     */
    private val requestVerifyViewModel: RequestVerifyViewModel by viewModels()
    /**
     * Set by the name watcher and read only by updateButtonStyle, so it changes the button's look
     * and never blocks a click.
     */
    private var nameFilled = false
    /**
     * Recomputed on each edit of the ID field, and like nameFilled it only drives the button
     * styling.
     */
    private var cardValid = false
    /**
     * Set when the SDK callback returns "9001" and consumed once by onResume, which then queries
     * the status.
     */
    private var needQuery = false
    /**
     * Filled on the verify click before getCertifyId, so it already holds the SDK value when
     * startVerify builds its params.
     */
    private var bizCode: String = ""
    /**
     * Stored in startVerify so that onResume can query the status of the same certification later.
     */
    private var certifyId: String = ""

    /**
     * Checks trimmed name, then trimmed card number, then card format. The first failure shows its
     * toast and returns false, so a name of "   " stops at the name message.
     */
    private fun isInputValid(): Boolean {
        // Validate real name and ID number format
    val name = requireView().findViewById<EditText>(R.id.ed_userName).text.toString().trim()
        if (name.isEmpty()) {
            ToastUtils.showShort("请输入您的真实姓名")
            return false
        }

    val cardNo = requireView().findViewById<EditText>(R.id.ed_cardNo).text.toString().trim()
        if (cardNo.isEmpty()) {
            ToastUtils.showShort("请输入您的身份证号码")
            return false
        }

        // The card watcher validates the untrimmed Editable while this check uses trimmed text.
        // Surrounding spaces can leave the button grey even though the click passes.
        if (!IdCardUtils.isValid(cardNo)) {
            ToastUtils.showShort("身份证号码格式错误")
            return false
        }
        return true
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .keyboardEnable(true)
            .setOnKeyboardListener { isKeyboardVisible, _ ->
                // 键盘是否显示
                if (isKeyboardVisible) {
                    requireView().findViewById<LinearLayout>(R.id.ll_bottom_copyright).visibility = View.GONE
                } else {
                    requireView().findViewById<LinearLayout>(R.id.ll_bottom_copyright).visibility = View.VISIBLE
                }
            }
            .titleBar(view?.findViewById<View>(R.id.toolbar))
            .init()
    }

    override fun createObserver() {
        super.createObserver()
        // parseState sends a successful response to startVerify and an AppException to showError.
        requestVerifyViewModel.certifyInfoLiveData.observe(viewLifecycleOwner) {
            parseState(it, {
                startVerify(it)
            }, {
                showError(it)
            })
        }
        requestVerifyViewModel.certifyStatusLiveData.observe(viewLifecycleOwner) {
            if (it.isSuccess) {
                showMessageSingleBtn("恭喜您，人脸认证成功！")
                // Posts a success event on the shared appViewModel so that other screens watching
                // verifiedEvent can react.
                appViewModel.verifiedEvent.postValue(VerifiedEvent().apply { success = true })
            } else {
                showMessageSingleBtn(it.errorMsg)
            }
        }

        // Any non-null user info re-runs showVerifiedState, so a refreshed user who is now
        // certified gets the locked form.
        appViewModel.userInfo.observe(viewLifecycleOwner) {
            if (it != null) {
                showVerifiedState()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (needQuery) {
            // Cleared before the query so each return from the SDK triggers at most one status
            // request.
            needQuery = false
            requestVerifyViewModel.queryCertifyStatus(certifyId, true)
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        //返回
        requireView().findViewById<Toolbar>(R.id.toolbar).initClose(getString(R.string.mine_verified)) {
            nav().navigateUp()
        }
        //监听姓名输入框
    requireView().findViewById<EditText>(R.id.ed_userName).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                nameFilled = s.isNotEmpty()
                updateButtonStyle()
            }
        })
        //监听身份证输入框
    requireView().findViewById<EditText>(R.id.ed_cardNo).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Each edit re-runs the full format check on the current text.
                cardValid = IdCardUtils.isValid(s)
                updateButtonStyle()
            }
        })

        //开始认证
        requireView().findViewById<View>(R.id.btn_verify).clickNoRepeat {
            // Validation is repeated here because the button stays clickable even when it is
            // styled grey.
            if (isInputValid()) {
                val userName = requireView().findViewById<EditText>(R.id.ed_userName).text.toString().trim()
                val idCard = requireView().findViewById<EditText>(R.id.ed_cardNo).text.toString().trim()
                val iService = ServiceFactory.build()
                // Fetched from the SDK for the current activity and kept for startVerify.
                bizCode = iService.getBizCode(activity)
                requestVerifyViewModel.getCertifyId(userName, idCard, bizCode, true)
            }
        }

        //服务条款
        requireView().findViewById<View>(R.id.tv_term).clickNoRepeat {
            val bundle = Bundle()
            bundle.putString("webTitle", "服务条款")
            // Falls back to an empty URL when the cached base info is missing.
            bundle.putString("webUrl", SettingsCache.baseInfo?.services_clause ?: "")
            nav().navigateAction(R.id.action_to_webViewFragment, bundle)
        }

        //隐私条款
        requireView().findViewById<View>(R.id.tv_privacy).clickNoRepeat {
            val bundle = Bundle()
            bundle.putString("webTitle", getString(R.string.register_privacy_title))
            bundle.putString("webUrl", SettingsCache.baseInfo?.privacy_clause ?: "")
            nav().navigateAction(R.id.action_to_webViewFragment, bundle)
        }

        //设置版权
        val copyright = SettingsCache.baseInfo?.copyright ?: ""
        if (copyright.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.tv_copyRight).text = copyright
        }
        // Applied at start so a user who is already certified never sees the editable form.
        showVerifiedState()
    }

    /**
     * 显示已认证的表单内容
     */
    private fun showVerifiedState() {
        // Does nothing for users who are not certified. No path here re-enables the fields once
        // they are locked.
        if (MembershipChecker.isCertified()) {
            // 隐藏不需要显示的内容
            requireView().findViewById<ConstraintLayout>(R.id.cl_guide).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_num1_tip).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_num2_tip).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tip_title).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.btn_verify).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tip_content).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_verified_success).visibility = View.VISIBLE
            
            // 显示用户的真实信息
            requireView().findViewById<EditText>(R.id.ed_userName).setText(SettingsCache.user?.realname)
            requireView().findViewById<EditText>(R.id.ed_cardNo).setText(SettingsCache.user?.sfz)
            
            // 禁用输入框，防止修改
            requireView().findViewById<EditText>(R.id.ed_userName).isEnabled = false
            requireView().findViewById<EditText>(R.id.ed_cardNo).isEnabled = false
        }
    }

    private fun updateButtonStyle() {
        // The blue style needs both a non-empty name and a valid card. Otherwise every styled view
        // goes back to grey.
        if (nameFilled && cardValid) {
            requireView().findViewById<TextView>(R.id.btn_verify).setBackgroundResource(R.drawable.ripple_bg_2d76ff_5)
            requireView().findViewById<View>(R.id.v_line).setBackgroundResource(R.color.color_2D76FF)
            requireView().findViewById<TextView>(R.id.tv_num2).setBackgroundResource(R.drawable.shape_oval_2d76ff)
            requireView().findViewById<TextView>(R.id.tv_num2_tip).setTextColor(Color.parseColor("#2D76FF"))
        } else {
            requireView().findViewById<TextView>(R.id.btn_verify).setBackgroundResource(R.drawable.ripple_bg_gray_5)
            requireView().findViewById<View>(R.id.v_line).setBackgroundResource(R.color.color_404C7F)
            requireView().findViewById<TextView>(R.id.tv_num2).setBackgroundResource(R.drawable.shape_oval_cccccc)
            requireView().findViewById<TextView>(R.id.tv_num2_tip).setTextColor(Color.parseColor("#CCCCCC"))
        }
    }

    override fun lazyLoadData() {
    }

    /**
     * Packs bizCode, the URL and certify_id into the SDK params and remembers certify_id for later
     * status queries.
     */
    private fun startVerify(data: VerifyInfoResponse) {
        //启动验证
        val bizParams = JSONObject()
        bizParams["bizCode"] = bizCode
        bizParams["url"] = data.url
        certifyId = data.certify_id
        bizParams["certifyId"] = certifyId
        // With Alipay installed, the SDK is launched directly. Otherwise the URL is shown as a QR
        // code to scan.
        if (PowerHelper.isAlipayInstalled(context)) {
            val iService = ServiceFactory.build()
            iService.startService(activity, bizParams) {
                val resultStatus = it["resultStatus"] as String?
                LogUtils.d("---------------responseCode = " + resultStatus + JSON.toJSONString(it))
                //根据认证结果码处理
                when (resultStatus) {
                    "6001" -> {
                        showMessageSingleBtn("认证失败，请重新认证！")
                    }
                    "6002" -> {
                        showMessageSingleBtn("网络异常，认证失败！")
                    }
                    "9000" -> {
                        // Cleared so a later onResume does not send a second query for the same
                        // result.
                        needQuery = false

                        requestVerifyViewModel.queryCertifyStatus(data.certify_id, true)
                    }
                    //返回页面时再查询认证结果
                    "9001" -> {
                        // No query is made here. It runs when the fragment resumes and onResume
                        // sees this flag.
                        needQuery = true
                    }
                    else -> {
                        showMessageSingleBtn("系统异常，请重试！")
                    }
                }
            }
        } else {
            // Encodes the certification URL as a 400 by 400 QR bitmap for the dialog.
            val bitmap = QrCodeUtils.create(data.url, 400, 400)
            context?.apply {
                // Tied to this fragment's lifecycle. It cannot be cancelled by back or outside
                // touch, so only its two buttons close it.
                MaterialDialog(this).lifecycleOwner(this@VerifiedUserFragment).show {
                    customView(R.layout.dialog_qrcode, noVerticalPadding = true, dialogWrapContent = true)
                    maxWidth(R.dimen.dp_280)
                    cornerRadius(5f)
                    cancelable(false)
                    cancelOnTouchOutside(false)
                    debugMode(false)

                    val positiveButton = getCustomView().findViewById<TextView>(R.id.positiveButton)

                    // Confirming queries the status with the certify id from this response, then
                    // closes the dialog.
                    positiveButton.clickNoRepeat {
                        needQuery = false
                        requestVerifyViewModel.queryCertifyStatus(data.certify_id, true)
                        dismiss()
                    }

                    val negativeButton = getCustomView().findViewById<TextView>(R.id.negativeButton)

                    // Cancel only closes the dialog. No status query is made and needQuery stays
                    // unchanged.
                    negativeButton.clickNoRepeat { dismiss() }

                    val qrCodeImageView: ImageView = getCustomView().findViewById(R.id.qrcode)
                    qrCodeImageView.setImageBitmap(bitmap)
                }
            }
        }
    }

    private fun showError(error: AppException) {
        // Shows the request error's message in a single-button dialog.
        showMessageSingleBtn(error.errorMsg)
    }

    override fun getLayoutId(): Int = R.layout.fragment_alipay_verify

}
