/*
 * Supplies creation extras for a view model lookup. It prefers the caller's producer and falls
 * back to the lazily resolved owner's defaults, or to empty extras.
 */
package ru.cynetra.safediary.fragments

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.Lazy

class CreationExtrasProducer(val extrasProducer: Function0<CreationExtras?>?, val ownerDelegate: Lazy<ViewModelStoreOwner>) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        // Extras: creation extras of argument or of owner with fallback to empty extras
        var extras: CreationExtras? = null
        if (extrasProducer != null) {
            extras = extrasProducer.invoke()
        }
        // The owner delegate is resolved only when the producer is absent or returns null, so a
        // non-null result never touches the owner.
        return if (extras != null) {
            extras
        } else {
            val owner = ownerDelegate.value
            if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras else CreationExtras.Empty
        }
    }
}
