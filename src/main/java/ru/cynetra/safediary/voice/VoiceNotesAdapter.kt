/*
 * Shows a list of voice attachments, each as a row with a waveform seek bar, a play/pause toggle,
 * a time label and, in edit mode, a delete button. Each attachment is copied into a VoiceInfo that
 * keeps its progress across view recycling. Only one row plays at a time: playingIndex and
 * playingVh mark it, and progressChecker polls the shared VoicePlayer through the handler to move
 * that row's bar and label. setData, stop and the delete button all clear this tracking and cancel
 * the polling so that it never reads a stale index.
 */
package ru.cynetra.safediary.voice

import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.masoudss.lib.SeekBarOnProgressChanged
import com.masoudss.lib.WaveformSeekBar
import es.dmoral.toasty.Toasty
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.R
import ru.cynetra.safediary.convertDpToPixel
import ru.cynetra.safediary.msecToString
import ru.cynetra.safediary.databinding.ItemVoiceNoteBinding
import ru.cynetra.safediary.db.DiaryAttachment
import ru.cynetra.safediary.fragments.views.AdvancedClickHandler
import ru.cynetra.safediary.fragments.views.CheckableView
import ru.cynetra.safediary.log

class VoiceNotesAdapter(input: List<DiaryAttachment>) :
    RecyclerView.Adapter<VoiceNotesAdapter.VoiceNoteViewHolder>() {

    /**
     * Per-row playback state kept in the adapter rather than in the view, so it survives
     * rebinding; progress is the position reached in milliseconds.
     */
    class VoiceInfo(
        var path: String,
        var peakData: IntArray,
        var duration: Int
    ) {
        var playing = false
        /** in msec */
        var progress = 0

        /**
         * For example, a progress of 1500 out of 6000 ms gives 25; a zero duration gives 0 instead
         * of dividing by zero.
         */
        val percentProgress: Int
            get() = if (duration == 0) 0 else progress * 100 / duration
    }

    val handler: Handler = Application.handler
    private val data = mutableListOf<VoiceInfo>()
    val voicePlayer = VoicePlayer()

    /**
     * Index into data of the row being played, or -1 when nothing is playing.
     */
    var playingIndex: Int = -1
    /**
     * Holder last bound to the playing row; it is null after a reset, and it can point to a
     * recycled view, so callers check its adapterPosition.
     */
    private var playingVh: VoiceNoteViewHolder? = null

    init {
        for (attachment in input) {
            // The !! throws if any attachment has no peak data.
            data.add(VoiceInfo(attachment.path, attachment.peakData!!, attachment.duration))
        }
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: VoiceNoteViewHolder, position: Int) {
       holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoiceNoteViewHolder {
        val binding =
            ItemVoiceNoteBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VoiceNoteViewHolder(binding)
    }

    /**
     * Runs on the handler every 100 ms while playingIndex is set; if the holder no longer shows
     * the playing row, it skips the view update but keeps polling until a rebind restores
     * playingVh.
     */
    private val progressChecker = object : Runnable {
        override fun run() {
            if (playingIndex != -1) {
                val info = data[playingIndex]
                // Check if view still represent the same entity
                if (playingVh != null && playingVh!!.adapterPosition == playingIndex) {
                    info.progress = voicePlayer.getProgress()
                    playingVh!!.binding.waveformSeekBar.progress = info.percentProgress

                    // Check for the end of the track
                    if (info.duration == voicePlayer.getProgress()) {
                        info.progress = 0
                        playingVh!!.binding.playPause.isChecked = false
                        playingVh!!.binding.waveformSeekBar.progress = 0
                        playingIndex = -1
                        playingVh = null
                        voicePlayer.stop()
                        return
                    } else {
                        playingVh!!.binding.duration.text = msecToString(voicePlayer.getProgress())
                    }
                }
                handler.postDelayed(this, 100)
            }
        }
    }

    var editMode = false
    /**
     * Receives the deleted row's path and adapter position.
     */
    var deleteListener: ((String, Int) -> Unit)? = null
    /**
     * Receives the adapter position, the view that was long-pressed and the touch coordinates.
     */
    var longClickListener: ((Int, View, Int, Int) -> Unit)? = null

    /**
     * Rebuilds the list only when the size differs or a path differs at the same index; if the
     * same paths come in the same order, the existing progress and playing state are kept, and new
     * peak data or durations are ignored.
     */
    fun setData(input: List<DiaryAttachment>) {
        if (data.size != input.size) {
            voicePlayer.destroy()
            data.clear()
            for (attachment in input) {
                data.add(VoiceInfo(attachment.path, attachment.peakData!!, attachment.duration))
            }
            playingVh = null
            playingIndex = -1
            // Cancelling the poll keeps progressChecker from indexing the rebuilt list with the
            // old index.
            handler.removeCallbacks(progressChecker)
            return
        }
        for (i in 0 until data.size) {
            val candidate = input[i]
            val existing = data[i]
            if (candidate.path != existing.path) {
                voicePlayer.destroy()
                data.clear()
                for (attachment in input) {
                    data.add(VoiceInfo(attachment.path, attachment.peakData!!, attachment.duration))
                }
                playingVh = null
                playingIndex = -1
                handler.removeCallbacks(progressChecker)
                return
            }
        }
    }

    /**
     * Unchecks the visible playing row, clears the tracking and destroys the player; this ends
     * playback from any row.
     */
    fun stop() {
        handler.removeCallbacks(progressChecker)
        playingVh?.binding?.playPause?.isChecked = false
        playingVh = null
        playingIndex = -1
        voicePlayer.destroy()
    }

    inner class VoiceNoteViewHolder(val binding: ItemVoiceNoteBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(position: Int) {
            // Long presses on the row, the seek bar and the toggle all go to the same listener,
            // each passing the view that was touched.
            AdvancedClickHandler(true, false, itemView) { x, y, _, _ ->
                longClickListener?.invoke(
                    adapterPosition,
                    itemView,
                    x,
                    y,
                )
            }

            AdvancedClickHandler(true, false, binding.waveformSeekBar) { x, y, _, _ ->
                longClickListener?.invoke(
                    adapterPosition,
                    binding.waveformSeekBar,
                    x,
                    y,
                )
            }

            AdvancedClickHandler(true, false, binding.playPause) { x, y, _, _ ->
                longClickListener?.invoke(
                    adapterPosition,
                    binding.playPause,
                    x,
                    y,
                )
            }

            val params = (itemView.layoutParams as ViewGroup.MarginLayoutParams)
            // The last row gets a 2 dp bottom margin and every other row gets 7 dp.
            if (position == data.lastIndex)
                params.bottomMargin = convertDpToPixel(2)
            else
                params.bottomMargin = convertDpToPixel(7)

            val info = data[position]
            binding.waveformSeekBar.setSample(info.peakData)
            binding.waveformSeekBar.progress = info.percentProgress
            // A row that has not started shows its full length, and a row that has started shows
            // the position it reached.
            if (info.progress == 0)
                binding.duration.text = msecToString(info.duration)
            else
                binding.duration.text = msecToString(info.progress)
            binding.playPause.isChecked = info.playing
            if (editMode) {
                binding.deleteVoice.visibility = View.VISIBLE
                // The listener is called before removal so it gets the original position; stop()
                // then ends playback, even when a different row was playing.
                binding.deleteVoice.setOnClickListener {
                    deleteListener?.invoke(info.path, adapterPosition)
                    data.removeAt(adapterPosition)
                    notifyItemRemoved(adapterPosition)
                    stop()
                }
            } else {
                binding.deleteVoice.visibility = View.GONE
            }

            // Rebinding the playing row reattaches playingVh, so progressChecker resumes updating
            // this view.
            if (position == playingIndex) {
                playingVh = this
                binding.playPause.isChecked = true
            }
            binding.playPause.setOnClickListener {
                // An unchecked state here means this row was not playing, so the click starts
                // playback.
                if (!(it as CheckableView).isChecked) {
                    if (playingIndex != -1) {
                        data[playingIndex].playing = false
                    }
                    // If the old row's holder is still attached, it is unchecked directly;
                    // otherwise it is rebound so that it shows as stopped.
                    if (playingVh != null && playingVh!!.adapterPosition != RecyclerView.NO_POSITION)
                        playingVh!!.binding.playPause.isChecked = false
                    else if (playingIndex != -1)
                        notifyItemChanged(playingIndex)

                    voicePlayer.stop()
                    try {
                        // Playback resumes from the stored progress, which a pause or a seek may
                        // have set.
                        voicePlayer.play(info.progress, info.path)
                        playingIndex = adapterPosition
                        playingVh = this
                        binding.playPause.isChecked = true
                        handler.post(progressChecker)
                    } catch (e: Exception) {
                        // On failure, the tracking is left as it was and the toggle stays
                        // unchecked.
                        log.e("Can't start playing voice", e, true)
                        Toasty.error(itemView.context, R.string.cant_play_voice).show()
                    }
                } else {
                    // Pausing clears playingIndex but keeps info.progress, so the next play starts
                    // where this one stopped.
                    playingIndex = -1
                    binding.playPause.isChecked = false
                    handler.removeCallbacks(progressChecker)
                    voicePlayer.pause()
                }
            }

            binding.waveformSeekBar.onProgressChanged = object : SeekBarOnProgressChanged {
                override fun onProgressChanged(
                    waveformSeekBar: WaveformSeekBar,
                    progress: Int,
                    fromUser: Boolean,
                ) {
                    // Changes that progressChecker makes in code arrive with fromUser false and
                    // are ignored here.
                    if (!fromUser || info.duration == 0)
                        return

                    if (progress in 0..100) {
                        // The division runs first: a duration of 6550 ms at 50 percent gives 6550
                        // / 100 = 65, then 65 × 50 = 3250 ms.
                        var newProgress = info.duration / 100 * progress
                        if (newProgress > info.duration) newProgress = info.duration

                        // Only the row being played seeks the player; any other row just shows the
                        // new time. Both store the time, so the next play starts there.
                        if (playingIndex == adapterPosition) {
                            voicePlayer.seek(newProgress)
                        } else {
                            binding.duration.text = msecToString(newProgress)
                        }
                        info.progress = newProgress
                        log.w(">>>>>>> $newProgress of ${info.duration} progress $progress")
                    }
                }
            }
        }
    }
}
