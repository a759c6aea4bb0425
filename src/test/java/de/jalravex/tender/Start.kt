/*
 * Drives the app once from start to end and prints each step instead of asserting. It stores a
 * session and opens the launcher, then starts AlertService against a local AlertServer. It waits
 * for a first cursor or for the service to stop itself, then prints every posted notification.
 * Finally it taps the first alert, prints the page that opens, and stops the service and the
 * server. A -Dtoken the file does not accept gives a 401, so the run shows the service stopping
 * itself.
 */
package de.jalravex.tender

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AlertServer

/**
 * The start, not a test: Robolectric plays the host (launcher, system, notification tap) and
 * stubs/AlertServer the alert server. Run: mvn -q test -Dtest=Start -Dalerts=<file> [-Dtoken=<token>]
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  private val app = RuntimeEnvironment.getApplication()

  /** Starts LauncherActivity as the system would (in a new task) and returns the URL it opened. */
  private fun launch(intent: Intent) = Robolectric.buildActivity(LauncherActivity::class.java,
    intent.setClass(app, LauncherActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup()
    .get().let { shadowOf(it).nextStartedActivity.data }

  @Test fun run() {
    // use closes the server even when a step throws.
    AlertServer(File(System.getProperty("alerts", "stubs/alerts.json"))).use { server ->
      println("alert server: ${server.url}")
      // By default the token is the one the alerts file accepts.
      val token = System.getProperty("token") ?: server.token()
      app.getSharedPreferences("native_prefs", 0).edit().putString("token", token).putString("device_id", "start-device")
        .putString("server_url", server.url).putBoolean("instant", true).commit()
      println("session stored: token=$token device_id=start-device server_url=${server.url}")
      // Without this permission, post returns false and nothing would be printed.
      shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
      println("app opened: " + launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)))

      AlertService.start(app)
      val service = Robolectric.buildService(AlertService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
      val end = System.currentTimeMillis() + 5_000
      // Ends at whichever comes first: a stored cursor, the service stopping itself, or 5 seconds.
      // With no alerts in the file the cursor stays null, so the run waits the full time.
      while (NativePrefs.cursor(app) == null && !shadowOf(service.get()).isStoppedBySelf && System.currentTimeMillis() < end) Thread.sleep(100)
      // This list includes the service's foreground notification, so each line also shows its
      // channel.
      val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
      for (n in posted) with(n.extras) {
        println("notification [${n.channelId}] ${getCharSequence(Notification.EXTRA_TITLE)} | " +
          "${getCharSequence(Notification.EXTRA_TEXT)} | ${getCharSequence(Notification.EXTRA_SUB_TEXT)}")
      }
      println("service stopped itself: ${shadowOf(service.get()).isStoppedBySelf}")

      // Only the first alert notification is tapped; if there is none, the tap is skipped.
      posted.firstOrNull { it.channelId == AlertNotifier.ALERT_CHANNEL }?.let {
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(it.contentIntent).savedIntent).setup().get()
        println("tapped \"${it.extras.getCharSequence(Notification.EXTRA_TITLE)}\": app opened " + launch(shadowOf(main).nextStartedActivity))
      }
      AlertService.stop(app)
      // destroy() plays the system's part after the stop request.
      service.destroy()
      println("service and alert server stopped")
    }
  }
}
