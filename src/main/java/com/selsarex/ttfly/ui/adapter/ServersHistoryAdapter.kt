/*
 * Lists past connections. Each row shows the connect time formatted as a full Chinese-style date
 * and time, the address and the line name. The change button is registered so its taps reach the
 * child click listener.
 */
package com.selsarex.ttfly.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.selsarex.ttfly.R
import com.selsarex.ttfly.util.DateUtils
import com.selsarex.ttfly.data.bean.IpLinesDetailResponse

class ServersHistoryAdapter(data: ArrayList<IpLinesDetailResponse>) : BaseQuickAdapter<IpLinesDetailResponse, BaseViewHolder>(R.layout.item_history, data) {
    init {
        setAnimationWithDefault(AnimationType.ScaleIn)
        addChildClickViewIds(R.id.btn_change)
    }
    override fun getItemCount() = data.size


    override fun convert(holder: BaseViewHolder, item: IpLinesDetailResponse) {
        holder.setText(
            R.id.tv_connectedTime,
            DateUtils.formatMillis(item.connectTime.toLong(), "yyyy年MM月dd日 HH:mm:ss")
        )
        holder.setText(R.id.tv_addressIp, item.addressIgnore)
        holder.setText(R.id.tv_remask, item.name)
    }

}
