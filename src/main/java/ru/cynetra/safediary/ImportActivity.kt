/*
 * Runs an import screen that starts an import through ImportModel, watches its importState and
 * ends the task when the import finishes, fails or is cancelled. Success and error each show a
 * toast before closing. If the model says the launching intent needs storage read permission and
 * it is not yet granted, the permission is requested first, and the callback starts the import
 * whatever the user chose. The extension below formats a clip item for logging with its text and
 * HTML masked.
 */
package ru.cynetra.safediary

import android.Manifest
import android.content.ClipData
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import es.dmoral.toasty.Toasty
import ru.cynetra.safediary.databinding.ActivityImportBinding

class ImportActivity : AppCompatActivity() {
    private lateinit var binding: ActivityImportBinding
    /**
     * Request code that onRequestPermissionsResult matches to pick out this request; any other
     * code is passed to super.
     */
    private val STORAGE_PERMISSION_REQUEST_CODE = 100


    val model: ImportModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityImportBinding.inflate(LayoutInflater.from(this))
        setContentView(binding.root)

        // A touch outside the window no longer finishes the activity, so leaving mid-import goes
        // through the cancel button.
        setFinishOnTouchOutside(false)

        //actions
        fun done(){
            Toasty.success(this, R.string.done_message, Toast.LENGTH_LONG).show()
            finishAndRemoveTask()
        }

        fun error(){
            Toasty.error(this, R.string.wtf_error, Toast.LENGTH_LONG).show()
            finishAndRemoveTask()
        }

        // NOT_STARTED and RUNNING keep the screen open, and each of the other three states ends
        // the task.
        model.importState.observe(this) { state ->
            when(state){
                ImportState.DONE -> {
                    done()
                }
                ImportState.ERROR -> {
                    error()
                }
                ImportState.CANCELED -> {
                    finishAndRemoveTask()
                }
                ImportState.NOT_STARTED -> { }
                ImportState.RUNNING -> { }
            }
        }

        binding.cancel.setOnClickListener {
            log.d("\"Cancel import\" is clicked ", true, "ui")
            model.cancel()
        }

        // check permissions
        if(model.isStoragePermissionsNeeded(intent)) {
            log.d("Storage permission is needed for import", true, "[import]")
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
            {
                model.startImport(intent)
            }
            else
            {
                // Request the permission
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    STORAGE_PERMISSION_REQUEST_CODE)
            }
        }
        else{
            model.startImport(intent)
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults:
    IntArray
    ) {
        if(requestCode == STORAGE_PERMISSION_REQUEST_CODE){
            // An empty result array comes back when the request is interrupted, so it counts as
            // denied here and is only logged.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                log.w("Storage permission is not granted!", true, "[import]")
            }
            // regardless of the result, try to import anyway
            model.startImport(intent)
        }
        else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

}


/**
 * Prints "***" for text and htmlText when present, so clip contents stay out of logs, while uri
 * and intent are printed as they are.
 */
internal fun ClipData.Item.dump(): String {
    return "ClipData.Item { " +
            "uri=${uri}" +
            " text=${if(text != null) "***" else null}" +
            " htmlText=${if(htmlText != null) "***" else null}" +
            " intent=${intent}" +
            " }"
}
