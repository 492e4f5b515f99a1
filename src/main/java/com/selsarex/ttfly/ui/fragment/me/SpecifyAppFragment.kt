/*
 * Lets the user turn per-app selection on or off and manage the list of chosen apps. initView
 * restores the switch from ConfigStore and the list from AppCache, then wires up the switch.
 * createObserver picks up lists that the app picker posts through appViewModel.selectedApps.
 * showSpecifiedApps fills the adapter and saves the allowed package names, and its long-press menu
 * deletes an app, rewrites the cache and posts the shorter list back to the shared LiveData, with
 * specifiedApps as the working copy all of these read and change.
 */
package com.selsarex.ttfly.ui.fragment.me

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.ToastUtils
import com.gyf.immersionbar.ImmersionBar
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.ext.initClose
import com.selsarex.ttfly.app.ext.initRecyclerView
import com.selsarex.ttfly.app.ext.toJson
import com.selsarex.ttfly.app.view.ConfigItemView
import com.selsarex.ttfly.app.weight.DefaultDecoration
import com.selsarex.ttfly.util.AppCache
import com.selsarex.ttfly.util.ConfigStore
import com.selsarex.ttfly.data.bean.SelectAppBean
import com.selsarex.ttfly.data.event.BaseSettingEvent
import com.selsarex.ttfly.databinding.FragmentSpecifyAppsBinding
import com.selsarex.ttfly.R
import com.selsarex.ttfly.ui.adapter.SelectAppAdapter
import com.selsarex.ttfly.viewmodel.state.SpecifyAppsViewModel
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.navigateAction

class SpecifyAppFragment : BaseFragment<SpecifyAppsViewModel, FragmentSpecifyAppsBinding>() {

    /**
     * Working copy of the chosen apps, filled from the cache in initView and replaced by each
     * non-empty list from the picker; the switch listener and deletions read it.
     */
    private var specifiedApps = mutableListOf<SelectAppBean>()
    /**
     * Inflated in initView and added as the list header; showSpecifiedApps wires its add-apps row
     * to the picker.
     */
    private var headerView: View? = null
    private val appListAdapter: SelectAppAdapter by lazy {
        SelectAppAdapter(arrayListOf())
    }

    override fun lazyLoadData() {
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_specify_apps
    }

    /**
     * The status bar is made transparent with light icons, and the toolbar is offset so it sits
     * below it.
     */
    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .keyboardEnable(true)
            .titleBar(view?.findViewById<View>(R.id.toolbar))
            .init()
    }


    /**
     * 回调事件处理
     */
    override fun createObserver() {
        super.createObserver()
        // A new view skips the list an earlier view was given; the picker posts its newer one
        val handled = appViewModel.selectedApps.value
        // LiveData hands its current value to a new observer at once, so without the identity
        // check that stale list would overwrite this view's state.
        appViewModel.selectedApps.observe(viewLifecycleOwner, Observer {
            // The shared list starts at null (AppViewModel) until the picker posts one.
            if (it == null || it === handled) return@Observer
            // A non-empty list replaces the local copy and is saved and shown; an empty one only
            // turns the feature off in the UI and in ConfigStore.
            if (it.isNotEmpty()) {
                specifiedApps.clear()
                specifiedApps.addAll(it)
                showSpecifiedApps(it)
            } else {
                val specifyApps: ConfigItemView? = view?.findViewById(R.id.menuSpecifyApps)
                specifyApps!!.setSwitchChecked(false)
                ConfigStore.setAppSelectionEnabled(false)
            }
        })
    }


    override fun initView(savedInstanceState: Bundle?) {
        val toolbar = view?.findViewById<Toolbar>(R.id.toolbar)!!
        toolbar.initClose(getString(R.string.action_specify_apps)) {
            nav().navigateUp()
        }

        val inflater = LayoutInflater.from(context)
        // The list's parent is passed only so the header gets proper layout params; attachToRoot
        // is false because addHeaderView attaches it.
        headerView = inflater.inflate(
            R.layout.layout_specify_apps_list_header,
            view?.findViewById<SwipeRecyclerView>(R.id.listSpecifiedApps)?.parent as ViewGroup,
            false
        )

        // With no activity attached, the list gets no layout manager, adapter or header.
        activity?.apply {
            val defaultDecoration = DefaultDecoration(this)
            defaultDecoration.setColor(ContextCompat.getColor(this, R.color.colorLightGrayDivider))
            defaultDecoration.setMargin(16)
            view?.findViewById<SwipeRecyclerView>(R.id.listSpecifiedApps)!!.apply {
                initRecyclerView(LinearLayoutManager(activity), appListAdapter).addItemDecoration(defaultDecoration)
                addHeaderView(headerView)
            }
        }

        // The switch is set from the stored flag before its listener is attached, so this restore
        // does not write settings or open the picker.
        val enableApps: ConfigItemView? = view?.findViewById(R.id.menuSpecifyApps)
        val isAppSelectionEnabled = ConfigStore.getAppSelectionEnabled()
        enableApps!!.setSwitchChecked(isAppSelectionEnabled)

        try {
            // The cached object is cast without a type check; if it is not a list, the exception
            // is printed and updateHintText is skipped.
            val selectedAppsList =
                AppCache.get(requireActivity()).getAsObject("selected_apps_list") as ArrayList<SelectAppBean>?
            if (selectedAppsList != null && selectedAppsList.size > 0) {
                specifiedApps.addAll(selectedAppsList)
            }
            updateHintText(isAppSelectionEnabled, selectedAppsList)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The flag is stored first; turning it on with no apps opens the picker, otherwise the
        // saved list is shown and its package names saved again, and every toggle is broadcast
        // through appViewModel.baseSetting.
        enableApps.setOnSwitchChangeListener { _, isChecked ->
            ConfigStore.setAppSelectionEnabled(isChecked)
            if (isChecked) {
                if (specifiedApps.isEmpty()) {
                    nav().navigateAction(R.id.action_to_selectAppsFragment)
                } else {
                    showSpecifiedApps(specifiedApps)
                }
            }

            updateHintText(isChecked, specifiedApps)
            val baseSettingEvent = BaseSettingEvent()
            baseSettingEvent.isOpenSpecifyApp = isChecked
            appViewModel.baseSetting.value =
                baseSettingEvent
        }
    }

    /**
     * When on, shows the "open" prompt and the list, and calls showSpecifiedApps for a non-empty
     * list; when off, shows the "close" prompt, which uses the app name twice, and hides the list.
     */
    private fun updateHintText(
        isChecked: Boolean,
        selectedList: List<SelectAppBean>?
    ) {
        if (isChecked) {
            view?.findViewById<TextView>(R.id.tv_selectApp_hint)!!.text = String.format(
                getString(R.string.prompt_specify_apps_open),
                getString(R.string.app_name)
            )
            view?.findViewById<SwipeRecyclerView>(R.id.listSpecifiedApps)!!.visibility =
                View.VISIBLE

            if (selectedList != null && selectedList.size > 0) {
                showSpecifiedApps(selectedList!!)
            }
        } else {
            view?.findViewById<TextView>(R.id.tv_selectApp_hint)!!.text = String.format(
                getString(R.string.prompt_specify_apps_close),
                getString(R.string.app_name),
                getString(R.string.app_name)
            )
            view?.findViewById<SwipeRecyclerView>(R.id.listSpecifiedApps)!!.visibility = View.GONE
        }
    }


    /**
     * An empty list changes nothing here, so the adapter and saved package names keep their last
     * contents.
     */
    private fun showSpecifiedApps(list: List<SelectAppBean>) {
        if (!list.isEmpty()) {
            val packageList = mutableListOf<String>()
            for (appBean in list) {
                packageList.add(appBean.package_ame.toString())
            }

            // The package names are saved as one JSON array, e.g. two apps give a two-element
            // string array.
            ConfigStore.setAllowedAppsPackageNames(packageList.toJson())
            view?.findViewById<SwipeRecyclerView>(R.id.listSpecifiedApps)!!.visibility =
                View.VISIBLE
            appListAdapter.setList(list)

            headerView?.findViewById<LinearLayout>(R.id.layoutAddApps)?.setOnClickListener {
                nav().navigateAction(R.id.action_to_selectAppsFragment)
            }

            // A plain tap only shows a short toast; deleting needs a long press.
            appListAdapter.setOnItemClickListener { adapter, view, position ->
                ToastUtils.showShort("请长按删除")
            }
            appListAdapter.setOnItemLongClickListener { adapter, view, position ->
                val activity = activity
                if (activity != null) {
                    val popupMenu = PopupMenu(activity, view)
                    popupMenu.menuInflater.inflate(R.menu.menu_delete, popupMenu.menu)
                    popupMenu.setOnMenuItemClickListener {
                        // Every entry with the pressed app's package is removed, so duplicates go
                        // too.
                        val iterator = specifiedApps.iterator()
                        while (iterator.hasNext()) {
                            val packageName = iterator.next().package_ame
                            // Adapter positions count the header rows, so with one header a press
                            // at position 1 maps to data item 0.
                            if (packageName == appListAdapter.getItem(position - this@SpecifyAppFragment.view?.findViewById<SwipeRecyclerView>(R.id.listSpecifiedApps)?.headerCount!!).package_ame) {
                                iterator.remove()
                            }
                        }

                        appListAdapter.removeAt(position - this@SpecifyAppFragment.view?.findViewById<SwipeRecyclerView>(R.id.listSpecifiedApps)?.headerCount!!)

                        // A fresh ArrayList is cached and posted, so the observer's identity check
                        // sees a new object and accepts it.
                        val tempList = ArrayList<SelectAppBean>()
                        tempList.addAll(specifiedApps)
                        AppCache.get(requireActivity()).put("selected_apps_list", tempList)
                        // The shared selection follows the removal; its observer saves the allowed
                        // packages again, so the removed app leaves them too.
                        appViewModel.selectedApps.value = tempList

                        // When the last app is removed, the switch is turned off and the cache
                        // entry just written is deleted again.
                        if (appListAdapter.data.isEmpty()) {
                            this@SpecifyAppFragment.view?.findViewById<ConfigItemView>(R.id.menuSpecifyApps)!!.setSwitchChecked(false)
                            AppCache.get(requireActivity()).remove("selected_apps_list")
                        }
                        false
                    }

                    popupMenu.show()
                }
                false
            }
        }
    }
}
