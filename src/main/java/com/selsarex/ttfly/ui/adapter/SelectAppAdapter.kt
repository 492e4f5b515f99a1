/*
 * Shows a list of apps, each row with its name, an icon loaded by Glide and a check mark whose
 * visibility follows the bean's isChecked. setItemChecked changes that flag and redraws one row so
 * the mark follows.
 */
package com.selsarex.ttfly.ui.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.selsarex.ttfly.R
import com.selsarex.ttfly.data.bean.SelectAppBean

class SelectAppAdapter(data: ArrayList<SelectAppBean>) : BaseQuickAdapter<SelectAppBean, BaseViewHolder>(R.layout.view_apps_list_item, data) {
    init {
        setAnimationWithDefault(AnimationType.ScaleIn)
    }
    override fun getItemCount() = data.size

    override fun convert(holder: BaseViewHolder, item: SelectAppBean) {
        holder.setText(R.id.textAppName, item.appName)
        Glide.with(context)
            .load(item.appIcon)
            .into(holder.getView<ImageView>(R.id.imageAppIcon))
        // Both branches set visibility because rows are recycled, and a reused row may still show
        // the mark of an earlier item.
        if (item.isChecked){
            holder.setVisible(R.id.imageCheck,true)
        }else {
            holder.setVisible(R.id.imageCheck,false)
        }
    }

    /**
     * 设置每个 Item 的点击状态
     *
     * @param isChecked 是否选中
     * @param position  设置的 Item 位置
     */
    fun setItemChecked(isChecked: Boolean, position: Int) {
        // The position must be a valid index into data. Redrawing only this row makes convert read
        // the new flag.
        data[position].isChecked = isChecked
        notifyItemRangeChanged(position, 1)
    }
}
