/*
 * Runs the data-export dialog: pressing start checks the preconditions, opens the system document
 * picker for a zip destination and hands the chosen URI to ExportModel, which does the export. The
 * model's LiveData values (state, current file, per-entry and total progress) are observed here
 * and mapped onto the dialog's panels, texts and buttons. The start button has two roles: it
 * starts an export, or in the ERROR state it opens a feedback dialog. errorMessage must be set on
 * the model before its state changes, because the state observer reads it while rendering.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.app.Activity.RESULT_OK
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import androidx.fragment.app.viewModels
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.apache.commons.lang3.time.DurationFormatUtils
import ru.cynetra.safediary.MainActivity
import ru.cynetra.safediary.R
import ru.cynetra.safediary.databinding.DialogExportBinding
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.locale
import ru.cynetra.safediary.log
import ru.cynetra.safediary.readableFileSize
import ru.cynetra.safediary.sync.DiarySynchronizer
import ru.cynetra.safediary.sync.SyncState

class ExportDialog : BaseDialogFragment() {
    /**
     * Export state and progress live in this fragment-scoped model, not in the dialog, and the
     * observers below render whatever it holds.
     */
    val model: ExportModel by viewModels()
    private lateinit var binding: DialogExportBinding

    /**
     * Tags the picker request launched from the start button, so onActivityResult can ignore
     * results meant for other requests.
     */
    private val requestCode = 123

    /**
     * Handles the picker's answer. Only RESULT_OK with a non-null document URI starts the export,
     * using the locale of this fragment's resources. Any other result code means the user left the
     * picker, and the dialog is dismissed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == this.requestCode) {
            log.i("resultCode = $resultCode", true)
            if (resultCode == RESULT_OK) {
                if (data != null && data.data != null) {
                    model.startExport(
                        data.data!!,
                        resources.locale()
                    )
                }
            } else {
                dismiss()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated from the activity's inflater because the view goes into a
        // MaterialAlertDialogBuilder rather than through onCreateView. Every listener and observer
        // below writes into this binding, so it must be assigned first.
        binding = DialogExportBinding.inflate(LayoutInflater.from(requireActivity()))

        binding.gear.startAnimation(
            AnimationUtils.loadAnimation(activity, R.anim.gear_rotation)
        )

        val cancel = binding.cancel
        // Asks the model to stop any running export before closing. The same button reads Close,
        // Cancel or OK depending on state.
        cancel.setOnClickListener {
            model.cancel()
            dismiss()
        }

        val start = binding.start
        start.setOnClickListener {

            // In ERROR the start button reads "report error". It opens FeedbackDialog tagged with
            // this source and closes the export dialog.
            if (model.state.value == ExportState.ERROR) {
                FeedbackDialog().apply {
                    arguments = Bundle().apply {
                        putString("src", "export_dialog")
                    }
                }.show(parentFragmentManager, "FeedbackDialog")
                this.dialog?.dismiss()
            } else {
                // Two preconditions block the picker: an empty diary, or a sync in progress. In
                // each case errorMessage is assigned before state, because setting state triggers
                // the observer that shows errorMessage.
                if (DiaryDatabase.instance.diaryDao()._getEntriesCount() == 0) {
                    model.errorMessage = Pair(R.string.export_error_msg0, R.string.export_error_msg4)
                    model.state.value = ExportState.CANT_START_EXPORT
                    log.e("Can't start export. No data.", true)
                } else if (DiarySynchronizer.userSyncState.value!!.state == SyncState.SYNCING) {
                    model.errorMessage = Pair(R.string.export_error_msg0, R.string.export_error_msg3)
                    model.state.value = ExportState.CANT_START_EXPORT
                    log.e("Can't start export. Sync is in progress...", true)
                } else {
                    // The date is formatted and lowercased with Locale.US, so the suggested file
                    // name does not depend on the device language.
                    val date = SimpleDateFormat("MMM-d-yyyy", Locale.US).format(Date())
                    val fileName = "safediary-${date.lowercase(Locale.US)}.zip"
                    // ACTION_CREATE_DOCUMENT with CATEGORY_OPENABLE asks the user where to create
                    // a new zip, prefilled with fileName. The chosen URI arrives in
                    // onActivityResult.
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "application/zip"
                        putExtra(Intent.EXTRA_TITLE, fileName)
                    }
                    startActivityForResult(
                        intent,
                        requestCode
                    )
                    (activity as MainActivity?)?.setIgnoreLock(true)
                }
            }
        }

        val exportDialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.data_export)
            .setView(binding.root)
            .setCancelable(false)
            .create()

        // Each observer uses this fragment as its lifecycle owner and maps one model value onto
        // one widget.
        model.currentFile.observe(this) { filename ->
            binding.currentFileProgressTxt.text = getString(R.string.current_file, filename)
        }
        model.currentEntryProgress.observe(this) { progress ->
            binding.currentFileProgress.progress = progress
        }
        model.totalEntries.observe(this) { total ->
            binding.totalProgress.max = total
        }
        model.totalEntriesProgress.observe(this) { progress ->
            binding.totalProgress.progress = progress
            // The share of 100 for one entry is multiplied by entries done, then truncated. With
            // 40 entries and 10 done: 2.5 × 10 = 25%. totalEntries must already hold a value when
            // progress is posted, because of the !!.
            val percentsMax = 100f / model.totalEntries.value!!
            val percentDone = percentsMax * progress
            binding.totalProgressTxt.text =
                getString(R.string.overall_progress) + ": " + percentDone.toInt() + "%"
        }
        // Each state shows exactly one of the four panels, not-started, in-progress, error or
        // done, and sets the title and both buttons to match.
        model.state.observe(this) { state ->
            when (state) {
                ExportState.NOT_STARTED -> {
                    with(binding) {
                        startMsgIncl.exportNotStarted.visibility = View.VISIBLE
                        exportInProgress.visibility = View.GONE
                        exportError.visibility = View.GONE
                        exportDone.visibility = View.GONE
                    }
                    exportDialog.setTitle(R.string.data_export)
                    start.setText(R.string.start)
                    start.visibility = View.VISIBLE
                    cancel.setText(R.string.close)
                }
                ExportState.IN_PROGRESS -> {
                    with(binding) {
                        startMsgIncl.exportNotStarted.visibility = View.GONE
                        exportInProgress.visibility = View.VISIBLE
                        exportError.visibility = View.GONE
                        exportDone.visibility = View.GONE
                    }
                    exportDialog.setTitle(getString(R.string.export_in_progress))
                    start.visibility = View.GONE
                    cancel.setText(R.string.cancel)
                }
                ExportState.DONE -> {
                    with(binding) {
                        startMsgIncl.exportNotStarted.visibility = View.GONE
                        exportInProgress.visibility = View.GONE
                        exportError.visibility = View.GONE
                        exportDone.visibility = View.VISIBLE
                    }
                    // exportStats may be null even in DONE. Then the stats text falls back to
                    // "N/A" instead of the formatted counts, size and elapsed time.
                    model.exportStats?.let {
                        binding.exportStats.text =
                            requireActivity().getString(R.string.export_stats,
                                requireActivity().resources.getQuantityString(R.plurals.entriesCounterCalendar, it.entries, it.entries),
                                requireActivity().resources.getQuantityString(R.plurals.attachmentsCounter, it.attachments, it.attachments),
                                readableFileSize(it.fileSize, requireActivity()),
                                DurationFormatUtils.formatDuration(it.time, "HH:mm:ss")
                            )
                    } ?: run {
                        binding.exportStats.text = "N/A"
                    }
                    exportDialog.setTitle(R.string.done)
                    start.visibility = View.GONE
                    cancel.setText(R.string.link_dialog_button_ok)
                }
                // A failed export keeps start visible, relabelled as an error report, which the
                // start listener handles through the ERROR branch.
                ExportState.ERROR -> {
                    with(binding) {
                        startMsgIncl.exportNotStarted.visibility = View.GONE
                        exportInProgress.visibility = View.GONE
                        exportError.visibility = View.VISIBLE
                        exportDone.visibility = View.GONE
                        exportErrorMsg1.setText(model.errorMessage.first)
                        exportErrorMsg2.setText(model.errorMessage.second)
                    }
                    exportDialog.setTitle(R.string.error)
                    start.text = getString(R.string.report_error)
                    start.visibility = View.VISIBLE
                    cancel.setText(R.string.close)
                }
                // A refused start shows the same error panel but hides start, so Close is the only
                // way out.
                ExportState.CANT_START_EXPORT -> {
                    with(binding) {
                        startMsgIncl.exportNotStarted.visibility = View.GONE
                        exportInProgress.visibility = View.GONE
                        exportError.visibility = View.VISIBLE
                        exportDone.visibility = View.GONE
                        exportErrorMsg1.setText(model.errorMessage.first)
                        exportErrorMsg2.setText(model.errorMessage.second)
                    }
                    exportDialog.setTitle(R.string.error)
                    start.visibility = View.GONE
                    cancel.setText(R.string.close)
                }
            }
        }
        // Together with setCancelable(false) above, a touch outside the dialog does not close it
        // either.
        exportDialog.setCanceledOnTouchOutside(false)
        // Swallow the back key so the dialog can only be closed with its buttons
        exportDialog.setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
        return exportDialog
    }
}
