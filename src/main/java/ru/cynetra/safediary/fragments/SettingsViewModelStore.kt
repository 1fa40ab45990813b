/*
 * Returns the view model store of the owner, which is resolved lazily on the first call.
 */
package ru.cynetra.safediary.fragments

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.Lazy

private class SettingsViewModelStore(private val ownerDelegate: Lazy<ViewModelStoreOwner>) :
    () -> ViewModelStore {

    public override fun invoke(): ViewModelStore = ownerDelegate.value.viewModelStore
}
