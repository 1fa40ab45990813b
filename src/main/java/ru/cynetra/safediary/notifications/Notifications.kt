/*
 * Registers the reminder notification channel, reports whether it can show anything, and posts the
 * reminder notification. All three share one NotificationManagerCompat bound to the application
 * context. The builder in showReminderNotification and the enabled check both look up the channel
 * by the enum name, so the channel must be created under that same id first.
 */
package ru.cynetra.safediary.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.MainActivity
import ru.cynetra.safediary.R
import ru.cynetra.safediary.log

private val notificationManager = NotificationManagerCompat.from(Application.instance)

fun createNotificationChannels() {
    // The id is the enum name, the same string the builder and the enabled check use to find this
    // channel.
    val reminderChannel = NotificationChannel(
            Chanel.REMINDER.name,
            Application.instance.getString(R.string.reminders),
            NotificationManager.IMPORTANCE_DEFAULT)
    reminderChannel.description = Application.instance.getString(R.string.reminders_descr)
    notificationManager.createNotificationChannel(reminderChannel)
}

fun isNotificationChanelEnabled(chanel: Chanel): Boolean {
    if (!notificationManager.areNotificationsEnabled()) return false
    // A channel never created comes back null and counts as disabled; a channel the user switched
    // off in system settings has IMPORTANCE_NONE.
    val notificationChannel = notificationManager.getNotificationChannel(chanel.name)
    return notificationChannel != null && notificationChannel.importance != NotificationManager.IMPORTANCE_NONE
}

fun showReminderNotification(title: String, text: String){
    log.d("Show reminder notification", true, "ui")
    val context = Application.instance
    val intent = Intent(context, MainActivity::class.java)
    // Marks the launch intent so the opened activity can see it came from this notification.
    intent.putExtra("from_notification", true)
    val pendingIntent =
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)

    val drawable = context.getDrawable(R.drawable.ic_launcher)!!
    // Renders the launcher drawable into a bitmap at its intrinsic size, because setLargeIcon
    // takes a Bitmap.
    val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)

    val builder = NotificationCompat.Builder(context, Chanel.REMINDER.name)
            .setContentText(text)
            .setAutoCancel(true)
            .setLargeIcon(bitmap)
            .setContentTitle(title)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_notifications_black_24dp)
    // A fixed id makes a new reminder replace one still on screen instead of stacking a second.
    notificationManager.notify(42, builder.build())
}
