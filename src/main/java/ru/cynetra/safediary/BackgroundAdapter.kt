/*
 * RecyclerView adapter for picking a diary background from a fixed list built once in the
 * companion. Each row is bound with a checked flag. A tap toggles the single selection and reports
 * the chosen image, or null when the selection is cleared, to listener. Selection is kept as a
 * list position, while callers use background ids, which selectBackground and getBackgroundById
 * translate.
 */
package ru.cynetra.safediary

import android.view.LayoutInflater
import android.view.ViewGroup

import ru.cynetra.safediary.databinding.ItemToolbarBackgorundBinding

class BackgroundAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<BackgroundViewHolder>() {
    var listener : ((BackgroundImage?) -> Unit)? = null
    /**
     * Position in data, not a background id; null means nothing is selected.
     */
    var selectedIndex : Int? = null
        private set

    companion object {
        /**
         * Looks up a drawable by background id; a null or unknown id gives null.
         */
        fun getBackgroundById(id: Int?): Int? {
            return data.find { it.id == id }?.img
        }

        /**
         * List order is display order and differs from id order (11 follows 2, and ids 20 to 17
         * run downward), so an id cannot serve as a position.
         */
        private val data = mutableListOf<BackgroundImage>()
        init {
            data.add( BackgroundImage( 1, R.drawable.backgr_hearts ))
            data.add( BackgroundImage( 2, R.drawable.backgr_bubbles ))
            data.add( BackgroundImage( 11, R.drawable.backgr_tile ))

            data.add( BackgroundImage( 3, R.drawable.backgr_paper_1 ))
            data.add( BackgroundImage( 4, R.drawable.backgr_paper_2 ))
            data.add( BackgroundImage( 5, R.drawable.backgr_paper_3 ))
            data.add( BackgroundImage( 6, R.drawable.backgr_blue_flowers ))
            data.add( BackgroundImage( 12, R.drawable.backgr_stars ))

            data.add( BackgroundImage( 7, R.drawable.backgr_big_flowers ))
            data.add( BackgroundImage( 8, R.drawable.backgr_banana ))
            data.add( BackgroundImage( 9, R.drawable.backgr_sleep ))
            data.add( BackgroundImage( 10, R.drawable.backgr_rainbow ))
            data.add( BackgroundImage( 16, R.drawable.backgr_unicorn ))

            data.add( BackgroundImage( 13, R.drawable.backgr_fun ))
            data.add( BackgroundImage( 14, R.drawable.backgr_bird ))
            data.add( BackgroundImage( 15, R.drawable.backgr_cats ))

            data.add( BackgroundImage( 20, R.drawable.backgr_abs_4 ))
            data.add( BackgroundImage( 19, R.drawable.backgr_abs_3 ))
            data.add( BackgroundImage( 18, R.drawable.backgr_abs_2 ))
            data.add( BackgroundImage( 17, R.drawable.backgr_abs_1 ))

            data.add( BackgroundImage( 21, R.drawable.backgr_travel ))
            data.add( BackgroundImage( 22, R.drawable.backgr_clouds ))
            data.add( BackgroundImage( 23, R.drawable.backgr_bricks ))

            data.add( BackgroundImage( 24, R.drawable.backgr_abs_5 ))
            data.add( BackgroundImage( 25, R.drawable.backgr_cats_2 ))
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: BackgroundViewHolder, position: Int) {
        val entry = data[position]
        holder.bind(entry, selectedIndex != null && position == selectedIndex )

        // The tapped row and the previously selected row are both rebound, so only one shows as
        // checked. Tapping a new row selects it and passes its image to listener; tapping the
        // selected row again clears the selection and passes null.
        holder.binding.backgroundImage.setOnClickListener {
            notifyItemChanged(position)
            selectedIndex?.let { prevSelectedIndex ->
                if (position != prevSelectedIndex ) {
                    notifyItemChanged(selectedIndex!!)
                }
            }

            if( selectedIndex == null || selectedIndex != position ) {
                selectedIndex = position
                listener?.invoke(data[position])
            } else {
                selectedIndex = null
                listener?.invoke(null)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BackgroundViewHolder {
        val binding = ItemToolbarBackgorundBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return BackgroundViewHolder(binding)
    }

    /**
     * Turns an id into a position; an unknown id keeps the current selection. No rows are
     * notified, so rows already bound keep their check state until they are rebound.
     */
    fun selectBackground(backgroundId: Int?) {
        if( backgroundId == null ) {
            selectedIndex = null
            return
        }

        for (i in 0..data.size-1) {
            if( data[i].id == backgroundId ) {
                selectedIndex = i;
                break;
            }
        }
    }
}
