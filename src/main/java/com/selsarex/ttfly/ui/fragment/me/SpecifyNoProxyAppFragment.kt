/*
 * Shows a switch and a list of chosen apps, and keeps the stored selection in step with what the
 * user changes. On start the switch state comes from ConfigStore and the list from the AppCache
 * entry "selected_apps_list". The shared appViewModel.selectedApps feeds new selections back in; a
 * non-empty one refreshes the list and saves its package names as JSON. Toggling the switch saves
 * the flag, shows the list or opens the app picker, and posts a BaseSettingEvent. Long-pressing an
 * item deletes it from the local list, the adapter, the cache and the shared selection.
 */
package com.selsarex.ttfly.ui.fragment.me

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.blankj.utilcode.util.ToastUtils
import com.gyf.immersionbar.ImmersionBar
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.ext.initClose
import com.selsarex.ttfly.app.ext.initRecyclerView
import com.selsarex.ttfly.app.ext.toJson
import com.selsarex.ttfly.app.weight.DefaultDecoration
import com.selsarex.ttfly.data.bean.SelectAppBean
import com.selsarex.ttfly.data.event.BaseSettingEvent
import com.selsarex.ttfly.databinding.FragmentSpecifyAppsBinding
import com.selsarex.ttfly.ui.adapter.SelectAppAdapter
import com.selsarex.ttfly.util.AppCache
import com.selsarex.ttfly.util.ConfigStore
import com.selsarex.ttfly.viewmodel.state.SpecifyAppsViewModel

import kotlinx.android.synthetic.main.fragment_specify_apps.*

import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.navigateAction

class SpecifyNoProxyAppFragment :
    BaseFragment<SpecifyAppsViewModel, FragmentSpecifyAppsBinding>() {

    private var headerView: View? = null
    /**
     * Local copy of the selection, filled from the cache and replaced by the observer; deletions
     * rebuild the cache from it.
     */
    private var selectedApps = mutableListOf<SelectAppBean>()

    /**
     * Starts empty; showSelectedApps fills it.
     */
    private val appListAdapter: SelectAppAdapter by lazy { SelectAppAdapter(arrayListOf()) }


    override fun getLayoutId() = R.layout.fragment_specify_apps

    override fun initView(savedInstanceState: Bundle?) {

        toolbar.initClose(getString(R.string.action_specify_apps_no_proxy)) {
            nav().navigateUp()
        }
        // The parent is passed only for layout params (attach is false); addHeaderView attaches
        // the header, which shifts adapter positions by headerCount.
        headerView = LayoutInflater.from(context).inflate(
            R.layout.layout_specify_apps_list_header,
            listSpecifiedApps.parent as ViewGroup,
            false
        )
        // The divider and header are added only while the fragment has an activity.
        activity?.let {
            val listSpecifiedAppsDivider = DefaultDecoration(it).apply {
                setColor(ContextCompat.getColor(it, R.color.colorLightGrayDivider))
                setMargin(16)
            }
            listSpecifiedApps
                .initRecyclerView(LinearLayoutManager(activity), appListAdapter)
                .addItemDecoration(listSpecifiedAppsDivider)
            listSpecifiedApps.addHeaderView(headerView)
        }

        val openSpecify = ConfigStore.getAppSelectionEnabled()
        menuSpecifyApps.setSwitchChecked(openSpecify)
        menuSpecifyApps.setItemName(getString(R.string.action_specify_apps_no_proxy))
        // If the cached object is not an ArrayList, the cast throws, the exception is printed, and
        // updateSpecifyHint is skipped.
        try {
            val selectedAppsList: ArrayList<SelectAppBean>? =
                AppCache.get(requireActivity()).getAsObject("selected_apps_list") as ArrayList<SelectAppBean>?
            if (selectedAppsList != null && selectedAppsList.size > 0) {
                selectedApps.addAll(selectedAppsList)
            }
            // The cached list may be null here; the hint and visibility still follow the saved
            // flag.
            updateSpecifyHint(openSpecify, selectedAppsList)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The flag is saved before anything else, so ConfigStore holds the new state even when the
        // picker opens.
        menuSpecifyApps.setOnSwitchChangeListener { _, isChecked ->
            ConfigStore.setAppSelectionEnabled(isChecked)
            if (isChecked) {
                if (selectedApps.isNotEmpty()) {
                    showSelectedApps(selectedApps)
                } else {
                    // With nothing selected the picker opens; its result arrives through the
                    // selectedApps observer in createObserver.
                    nav().navigateAction(R.id.action_to_selectAppsFragment)
                }
            }

            updateSpecifyHint(isChecked, selectedApps)
            val baseSettingEvent = BaseSettingEvent()
            baseSettingEvent.isOpenSpecifyApp = isChecked
            appViewModel.baseSetting.value = baseSettingEvent
        }
    }

    override fun createObserver() {
        super.createObserver()
        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed.
        appViewModel.selectedApps.apply {
            observe(viewLifecycleOwner, {
                if (it.size > 0) {
                    selectedApps.clear()
                    selectedApps.addAll(it)
                    showSelectedApps(it)
                } else {
                    // An empty selection turns the switch off and clears the saved flag.
                    menuSpecifyApps.setSwitchChecked(false)
                    ConfigStore.setAppSelectionEnabled(false)
                }
            })
        }
    }

    /**
     * Each call saves the package names, replaces the adapter data and sets the header and item
     * listeners again; an empty list changes nothing.
     */
    private fun showSelectedApps(selectedAppsList: List<SelectAppBean>) {
        if (selectedAppsList.isNotEmpty()) {
            val packageNameList = mutableListOf<String>()
            selectedAppsList.forEach { selectAppBean ->
                packageNameList.add(selectAppBean.package_ame.toString())
            }
            ConfigStore.setAllowedAppsPackageNames(packageNameList.toJson())
            listSpecifiedApps.visibility = View.VISIBLE
            appListAdapter.run {
                setList(selectedAppsList)
                headerView?.findViewById<LinearLayout>(R.id.layoutAddApps)?.setOnClickListener {
                    onAddAppsClick(it)
                }
                setOnItemClickListener { _, _, _ ->
                    ToastUtils.showShort("请长按删除")
                }
                setOnItemLongClickListener { _, view, position ->
                    activity?.let {
                        val popupMenu = PopupMenu(it, view)
                        popupMenu.menuInflater.inflate(R.menu.menu_delete, popupMenu.menu)
                        popupMenu.setOnMenuItemClickListener { item ->
                            // Adapter positions are shifted by the list's header views
                            val iterator = selectedApps.iterator()
                            while (iterator.hasNext()) {
                                val appBean = iterator.next()
                                // getItem is read on each pass while the adapter still holds the
                                // pressed item, because removeAt runs only after the loop.
                                if (appBean.package_ame == getItem(position - listSpecifiedApps.headerCount).package_ame) {
                                    iterator.remove()
                                }
                            }
                            appListAdapter.removeAt(position - listSpecifiedApps.headerCount)
                            val selectedAppList = arrayListOf<SelectAppBean>()
                            selectedAppList.addAll(selectedApps)
                            // Stored as an ArrayList so the cast in initView can read it back.
                            AppCache.get(requireActivity())
                                .put("selected_apps_list", selectedAppList)
                            // The shared selection follows the removal; its observer saves the
                            // allowed packages again, so the removed app leaves them too.
                            appViewModel.selectedApps.value = selectedAppList
                            // When the last item goes, the switch is unchecked and the cache entry
                            // is removed, so the next start finds nothing.
                            if (appListAdapter.data
                                    .isEmpty()
                            ) {
                                menuSpecifyApps.setSwitchChecked(false)
                                AppCache.get(requireActivity())
                                    .remove("selected_apps_list")
                            }
                            // Returning false reports the menu click as not handled.
                            return@setOnMenuItemClickListener false
                        }
                        popupMenu.show()
                    }
                    // Returning false reports the long click as not handled.
                    return@setOnItemLongClickListener false
                }
            }
        }
    }


    /**
     * Checked: the open hint uses the app name once, the list shows and is refreshed when
     * non-empty. Unchecked: the close hint uses the app name twice and the list is hidden. A null
     * list only skips the refresh.
     */
    private fun updateSpecifyHint(isChecked: Boolean, selectedAppsList: List<SelectAppBean>?) {
        if (isChecked) {
            tv_selectApp_hint.text = String.format(getString(R.string.prompt_specify_no_proxy_apps_open), getString(R.string.app_name))
            listSpecifiedApps.visibility = View.VISIBLE
            selectedAppsList?.let {
                if (selectedAppsList.size > 0) {
                    showSelectedApps(selectedAppsList)
                }
            }

        } else {
            tv_selectApp_hint.text = String.format(getString(R.string.prompt_specify_no_proxy_apps_close), getString(R.string.app_name), getString(R.string.app_name))
            listSpecifiedApps.visibility = View.GONE
        }
    }


    /**
     * Opens the same picker as an empty selection does when switching on.
     */
    private fun onAddAppsClick(view: View) {
        nav().navigateAction(R.id.action_to_selectAppsFragment)
    }

    override fun initImmersionBar() {
        // The status bar is transparent with light icons, and titleBar(toolbar) keeps the toolbar
        // clear of it.
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .keyboardEnable(true)
            .titleBar(toolbar)
            .init()
    }

    /**
     * Loading happens in initView and createObserver, so nothing runs here.
     */
    override fun lazyLoadData() {
    }

}
