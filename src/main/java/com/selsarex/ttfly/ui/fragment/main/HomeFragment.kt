package com.selsarex.ttfly.ui.fragment.main

import android.os.Bundle
import androidx.databinding.ViewDataBinding
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseFragment
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

/**
 * Home tab (page 0 of MainFragment). Only what MainFragment needs to open it so far; the home
 * screen (lines, connect, ping, speed) fills it in.
 */
class HomeFragment : BaseFragment<BaseViewModel, ViewDataBinding>() {

    override fun getLayoutId() = R.layout.fragment_home

    override fun initView(savedInstanceState: Bundle?) {
    }

    companion object {
        fun newInstance() = HomeFragment()
    }
}
