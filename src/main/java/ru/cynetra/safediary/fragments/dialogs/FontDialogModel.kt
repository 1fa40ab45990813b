/*
 * Keeps the font dialog's state in a ViewModel so that it survives configuration changes. When the
 * model is cleared, it reports the chosen font id as a "diary_font" event, but only if one was
 * set.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.os.Bundle
import androidx.lifecycle.ViewModel
import ru.cynetra.safediary.Application

class FontDialogModel : ViewModel() {
    var fontId: Int? = null
    var initialized = false
    var fontSize = 14
    var selectedFontIndex = 0

    override fun onCleared() {
        super.onCleared()

        fontId?.let {
            val bundle = Bundle().apply { putInt("font_id", it) }
            Application.logEvent("diary_font", bundle)
        }
    }
}
