/*
 * Calls the owner producer and casts its result; any other type fails the cast.
 */
package ru.cynetra.safediary.fragments

import androidx.lifecycle.ViewModelStoreOwner

private class SettingsViewModelOwner(private val ownerProducer: () -> Any?) :
    () -> ViewModelStoreOwner {

    public override fun invoke(): ViewModelStoreOwner = ownerProducer() as ViewModelStoreOwner
}
