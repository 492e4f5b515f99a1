/*
 * Binds price packages to item_money rows, showing the name, the discounted price, an optional
 * original-price line rendered from HTML, a discount tag and the selected state. Only one package
 * is marked selected at a time: setSelectedPosition rewrites every item's flag and then rebinds
 * all rows.
 */
package com.selsarex.ttfly.ui.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.selsarex.ttfly.R
import com.selsarex.ttfly.data.bean.PackageListResponse
import me.hgj.jetpackmvvm.ext.util.toHtml

/**
 * 描述　:价格选择
 */
class PayMoneyAdapter(data:ArrayList<PackageListResponse>) :
    BaseQuickAdapter<PackageListResponse, BaseViewHolder>(R.layout.item_money, data) {
    override fun convert(holder: BaseViewHolder, item: PackageListResponse) {
        val tv_original=holder.getView<TextView>(R.id.tv_original)
        holder.setText(R.id.tv_days,item.name)
        holder.setText(R.id.tv_money,"¥ "+item.money)//折后价
        //原价
        if (item.remask.isNotEmpty()){
            // If the parsed remark still contains "</font>", the markup was escaped. Its plain
            // text is parsed a second time so the tags take effect. For example,
            // "&lt;font&gt;…&lt;/font&gt;" becomes literal "<font>…</font>" after the first pass.
            if (item.remask.toHtml().contains("</font>")){
                tv_original.setText(
                    item.remask.toHtml().toString().toHtml())
            }else{
                tv_original.setText(item.remask.toHtml())
            }
            // setGone(false) shows the original price, and an empty remark removes it from the
            // layout instead.
            holder.setGone(R.id.tv_original,false)
        }else{
            holder.setGone(R.id.tv_original,true)
        }
        //折扣
        if (item.discount=="1"){
            holder.setVisible(R.id.tv_discount,true)
        }else{
            holder.setVisible(R.id.tv_discount,false)
        }
        // Selection changes both the row background and the checkmark; the unselected branch
        // resets both because rows are reused.
        if (item.isSelected){
          holder.setBackgroundResource(R.id.ll_item,R.drawable.shape_yellow_stroke1_5)
            holder.setVisible(R.id.iv_selected,true)

        }else{
            holder.setBackgroundResource(R.id.ll_item,R.drawable.shape_424c75_5)
            holder.setVisible(R.id.iv_selected,false)

        }



    }

    /**
     * Marks only the item at position; a position outside the list clears every selection. The
     * full notify then rebinds all rows.
     */
    fun setSelectedPosition(position: Int) {
        data.forEachIndexed { index, productsResponse ->
            productsResponse.isSelected = index == position
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data.size
    }


}
