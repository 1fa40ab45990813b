/*
 * Lets the user pick a font and a size, either as the global defaults in Settings or, when the
 * "preview" argument is true, for the entry open in EntryEditFragment. Starting values come from
 * the "fontId" and "fontSize" arguments, falling back to Settings. They are copied into
 * FontDialogModel once, so they survive the dialog being re-created. Every change in the font list
 * or the size seek bar updates the sample text and is applied at once through updatePreview.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.SeekBar
import androidx.fragment.app.viewModels
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.cynetra.safediary.FontProvider
import ru.cynetra.safediary.R
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.databinding.DialogFontBinding
import ru.cynetra.safediary.fragments.EntryEditFragment
import ru.cynetra.safediary.log
import ru.cynetra.safediary.setFont

class FontDialog : BaseDialogFragment() {
    private lateinit var binding: DialogFontBinding
    /**
     * True when changes go to the open editor instead of Settings.
     */
    private var preview = false
    private val model: FontDialogModel by viewModels()

    private fun updatePreview() {
        val fontId = FontProvider.data[model.selectedFontIndex].id

        if (preview) {
            // The editor is looked up by its class simple name used as a tag. If it isn't found,
            // the change is silently dropped.
            val fragment = parentFragmentManager.findFragmentByTag(EntryEditFragment::class.simpleName)
            (fragment as EntryEditFragment?)?.onFontChanged(model.fontSize, fontId)
        } else {
            // In global mode Settings is written on every change, not on save.
            Settings.fontId = fontId
            Settings.fontSize = model.fontSize
        }
    }

    private fun updateSize() {
        binding.currentFontSize.text = model.fontSize.toString()
        binding.fontTest.textSize = model.fontSize.toFloat()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        preview = arguments?.getBoolean("preview") ?: false
        val fontSize = arguments?.getInt("fontSize", Settings.fontSize) ?: Settings.fontSize
        val fontId = arguments?.getInt("fontId", Settings.fontId) ?: Settings.fontId
        // The model outlives re-creation of the dialog, so this guard keeps the user's current
        // choice instead of resetting it to the arguments.
        if (!model.initialized) {
            model.selectedFontIndex = FontProvider.data
                .indexOfFirst { elem -> elem.id == fontId }
            // An unknown font id falls back to the first font in the list.
            if (model.selectedFontIndex == -1)
                model.selectedFontIndex = 0
            model.fontSize = fontSize
            model.initialized = true
        }

        binding =  DialogFontBinding.inflate(LayoutInflater.from(requireActivity()))

        binding.fontTest.setFont(FontProvider.data[model.selectedFontIndex].typeface)

        binding.fontList.adapter = FontAdapter(model.selectedFontIndex) { selectedIndex ->
            model.selectedFontIndex = selectedIndex
            val font = FontProvider.data[model.selectedFontIndex]
            binding.fontTest.setFont(font.typeface)
            updatePreview()
            // updatePreview takes the id from selectedFontIndex, so it does not depend on this
            // assignment coming first.
            model.fontId = font.id
            log.d("${if (preview) "Entry" else "Global"} font has been changed to ${font.name} (id=${font.id})", print = true, tag = "ui")
        }
        binding.fontList.scrollToPosition(model.selectedFontIndex)

        val dialog = MaterialAlertDialogBuilder(requireActivity())
        dialog.setTitle(R.string.font_settings)
        dialog.setView(binding.root)

        // The seek bar starts at 0 while the smallest font size is 10
        binding.fontSize.progress = model.fontSize - 10
        updateSize()
        // The listener is attached after the starting progress is set, so restoring the size
        // doesn't call updatePreview or log a change.
        binding.fontSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // This is the inverse of the offset above, e.g. progress 6 gives size 16.
                model.fontSize = progress + 10
                updateSize()
                updatePreview()
                log.d("${if (preview) "Entry" else "Global"} font size has been changed to ${model.fontSize}", print = true, tag = "ui")
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // Nothing is stored here, because every change was already applied as it was made.
        binding.save.setOnClickListener { dismiss() }

        dialog.setOnDismissListener {
            log.d("FontDialog has been closed", print = true, tag = "ui")
        }

        return dialog.create()
    }
}
