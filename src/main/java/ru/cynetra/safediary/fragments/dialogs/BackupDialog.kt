/*
 * Shows a dialog for backing up or restoring diary data, with the BackupViewModel driving every
 * stage. The backup and restore buttons first ask the model to pause sync, then open a system
 * picker to create or open a document, and pass the chosen URI back to the model. The dialog
 * redraws itself whenever the model's state LiveData changes, and a second LiveData feeds the
 * percentage label. Outcomes that end a restore make the dialog non-cancellable and offer only an
 * app exit.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import es.dmoral.toasty.Toasty
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess
import ru.cynetra.safediary.MainActivity
import ru.cynetra.safediary.R
import ru.cynetra.safediary.databinding.DialogBackupBinding
import ru.cynetra.safediary.doubleVibration
import ru.cynetra.safediary.log

class BackupDialog : BaseDialogFragment() {

    /**
     * Created through viewModels(), so the model is scoped to this fragment and keeps its state
     * and LiveData across configuration changes.
     */
    private val model: BackupViewModel by viewModels()
    /**
     * Assigned at the start of onCreateDialog, before any observer or listener reads it; reading
     * it earlier throws.
     */
    private lateinit var binding: DialogBackupBinding

    /**
     *
     * Make the dialog cancellable or uncancellable
     */
    private fun setCancellable(isCancellable: Boolean){
        // Works through the fragment's dialog property, so these calls do nothing while no dialog
        // is attached.
        dialog?.setCanceledOnTouchOutside(isCancellable)
        dialog?.setCancelable(isCancellable)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        binding = DialogBackupBinding.inflate(LayoutInflater.from(requireActivity()))

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setView(binding.root)
            .setCancelable(true)
            .create()

        // Tints for the result icon: green on completed states, red on error states.
        val colorGreen = ColorStateList.valueOf(Color.parseColor("#4AB522"))
        val colorRed = ColorStateList.valueOf(Color.parseColor("#EC3232"))

        // Observed with the fragment as owner. Each emission hides all four panels before showing
        // the one for the new state, so panels from an earlier state never stay visible. CANCELED
        // shows none of them.
        model.state.observe(this) { state ->

            binding.apply {
                stateNotStarted.visibility = View.GONE
                stateCompleted.visibility = View.GONE
                stateInProgress.visibility = View.GONE
                stateBeforeRestore.visibility = View.GONE

                when (state){
                    BackupState.NOT_STARTED -> {
                        stateNotStarted.visibility = View.VISIBLE
                    }

                    // Cancelling is blocked while work runs, so tapping outside or pressing back
                    // cannot dismiss the dialog mid-backup.
                    BackupState.BACKUP_IN_PROGRESS -> {
                        setCancellable(false)

                        stateInProgress.visibility = View.VISIBLE
                        title.setText(R.string.creating_a_backup)
                    }

                    BackupState.BEFORE_RESTORE -> {
                        setCancellable(true)

                        stateBeforeRestore.visibility = View.VISIBLE
                        // Starts from the current checkbox value, so if this state is emitted
                        // again with the box already ticked, the button stays enabled.
                        startRestore.isEnabled = checkBox.isChecked

                        // Registering again on a repeated emission replaces the earlier listener
                        // rather than adding a second one.
                        checkBox.setOnCheckedChangeListener { _, isChecked ->
                            startRestore.isEnabled = isChecked
                        }

                        startRestore.setOnClickListener {
                            model.startRestore()
                        }
                    }

                    BackupState.RESTORE_IN_PROGRESS -> {
                        setCancellable(false)

                        stateInProgress.visibility = View.VISIBLE
                        title.setText(R.string.restoring_data)
                    }

                    BackupState.BACKUP_ERROR -> {
                        setCancellable(true)

                        /** is Backup error **/

                        stateCompleted.visibility = View.VISIBLE

                        completedIcon.apply {
                            setImageResource(R.drawable.ic_close_white)
                            backgroundTintList = colorRed
                        }

                        // The text comes from model.errorMessage, which is read when this state is
                        // drawn.
                        messageCompleted.setText(model.errorMessage)

                        close.also {
                            it.setText(R.string.close)
                            it.setOnClickListener { this@BackupDialog.dialog?.dismiss() }
                        }
                    }

                    // A failed restore keeps the dialog open and non-cancellable, and its only
                    // button ends the process.
                    BackupState.RESTORE_ERROR -> {
                        setCancellable(false)

                        /** is an error of restoring a backup **/

                        stateCompleted.visibility = View.VISIBLE

                        completedIcon.apply {
                            setImageResource(R.drawable.ic_close_white)
                            backgroundTintList = colorRed
                        }

                        messageCompleted.setText(model.errorMessage)

                        close.also {
                            it.setText(R.string.close_app)
                            it.setOnClickListener { exitProcess(0) }
                        }
                    }

                    // A finished restore also offers only an app exit rather than a normal
                    // dismiss.
                    BackupState.RESTORE_COMPLETED -> {
                        setCancellable(false)

                        /** is restoring a backup has been completed **/

                        stateCompleted.visibility = View.VISIBLE
                        messageCompleted.setText(R.string.restore_completed)

                        completedIcon.apply {
                            setImageResource(R.drawable.ic_done)
                            backgroundTintList = colorGreen
                        }

                        close.also {
                            it.setText(R.string.close_app)
                            it.setOnClickListener { exitProcess(0) }
                        }
                    }

                    BackupState.BACKUP_COMPLETED -> {
                        setCancellable(true)

                        /** is backup is done **/

                        stateCompleted.visibility = View.VISIBLE
                        messageCompleted.setText(R.string.backup_completed)

                        completedIcon.apply {
                            setImageResource(R.drawable.ic_done)
                            backgroundTintList = colorGreen
                        }

                        close.also {
                            it.setText(R.string.close)
                            it.setOnClickListener { dismiss() }
                        }
                    }

                    // Cancellation closes the dialog outright and reports it with an error toast,
                    // instead of drawing a panel.
                    BackupState.CANCELED -> {
                        this@BackupDialog.dialog?.dismiss()
                        Toasty.error(requireActivity(), R.string.canceled_by_user, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        /** Editing the progress indicator **/

        model.progress.observe(this) { progress ->
            binding.progress.text = "$progress%"
        }

        binding.backupBtn.setOnClickListener {
            // The picker opens only when setSyncDisabled(true) reports success; otherwise the user
            // is told to wait for sync and the device vibrates twice.
            if (model.setSyncDisabled(true)) {
                (activity as MainActivity?)?.setIgnoreLock(true)
                // The pattern has an abbreviated month name in a US locale, an unpadded day and a
                // four-digit year, and it is lowercased. The suggested name is therefore
                // SafeDiary-<month>-<day>-<year>.backup with a lowercase month.
                SimpleDateFormat("MMM-d-yyyy", Locale.US).format(Date()).run {
                    val filename = "SafeDiary-${lowercase(Locale.US)}.backup"

                    saveFile.launch(filename)
                }
            } else {
                Toasty.error(requireActivity(), R.string.wait_for_sync, Toast.LENGTH_LONG)
                    .show()
                doubleVibration()
            }
        }

        binding.restoreBtn.setOnClickListener {
            if (model.setSyncDisabled(true)) {
                (activity as MainActivity?)?.setIgnoreLock(true)
                loadFile.launch(arrayOf("*/*"))
            } else {
                Toasty.error(requireActivity(), R.string.wait_for_sync, Toast.LENGTH_LONG)
                    .show()
                doubleVibration()
            }
        }

        // Cancelling is delegated to the model, whose CANCELED state then dismisses the dialog
        // through the observer.
        binding.cancel.setOnClickListener{
            log.d("Cancel backup/restore is clicked", true, "ui")
            model.cancel()
        }

        return dialog
    }

    /**
     * Registered in a property initializer, so registration happens while the fragment is
     * constructed, before it is created, as the activity-result API requires. A null URI means the
     * picker was dismissed, so sync is turned back on to undo the button handler's
     * setSyncDisabled(true).
     */
    private val loadFile =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) model.restoreFileSelected(uri)
            else {
                log.w("The user canceled the data restore", true)
                model.setSyncDisabled(false)
            }
        }

    /**
     * This is the save-side counterpart of loadFile. CreateDocument receives the suggested
     * filename from the backup button, and a null result likewise turns sync back on.
     */
    private val saveFile = registerForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        if (uri != null) model.backupFileSelected(uri)
        else {
            log.w("The user canceled the data backup")
            model.setSyncDisabled(false)
        }
    }
}
