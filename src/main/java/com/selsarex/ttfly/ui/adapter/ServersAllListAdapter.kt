/*
 * Shows first-level server areas, each row with the area name and a short province label made from
 * it. Taps on the random-connection layout and the next-level arrow go to the adapter's child
 * click listener.
 */
package com.selsarex.ttfly.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.selsarex.ttfly.R
import com.selsarex.ttfly.util.ProvinceAbbreviator
import com.selsarex.ttfly.data.bean.ServersListResponse

class ServersAllListAdapter(data: ArrayList<ServersListResponse>) : BaseQuickAdapter<ServersListResponse, BaseViewHolder>(R.layout.view_servers_level_one_item, data) {
    init {
        addChildClickViewIds(R.id.layoutRandomConnection, R.id.imageNextLevel)
    }

    override fun getItemCount() = data.size

    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }

    override fun convert(holder: BaseViewHolder, item: ServersListResponse) {
        // A null areaname is passed to the abbreviator as an empty string. setGone(false) then
        // makes the label visible.
        holder.setText(R.id.textProvince, ProvinceAbbreviator.abbreviate(item.areaname?:""))
        holder.setGone(R.id.textProvince, false)
        holder.setText(R.id.textCategoryTitle, item.areaname)
    }

}
