/*
 * Feeds the welcome banner. Every page uses the same guide layout and shows an image loaded by
 * Glide with a 500 ms cross-fade, plus a title and a description.
 */
package com.selsarex.ttfly.ui.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.selsarex.ttfly.R
import com.selsarex.ttfly.data.bean.BannerResponse
import com.zhpan.bannerview.BaseBannerAdapter
import com.zhpan.bannerview.BaseViewHolder
import me.hgj.jetpackmvvm.base.appContext

/**
 * 引导页适配器
 */
class WelcomeBannerAdapter : BaseBannerAdapter<BannerResponse>() {
    override fun getLayoutId(viewType: Int): Int {
        return R.layout.view_guide1
    }

    override fun bindData(holder: BaseViewHolder<BannerResponse>?, data: BannerResponse?, position: Int, pageSize: Int) {
        // The holder is forced non-null, so a null holder throws here. A null data item leaves the
        // page's views as they were.
        val bannerImageView : ImageView= holder?.findViewById<ImageView>(R.id.iv_banner)!!
        data?.let {
            // Glide is given the application context rather than the context of a view.
            Glide.with(appContext)
                .load(it.drawablePath)
                .transition(DrawableTransitionOptions.withCrossFade(500))
                .into(bannerImageView)
            holder.setText(R.id.tv_banner_title, it.title)
            holder.setText(R.id.tv_banner_desc, it.desc)
        }

    }
}
