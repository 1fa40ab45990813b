package ru.cynetra.safediary.fragments

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Adds bottomInset (the navigation bar or keyboard height) below the last item, so it can scroll clear of it.
 */
class NavBarLastItemDecoration(private val bottomInset: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) == state.itemCount - 1) {
            outRect.bottom = bottomInset
        }
    }
}
