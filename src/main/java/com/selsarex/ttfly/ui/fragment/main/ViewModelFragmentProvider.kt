/*
 * Returns the same fragment it was built with on every call.
 */
package com.selsarex.ttfly.ui.fragment.main

import androidx.fragment.app.Fragment

class ViewModelFragmentProvider(private val fragment: Fragment) : () -> Fragment {
  override fun invoke() = fragment
}
