/*
 * Keeps an update notification in step with the version it announces. showOutgoingNotification
 * stores the announced version code in private preferences and then posts the notification under
 * one fixed id. On the package-replaced broadcast, onReceive compares the installed version code
 * with the stored one and cancels the notification when they differ. The stored version and the
 * shared notification id link the two paths, so an announcement must be shown before the
 * replacement for the check to keep it.
 */
package io.taltenix.apkinstaller

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat

/**
 * Owns the update notification: shown before an install, cancelled on any other outcome, and
 * checked again once the app has been replaced.
 */
class UpdatedReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    // Any other action is ignored, so the receiver acts only when this app's own package was
    // replaced.
    if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
    // getLongVersionCode joins the major and minor version code parts into one long, the same kind
    // of value that showOutgoingNotification stores.
    val installed = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
    // The notification stays only when the version it announced is the one now installed.
    if (installed != prefs(context).getLong(KEY_VERSION, -1L)) {
      cancelNotification(context)
    }
  }

  companion object {
    private const val CHANNEL_ID = "app_update"
    /**
     * A single fixed id means each announcement replaces the previous notification, and cancel
     * removes whichever one is showing.
     */
    private const val NOTIFICATION_ID = 7301
    private const val PREFS = "exir_apk_update"
    private const val KEY_VERSION = "announced_version"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun notifications(context: Context) =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun showOutgoingNotification(
      context: Context,
      versionCode: Long,
      title: String,
      summary: String,
      releaseNotes: String,
    ) {
      // The version is saved before posting, with an asynchronous apply(). A later announcement
      // overwrites it, so only the latest announced version is checked on replacement.
      prefs(context).edit().putLong(KEY_VERSION, versionCode).apply()
      val manager = notifications(context)
      // From API 26 a notification needs a channel; creating it again with the same id does not
      // add a second channel.
      val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        manager.createNotificationChannel(
          NotificationChannel(
            CHANNEL_ID,
            context.applicationInfo.loadLabel(context.packageManager),
            NotificationManager.IMPORTANCE_DEFAULT,
          ),
        )
        Notification.Builder(context, CHANNEL_ID)
      } else {
        @Suppress("DEPRECATION")
        Notification.Builder(context)
      }
      val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()
      // The notification id doubles as the request code. FLAG_UPDATE_CURRENT refreshes an existing
      // matching PendingIntent, and a mutability flag must be given from API 31.
      val contentIntent = PendingIntent.getActivity(
        context,
        NOTIFICATION_ID,
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
      // Auto-cancel removes the notification when tapped; the big-text style shows the release
      // notes when it is expanded and the summary otherwise.
      val notification = builder
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setContentTitle(title)
        .setContentText(summary)
        .setStyle(Notification.BigTextStyle().bigText(releaseNotes))
        .setContentIntent(contentIntent)
        .setAutoCancel(true)
        .build()
      manager.notify(NOTIFICATION_ID, notification)
    }

    fun cancelNotification(context: Context) {
      notifications(context).cancel(NOTIFICATION_ID)
    }
  }
}
