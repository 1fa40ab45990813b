/*
 * Sends each message to logcat through write, which picks the tag and appends any stack trace.
 * write also copies selected lines into a bounded in-memory queue that all threads share.
 * createLogBundle takes a snapshot of that queue, together with the files in the StackTraces
 * folder, and writes both into one zip. measure wraps a block with a timing message at debug
 * level.
 */
package ru.cynetra.safediary

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The app's log. Every message goes to logcat; warnings, errors and messages logged with print = true are
 * also kept (the last HISTORY_SIZE of them) for the log bundle that feedback sends.
 */
object log {
    private const val DEFAULT_TAG = "SafeDiary"
    private const val HISTORY_SIZE = 2000
    /**
     * Once more than HISTORY_SIZE entries are held, the oldest is dropped. All access goes through
     * synchronized(history), because messages may come from any thread.
     */
    private val history = ArrayDeque<String>()
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun v(msg: String, print: Boolean = false, tag: String? = null) = write(Log.VERBOSE, msg, null, print, tag)
    fun d(msg: String, print: Boolean = false, tag: String? = null) = write(Log.DEBUG, msg, null, print, tag)
    fun i(msg: String, print: Boolean = false, tag: String? = null) = write(Log.INFO, msg, null, print, tag)
    fun w(msg: String, print: Boolean = false, tag: String? = null) = write(Log.WARN, msg, null, print, tag)
    fun e(msg: String, ex: Throwable? = null, print: Boolean = false, tag: String? = null) =
        write(Log.ERROR, msg, ex, print, tag)
    /**
     * An overload without ex, so that e(msg, true) sets print; without it, true would have to fit
     * the Throwable parameter.
     */
    fun e(msg: String, print: Boolean, tag: String? = null) = write(Log.ERROR, msg, null, print, tag)
    fun a(msg: String, print: Boolean = false, tag: String? = null) = write(Log.ASSERT, msg, null, print, tag)

    /** Runs [block] and logs how long it took. */
    inline fun <T> measure(label: String, print: Boolean = false, tag: String? = null, block: () -> T): T {
        val start = System.currentTimeMillis()
        try {
            return block()
        } finally {
            // Runs in finally, so the time is logged even when block throws; the exception still
            // propagates.
            d("$label: ${System.currentTimeMillis() - start} ms", print, tag)
        }
    }

    private fun write(level: Int, msg: String, ex: Throwable?, print: Boolean, tag: String?) {
        // A null tag and an empty tag both fall back to DEFAULT_TAG.
        val logTag = if (tag.isNullOrEmpty()) DEFAULT_TAG else tag
        Log.println(level, logTag, if (ex == null) msg else msg + '\n' + Log.getStackTraceString(ex))
        // Warnings and above are kept whatever print says.
        if (print || level >= Log.WARN) {
            // The Log levels run from VERBOSE (2) to ASSERT (7), so subtracting VERBOSE indexes
            // the letters; for example, WARN (5) gives index 3, 'W'.
            val line = "${timeFormat.format(Date())} ${"VDIWEA"[level - Log.VERBOSE]}/$logTag: $msg" +
                    (ex?.let { '\n' + Log.getStackTraceString(it) } ?: "")
            synchronized(history) {
                history.addLast(line)
                // A single entry over the limit removes the oldest, so after 2001 messages the
                // first one is gone.
                if (history.size > HISTORY_SIZE) history.removeFirst()
            }
        }
    }

    /** Zips the kept messages and the crash reports into the cache folder; null when there is nothing. */
    fun createLogBundle(): File? {
        val app = Application.instance
        val lines = synchronized(history) { history.toList() }
        // A missing folder makes listFiles return null, which counts as no crash reports;
        // subfolders are skipped.
        val crashes = File(app.filesDir, "StackTraces").listFiles()?.filter { it.isFile } ?: emptyList()
        if (lines.isEmpty() && crashes.isEmpty()) return null
        // The same name is used every time, so each bundle overwrites the previous one.
        val bundle = File(app.cacheDir, "logs.zip")
        ZipOutputStream(bundle.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("log.txt"))
            // When only crash reports exist, log.txt is still written, but empty.
            zip.write(lines.joinToString("\n").toByteArray())
            zip.closeEntry()
            for (file in crashes) {
                zip.putNextEntry(ZipEntry("StackTraces/" + file.name))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        return bundle
    }
}
