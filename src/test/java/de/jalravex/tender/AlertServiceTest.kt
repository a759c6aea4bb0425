/*
 * Runs AlertService and AlertPoller under Robolectric against a local AlertServer that serves
 * stubs/alerts.json. Before each test, the session is stored in the same preferences file that
 * NativePrefs reads, and the server is stopped after each test. The tests check four things: the
 * foreground notification, that each alert is posted once under the hash of its id, how the cursor
 * advances, and the results and side effects for a wrong token, a missing token, 5xx answers and
 * non-JSON bodies.
 */
package de.jalravex.tender

import android.Manifest
import android.app.NotificationManager
import com.sun.net.httpserver.HttpServer
import de.jalravex.tender.AlertPoller.Result
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AlertServer

@RunWith(RobolectricTestRunner::class)
class AlertServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val manager = app.getSystemService(NotificationManager::class.java)
  private val prefs = app.getSharedPreferences("native_prefs", 0)
  /**
   * JUnit makes a new instance for each test, so each test gets its own server on a free port.
   */
  private val server = AlertServer(File("stubs/alerts.json"))

  @Before fun storeSession() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // commit() finishes the write before the service or the poller reads it; the space in "dev 1"
    // is checked as "dev+1" in the query further down.
    prefs.edit().putString("server_url", server.url).putString("token", server.token())
      .putString("device_id", "dev 1").putBoolean("instant", true).commit()
  }

  @After fun stopServer() = server.close()

  /** Asks for the service as the app does, then plays the system's part. */
  private fun startService(): AlertService {
    AlertService.start(app)
    // start() only records the start intent; the service is then created and started by hand from
    // that intent.
    return Robolectric.buildService(AlertService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
  }

  private fun waitFor(check: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    // Checks every 50 ms and fails the test once 10 seconds pass without check() holding.
    while (!check()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(50) }
  }

  /**
   * Keeps alert notifications only, leaving out the service's own foreground one; their ids are
   * the hashCode of each alert id.
   */
  private fun alertIds() = manager.activeNotifications.filter { it.notification.channelId == AlertNotifier.ALERT_CHANNEL }.map { it.id }

  @Test fun serviceShowsItsNotificationThenEachAlertOnceAndStopsWhenAsked() {
    val service = startService()
    assertEquals(AlertNotifier.SERVICE_CHANNEL, shadowOf(service).lastForegroundNotification.channelId)
    // The server sets the cursor to the number of alerts in the file once it sends any, so "2"
    // means both alerts were answered.
    waitFor { NativePrefs.cursor(app) == "2" }
    assertEquals(listOf("t-1001", "t-1002").map { it.hashCode() }.sorted(), alertIds().sorted())
    AlertService.stop(app)
    assertEquals(AlertService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    // stop() only records the stop intent, so onDestroy is called by hand.
    service.onDestroy()
  }

  @Test fun wrongTokenSwitchesInstantOffTellsTheUserAndStopsTheService() {
    // The server answers 401 to this token.
    prefs.edit().putString("token", "wrong").commit()
    val service = startService()
    waitFor { shadowOf(service).isStoppedBySelf }
    // The default is true, so this passes only if false was written.
    assertFalse(prefs.getBoolean("instant", true))
    assertEquals(listOf("session-expired".hashCode()), alertIds())
  }

  @Test fun pollOnceSendsTheSessionAndKeepsTheCursorWhenNoneIsAnswered() {
    prefs.edit().putString("cursor", "1").commit()
    // The second argument becomes wait=0, so the server answers at once. Starting from cursor 1,
    // the server sends only the alert at index 1 (t-1002) and a cursor of "2".
    assertEquals(Result.OK, AlertPoller.pollOnce(app, 0))
    assertEquals("wait=0&since=1&device=dev+1", server.lastQuery)
    assertEquals(listOf("t-1002".hashCode()), alertIds())
    // Starting from "2", no alerts are sent and the answer has no cursor, yet the result is still
    // OK and the stored cursor stays "2".
    assertEquals(Result.OK, AlertPoller.pollOnce(app, 0))
    assertEquals("2", NativePrefs.cursor(app))
    prefs.edit().putString("token", "wrong").commit()
    assertEquals(Result.UNAUTHORIZED, AlertPoller.pollOnce(app, 0))
    prefs.edit().remove("token").commit()
    assertEquals(Result.NOT_CONFIGURED, AlertPoller.pollOnce(app, 0))
  }

  @Test fun pollOnceIsAnErrorOn5xxOrABodyThatIsNotJson() {
    for ((status, body) in listOf(503 to "{}", 200 to "<html>")) {
      // Port 0 lets the system pick a free port, and the "/" context answers any path.
      val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
      other.createContext("/") { it.sendResponseHeaders(status, 0); it.responseBody.use { out -> out.write(body.toByteArray()) } }
      other.start()
      prefs.edit().putString("server_url", "http://127.0.0.1:${other.address.port}/").commit()
      assertEquals(Result.ERROR, AlertPoller.pollOnce(app, 0))
      other.stop(0)
    }
  }
}
