/*
 * Holds the pwd string, which starts empty, for as long as the ViewModel lives.
 */
package ru.cynetra.safediary.fragments.models

import androidx.lifecycle.ViewModel

class PinModel : ViewModel() {
    var pwd = ""
}
