/*
 * Shows a refreshable list of games, lets the user pick one, and closes the page once the pick is
 * stored. Both lazyLoadData and pull-to-refresh ask the view model for the list. The list that
 * comes back is cached as JSON in SettingsCache and shown with a support-contact entry at the top.
 * Tapping a row either shows the support contact in a toast or asks the view model to select that
 * game. A selected game is saved, published to appViewModel.selectedGame and then closes the page
 * through the selectedGame observer. openedWith must be captured in onCreate, before any observer
 * is attached.
 */
package com.selsarex.ttfly.ui.fragment.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.gyf.immersionbar.ImmersionBar
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.ext.initClose
import com.selsarex.ttfly.app.ext.initRecyclerView
import com.selsarex.ttfly.app.ext.showMessageSingleBtn
import com.selsarex.ttfly.app.ext.toJson
import com.selsarex.ttfly.data.bean.GameListResponse
import com.selsarex.ttfly.data.bean.GameResponse
import com.selsarex.ttfly.data.bean.UserInfo
import com.selsarex.ttfly.databinding.FragmentSelectServersBinding
import com.selsarex.ttfly.ui.adapter.GameAllListAdapter
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.viewmodel.request.RequestServersListViewModel

import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.navigateAction
import me.hgj.jetpackmvvm.ext.parseState
import me.hgj.jetpackmvvm.ext.view.clickNoRepeat

class SelectGameFragment : BaseFragment<RequestServersListViewModel, FragmentSelectServersBinding>() {

    private val gameListAdapter: GameAllListAdapter by lazy { GameAllListAdapter(arrayListOf()) }

    private val viewModel: RequestServersListViewModel by viewModels()

    // The game chosen before the page opened: the shared value is seen again on each observe, and
    // only a newer choice closes the page
    private var openedWith: GameResponse? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // It is read here, before the first view exists, so it holds the value from before the
        // page opened. The observer receives that same object when it attaches and ignores it.
        openedWith = appViewModel.selectedGame.value
    }

    // Puts the "contact support to add a game" entry at the top of the list
    private fun addGuestGame(list: ArrayList<GameListResponse>): ArrayList<GameListResponse> {
        val tmp = GameListResponse()
        tmp.gameName = "联系客服添加游戏"
        tmp.id = "0"

        list.add(0, tmp)

        return list
    }

    private fun loadGames() {
        viewModel.loadGameList(true)
    }

    override fun initImmersionBar() {
        val immersionBar = ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .keyboardEnable(true)
        val toolbar: Toolbar? = view?.findViewById(R.id.toolbar)
        immersionBar.titleBar(toolbar).init()

    }

    override fun createObserver() {
        super.createObserver()
        appViewModel.selectedGame.observe(viewLifecycleOwner, Observer {
            //选择成功，自动关闭本页
            LogUtils.d("-------selectgames-----收到游戏，关闭本页面")
            // This is an identity check, not equality. The GameResponse built in gameResult's
            // success branch is a new object each time, so even picking the same game again closes
            // the page, while re-delivery of the object stored in openedWith does not.
            if (it != null && it !== openedWith)
                nav().navigateUp()
        })
        // These observers are tied to the view lifecycle, so a result that comes while the view
        // is gone waits for the next view.
        viewModel.gameResult.observe(viewLifecycleOwner) {
            parseState(it, {
                SettingsCache.saveCurrentGame(it)
                // setValue notifies the selectedGame observer at once, and that observer navigates
                // up. servers is then reset to an empty list, so the server list starts empty for
                // the new game.
                appViewModel.selectedGame.value = GameResponse(it.gameId, it.gameName)
                appViewModel.servers.value = arrayListOf()
            }, {
                showMessageSingleBtn(it.errorMsg)
            })
        }
        viewModel.gameListResult.observe(viewLifecycleOwner) {
            parseState(it, { it ->

                SettingsCache.clearGameList()
                // toJson runs before addGuestGame, so the cached JSON holds only the loaded games,
                // without the support entry.
                SettingsCache.saveGameList(it.toJson())
                // addGuestGame inserts into the received list itself, at index 0, and hands that
                // same list to the adapter.
                gameListAdapter.setList(addGuestGame(it))
                this.requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                // Ending in the no-more-data state tells the refresh layout that nothing further
                // follows this full list.
                this.requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefreshWithNoMoreData()
            }, {
                showMessageSingleBtn(it.errorMsg)
            })
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        val toolbar: Toolbar = this.requireView().findViewById(R.id.toolbar)
        toolbar.initClose("选择游戏") {
            nav().navigateUp()
        }

        // The view is inflated without a parent and becomes the list header added below. That
        // header is why click positions are later offset by headerCount.
        val layoutLeftItem= LayoutInflater.from(activity).inflate(
            R.layout.view_game_level_one_title,
            null
        )

        //加载Servers列表
        val listViewAll : RecyclerView = this.requireView().findViewById(R.id.listViewAll)
        listViewAll.initRecyclerView(LinearLayoutManager(activity),gameListAdapter)
        //禁用动画
        this.requireView().findViewById<SwipeRecyclerView>(R.id.listViewAll).itemAnimator = null
        //添加header
        this.requireView().findViewById<SwipeRecyclerView>(R.id.listViewAll).addHeaderView(layoutLeftItem)

        this.requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            loadGames()
        }

        this.requireView().findViewById<View>(R.id.layoutSearch).clickNoRepeat {
            nav().navigateAction(R.id.action_to_gameSearchFragment)
        }

        gameListAdapter.setOnItemChildClickListener { adapter, view, position ->
            LogUtils.d("------------当前position = " + position)
            LogUtils.d("------------当前listView.headerCount = " + this.requireView().findViewById<SwipeRecyclerView>(R.id.listViewAll).headerCount)
            when(view.id) {
                R.id.layoutRandomConnection -> {
                    // The reported position counts header rows, so headerCount is subtracted. With
                    // one header, a tap reported at position 1 reads item 0, which is the support
                    // entry from addGuestGame.
                    val game: GameListResponse = gameListAdapter.getItem(position- this.requireView().findViewById<SwipeRecyclerView>(R.id.listViewAll).headerCount)
                    // The support entry is recognised by the name set in addGuestGame, not by its
                    // id "0".
                    if(game.gameName == "联系客服添加游戏")
                    {
                        LogUtils.d("------------点击了 position = " + position + ", gamename = " + game.gameName)
                        // A cached user is required here; if SettingsCache.user is null, the !!
                        // throws.
                        val user: UserInfo = SettingsCache.user!!
                        ToastUtils.showShort("联系客服：" + user.contact)
                    }else{
                        // The result arrives in the gameResult observer, which saves the game and
                        // publishes it.
                        viewModel.selectGame(game.id, true)
                    }
                }
            }
        }
    }

    override fun lazyLoadData() {
        super.lazyLoadData()
        // This is the first load of the list; later loads come only from pull-to-refresh.
        loadGames()
    }

    override fun getLayoutId():Int = R.layout.fragment_select_game

    fun initListener() {}

}
