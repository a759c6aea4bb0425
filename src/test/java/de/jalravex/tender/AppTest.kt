/*
 * Checks, under Robolectric, the app's entry points and AlertNotifier. The launcher opens the
 * start URL in portrait. Tapping a notification goes through MainActivity to LauncherActivity with
 * the alert's page, or with the start URL when there is none. Posting replaces by alert id and
 * colours with the stored accent or its fallback, and it posts nothing without permission or with
 * notifications disabled. The delegation service resolves and binds.
 */
package de.jalravex.tender

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val app = RuntimeEnvironment.getApplication()
  private val manager = app.getSystemService(NotificationManager::class.java)

  /** Starts LauncherActivity as the system would and returns the URL it opened. */
  private fun launch(intent: Intent): Uri? {
    // NEW_TASK matches how the system starts the activity from outside an activity.
    intent.setClass(app, LauncherActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val activity = Robolectric.buildActivity(LauncherActivity::class.java, intent).setup().get()
    // Every launch through this helper also asserts user-portrait orientation.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.requestedOrientation)
    // The opened URL is the data of the next activity LauncherActivity starts.
    return shadowOf(activity).nextStartedActivity.data
  }

  @Test fun launcherOpensStartUrlInPortrait() {
    assertEquals(Uri.parse("https://alerts.example/"), launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)))
  }

  @Test fun tappingANotificationOpensItsPageOrTheStartUrl() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    assertTrue(AlertNotifier.post(app, "a1", "Title", "Body", null, "https://alerts.example/t/1"))
    val alert = manager.activeNotifications.single().notification.contentIntent
    // The service notification carries no page, so its tap should lead to the start URL.
    val service = AlertNotifier.serviceNotification(app).contentIntent
    for ((pending, page) in listOf(alert to "https://alerts.example/t/1", service to "https://alerts.example/")) {
      // savedIntent is the intent inside the PendingIntent, so building MainActivity with it plays
      // the tap.
      val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(pending).savedIntent).setup().get()
      // MainActivity forwards the intent and then finishes itself.
      assertTrue(main.isFinishing)
      assertEquals(Uri.parse(page), launch(shadowOf(main).nextStartedActivity))
    }
  }

  @Test fun postKeepsOneNotificationPerAlertWithTheAccentOrItsFallback() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val prefs = app.getSharedPreferences("native_prefs", 0)
    prefs.edit().putString("accent", "#123456").commit()
    AlertNotifier.post(app, "a1", "T", "B", "acct", null)
    // Both posts use the id "a1" and so share one notification id; single() below proves the
    // second post replaced the first.
    AlertNotifier.post(app, "a1", "T2", "B2", "acct", null)
    assertEquals(Color.parseColor("#123456"), manager.activeNotifications.single().notification.color)
    // An accent that does not parse as a colour gives the fallback "#C9420B" checked below.
    prefs.edit().putString("accent", "not a colour").commit()
    AlertNotifier.post(app, "a2", "T", "B", null, null)
    val colours = manager.activeNotifications.associate { it.id to it.notification.color }
    // The map is keyed by notification id, which is the hashCode of the alert id.
    assertEquals(Color.parseColor("#C9420B"), colours["a2".hashCode()])
    assertEquals(AlertNotifier.ALERT_CHANNEL, manager.activeNotifications.first().notification.channelId)
  }

  @Test fun postPostsNothingWhenBlockedOrNotPermitted() {
    // Without the POST_NOTIFICATIONS permission, post returns false.
    assertFalse(AlertNotifier.post(app, "a1", "T", "B", null, null))
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // With the permission granted but the app's notifications disabled, post still returns false
    // and nothing is shown.
    shadowOf(manager).setNotificationsEnabled(false)
    assertFalse(AlertNotifier.post(app, "a1", "T", "B", null, null))
    assertEquals(0, manager.activeNotifications.size)
  }

  @Test fun delegationServiceIsRegisteredAndBindable() {
    // This is the action used to find a Trusted Web Activity service; setPackage limits resolution
    // to this app.
    val intent = Intent("android.support.customtabs.trusted.TRUSTED_WEB_ACTIVITY_SERVICE").setPackage(app.packageName)
    val found = app.packageManager.resolveService(intent, 0).serviceInfo
    assertEquals(DelegationService::class.java.name, found.name)
    assertNotNull(Robolectric.buildService(DelegationService::class.java, intent).create().get().onBind(intent))
  }
}
