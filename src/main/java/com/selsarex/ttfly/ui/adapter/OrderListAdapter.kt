/*
 * Binds payment orders to item_order rows: order number, remark, amount, a coloured status, the
 * payment channel and the creation time. The status and channel are picked from fixed string
 * codes. Rows scale in as they appear.
 */
package com.selsarex.ttfly.ui.adapter

import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.selsarex.ttfly.R
import com.selsarex.ttfly.util.DateUtils
import com.selsarex.ttfly.data.bean.OrderListResponse

/**
 * 支付订单列表
 */
class OrderListAdapter(data:ArrayList<OrderListResponse>) : BaseQuickAdapter<OrderListResponse, BaseViewHolder>(R.layout.item_order, data){


    /**
     * Set once at construction, so it applies to every row this adapter shows.
     */
    init {
        setAnimationWithDefault(BaseQuickAdapter.AnimationType.ScaleIn)
    }
    override fun convert(holder: BaseViewHolder, item: OrderListResponse) {

        // The pay_order_no resource is a format string that takes the order number as its
        // argument. pay_order_type is used the same way with remask.
        holder.setText(R.id.tv_order_num, String.format(context.getString(
            R.string.pay_order_no), item.orderno))

        holder.setText(R.id.tv_pay_type, String.format(context.getString(
            R.string.pay_order_type), item.remask))

        holder.setText(R.id.tv_pay_money,"¥ "+item.money)

        val tvStatus= holder.getView<TextView>(R.id.tv_order_status)
        // Maps "0" to the unpaid text and "1" to the failed text, both grey, and "2" to the
        // success text in green. Any other status sets nothing, so the view keeps whatever it last
        // showed.
        when (item.status) {
            "0" -> {
                //等待支付
                tvStatus.setText(context.getString(R.string.pay_order_no_pay))
                tvStatus.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.color_8A8A8A
                    )
                )
            }
            "1" -> {//充值失败
                tvStatus.setText(context.getString(R.string.pay_order_pay_failed))
                tvStatus.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.color_8A8A8A
                    )
                )
            }
            "2" -> {//充值成功
                tvStatus.setText(context.getString(R.string.pay_success))
                tvStatus.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.color_00FF00
                    )
                )
            }
        }


        val tvPayType= holder.getView<TextView>(R.id.tv_pay_way)
        // Only "alipay" and "wxpay" set the text. Any other channel leaves the view as it was.
        if (item.channel=="alipay"){
           tvPayType.text="支付方式：支付宝支付"

        }else if (item.channel=="wxpay"){
            tvPayType.text="支付方式：微信支付"
        }
        // createtime is in seconds and is multiplied by 1000 to get milliseconds before
        // formatting.
        holder.setText(R.id.tv_pay_time, String.format(context.getString(
            R.string.pay_order_time), DateUtils.formatMillis(item.createtime.toLong() * 1000, "yyyy-MM-dd HH:mm")))


    }


    /**
     * Counts only the data items.
     */
    override fun getItemCount(): Int {
        return data.size
    }


}
