/*
 * Shows second-level server areas with a checkbox each. The checkbox state is read from the bean
 * on every bind, and setItemChecked writes the bean and then redraws that one row. Taps on the
 * random-connection layout and on the checkbox go to the child click listener.
 */
package com.selsarex.ttfly.ui.adapter

import androidx.appcompat.widget.AppCompatCheckBox
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.selsarex.ttfly.R
import com.selsarex.ttfly.data.bean.ServersSonResponse

class ServersSonAdapter(data: ArrayList<ServersSonResponse>) : BaseQuickAdapter<ServersSonResponse, BaseViewHolder>(R.layout.view_servers_level_two_item, data) {
    init {
        addChildClickViewIds(R.id.layoutRandomConnection, R.id.checkbox_server)
    }

    override fun getItemCount() = data.size

    override fun convert(holder: BaseViewHolder, item: ServersSonResponse) {
        holder.setText(R.id.textCategoryTitle, item.areaname)
        val appCompatCheckBox = holder.getView<AppCompatCheckBox>(R.id.checkbox_server)
        appCompatCheckBox.isChecked = item.isChecked
    }

    /**
     * 设置每个 Item 的点击状态
     *
     * @param isChecked 是否选中
     * @param position  设置的 Item 位置
     */
    fun setItemChecked(isChecked: Boolean, position: Int) {
        // The position must be a valid index into data. Redrawing only this row is what makes
        // convert copy the new flag into the checkbox.
        data[position].isChecked = isChecked
        notifyItemRangeChanged(position, 1)
    }
}
