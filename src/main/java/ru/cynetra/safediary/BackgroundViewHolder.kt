/*
 * Row holder that shows a background thumbnail and its checked state. bind loads the drawable
 * through Glide, center-cropped and then rounded by a dimension resource. The companion builds
 * these options once per process from Application.instance, so Application.onCreate must already
 * have run in the main process.
 */
package ru.cynetra.safediary

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import ru.cynetra.safediary.databinding.ItemToolbarBackgorundBinding

class BackgroundViewHolder(val binding: ItemToolbarBackgorundBinding) : androidx.recyclerview.widget.RecyclerView.ViewHolder(binding.root) {

    fun bind(entry: BackgroundImage, checked: Boolean) {
        binding.backgroundImage.setChecked(checked)
        Glide.with(itemView)
                .load(entry.img)
                .apply(requestOptions)
                .into(binding.backgroundImage)
    }

    companion object {

        private val requestOptions: RequestOptions = RequestOptions()
            .transform(
                CenterCrop(),
                RoundedCorners(Application.instance.resources.getDimension(R.dimen.background_item_frame_corner).toInt())
            )
    }

}
