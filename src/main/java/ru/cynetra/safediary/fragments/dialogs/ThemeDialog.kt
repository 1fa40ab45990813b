/*
 * Builds a dialog that lists each name from the themeNames array, with two preview swatches for
 * each theme. Each theme's colorPrimary and colorSecondary come from the theme at the same index.
 * The row whose index equals Settings.theme starts checked, and the list opens scrolled to it.
 * Tapping a row passes its position to a callback, which stores the position in Settings.theme and
 * recreates the activity. The adapter then moves the check mark from the old row to the tapped
 * one.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.R
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.convertDpToPixel
import ru.cynetra.safediary.getColorFromAttr
import ru.cynetra.safediary.getThemeByIndex
import ru.cynetra.safediary.databinding.ItemThemeBinding
import ru.cynetra.safediary.log

class ThemeDialog : BaseDialogFragment() {
    /**
     * selected is mutable because the adapter flips it in place when a row is tapped.
     */
    class Theme(val name: String, var selected: Boolean, val color1: Int, val color2: Int)
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val themeNames = requireContext().resources.getTextArray(R.array.themeNames)
        val themes = arrayListOf<Theme>()
        var initPosition = 0
        /**
         * The same index i is the array position, the argument to getThemeByIndex and the value
         * compared with Settings.theme, so themeNames must follow the same order as the theme
         * indices.
         */
        for (i in themeNames.indices) {
            val name = themeNames[i].toString()
            val theme = getThemeByIndex(i)
            // Resolving the attributes through a wrapper built on theme i yields that theme's
            // colors rather than those of the theme currently applied.
            val wrapper = ContextThemeWrapper(Application.instance, theme)
            val color1 = getColorFromAttr(wrapper, R.attr.colorPrimary)
            val color2 = getColorFromAttr(wrapper, R.attr.colorSecondary)
            val t = Theme(name, Settings.theme == i, color1, color2)
            // If Settings.theme matches no index, initPosition stays 0 and no row is checked.
            if (t.selected) {
                initPosition = i
            }
            themes.add(t)
        }
        val adapter = ThemeAdapter(themes) {
            log.d("Theme changed to ${themeNames[it]}", true, "ui")
            Settings.theme =  it
            // Recreating the activity is what makes the newly stored theme take effect.
            requireActivity().recreate()
        }
        val list = RecyclerView(requireActivity())
        list.layoutManager = LinearLayoutManager(requireActivity())
        list.adapter = adapter
        list.setPadding(0, convertDpToPixel(8), 0, 0)
        list.scrollToPosition(initPosition)

        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.theme_dialog_title))
            .setView(list)
            .setNegativeButton(getString(R.string.done), null)
            .create()
    }

    private class ThemeAdapter(
        val data: List<Theme>,
        val block: (Int) -> Unit
    ): RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThemeViewHolder {
            return ThemeViewHolder(
                ItemThemeBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
        }

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onBindViewHolder(holder: ThemeViewHolder, position: Int) {
            holder.bind(data[position])
            // The listener captures the position passed at bind time, and that position is the
            // value handed to block.
            holder.itemView.setOnClickListener {
                block.invoke(position)
                // For example, with row 1 checked and row 3 tapped, row 1 is unchecked and both
                // rows are redrawn. Tapping the checked row again clears it and sets it back, so
                // it stays checked, and the callback still runs.
                val selectedIndex = data.indexOfFirst { it.selected }
                if (selectedIndex != -1) {
                    data[selectedIndex].selected = false
                    notifyItemChanged(selectedIndex)
                }
                 data[position].selected = true
                notifyItemChanged(position)
            }
        }

        class ThemeViewHolder(val binding: ItemThemeBinding): RecyclerView.ViewHolder(binding.root) {
            fun bind(theme: Theme) {
                binding.themeName.text = theme.name
                binding.themeName.isChecked = theme.selected
                binding.color1.backgroundTintList = ColorStateList.valueOf(theme.color1)
                binding.color2.backgroundTintList = ColorStateList.valueOf(theme.color2)
            }
        }
    }
}
