/*
 * Builds and posts the app's notifications: high-importance alerts that open the main activity
 * when tapped, a session-expired alert, and the low-priority ongoing notification for the
 * foreground service. Every public entry point calls ensureChannels first, so the channels exist
 * before any builder targets them. post checks that notifications are enabled and permitted,
 * derives a stable notification id from the alert id, and attaches a PendingIntent that carries
 * the alert's url as a deep-link query parameter.
 */
package de.jalravex.tender

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * One channel per behavior (sound/importance/vibration); a channel's settings can't be changed
 * after it is first created.
 *
 * The alert sound is the bundled [R.raw.alert_chime] set on the channel, so the OS plays it.
 */
object AlertNotifier {
  const val ALERT_CHANNEL = "alerts_v1"
  const val SERVICE_CHANNEL = "service_v1"
  /**
   * Fixed id passed to startForeground, so the service notification occupies one slot.
   */
  const val SERVICE_NOTIFICATION_ID = 7001

  fun ensureChannels(context: Context) {
    // Channels do not exist below API 26; there the builders' own priority settings apply instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = context.getSystemService(NotificationManager::class.java)

    // Resource URI that resolves the bundled raw sound by its numeric id within this package.
    val alertSound = Uri.parse("android.resource://${context.packageName}/${R.raw.alert_chime}")
    val alertAttrs = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()
    NotificationChannel(ALERT_CHANNEL, "آگهی‌های مناسب شما", NotificationManager.IMPORTANCE_HIGH).apply {
      description = "اعلان آگهی‌های مناقصه‌ای که با هشدار شما می‌خواند"
      setSound(alertSound, alertAttrs)
      enableVibration(true)
      // Alternates off and on durations in milliseconds, starting with a zero delay.
      vibrationPattern = longArrayOf(0, 90, 50, 90, 50, 260)
      enableLights(true)
      lightColor = Color.parseColor("#FF7A3D")
      // Private visibility hides the content on a secure lock screen.
      lockscreenVisibility = Notification.VISIBILITY_PRIVATE
    }.let(manager::createNotificationChannel)

    NotificationChannel(SERVICE_CHANNEL, "پایش پیوسته", NotificationManager.IMPORTANCE_MIN).apply {
      description = "نمایشگر روشن بودن اتصال زنده برای دریافت فوری آگهی‌ها"
      setShowBadge(false)
    }.let(manager::createNotificationChannel)
  }

  private fun canPost(context: Context): Boolean {
    // The app-wide switch is checked first; only on API 33+ is the runtime POST_NOTIFICATIONS
    // grant also required.
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED
    } else true
  }

  /**
   * Callers pass the notification id as requestCode so alerts with the same url still get separate
   * PendingIntents instead of one being overwritten by FLAG_UPDATE_CURRENT.
   */
  private fun openAppIntent(context: Context, requestCode: Int, url: String?): PendingIntent {
    val intent = Intent(context, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
        Intent.FLAG_ACTIVITY_SINGLE_TOP
      action = Intent.ACTION_VIEW
      data = Uri.parse("tender://alert").buildUpon()
        .apply { url?.let { appendQueryParameter("u", it) } }.build()
    }
    return PendingIntent.getActivity(
      context, requestCode, intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  /** Posts an alert notification. False when notifications are disabled or not permitted. */
  fun post(
    context: Context,
    alertId: String,
    title: String,
    body: String,
    account: String?,
    url: String?,
  ): Boolean {
    ensureChannels(context)
    if (!canPost(context)) return false
    // Equal alert ids give equal notification ids, so a re-delivered alert replaces its earlier
    // notification rather than adding one.
    val notificationId = alertId.hashCode()

    // If reading or parsing the stored accent throws, the fixed fallback color is used; a null
    // account leaves the subtext empty.
    val builder = NotificationCompat.Builder(context, ALERT_CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_bell)
      .setColor(try { Color.parseColor(NativePrefs.accent(context)) } catch (_: Exception) { Color.parseColor("#C9420B") })
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setSubText(account)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setAutoCancel(true)
      .setContentIntent(openAppIntent(context, notificationId, url))

    NotificationManagerCompat.from(context).notify(notificationId, builder.build())
    return true
  }

  /** Tells the user to sign in again, on the alert channel. */
  fun postSessionExpired(context: Context) {
    // The fixed alert id makes repeated expiries replace one notification; the false returned when
    // posting is not allowed is ignored.
    post(
      context,
      alertId = "session-expired",
      title = "ورود شما منقضی شده است",
      body = "برای ادامهٔ دریافت آگهی‌ها، دوباره وارد برنامه شوید.",
      account = null,
      url = null,
    )
  }

  fun serviceNotification(context: Context): Notification {
    ensureChannels(context)
    return NotificationCompat.Builder(context, SERVICE_CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_bell)
      .setContentTitle("دستیار مناقصه")
      .setContentText("پایش پیوسته روشن است")
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_MIN)
      .setContentIntent(openAppIntent(context, 0, null))
      .build()
  }
}
