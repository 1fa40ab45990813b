/*
 * Builds the toolbar appearance dialog, which has a large/compact size choice, a horizontal row of
 * background images and a custom title field. Every control writes straight to Settings as it
 * changes, and the close button only dismisses the dialog. Choosing compact disables the title and
 * background views, the adapter's click handling and horizontal scrolling. It also passes the new
 * size to the HomeFragment registered under its simple class name. ToolbarBackgroundAdapter tracks
 * the selected list position and reports the tapped image, or null when the selected one is tapped
 * again. Its listener stores the image id, or -1 for null.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.R
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.getColorFromAttr
import ru.cynetra.safediary.getGreetingsMessage
import ru.cynetra.safediary.databinding.DialogToolbarSettingsBinding
import ru.cynetra.safediary.databinding.ItemToolbarBackgorundBinding
import ru.cynetra.safediary.fragments.HomeFragment
import ru.cynetra.safediary.log

class ToolbarSettings : BaseDialogFragment() {
    @SuppressLint("NotifyDataSetChanged")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireActivity()
        val builder = MaterialAlertDialogBuilder(context)
        builder.setTitle(getString(R.string.top_panel_appearance))

        val binding = DialogToolbarSettingsBinding.inflate(LayoutInflater.from(requireActivity()))
        // The radio button is checked before the change listener is attached at the
        // setOnCheckedChangeListener call, so this initial check neither logs nor writes Settings.
        if (Settings.isToolbarExpandable) {
            binding.toolbarBox.check(R.id.bigSize)
        } else {
            binding.toolbarBox.check(R.id.smallSize)
        }
        setUiEnable(binding, Settings.isToolbarExpandable)

        // Horizontal scrolling starts disabled when the toolbar is compact.
        val layoutManager = LinearLayoutManagerEx(requireActivity(), Settings.isToolbarExpandable)
        val adapter = ToolbarBackgroundAdapter()
        adapter.enabled = Settings.isToolbarExpandable
        // A deselection reaches the listener as null and is stored as -1.
        adapter.listener = {
            Settings.backgroundId = it?.id ?: -1
            log.d("Toolbar background changed to: ${Settings.backgroundId}", true, "ui")
        }
        // An id that matches no entry, such as -1, leaves selectedIndex null, so no image is
        // checked.
        adapter.selectBackground(Settings.backgroundId)
        binding.toolbarBackgrounds.adapter = adapter
        binding.toolbarBox.setOnCheckedChangeListener { _, id ->
            Settings.isToolbarExpandable = id != R.id.smallSize
            setUiEnable(binding, Settings.isToolbarExpandable)

            log.d("Toolbar size changed to " + if (id == R.id.smallSize) "compact" else "large", true, "ui")
            adapter.enabled = Settings.isToolbarExpandable
            layoutManager.scrollEnabled = Settings.isToolbarExpandable
            // Every row must be rebound because each row's enabled state and grey or colored tint
            // are applied only inside bind.
            adapter.notifyDataSetChanged()

            // If no fragment carries that tag, the lookup returns null and the size change is not
            // forwarded.
            val fragment = parentFragmentManager.findFragmentByTag(HomeFragment::class.simpleName) as HomeFragment?
            fragment?.setToolbarExpandable(Settings.isToolbarExpandable)
        }

        binding.toolbarBackgrounds.layoutManager = layoutManager
        // Opens at the selected image, or at the first one when none is selected.
        binding.toolbarBackgrounds.scrollToPosition(adapter.selectedIndex ?: 0)

        // The flag records whether the stored title is currently blank, so the watcher logs only
        // on transitions. For example, typing "ab" into an empty field logs once at "a", and
        // clearing it logs once more.
        lastTitleIsNull = Settings.toolbarTitle.isNullOrBlank()
        binding.toolbarTitle.hint = getGreetingsMessage(requireActivity())
        // The text is filled in before the watcher is attached, so the initial value is not
        // written back or logged.
        binding.toolbarTitle.setText(Settings.toolbarTitle)
        binding.toolbarTitle.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Blank input is stored as null rather than as an empty or whitespace string.
                Settings.toolbarTitle = if (!s.isNullOrBlank()) {
                    if (lastTitleIsNull) {
                        log.d("Toolbar title changed to custom string", true, "ui")
                    }
                    lastTitleIsNull = false
                    s.toString()
                } else {
                    if (!lastTitleIsNull) {
                        log.d("Toolbar title changed to default", true, "ui")
                    }
                    lastTitleIsNull = true
                    null
                }
            }
        })

        builder.setView(binding.root)
        builder.setPositiveButton(R.string.close, null)
        return builder.create()
    }

    /**
     * Only the enabled flags of the views change here. Adapter clicks and scrolling are gated
     * separately by adapter.enabled and layoutManager.scrollEnabled, so callers update those as
     * well.
     */
    private fun setUiEnable(binding: DialogToolbarSettingsBinding, isEnable: Boolean) {
        binding.toolbarTitleBlock.isEnabled = isEnable
        binding.toolbarBackgroundsBlock.isEnabled = isEnable
        binding.toolbarTitle.isEnabled = isEnable
        binding.toolbarBackgrounds.isEnabled = isEnable
    }

    /**
     * This field is read by the title watcher and is set from Settings in onCreateDialog before
     * the watcher is attached.
     */
    private var lastTitleIsNull = false

    /**
     * id is the value persisted in Settings.backgroundId, and it differs from the list position:
     * the list holds ids 0, 3, 1, 2, 4 in that order.
     */
    class ToolbarBackgroundImage(
        val id: Int,
        @DrawableRes val img: Int
    )

    class LinearLayoutManagerEx(context: Context, var scrollEnabled: Boolean = true): LinearLayoutManager(context) {
        init {
            orientation = HORIZONTAL
        }

        /**
         * With scrollEnabled false this returns false, so the RecyclerView does not scroll
         * horizontally in response to drag gestures.
         */
        override fun canScrollHorizontally(): Boolean {
            return super.canScrollHorizontally() && scrollEnabled
        }
    }

    class BackgroundViewHolder(val binding: ItemToolbarBackgorundBinding): RecyclerView.ViewHolder(binding.root) {
        fun bind(entry: ToolbarBackgroundImage, checked: Boolean, isEnabled: Boolean) {
            binding.backgroundImage.isChecked = checked
            binding.backgroundImage.isEnabled = isEnabled
            // Disabled rows are tinted grey, and enabled rows use the theme's
            // colorPrimaryVariantDark.
            binding.backgroundImage.imageTintList = ColorStateList.valueOf(if (isEnabled) {
                    getColorFromAttr(itemView.context, R.attr.colorPrimaryVariantDark)
                } else {
                    Color.GRAY
                }
            )
            Glide.with(this.itemView).load(entry.img).apply(requestOptions).into(binding.backgroundImage)
        }

        companion object {
            /**
             * Shared by all holders, this center-crops each image and rounds its corners by the
             * background_item_frame_corner dimension. That dimension is read once from the
             * application resources.
             */
            private val requestOptions = RequestOptions().transform(
                CenterCrop(), RoundedCorners(Application.instance.resources.getDimension(R.dimen.background_item_frame_corner).toInt()))
        }

    }

    class ToolbarBackgroundAdapter: RecyclerView.Adapter<BackgroundViewHolder>() {
        var enabled: Boolean = true
        /**
         * This is a list position, not an image id, and null means no background is selected.
         */
        var selectedIndex: Int? = null
        var listener: ((data: ToolbarBackgroundImage?) -> Unit)? = null

        override fun getItemCount(): Int {
            return data.size
        }

        @SuppressLint("NotifyDataSetChanged")
        override fun onBindViewHolder(holder: BackgroundViewHolder, position: Int) {
            val entry = data[position]
            holder.bind(entry, (selectedIndex != null && position == selectedIndex), enabled)
            holder.binding.backgroundImage.setOnClickListener {
                // Taps are ignored while the toolbar is compact.
                if (!enabled) {
                    return@setOnClickListener
                }

                // The redraws are requested before selectedIndex changes. Rebinding happens on a
                // later layout pass, by which time the new selection is set.
                notifyItemChanged(position)
                if (selectedIndex != null && position != selectedIndex) {
                    notifyItemChanged(selectedIndex!!)
                }
                // For example, with position 3 selected, tapping 0 redraws rows 0 and 3, selects 0
                // and reports the entry with id 0. Tapping 0 again clears the selection and
                // reports null.
                if (selectedIndex == null || selectedIndex != position) {
                    selectedIndex = position
                    listener?.invoke(entry)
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

        @SuppressLint("NotifyDataSetChanged")
        fun selectBackground(backgroundId: Int?) {
            if (backgroundId == null) {
                selectedIndex = null
                return
            }
            for (i in data.indices) {
                val entry = data[i]
                if (backgroundId != null && entry.id == backgroundId) {
                    selectedIndex = i
                    break
                }
            }
        }


        companion object {
            /**
             * This single static list backs every adapter instance, and its order fixes the
             * positions that selectedIndex refers to.
             */
            private val data = listOf(
                ToolbarBackgroundImage(0,R.drawable.toolbar_background),
                ToolbarBackgroundImage(3,R.drawable.toolbar_background_4),
                ToolbarBackgroundImage(1,R.drawable.toolbar_background_2),
                ToolbarBackgroundImage(2,R.drawable.toolbar_background_3),
                ToolbarBackgroundImage(4,R.drawable.toolbar_background_5),
            )

            fun getToolbarBackgroundById(id: Int): ToolbarBackgroundImage {
                // An unknown id, including the -1 stored for no selection, falls back to the first
                // entry, which has id 0.
                return data.find { it.id == id } ?: data.first()
            }
        }
    }
}
