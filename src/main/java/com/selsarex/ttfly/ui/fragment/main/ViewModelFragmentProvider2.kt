package com.selsarex.ttfly.ui.fragment.main

import androidx.fragment.app.Fragment

/**
 * Returns the fragment it was built with, as the owner for a lazy ViewModel lookup.
 */
class ViewModelFragmentProvider2(private val thisViewModels: Fragment) : () -> Fragment {
  override fun invoke() = thisViewModels
}
