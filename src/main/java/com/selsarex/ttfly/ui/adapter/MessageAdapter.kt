/*
 * Binds NoticeResponse items to item_message rows, showing the title, the content and the creation
 * time as "yyyy-MM-dd HH:mm".
 */
package com.selsarex.ttfly.ui.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.selsarex.ttfly.R
import com.selsarex.ttfly.util.DateUtils
import com.selsarex.ttfly.data.bean.NoticeResponse

class MessageAdapter(data: ArrayList<NoticeResponse>) :
    BaseQuickAdapter<NoticeResponse, BaseViewHolder>(R.layout.item_message, data) {
    override fun convert(holder: BaseViewHolder, item: NoticeResponse) {
        holder.setText(R.id.tv_titleName, item.title)
        // createtime holds seconds as a string and is scaled to milliseconds; "60" becomes 60000.
        // A non-numeric value makes toLong throw.
        holder.getView<TextView>(R.id.tv_createTime).text =
            DateUtils.formatMillis(item.createtime.toLong() * 1000L, "yyyy-MM-dd HH:mm")

        holder.setText(R.id.tv_content, item.content)
    }

    /**
     * Counts only the data items.
     */
    override fun getItemCount(): Int {
        return data.size
    }


}
