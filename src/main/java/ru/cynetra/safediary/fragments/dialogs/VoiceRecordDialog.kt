/*
 * Runs a non-cancelable dialog that records a voice clip, plays it back or deletes it, and hands
 * the file, its peak values and its duration to the EntryEditFragment found by tag. Every button
 * branches on model.recordState, asks the view model to change state, then calls updateUiState,
 * which redraws labels, icons, button visibility, the ripple animation, the keep-screen-on flag
 * and the elapsed-time loop. Recording state, file path, peaks, duration and start time live in
 * the view model rather than the fragment, so the UI is always rebuilt from model state.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.media.MediaPlayer
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.viewModels

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import es.dmoral.toasty.Toasty

import org.apache.commons.lang3.time.DurationFormatUtils

import ru.cynetra.safediary.Application
import ru.cynetra.safediary.R
import ru.cynetra.safediary.databinding.DialogVoiceRecordBinding
import ru.cynetra.safediary.fragments.EntryEditFragment
import ru.cynetra.safediary.log

class VoiceRecordDialog : BaseDialogFragment(), MediaPlayer.OnCompletionListener {

    /**
     * Called when playback reaches its end: stops the model and redraws from whatever state stop()
     * leaves.
     */
    override fun onCompletion(mp: MediaPlayer) {
        model.stop()
        updateUiState()
    }

    private lateinit var binding: DialogVoiceRecordBinding

    private val model: VoiceRecordModel by viewModels()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = DialogVoiceRecordBinding.inflate(LayoutInflater.from(requireActivity()))

        binding.attachVoice.setOnClickListener {
            log.d("\"Add voice record\" is clicked ", print = true, tag = "ui")
            val fragment =
                parentFragmentManager.findFragmentByTag("EntryEditFragment") as EntryEditFragment?
            fragment?.let { f ->
                model.deleteOnClear = false
                // Copies peakData element by element into a new IntArray, the form
                // onVoiceRecordDone receives; three peaks give an array of size 3.
                val peaks = IntArray(model.peakData.size)
                for (i in model.peakData.indices) {
                    peaks[i] = model.peakData[i]
                }
                try {
                    // An empty peak array counts as a failed recording: the throw lands in the
                    // catch below, which reports the error and leaves the dialog open.
                    if (peaks.isEmpty()) {
                        throw Exception("Peak data is empty")
                    }
                    // Take the duration from the file itself, falling back to the recorded one
                    val durationFromFile = MediaPlayer().run {
                        // If setDataSource or prepare fails, the player is released before
                        // rethrowing, so the outer catch handles the error without leaving the
                        // player open.
                        try {
                            setDataSource(model.filePath!!.absolutePath)
                            prepare()
                        } catch (e: Exception) { release(); throw e }
                        // MediaPlayer reports -1 when the duration is unavailable. For example,
                        // 12345 gives 12345 ms, while -1 logs an event and falls back to
                        // model.duration, the timer-measured value. The player is released in
                        // either case.
                        this.duration.let { duration ->
                            (if (duration != -1) duration
                            else {
                                Bundle().also { bundle ->
                                    bundle.putString("type", "voice_get_duration_error")
                                    Application.logEvent("diary_unexpected_event", bundle)
                                }
                                model.duration
                            }).also {
                                release()
                            }
                        }
                    }

                    // The dialog closes only after the entry fragment has accepted the file, peaks
                    // and duration in milliseconds.
                    f.onVoiceRecordDone(model.filePath!!, peaks, durationFromFile)
                    dismiss()
                    Toasty.success(
                        requireActivity(), getString(R.string.done_message)
                    ).show()
                } catch (e: Exception) {
                    // Any failure above ends here, so the dialog stays open and the user can retry
                    // or cancel.
                    log.e("Can't parse voice file", e, print = true)
                    Toasty.error(requireContext(), R.string.wtf_error).show()
                    Bundle().also { bundle ->
                        bundle.putString("type", "voice_attach_error")
                        Application.logEvent("diary_unexpected_event", bundle)
                    }
                }
            }
        }

        // The center icon and the ripple area share one toggle.
        binding.centerImage.setOnClickListener { recordStartStopClick() }
        binding.rippleBackground.setOnClickListener { recordStartStopClick() }

        binding.cancel.setOnClickListener {
            log.d("VoiceRecorder: \"cancel\" is clicked", print = true, tag = "ui")
            // NOT_STARTED just closes. RECORDING only stops recording and keeps the dialog open,
            // because the button reads "stop" while recording. DONE and PLAYING discard the clip,
            // stopping playback first, and then close.
            when (model.recordState) {
                RecordState.NOT_STARTED -> {
                    dismiss()
                }
                RecordState.RECORDING -> {
                    model.stopRecord()
                    updateUiState()
                }
                RecordState.DONE -> {
                    model.clearRecord()
                    dismiss()
                }
                RecordState.PLAYING -> {
                    model.stop()
                    model.clearRecord()
                    dismiss()
                }
            }
        }

        binding.deleteVoice.setOnClickListener {
            log.d("VoiceRecorder: \"deleteVoice\" is clicked", print = true, tag = "ui")
            // updateUiState shows this button only in DONE and PLAYING, so any other state is
            // logged as inconsistent.
            when (model.recordState) {
                RecordState.DONE -> {
                    model.clearRecord()
                    updateUiState()
                }
                RecordState.PLAYING -> {
                    model.stop()
                    model.clearRecord()
                    updateUiState()
                }
                else -> {
                    log.e("Inconsistent voice recorder state!", true)
                }
            }
        }

        // The first draw follows the model's current state, not a fixed initial layout.
        updateUiState()

        model.listener = this

        // With back-press and outside-touch cancelling disabled, the dialog closes only through
        // the dismiss calls in the button handlers.
        return MaterialAlertDialogBuilder(requireContext())
            .setView(binding.root)
            .setCancelable(false)
            .create()
            .also { it.setCanceledOnTouchOutside(false) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Ends the timer loop, which would otherwise keep writing to the binding after the view is
        // gone.
        handler.removeCallbacks(recordTimeUpdater)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        log.v("VoiceRecorder: dialog is closed", print = true, tag = "ui")
        // RECORDING and PLAYING set keep-screen-on, so it is cleared on every close, whatever the
        // state.
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    // Refreshes the elapsed recording time every 100 ms while recording
    private val recordTimeUpdater = object : Runnable {
        override fun run() {
            // Elapsed time since model.timeStart. With timeStart 1000 and the clock at 4500,
            // duration is 3500, shown as 00:00:03. It is stored in the model so the attach
            // fallback can use it.
            model.duration = (SystemClock.elapsedRealtime() - model.timeStart).toInt()
            binding.recordTime.text = msecToString(model.duration)
            // Re-posts itself. The loop stops only through removeCallbacks in updateUiState or
            // onDestroyView.
            handler.postDelayed(this, 100)
        }
    }

    /**
     * Each click moves one step: start, stop, play and stop again, then redraws.
     */
    fun recordStartStopClick() {
        log.d("VoiceRecorder: \"startStop\" is clicked", print = true, tag = "ui")
        when (model.recordState) {
            RecordState.NOT_STARTED -> model.startRecord()
            RecordState.RECORDING -> model.stopRecord()
            RecordState.DONE -> model.play()
            RecordState.PLAYING -> model.stop()
        }
        updateUiState()
    }

    /**
     * Maps each of the four states to a full UI setup, covering text, icons, visibility, ripple,
     * timer loop and screen flag.
     */
    fun updateUiState() {
        when (model.recordState) {
            RecordState.NOT_STARTED -> {
                binding.recordTime.text = msecToString(model.duration)
                binding.attachVoice.visibility = View.GONE
                handler.removeCallbacks(recordTimeUpdater)
                binding.cancel.text = getString(R.string.cancel)
                binding.deleteVoice.visibility = View.GONE
                binding.centerImage.setImageResource(R.drawable.ic_mic)
                requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            RecordState.RECORDING -> {
                binding.recordTime.text = msecToString(model.duration)
                binding.rippleBackground.startRippleAnimation()
                binding.attachVoice.visibility = View.GONE
                // Starts the 100 ms elapsed-time loop.
                handler.post(recordTimeUpdater)
                binding.cancel.text = getString(R.string.stop)
                binding.deleteVoice.visibility = View.GONE
                binding.centerImage.setImageResource(R.drawable.ic_mic)
                requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            RecordState.DONE -> {
                binding.recordTime.text = msecToString(model.duration)
                binding.rippleBackground.stopRippleAnimation()
                handler.removeCallbacks(recordTimeUpdater)
                binding.attachVoice.visibility = View.VISIBLE
                binding.deleteVoice.visibility = View.VISIBLE
                binding.cancel.text = getString(R.string.cancel)
                binding.centerImage.setImageResource(R.drawable.ic_play)
                requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            RecordState.PLAYING -> {
                binding.recordTime.text = msecToString(model.duration)
                binding.rippleBackground.stopRippleAnimation()
                handler.removeCallbacks(recordTimeUpdater)
                binding.attachVoice.visibility = View.VISIBLE
                binding.deleteVoice.visibility = View.VISIBLE
                binding.cancel.text = getString(R.string.cancel)
                binding.centerImage.setImageResource(R.drawable.ic_stop)
                requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    /**
     * Milliseconds become HH:mm:ss, and sub-second parts are dropped. For example, 3723000 gives
     * 01:02:03 and 999 gives 00:00:00.
     */
    fun msecToString(d: Int): String {
        return DurationFormatUtils.formatDuration(d.toLong(), "HH:mm:ss")
    }
}
