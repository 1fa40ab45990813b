/*
 * Declares an empty view model with no fields or methods of its own.
 */
package ru.cynetra.safediary.fragments.models

import androidx.lifecycle.ViewModel

class DebugModel : ViewModel() {
}
