// Stand-in for com.github.GrenderG:Toasty (not served here): each call makes a plain android.widget.Toast
// with the text; icons and colours are not drawn.
package es.dmoral.toasty

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.Toast
import androidx.annotation.StringRes

object Toasty {
    const val LENGTH_LONG = Toast.LENGTH_LONG

    @JvmStatic
    fun error(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT): Toast = Toast.makeText(context, message, duration)

    @JvmStatic
    fun error(context: Context, @StringRes message: Int, duration: Int = Toast.LENGTH_SHORT): Toast = Toast.makeText(context, message, duration)

    @JvmStatic
    fun success(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT): Toast = Toast.makeText(context, message, duration)

    @JvmStatic
    fun success(context: Context, @StringRes message: Int, duration: Int = Toast.LENGTH_SHORT): Toast = Toast.makeText(context, message, duration)

    @JvmStatic
    fun warning(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT): Toast = Toast.makeText(context, message, duration)

    @JvmStatic
    fun warning(context: Context, @StringRes message: Int, duration: Int = Toast.LENGTH_SHORT): Toast = Toast.makeText(context, message, duration)

    @JvmStatic
    fun info(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT): Toast = Toast.makeText(context, message, duration)

    /**
     * withIcon and shouldTint are ignored as well; in Toasty they show the icon and tint the
     * toast's frame with tintColor.
     */
    @JvmStatic
    fun custom(context: Context, message: CharSequence, icon: Drawable?, tintColor: Int, textColor: Int, duration: Int,
               withIcon: Boolean, shouldTint: Boolean): Toast = Toast.makeText(context, message, duration)
}
