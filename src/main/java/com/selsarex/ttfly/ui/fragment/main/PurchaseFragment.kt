/*
 * Shows a purchase screen where the user picks a package, a connection count, renewal and a
 * payment method, then places and pays for an order. Package list, price estimate, order creation
 * and order checks go through purchaseViewModel, and each result comes back through a LiveData
 * observer set up in createObserver. Every change of package, count or renewal runs updatePrice,
 * which shows a local expiry estimate or asks the server for one. After payment succeeds through
 * the Alipay callback or a WeChat PaymentEvent, the order is queried, and on success the user info
 * is reloaded into SettingsCache and appViewModel, which refreshes the account header.
 */
package com.selsarex.ttfly.ui.fragment.main

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.gyf.immersionbar.ImmersionBar
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.dialog.ShowBuyTipsPopup
import com.selsarex.ttfly.app.ext.showMessageSingleBtn
import com.selsarex.ttfly.app.ext.initTitle
import com.selsarex.ttfly.app.ext.initRecyclerView
import com.selsarex.ttfly.app.ext.toJson
import com.selsarex.ttfly.app.view.AddSubEditText
import com.selsarex.ttfly.common.pay.PayManager
import com.selsarex.ttfly.util.DateUtils
import com.selsarex.ttfly.util.DecimalMultiplier
import com.selsarex.ttfly.util.MembershipChecker
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.data.bean.CalculateMoneyrResponse
import com.selsarex.ttfly.data.bean.CreateOrderResponse
import com.selsarex.ttfly.data.bean.LogoutEvent
import com.selsarex.ttfly.data.bean.PackageListResponse
import com.selsarex.ttfly.data.bean.UserInfo
import com.selsarex.ttfly.data.event.PaymentEvent
import com.selsarex.ttfly.databinding.FragmentBuyBinding
import com.selsarex.ttfly.ui.adapter.PayMoneyAdapter
import com.selsarex.ttfly.viewmodel.request.RequestPurchaseViewModel
import com.selsarex.ttfly.viewmodel.request.RequestUserInfoViewModel
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.navigateAction
import me.hgj.jetpackmvvm.ext.parseState
import me.hgj.jetpackmvvm.ext.view.clickNoRepeat
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements the listener so that the connection-count widget reports each change to onNumChanged.
 */
class PurchaseFragment : BaseFragment<RequestPurchaseViewModel, FragmentBuyBinding>(), AddSubEditText.OnNumChangeListener {

    companion object {
        fun newInstance() = PurchaseFragment()
    }

    /**
     * Handles the package list, price calculation, order creation and order query; each request
     * answers through its own LiveData.
     */
    private val purchaseViewModel by viewModels<RequestPurchaseViewModel>()

    /**
     * Used only to reload the account after a paid order is confirmed.
     */
    private val userInfoViewModel by viewModels<RequestUserInfoViewModel>()

    private val packageAdapter by lazy { PayMoneyAdapter(arrayListOf()) }

    /**
     * Set to 1 when the renew box is checked and 0 otherwise; it is sent with both createOrder and
     * calculateMoney, and updatePrice uses it to choose between a local estimate and a server one.
     */
    private var renewFlag: Int = 0

    /**
     * Holds either "alipay" or "wxpay", and launchPayment picks its branch from it.
     */
    private var payType: String = "alipay"

    /**
     * Set from the first package when the list loads, then overwritten by each updatePrice call,
     * so an order always uses the package that was priced last.
     */
    private var packageId: String = ""

    // 默认点量
    private var connectionNum = 1

    private var expireAdd = ""

    /**
     * Kept because a WeChat result arrives as an EventBus event that does not carry the order, so
     * onWxPayResult queries with this stored number.
     */
    private var orderNo = ""

    /**
     * Non-null only while the server's last estimate had a non-zero new_expiration; the tip icon
     * shows the popup only then.
     */
    private var priceInfo: CalculateMoneyrResponse? = null
    private var selectedPackage: PackageListResponse? = null

    override fun getLayoutId(): Int = R.layout.fragment_buy

    override fun initImmersionBar() {
        //解决软键盘与底部输入框冲突问题
        val immersionBar = ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .keyboardEnable(true)
        // Pads the toolbar so it sits below the transparent status bar.
        immersionBar.titleBar(requireView().findViewById<View>(R.id.toolbar)).init()
    }

    override fun initView(savedInstanceState: Bundle?) {
        // initView can run again when the view is recreated, and registering the same subscriber
        // twice would make EventBus throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this) // 在需要的地方注册
        }
        requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).initTitle(
            getString(R.string.main_tab2)
        )
        updateUserInfo(SettingsCache.user)

        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).initRecyclerView(LinearLayoutManager(activity), packageAdapter)
        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)
            .itemAnimator = null
        // Marks the tapped row and reprices with the current connection count.
        packageAdapter.setOnItemClickListener { adapter, view, position ->
            packageAdapter.setSelectedPosition(position)
            selectedPackage = packageAdapter.getItem(position)
            updatePrice(selectedPackage, connectionNum)
        }
        requireView().findViewById<CheckBox>(R.id.renew).isChecked = false
        requireView().findViewById<CheckBox>(R.id.renew)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                LogUtils.d("======选中状态==$isChecked")
                renewFlag = if (isChecked) 1 else 0
                updatePrice(selectedPackage, connectionNum)
            }
        requireView().findViewById<View>(R.id.ll_alipay).clickNoRepeat {
            payType = "alipay"
            requireView().findViewById<AppCompatRadioButton>(R.id.rb_alipay).isChecked = true
            requireView().findViewById<AppCompatRadioButton>(R.id.rb_wechat).isChecked = false
        }
        requireView().findViewById<View>(R.id.ll_wechat).clickNoRepeat {
            payType = "wxpay"
            requireView().findViewById<AppCompatRadioButton>(R.id.rb_alipay).isChecked = false
            requireView().findViewById<AppCompatRadioButton>(R.id.rb_wechat).isChecked = true
        }
        requireView().findViewById<View>(R.id.btnBuy).clickNoRepeat {
            // Counts above the widget's limit are refused here rather than ordered.
            if (connectionNum > AddSubEditText.maxNum) {
                ToastUtils.showShort("购买" + AddSubEditText.maxNum + "以上连接数，请联系客服")
            } else {
                purchaseViewModel.createOrder(packageId, payType, connectionNum, renewFlag)
            }
        }
        requireView().findViewById<View>(R.id.btn_help).clickNoRepeat {
            val bundle = bundleOf(
                "webTitle" to "帮助与反馈",
                "webUrl" to (SettingsCache.baseInfo?.help ?: "")
            )
            nav().navigateAction(R.id.action_to_webViewFragment, bundle)
        }
        requireView().findViewById<View>(R.id.btn_vip_servers).clickNoRepeat {
            val bundle = bundleOf(
                "webTitle" to "会员服务协议",
                "webUrl" to (SettingsCache.baseInfo?.services_clause ?: "")
            )
            nav().navigateAction(R.id.action_to_webViewFragment, bundle)
        }

        requireView().findViewById<View>(R.id.btn_privacy).clickNoRepeat {
            val bundle = bundleOf(
                "webTitle" to getString(R.string.register_privacy_title),
                "webUrl" to (SettingsCache.baseInfo?.privacy_clause ?: "")
            )
            nav().navigateAction(R.id.action_to_webViewFragment, bundle)
        }
        requireView().findViewById<View>(R.id.img_buy_tip).clickNoRepeat {
            priceInfo?.let {
                val userCur =
                    SettingsCache.user?.maxonline
                val bottomPopup =
                    ShowBuyTipsPopup(activity)
                val isExpired =
                    SettingsCache.user?.isExpired
                var addOnLine: Int = connectionNum
                // When the account is still active ("0") and renewal is off, the bought
                // connections add to the current ones: 2 current plus 3 bought shows 5.
                if ("0" == isExpired && renewFlag == 0)
                    addOnLine = connectionNum + userCur?.toInt()!!

                // The user's stored expiration and new_expiration are both passed unscaled, while
                // other code on this screen multiplies them by 1000 to get milliseconds.
                bottomPopup.setData(
                    SettingsCache.user?.expiration?.toLong()!!, it.new_expiration, userCur,
                    "${addOnLine}"
                )
                bottomPopup.showPopupWindow()
            }
        }
    }

    override fun createObserver() {
        super.createObserver()
        purchaseViewModel.packageList.observe(this) { resultState ->
            parseState(resultState, {
                // Sorts by numeric priority in ascending order, so the package with the lowest
                // priority number is preselected below.
                if (it.size > 1) {
                    it.sortBy { response ->
                        response.priority.toInt()
                    }
                }
                it[0].isSelected = true
                packageId = it[0].id
                selectedPackage = it[0]
                packageAdapter.setList(it)
                updatePrice(selectedPackage, connectionNum)
            })
        }

        purchaseViewModel.createOrderResult.observe(this) { resultState ->
            parseState(resultState, {
                launchPayment(it)
            }, {
                showMessageSingleBtn(it.errorMsg)
            })
        }

        // Not tied to the fragment lifecycle, so it keeps firing after the view is gone;
        // updateUserInfo checks that the view exists before it touches it.
        appViewModel.userInfo.observeForever {
            if (it != null) {
                updateUserInfo(it)
            }
        }
        purchaseViewModel.calculateResult.observe(this) { resultState ->
            parseState(resultState, {
                // A new_expiration of zero means there is no estimate, so the tip is hidden and
                // priceInfo is cleared; other values are seconds and are scaled to milliseconds
                // for display.
                if (it.new_expiration != 0L) {
                    priceInfo = it
                    requireView().findViewById<AppCompatImageView>(R.id.img_buy_tip).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tv_expire_probly).text =
                        DateUtils.formatMillis(
                            it.new_expiration * 1000,
                            "yyyy-MM-dd HH:mm"
                        )
                } else {
                    priceInfo = null
                    requireView().findViewById<AppCompatImageView>(R.id.img_buy_tip).visibility =
                        View.INVISIBLE
                }
            })
        }
        // A confirmed payment reloads the user info, so the new expiry and connection count reach
        // the header through the observers below.
        purchaseViewModel.queryOrderResult.observe(this) { resultState ->
            if (resultState.isSuccess) {
                ToastUtils.showShort("支付成功")
                userInfoViewModel.getUserInfo(false)
            } else {
                showMessageSingleBtn(resultState.errorMsg)
            }
        }
        userInfoViewModel.userInfoLiveData.observe(this) { resultState ->
            parseState(resultState, {
                LogUtils.d("--------MainActivity-----getinfo" + it.toJson())
                SettingsCache.user = it
                appViewModel.userInfo.value = it
            }, {
                // If the reload fails, the cached session is dropped and a logout event is posted
                // once the user closes the message.
                SettingsCache.logout()
                appViewModel.userInfo.value = null
                showMessageSingleBtn(it.errorMsg, cancel = false) {
                    EventBus.getDefault().post(LogoutEvent(true,1))
                }
            })
        }
    }

    override fun initData() {

    }

    /**
     * Does nothing when there is no user or no view yet. Otherwise it replaces the default count
     * of 1 with the account's current maxonline, so the widget starts at the connections the user
     * already has.
     */
    private fun updateUserInfo(userInfo: UserInfo?) {
        if (userInfo != null && this.view != null) {
            requireView().findViewById<TextView>(R.id.tv_mobile).text = userInfo.username
            requireView().findViewById<TextView>(R.id.tv_expire).text =
                "到期时间：" + DateUtils.formatMillis(
                    userInfo.expiration
                        .toLong() * 1000,
                    "yyyy-MM-dd HH:mm"
                )
            connectionNum =
                userInfo.maxonline.toInt()
            requireView().findViewById<AddSubEditText>(R.id.ed_num_connect).setNum(connectionNum, true)
            requireView().findViewById<AddSubEditText>(R.id.ed_num_connect).setOnNumChangeListener(this)
        }
    }

    /**
     * Shows the total from the package money and the count, and stores the package id and
     * expireadd. If the account is active, renewal is on and the count is not above the current
     * connections (2 current, 2 chosen), the expiry is estimated locally as the stored expiration
     * plus expireadd hours. A count of 3, or renewal turned off, asks the server through
     * calculateMoney. An expired account shows now plus expireadd hours.
     */
    private fun updatePrice(bean: PackageListResponse?, num: Int) {
        bean?.let {
            val totalPrice = DecimalMultiplier.multiplyToString(it.money, num.toString())
            packageId = it.id
            expireAdd = it.expireadd
            requireView().findViewById<TextView>(R.id.tv_sum_money).text = "¥  $totalPrice"
            val userCur = SettingsCache.user?.maxonline.toString().toInt()
            if (!MembershipChecker.isAccountExpired()) {
                if (userCur >= num && renewFlag != 0) {
                    // A local estimate has no server result behind it, so the tip icon is hidden.
                    requireView().findViewById<AppCompatImageView>(R.id.img_buy_tip).visibility = View.INVISIBLE
                    // current expiration in milliseconds, as text
                    val expireMillis = SettingsCache.user?.expiration?.let { expiration ->
                        expiration.toLong() * 1000
                    }.toString()
                    requireView().findViewById<TextView>(R.id.tv_expire_probly).text =
                        DateUtils.getTimeAfterHoursFrom(bean.expireadd.toInt(), expireMillis)
                } else {
                    purchaseViewModel.calculateMoney(packageId, num, false, renewFlag)
                }
            } else {
                val newExpire = DateUtils.getTimeAfterHours(bean.expireadd.toInt())
                requireView().findViewById<TextView>(R.id.tv_expire_probly).text = newExpire
            }
        }
    }

    private fun launchPayment(order: CreateOrderResponse) {
        orderNo = order.orderno
        // The callback is attached right after the Alipay call on the same manager; WeChat has no
        // callback here, because its result arrives as a PaymentEvent.
        if (payType == "alipay") {
            PayManager.getInstance()?.payWithAlipay(activity, order.alipay)
            PayManager.getInstance()?.setCallback(object : PayManager.PayCallback {
                override fun onSuccess() {
                    purchaseViewModel.queryOrder(order.orderno, true)
                }

                override fun onFailure() {
                   ToastUtils.showShort("支付失败")
                }
            })
        } else {
            PayManager.getInstance()?.payWithWechat(order.wxpay)
        }
    }

    override fun onNumChanged(view: View, selectNum: Int) {
        // Zero or negative counts are ignored, so connectionNum and the price keep their last
        // valid value.
        if (selectNum > 0) {
            connectionNum = selectNum
            updatePrice(selectedPackage, selectNum)
        }
    }


    /**
     * Runs on the main thread, so the query can start from here directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWxPayResult(event: PaymentEvent) {
        if (event.success) {
            purchaseViewModel.queryOrder(orderNo, true)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LogUtils.d("---------PurchaseFragment onDestroyView")
        // Matches the registration in initView, so a recreated view can register again without a
        // duplicate.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Loads packages only while the adapter is empty, so returning to this screen does not
        // fetch them again.
        if (packageAdapter.data.isEmpty() && packageAdapter.data.size == 0)
            purchaseViewModel.getPackageInfo(false)
    }

}
