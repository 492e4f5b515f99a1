/*
 * Fills a payment order detail screen from string values passed in the fragment's arguments
 * bundle. initView wires the toolbar's close action to navigate back, and lazyLoadData reads each
 * argument, formats it into localized string templates and shows or hides the optional rows. Views
 * are looked up with requireView(), so these methods only work while the fragment's view exists.
 * Timestamps arrive as second counts and are converted to milliseconds before formatting.
 */
package com.selsarex.ttfly.ui.fragment.me

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.blankj.utilcode.util.ToastUtils
import com.gyf.immersionbar.ImmersionBar
import com.selsarex.ttfly.R
import com.selsarex.ttfly.XApplication
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.ext.initClose
import com.selsarex.ttfly.util.ClipboardUtils
import com.selsarex.ttfly.util.DateUtils
import com.selsarex.ttfly.databinding.FragmentOrderListBinding
import com.selsarex.ttfly.viewmodel.state.OrderDetailViewModel

import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.view.clickNoRepeat

/**
 * @des:订单详情
 */
class OrderDetailFragment : BaseFragment<OrderDetailViewModel, FragmentOrderListBinding>() {

    override fun getLayoutId() = R.layout.fragment_order_detail

    /**
     * Makes the status bar transparent with light icons and lets ImmersionBar pad the toolbar so
     * it sits below the status bar; keyboardEnable lets the layout adjust when the soft keyboard
     * opens.
     */
    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .keyboardEnable(true)
            .titleBar(view?.findViewById<View>(R.id.toolbar))
            .init()
    }
    override fun initView(savedInstanceState: Bundle?) {
          // The close action pops the navigation back stack through nav().navigateUp() instead of
          // finishing the activity.
          requireView().findViewById<Toolbar>(R.id.toolbar).initClose(getString(R.string.pay_order_detail)){
              nav().navigateUp()
          }
    }


    fun initListener() {

    }

    override fun lazyLoadData() {
        super.lazyLoadData()
        // When arguments is null the whole block is skipped and every view keeps its layout
        // defaults.
        arguments?.also {
            // Every key except orderNoWay is read with !!, so a missing key throws a
            // NullPointerException when the data loads.
            val orderNo = it.getString("orderNo")!!
            val orderTime = it.getString("orderTime")!!
            val orderType = it.getString("orderType")!!
            val orderNoWay = it.getString("orderNoWay")
            val rechargeTime = it.getString("rechargeTime")!!
            val orderName = it.getString("orderName")!!
            val orderPrice = it.getString("orderPrice")!!
            val orderNum = it.getString("orderNum")!!
            val status = it.getString("status")!!

            // An empty order number hides its row; otherwise the number is shown and its copy
            // button is wired.
            if (orderNo.length > 0) {
                requireView().findViewById<LinearLayout>(R.id.ll_orderNo).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.tv_orderNo).text = String.format(getString(R.string.pay_order_no)!!, orderNo)
                requireView().findViewById<View>(R.id.tv_orderNo_copy).clickNoRepeat {
                    // The toast appears only when copyToClipboard returns true.
                    if (ClipboardUtils.copyToClipboard(orderNo, requireActivity()))
                        ToastUtils.showShort("复制成功")
                }
            } else {
                requireView().findViewById<LinearLayout>(R.id.ll_orderNo).visibility =
                    View.GONE
            }

            // orderTime holds seconds, and multiplying by 1000 gives the milliseconds formatMillis
            // takes, so "90" becomes 90000; a non-numeric value makes toLong throw
            // NumberFormatException.
            requireView().findViewById<TextView>(R.id.tv_orderTime).text = String.format(getString(R.string.pay_order_time)!!, DateUtils.formatMillis(orderTime.toLong() * 1000, "yyyy-MM-dd HH:mm"))
            // Only "alipay" and "wxpay" are mapped, so any other value leaves tv_orderType with
            // its layout text.
            if (orderType == "alipay") {
                requireView().findViewById<TextView>(R.id.tv_orderType).text = getString(R.string.pay_order_way_alipay)
            } else if (orderType == "wxpay") {
                requireView().findViewById<TextView>(R.id.tv_orderType).text = getString(R.string.pay_order_way_wechat)
            }

            // orderNoWay is the only optional argument, and a null or empty value hides the
            // merchant number row.
            if (orderNoWay.isNullOrEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.ll_orderNo_way).visibility =
                    View.GONE
            } else {
                requireView().findViewById<LinearLayout>(R.id.ll_orderNo_way).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.tv_orderNo_way).text =
                    String.format(getString(R.string.pay_order_merchant), orderNoWay)
                requireView().findViewById<View>(R.id.tv_orderNo_way_copy).clickNoRepeat {
                    if (ClipboardUtils.copyToClipboard(orderNoWay, requireActivity()))
                        ToastUtils.showShort("复制成功")
                }
            }

            // An empty value or "0" means there is no payment time, so the line is hidden rather
            // than showing a formatted zero timestamp.
            if (rechargeTime.length>0&&rechargeTime!="0"){
                requireView().findViewById<TextView>(R.id.tv_rechargeTime).text = String.format(getString(R.string.pay_order_time_pay), DateUtils.formatMillis(rechargeTime.toLong() * 1000, "yyyy-MM-dd HH:mm"))
            }else{
                requireView().findViewById<TextView>(R.id.tv_rechargeTime).visibility=View.GONE
            }

            requireView().findViewById<TextView>(R.id.tv_orderName).text = String.format(getString(R.string.pay_order_product_name)!!,orderName)
            requireView().findViewById<TextView>(R.id.tv_orderPrice).text = String.format(getString(R.string.pay_order_price)!!,orderPrice)
            requireView().findViewById<TextView>(R.id.tv_orderNum).text = String.format(getString(R.string.pay_order_num)!!,orderNum)

            // The total row repeats orderPrice with a ¥ prefix, and the divider, quantity row and
            // pay row are shown whatever the status.
            requireView().findViewById<TextView>(R.id.tv_product_sum).text = "¥$orderPrice"
            requireView().findViewById<View>(R.id.v_order_line).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ll_product_num).visibility =
                    View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ll_product_pay).visibility =
                View.VISIBLE

            // Status "0" and "1" show a text label in color_4C4948, while "2" shows the price in
            // color_ED4947; any other status leaves tv_product_pay unchanged even though its row
            // is visible.
            when (status) {
                "0" -> {
                    requireView().findViewById<TextView>(R.id.tv_product_pay).text = getString(R.string.pay_order_no_pay)
                    requireView().findViewById<TextView>(R.id.tv_product_pay).setTextColor(
                        ContextCompat.getColor(
                            XApplication.instance.applicationContext,
                            R.color.color_4C4948
                        )
                    )
                }
                "1" -> {
                    requireView().findViewById<TextView>(R.id.tv_product_pay).text = getString(R.string.pay_order_pay_failed)
                    requireView().findViewById<TextView>(R.id.tv_product_pay).setTextColor(
                        ContextCompat.getColor(
                            XApplication.instance.applicationContext,
                            R.color.color_4C4948
                        )
                    )
                }
                "2" -> {
                    requireView().findViewById<TextView>(R.id.tv_product_pay).text = "¥$orderPrice"
                    requireView().findViewById<TextView>(R.id.tv_product_pay).setTextColor(
                        ContextCompat.getColor(
                            XApplication.instance.applicationContext,
                            R.color.color_ED4947
                        )
                    )
                }
            }
        }
    }
}
