package com.selsarex.ttfly.ui.fragment.main

import android.os.Bundle
import androidx.databinding.ViewDataBinding
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseFragment
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

/**
 * Branch main-tab only: page 1 of MainFragment until PurchaseFragment.kt (purchase branch) is in
 * the build. Delete this file when that branch is merged.
 */
class PurchaseFragment : BaseFragment<BaseViewModel, ViewDataBinding>() {

    override fun getLayoutId() = R.layout.fragment_home

    override fun initView(savedInstanceState: Bundle?) {
    }

    companion object {
        fun newInstance() = PurchaseFragment()
    }
}
