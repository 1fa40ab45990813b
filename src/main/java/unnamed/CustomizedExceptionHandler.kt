package unnamed

import java.io.File
import java.io.PrintWriter
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.getDateFileName
import ru.cynetra.safediary.log

/**
 * Logs an uncaught exception and writes its stack trace into a file in filesDir/[folderName] (the log
 * bundle sends that folder), then hands the exception on to the handler that was installed before this
 * one. With none, the process exits with status 2.
 */
class CustomizedExceptionHandler(private val folderName: String) : Thread.UncaughtExceptionHandler {
    private val previousHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        log.e("Crash", throwable)
        try {
            // Application.instance is set only in the main process and after this handler is installed, so
            // a crash before that (or in another process) throws here and leaves no file.
            val folder = File(Application.instance.filesDir, folderName)
            folder.mkdirs()
            PrintWriter(folder.getDateFileName("trace.txt", "crash_")).use {
                it.println("Thread: ${thread.name}")
                throwable.printStackTrace(it)
            }
        } catch (e: Exception) {
            log.e("Can't write the stack trace", e)
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable)
        } else {
            System.exit(2)
        }
    }
}
