/*
 * Runs the top-up screen: it loads purchasable packages, lets the user pick one, a quantity and a
 * payment route, then creates an order and sends the user to pay. The package list arrives through
 * chargeViewModel.packages, is sorted, and the first entry becomes the selection that updatePrice
 * turns into the displayed total. The buy button sends the total to createOrder, and handleOrder
 * picks the Alipay SDK, WeChat or a QR dialog. Each confirmation route (Alipay callback,
 * PaymentEvent or the dialog button) calls queryOrder, whose success refreshes the user info into
 * SettingsCache and appViewModel, which redraws the header and quantity.
 */
package com.selsarex.ttfly.ui.fragment.main

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.lifecycle.lifecycleOwner
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.gyf.immersionbar.ImmersionBar
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.dialog.ShowBuyTipsPopup
import com.selsarex.ttfly.app.ext.initRecyclerView
import com.selsarex.ttfly.app.ext.initTitle
import com.selsarex.ttfly.app.ext.showMessageSingleBtn
import com.selsarex.ttfly.app.ext.toJson
import com.selsarex.ttfly.app.view.AddSubEditText
import com.selsarex.ttfly.common.pay.PayHelper
import com.selsarex.ttfly.util.PowerHelper
import com.selsarex.ttfly.util.DecimalMultiplier
import com.selsarex.ttfly.util.QrCodeUtils
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.data.bean.CalculateMoneyrResponse
import com.selsarex.ttfly.data.bean.CreateOrderResponse
import com.selsarex.ttfly.data.bean.LogoutEvent
import com.selsarex.ttfly.data.bean.PackageListResponse
import com.selsarex.ttfly.data.bean.UserInfo
import com.selsarex.ttfly.data.event.PaymentEvent
import com.selsarex.ttfly.databinding.FragmentBuyBinding
import com.selsarex.ttfly.ui.adapter.PayMoneyAdapter
import com.selsarex.ttfly.viewmodel.request.RequestChargeViewModel
import com.selsarex.ttfly.viewmodel.request.RequestPurchaseViewModel
import com.selsarex.ttfly.viewmodel.request.RequestUserInfoViewModel

import java.math.BigDecimal

import kotlinx.android.synthetic.main.dialog_pay_qrcode.view.*
import kotlinx.android.synthetic.main.fragment_charge.*

import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.navigateAction
import me.hgj.jetpackmvvm.ext.parseState
import me.hgj.jetpackmvvm.ext.view.clickNoRepeat

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChargeFragment : BaseFragment<RequestPurchaseViewModel, FragmentBuyBinding>(),
    AddSubEditText.OnNumChangeListener {

    /**
     * Currently selected package; read by updatePrice, the buy button and the item click handler.
     */
    private var packageBean: PackageListResponse? = null
    /**
     * The buy-tips popup opens only while this is non-null.
     */
    private var calculation: CalculateMoneyrResponse? = null
    /**
     * While 0 and the cached user's isExpired is "0", the tips popup adds the user's maxonline to
     * the quantity.
     */
    private var expireFlag = 0

    /**
     * Either "alipay" or "wxpay"; sent to createOrder and used by handleOrder to pick a payment
     * branch.
     */
    private var payMethod = "alipay"
    /**
     * When true, handleOrder skips the app SDKs and shows the QR dialog instead.
     */
    private var isAppNotInstalled = false
    private var packageId = ""
    /**
     * Purchase quantity; starts at 1, is replaced by the user's maxonline in updateUserInfo, and
     * changes through onNumChanged.
     */
    private var num = 1
    private var duration = ""
    /**
     * Order number of the latest order, used by the QR dialog and onWxPayResult to query its
     * status.
     */
    private var orderId = ""

    companion object

    private val chargeViewModel: RequestChargeViewModel by viewModels()
    private val userInfoViewModel: RequestUserInfoViewModel by viewModels()


    /**
     * Created with an empty list; onResume uses that emptiness to decide whether to fetch
     * packages.
     */
    private val packageAdapter: PayMoneyAdapter by lazy { PayMoneyAdapter(arrayListOf()) }

    override fun lazyLoadData() {
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_charge
    }

    override fun initImmersionBar() {
        //沉浸式状态栏
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .keyboardEnable(true)
            .titleBar(view?.findViewById(R.id.toolbar))
            .init()
    }

    override fun createObserver() {
        super.createObserver()
        //获取套餐列表
        chargeViewModel.packages.observe(this) { resultState ->
            //监听结果，并传入观察者实现类
            parseState(
                resultState,
                { data ->
                    if (data.size > 1) {
                        // Sorts by the numeric value of id, so "10" comes after "9"; a non-numeric
                        // id makes toInt throw.
                        data.sortWith { o1, o2 ->
                            compareValues(o1.id.toInt(), o2.id.toInt())
                        }
                    }
                    // Selects the first package by default; an empty list makes data[0] throw.
                    data[0].isSelected = true
                    packageId = data[0].id
                    packageBean = data[0]
                    packageAdapter.setList(data)
                    updatePrice(packageBean, num)
                })
        }
        //创建订单
        chargeViewModel.order.observe(this) { resultState ->
            //监听结果，并传入观察者实现类
            parseState(
                resultState,
                { data ->
                    ToastUtils.showShort("发起支付")
                    handleOrder(data)

                },
                {
                    showMessageSingleBtn(it.errorMsg)
                })
        }

        //订阅通知
        chargeViewModel.uiState.observe(this, Observer {
            when (it.isSuccess) {
                true -> {
                    //支付成功后刷新用户信息
                    ToastUtils.showShort("支付成功")
                    // The refreshed info arrives through userInfoLiveData, observed below.
                    userInfoViewModel.getUserInfo(false)
                }
                false -> showMessageSingleBtn(it.errorMsg)
            }
        })

        // observeForever is not tied to the fragment's lifecycle, so updateUserInfo checks for a
        // live view before touching widgets.
        appViewModel.userInfo.observeForever { info ->
            info?.let {
                updateUserInfo(it)
            }
        }
        userInfoViewModel.userInfoLiveData.observe(this, {
            //调用 parseState 统一解析Resultstate 并自动回调相关方法
            parseState(it, { info ->
                //刷新用户信息，包括余额等
                LogUtils.d(
                    "--------MainActivity-----getinfo" + info.toJson()
                )
                // Caches first, then publishes to appViewModel, which reaches updateUserInfo
                // through the forever observer above.
                SettingsCache.user = info
                appViewModel.userInfo.value = info
            }, { error ->
                //如果刷新失败则把本地用户信息情况
                SettingsCache.user = null
                appViewModel.userInfo.value = null
                showMessageSingleBtn(error.errorMsg, cancel = false, positiveAction = {
                    EventBus.getDefault().post(LogoutEvent(true, 1))
                })
            })
        })

    }


    /**
     * Divides money by 100 and multiplies by the quantity as strings; for money "3000" and num 2,
     * "30.0" and "2" go to multiplyToString. It also stores packageId and duration as side
     * effects. Inside also, it is the result string, not the package.
     */
    private fun updatePrice(bean: PackageListResponse?, num: Int) {
        bean?.let {
            val total = it.money.toDouble() / 100.0
            val sum = DecimalMultiplier.multiplyToString(total.toString(), num.toString()).also {
                packageId = bean.id
                duration = bean.expireadd
                tv_sum_money.text = "¥  $it"
            }
        }
    }

    /**
     * Shows the balance as money divided by 100 and rounded up to two places, e.g. "12345" becomes
     * 123.45. A maxonline of 3 sets the quantity to 3; zero or less falls back to 1.
     */
    private fun updateUserInfo(userInfo: UserInfo?) {
        userInfo?.let {
            if (view != null) {
                tv_mobile.text = userInfo.username
                tv_expire.text =
                    "金币：" + BigDecimal(userInfo.money).divide(BigDecimal(100)).setScale(2, BigDecimal.ROUND_CEILING)
                num = if (userInfo.maxonline.toInt() > 0)
                    userInfo.maxonline.toInt() else 1
                ed_num_connect.run {
                    // Re-registers the listener each time user info arrives, so later stepper
                    // changes keep reaching onNumChanged.
                    setNum(num, true)
                    setOnNumChangeListener(this@ChargeFragment)
                }
            }
        }
    }

    /**
     * Chooses one of three payment routes from payMethod and isAppNotInstalled; any case not
     * matched by the first two falls through to the QR dialog.
     */
    private fun handleOrder(response: CreateOrderResponse) {
        orderId = response.orderno
        if (payMethod == "alipay" && !isAppNotInstalled) {
            PayHelper.getInstance()?.aliPay(activity, response.alipay)
            PayHelper.getInstance()?.setPayCallback(object : PayHelper.PayCallback {
                override fun onSuccess() {
                    // On SDK success the server is still asked for the order status, with the
                    // forced flag set.
                    chargeViewModel.queryOrder(response.orderno, true)
                }

                override fun onFail() {
                    ToastUtils.showShort("支付失败")
                }
            })
        } else if (payMethod == "wxpay" && !isAppNotInstalled) {
            // The WeChat result comes back through EventBus as a PaymentEvent handled by
            // onWxPayResult.
            PayHelper.getInstance()?.wxPay(response.wxpay)
        } else {
            // The QR code is always built from response.alipay at 400 by 400, whatever payMethod
            // is.
            val qrResult = QrCodeUtils.create(response.alipay, 400, 400)
            context?.run {
                MaterialDialog(this).show {
                    lifecycleOwner(this@ChargeFragment)
                    customView(R.layout.dialog_pay_qrcode, noVerticalPadding = true, dialogWrapContent = true)
                    maxWidth(R.dimen.dp_280)
                    cornerRadius(5f)
                    // With both cancel paths off, the dialog closes only through its two buttons.
                    cancelable(false)
                    cancelOnTouchOutside(false)

                    getCustomView().positiveButton.clickNoRepeat {
                        // The confirm button queries the stored orderId and then closes the
                        // dialog.
                        chargeViewModel.queryOrder(orderId, true)
                        dismiss()
                    }
                    getCustomView().negativeButton.clickNoRepeat {
                        dismiss()
                    }

                    getCustomView().qrcode.setImageBitmap(qrResult)
                    // Only the title text differs between the two payment methods.
                    if (payMethod == "alipay") {
                        getCustomView().findViewById<TextView>(R.id.tv_title).setText(R.string.dialog_pay_qrcode_title1)
                    } else
                        getCustomView().findViewById<TextView>(R.id.tv_title).setText(R.string.dialog_pay_qrcode_title2)

                    debugMode(false)
                }
            }
        }
    }

    override fun onNumChanged(view: View, selectNum: Int) {
        // Quantities of zero or less are ignored, leaving num and the price unchanged.
        if (selectNum > 0) {
            num = selectNum
            updatePrice(packageBean, selectNum)
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        // The isRegistered check avoids registering twice, because EventBus rejects a second
        // registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this@ChargeFragment))
            EventBus.getDefault().register(this@ChargeFragment)

        toolbar.initTitle(getString(R.string.main_charge))
        // Fills the header from the cached user before any network refresh arrives.
        updateUserInfo(SettingsCache.user)

        recyclerView.run {
            initRecyclerView(LinearLayoutManager(activity), packageAdapter)
            isNestedScrollingEnabled = false
            itemAnimator = null

            packageAdapter.setOnItemClickListener { adapter, view, position ->
                packageAdapter.setSelectedPosition(position)
                // Keeps the selected package in step with the list; updatePrice then updates
                // packageId and duration.
                packageBean = packageAdapter.getItem(position)
                updatePrice(packageBean, num)
            }
        }

        // Both branches set the same values, so until a payment row is tapped, handleOrder takes
        // the QR dialog route.
        if (PowerHelper.isAlipayInstalled(context)) {
            payMethod = "alipay"
            isAppNotInstalled = true
        } else {
            payMethod = "alipay"
            isAppNotInstalled = true
        }

        ll_alipay.clickNoRepeat {
            // Tapping a row checks again whether the app is installed, so the SDK is used only
            // when it is present.
            if (PowerHelper.isAlipayInstalled(context)) {
                payMethod = "alipay"
                isAppNotInstalled = false
            } else {
                payMethod = "alipay"
                isAppNotInstalled = true
            }
            rb_alipay.isChecked = true
            rb_wechat.isChecked = false
        }
        ll_wechat.clickNoRepeat {
            if (PowerHelper.isWechatInstalled(context)) {
                payMethod = "wxpay"
                isAppNotInstalled = false
            } else {
                payMethod = "wxpay"
                isAppNotInstalled = true
            }
            rb_alipay.isChecked = false
            rb_wechat.isChecked = true
        }

        btnBuy.clickNoRepeat {
            // Quantities above 999 never reach createOrder; only a toast is shown.
            if (num > 999) {
                ToastUtils.showShort("充值999以上数量，请联系客服")
            } else {
                // The raw money is multiplied by num before dividing by 100, e.g. "3000" times 2
                // sends "6000". Neither packageId nor the quantity is passed to createOrder.
                val amount = packageBean?.money?.toLong()?.times(num)
                chargeViewModel.createOrder(
                    amount.toString(),
                    payMethod,
                    isAppNotInstalled
                )
            }
        }

        btn_help.clickNoRepeat {
            val bundle = Bundle()
            bundle.putString("webTitle", "帮助与反馈")
            // A missing base info yields an empty URL for the web page.
            val help = SettingsCache.baseInfo?.help ?: ""
            bundle.putString("webUrl", help)
            nav().navigateAction(
                R.id.action_to_webViewFragment,
                bundle
            )
        }

        btn_vip_servers.clickNoRepeat {
            val bundle = Bundle()
            bundle.putString("webTitle", "会员服务协议")
            val services_clause = SettingsCache.baseInfo?.services_clause ?: ""
            bundle.putString("webUrl", services_clause)
            nav().navigateAction(
                R.id.action_to_webViewFragment,
                bundle
            )
        }
        btn_privacy.clickNoRepeat {
            val bundle = Bundle()
            bundle.putString("webTitle", getString(R.string.register_privacy_title))
            val privacy_clause = SettingsCache.baseInfo?.privacy_clause ?: ""
            bundle.putString("webUrl", privacy_clause)
            nav().navigateAction(
                R.id.action_to_webViewFragment,
                bundle
            )
        }

        img_buy_tip.clickNoRepeat {
            if (calculation != null) {
                val online = SettingsCache.user?.maxonline
                val dialog = ShowBuyTipsPopup(activity)
                // With num 2 and maxonline 3 on an unexpired account (and expireFlag 0), the popup
                // shows 5; otherwise it shows num alone.
                val buy_num = if ("0" == SettingsCache.user?.isExpired && expireFlag == 0) {
                    num + online!!.toInt()
                } else {
                    num
                }
                dialog.setData(
                    SettingsCache.user?.expiration!!.toLong(), calculation?.new_expiration!!,
                    online,
                    buy_num.toString()
                )
                dialog.showPopup()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LogUtils.d("---------PurchaseFragment onDestroyView")
        // Pairs with the registration in initView, so a recreated view can register again.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Packages are fetched only while the list is empty, so returning to the screen keeps the
        // loaded list and the current selection.
        if (packageAdapter.data.isEmpty() && packageAdapter.data.size == 0) {
            chargeViewModel.getPackageInfo(false)
        }
    }

    /**
     * Delivered on the main thread; only a successful event triggers the order query.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWxPayResult(event: PaymentEvent) {
        if (event.success) {
            chargeViewModel.queryOrder(orderId, true)
        }
    }
}
