/*
 * A plain RecyclerView adapter over its own list of GroupItem entries, each bound as a single
 * title text. The view type for a position is a layout resource id, and onCreateViewHolder
 * inflates whatever id it receives, so type and layout are the same value.
 */
package com.selsarex.ttfly.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.selsarex.ttfly.R

class SelectAppNewAdapter:RecyclerView.Adapter<SelectAppNewAdapter.GroupViewHolder>() {
    private val itemLayoutId = R.layout.view_apps_list_item
    private val groupLayoutId = R.layout.view_servers_level_one_title
    private val mListItems = ArrayList<GroupItem>()
    class GroupViewHolder(itemView: View):BaseViewHolder(itemView){
        private val titleView: TextView = itemView.findViewById(R.id.tv_title)
        fun bind(item:GroupItem){
            titleView.text = item.title
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):GroupViewHolder{
        // viewType is used directly as the layout to inflate. That layout must contain tv_title,
        // or the holder cannot get its non-null TextView.
        val view = LayoutInflater.from(parent.context).inflate(viewType,parent,false)
        return GroupViewHolder(view)
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val item = mListItems[position]
        holder.bind(item)
    }

    override fun getItemCount(): Int = mListItems.size

    override fun getItemViewType(position: Int): Int {
        val item = mListItems[position]
        return itemLayoutId
    }

    open class GroupItem{
        var title:String = ""
            private set
    }
}
