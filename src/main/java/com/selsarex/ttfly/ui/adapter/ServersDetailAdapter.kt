/*
 * Binds one server line row: name, carrier, a new tag, a favorite star with its loading spinner,
 * and a ping result made of a coloured dot and a millisecond text or a ping spinner. All row state
 * comes from flags on ServersDetailResponse, so a caller changes a flag and refreshes the row to
 * switch between spinner and result. The delay is scaled down by range before it decides the text
 * and the colour.
 */
package com.selsarex.ttfly.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.selsarex.ttfly.R
import com.selsarex.ttfly.data.bean.ServersDetailResponse

class ServersDetailAdapter protected constructor() : BaseQuickAdapter<ServersDetailResponse, BaseViewHolder>(0,null) {

    override fun getItemCount() = data.size


    override fun convert(holder: BaseViewHolder, item: ServersDetailResponse) {
        //设置线路详细的名称
        holder.setText(R.id.textServerRowTitle,item.name)
        //设置运营商
        holder.setText(R.id.textServerRowComment,item.ispName)
        //收藏的星星
        val favoriteButton = holder.getView<ImageView>(R.id.buttonServerFavorite)
        //新增的标签
        val tagView = holder.getView<TextView>(R.id.textServerRowTag)
        // Only the string "1" marks an item as new; any other value hides the tag.
        val areEqual = item.newAdd == "1"
        if (areEqual){
            tagView.text = "新增"
            tagView.visibility = View.VISIBLE
        }else{
            tagView.visibility = View.GONE
        }

        //收藏时显示的加载进度条
        val favoriteProgress = holder.getView<ProgressBar>(R.id.progressFavorite)

        // Each branch sets both views because rows are recycled. The hidden spinner is INVISIBLE
        // rather than GONE, so it keeps its space in the layout.
        if (item.showFavoritesProgress){
            favoriteButton.visibility = View.GONE
            favoriteProgress.visibility = View.VISIBLE
        } else {
            favoriteProgress.visibility = View.INVISIBLE
            favoriteButton.visibility = View.VISIBLE
        }

        //测速时显示的加载进度条
        val pingProgress = holder.getView<ProgressBar>(R.id.imageProgressBar)
        //状态圆圈和毫秒数的父布局
        val statusLayout = holder.getView<LinearLayout>(R.id.layoutServerRowStatusResult)
        //获取到那个红色或者绿色具体的状态的圆圈
        val statusImage = holder.getView<ImageView>(R.id.imageServerRowStatusResult)
        //显示多少毫秒的文字
        val statusText = holder.getView<TextView>(R.id.textServerRowStatusResult)
        //如果是显示刷新的进度条
        if (item.showPingProgress){
            //隐藏状态圆圈
            statusLayout.visibility = View.GONE
            //显示测速进度条
            pingProgress.visibility = View.VISIBLE
        }else {
            //显示状态圆圈
            statusLayout.visibility = View.VISIBLE
            //隐藏测速进度条
            pingProgress.visibility = View.INVISIBLE
            //按延迟所在区间缩小延迟值
            var delay = item.delay
            // A when subject matches the first range that holds it, so boundary values take the
            // earlier branch: 60 gives 30, 100 gives 33, and 200 gives 50. Values below 30 or
            // above 1000 are left as they are. For example, 150 falls in 100..200 and becomes 37.
            when((delay)) {
                in 30..60 -> delay = delay /2
                in 60..100 -> delay = delay /3
                in 100..200-> delay = delay /4
                in 200..500-> delay = delay /5
                in 500..1000-> delay = delay /6
                else -> delay
            }
            // A delay of 0 after scaling is shown as the maintenance text instead of a number.
            if (delay!=0){
                statusText.text =  delay.toString()+"ms"
            }else {
                statusText.text =  "维护"
            }


            //然后判断红色和绿色的那个小圆圈
            when (delay) {
                // The colour comes from the scaled value. 0 is red, 1 to 199 is green, 200 to 499
                // is orange, and anything else, negative values included, is red. A raw 150 scales
                // to 37 and shows green.
                0 -> {
                    statusImage.setImageResource(R.drawable.shape_radius_red)
                    statusText.setTextColor( ContextCompat.getColor(context, R.color.colorRedPrompt))
                }
                in 1..199 -> {
                    statusImage.setImageResource(R.drawable.shape_radius_green)
                    statusText.setTextColor( ContextCompat.getColor(context, R.color.colorGreen))
                }
                in 200..499 -> {
                    statusImage.setImageResource(R.drawable.shape_radius_orange)
                    statusText.setTextColor( ContextCompat.getColor(context, R.color.colorOrange))
                }
                else -> {
                    statusImage.setImageResource(R.drawable.shape_radius_red)
                    statusText.setTextColor( ContextCompat.getColor(context, R.color.colorRedPrompt))
                }
            }
        }
        //判断是否已经被收藏过，收藏过将会显示选中的星星
        if (item.isCollected)
            // The star image is set on every bind, even while its spinner hides it, so it is
            // already right when the spinner goes away.
            favoriteButton.setImageResource(R.drawable.ic_favorite_selected)
        else
            favoriteButton.setImageResource(R.drawable.ic_favorite_normal)
    }

}
