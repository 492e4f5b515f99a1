/*
 * Lets the user search the cached game list and pick a game. Typing runs filterSearchResults
 * against allDetailList, which loadCachedGames fills from SettingsCache during initView. It then
 * shows either the matches or an empty-state layout. Tapping a result calls
 * serversViewModel.selectGame, and the observer set in createObserver then saves the game,
 * publishes it on appViewModel, clears the shared server list and navigates back. Searches only
 * see what the cache held when the view was created.
 */
package com.selsarex.ttfly.ui.fragment.main

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.LogUtils
import com.gyf.immersionbar.ImmersionBar
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.ext.initClose
import com.selsarex.ttfly.app.ext.initRecyclerView
import com.selsarex.ttfly.app.ext.showMessageSingleBtn
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.data.bean.GameListResponse
import com.selsarex.ttfly.data.bean.GameResponse
import com.selsarex.ttfly.ui.adapter.GameAllListAdapter
import com.selsarex.ttfly.viewmodel.request.RequestServersListViewModel
import kotlinx.android.synthetic.main.fragment_search_servers.*
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.view.clickNoRepeat
import me.hgj.jetpackmvvm.ext.parseState

class GameSearchFragment : BaseFragment<RequestServersListViewModel, com.selsarex.ttfly.databinding.FragmentSearchServersBinding>() {

    private val gameListAdapter by lazy {
        GameAllListAdapter(ArrayList())
    }

    private var cacheGameList = mutableListOf<GameListResponse>()
    /**
     * Working copy of the cached games that every search scans; it stays empty when the cache is
     * empty, so every search then shows the empty layout.
     */
    private val allDetailList = mutableListOf<GameListResponse>()


    /**
     * Holds the matched games. It is cleared at the start of each search.
     */
    private val searchResults = mutableListOf<GameListResponse>()

    /**
     * The selection request and its result observer both go through this instance.
     */
    private val serversViewModel: RequestServersListViewModel by viewModels()

    override fun getLayoutId(): Int = R.layout.fragment_search_servers

    override fun lazyLoadData() {
    }

    override fun initImmersionBar() {
        // keyboardEnable lets the layout adjust while the soft keyboard is up, and titleBar keeps
        // the toolbar below the transparent status bar.
        ImmersionBar.with(this).transparentStatusBar()
            .statusBarDarkFont(false)
            .keyboardEnable(true)
            .titleBar(toolbar)
            .init()
    }

    override fun createObserver() {
        super.createObserver()
        // The first lambda runs on a successful selection and the second on a failure; a failure
        // leaves the screen open with an error dialog.
        serversViewModel.gameResult.observe(viewLifecycleOwner) { resultState ->
            parseState(
                resultState,
                { data ->

                    SettingsCache.saveCurrentGame(data)

                    appViewModel.selectedGame.value = GameResponse(data.gameId, data.gameName)

                    // The server list is reset so screens watching it do not keep servers that
                    // belonged to the previously selected game.
                    appViewModel.servers.value = ArrayList()

                    nav().navigateUp()
                },
                {
                    showMessageSingleBtn(it.errorMsg)

                }
            )
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        toolbar.initClose("搜索游戏") {
            nav().navigateUp()
        }

        textCancel.clickNoRepeat {
            nav().navigateUp()
        }

        // The field gets focus before showSoftInput so the keyboard opens attached to it.
        textSearchKeyword.requestFocus()
        val imm =
            textSearchKeyword.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(textSearchKeyword, 0)
        // The cache is loaded before the text listener exists, so the first keystroke already has
        // data to search.
        loadCachedGames()


        serversSearchResultList.initRecyclerView(
            LinearLayoutManager(
                this.activity
            ), gameListAdapter
        )
        // With no item animator, the whole-list replacement on each keystroke redraws without
        // change animations.
        serversSearchResultList.itemAnimator = null
        textSearchKeyword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Clearing the field shows the empty layout but leaves the previous results in the
                // adapter.
                if (s.isNotEmpty()) {
                    filterSearchResults(s.toString())
                } else {
                    serversSearchResultList.visibility = View.GONE
                    layoutSearchResultEmpty.visibility = View.VISIBLE
                }

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Both the checkbox and the random-connection row select the tapped game by its
        // game's id.
        gameListAdapter.setOnItemChildClickListener { adapter, view, position ->
            val item = gameListAdapter.getItem(position)
            when (view.id) {
                R.id.checkbox_server -> {
                    serversViewModel.selectGame(item.id, true)
                }
                R.id.layoutRandomConnection -> {
                    serversViewModel.selectGame(item.id, true)
                }
            }
        }


    }


    private fun onEmptyCache() {
    }


    private fun loadCachedGames() {
        cacheGameList = SettingsCache.cacheGameList
        LogUtils.d("-------------------获取缓存数据 = $cacheGameList")

        // An empty cache leaves allDetailList as it was.
        if (cacheGameList.isNotEmpty()) {
            allDetailList.clear()
            cacheGameList.forEach {
                allDetailList.add(it)
            }
            LogUtils.d("-------------------获取allDetailList = $allDetailList")
        } else {
            onEmptyCache()
        }
    }

    class GameIdComparator : Comparator<GameListResponse> {
        override fun compare(o1: GameListResponse, o2: GameListResponse): Int {
            // Sorts ascending by id converted to Int, e.g. ids 12 and 3 end up as 3 then 12.
            return o1.id.toInt().compareTo(o2.id.toInt())
        }
    }


    /**
     * Matching is a case-sensitive substring test on gameName.
     */
    private fun filterSearchResults(searchTxt: String) {
        searchResults.clear()
        allDetailList.forEach { it ->
            if (searchTxt.contains(" ") || searchTxt.contains(Regex("\\s"))) {
                val regex = "\\s+".toRegex()
                val parts = searchTxt.split(regex)
                for (part in parts) {
                    if (part.isNotEmpty() && it.gameName.contains(part)) {
                        // The check keeps a game that matches several words from being added more
                        // than once.
                        if (!searchResults.contains(it)) {
                            searchResults.add(it)
                        }
                    }
                }
            } else {
                if (it.gameName.contains(searchTxt)) {
                    searchResults.add(it)
                }
            }
        }
        // Sorting is skipped for a single result, since one item is already in order.
        if (searchResults.isNotEmpty()) {
            if (searchResults.size > 1) {
                searchResults.sortWith(GameIdComparator())
            }

            serversSearchResultList.visibility = View.VISIBLE
            gameListAdapter.setList(searchResults)
            // INVISIBLE here but GONE elsewhere: the hidden empty layout still keeps its space
            // while results show.
            layoutSearchResultEmpty.visibility = View.INVISIBLE

        } else {
            serversSearchResultList.visibility = View.GONE
            layoutSearchResultEmpty.visibility = View.VISIBLE
        }
    }

}
