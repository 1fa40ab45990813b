/*
 * Runs the app once as a command-line launch. It starts a local server, launches MainActivity with
 * an optional shortcutAction extra, prints each visible non-blank text in view-tree order, and
 * renders the decor view to a PNG using native graphics. The server is stopped only after the
 * screenshot has been written.
 */
package ru.cynetra.safediary

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's run command: `mvn test -Dtest=RunApp [-Dshortcut=add_entry|search_entry]`. Robolectric creates the
 * Application from the manifest and launches MainActivity as the launcher (or a launcher shortcut) does; this
 * prints the texts on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {

    @Test
    fun run() {
        localserver.LocalServer.start()
        // When the property is absent, the value is an empty string and no shortcut extra is
        // added.
        val shortcut = System.getProperty("shortcut").orEmpty()
        val activity = launch { if (shortcut.isNotEmpty()) putExtra("shortcutAction", shortcut) }.get()
        val root = activity.window.decorView
        println("Screen: ${activity.topScreen()}")
        printTexts(root)

        // The bitmap takes the decor view's laid-out size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screen.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
        localserver.LocalServer.stop()
    }

    private fun printTexts(view: View) {
        // isShown is false when this view or any ancestor is not visible, so returning here skips
        // the whole hidden subtree.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
