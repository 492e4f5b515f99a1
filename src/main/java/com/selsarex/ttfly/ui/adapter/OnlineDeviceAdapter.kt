/*
 * Binds each online session to an item_online row with labelled server name, client IP and start
 * time. It also shows how many seconds have passed since the start, computed when the row is
 * bound.
 */
package com.selsarex.ttfly.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.selsarex.ttfly.R
import com.selsarex.ttfly.util.DateUtils
import com.selsarex.ttfly.data.bean.OnlineDeviceResponse
import java.util.Calendar

class OnlineDeviceAdapter(data: ArrayList<OnlineDeviceResponse>) :
    BaseQuickAdapter<OnlineDeviceResponse, BaseViewHolder>(R.layout.item_online, data) {
    override fun convert(holder: BaseViewHolder, item: OnlineDeviceResponse) {
        holder.setText(R.id.tv_lineName,"服务器名称：" + item.nasname)
        holder.setText(R.id.tv_addressIp,"客户端地址：" + item.clientip)
        holder.setText(R.id.tv_connectTime,"连接时间：" + item.acctstarttime)
        // acctstarttime is parsed by DateUtils.toTimestamp and turned into milliseconds as a Long.
        val startTime = DateUtils.toTimestamp(item.acctstarttime)?.toLong()
        // Integer division drops any partial second: 90500 ms gives 90. The value only changes
        // when the row is bound again.
        holder.setText(R.id.tv_connectTimeLong,"持续时间（秒）：" + (Calendar.getInstance().timeInMillis-startTime!!)/1000)


    }

    override fun getItemCount(): Int {
        return data.size
    }


}
