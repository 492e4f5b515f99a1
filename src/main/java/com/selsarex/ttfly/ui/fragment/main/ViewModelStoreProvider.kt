/*
 * Resolves the owner only when called and returns its ViewModelStore. The cast throws if the owner
 * is not a ViewModelStoreOwner.
 */
package com.selsarex.ttfly.ui.fragment.main

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreProvider(private val ownerProducer: () -> Any) : () -> ViewModelStore {
  override fun invoke(): ViewModelStore {
    val owner = ownerProducer() as ViewModelStoreOwner
    return owner.viewModelStore
  }
}
