/*
 * Binds each game to a list row that shows its name with the province label visible, and reports
 * taps on the random-connection row and the next-level arrow as child clicks.
 */
package com.selsarex.ttfly.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.selsarex.ttfly.R
import com.selsarex.ttfly.data.bean.GameListResponse

/**
 * 所有游戏列表适配器
 */
class GameAllListAdapter(data: ArrayList<GameListResponse>) :
    BaseQuickAdapter<GameListResponse, BaseViewHolder>(R.layout.view_servers_level_one_item, data) {

    init {
        // Only views registered here reach an item-child click listener.
        addChildClickViewIds(R.id.layoutRandomConnection, R.id.imageNextLevel)
    }

    override fun convert(holder: BaseViewHolder, item: GameListResponse) {
        holder.setGone(R.id.textProvince, false)
        holder.setText(R.id.textCategoryTitle, item.gameName)
    }

    /**
     * Counts data rows only, so any header, footer or empty view from the base adapter is left out
     * of the count.
     */
    override fun getItemCount(): Int {
        return data.size
    }

    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }
}
