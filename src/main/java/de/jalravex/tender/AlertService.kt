/*
 * Runs one background thread that calls AlertPoller.pollOnce in a loop while the service shows the
 * ongoing service notification. The running flag, set on the first start and cleared in onDestroy,
 * is the stop signal the thread reads. Errors are retried with exponential backoff.
 */
package de.jalravex.tender

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that keeps long-polling for alerts while the app is closed.
 * Stops itself and posts the "session expired" notification when the server answers 401
 * or no token is stored.
 */
class AlertService : Service() {
  /**
   * Volatile because the main thread writes it in onDestroy while the worker thread reads it.
   */
  @Volatile private var running = false
  private var worker: Thread? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val notification = AlertNotifier.serviceNotification(this)
    // startForeground must follow every startForegroundService call; API 34+ also requires the
    // service type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      ServiceCompat.startForeground(this, AlertNotifier.SERVICE_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    } else {
      startForeground(AlertNotifier.SERVICE_NOTIFICATION_ID, notification)
    }
    // Repeated start commands also arrive here; this flag keeps it to one worker thread.
    if (!running) {
      running = true
      worker = Thread({ loop() }, "tender-alert-poll").apply { start() }
    }
    return START_STICKY // restart after being killed
  }

  private fun loop() {
    var backoffMillis = 3_000L // backoff after errors, reset on success
    while (running) {
      // There is no pause after OK, because the wait parameter paces the loop.
      when (AlertPoller.pollOnce(applicationContext, waitSeconds = 25)) {
        AlertPoller.Result.OK -> backoffMillis = 3_000L
        AlertPoller.Result.UNAUTHORIZED, AlertPoller.Result.NOT_CONFIGURED -> {
          NativePrefs.setInstant(applicationContext, false)
          AlertNotifier.postSessionExpired(applicationContext)
          // stopSelf leads to onDestroy, which clears running; return ends this thread at once.
          stopSelf()
          return
        }
        AlertPoller.Result.ERROR -> {
          try { Thread.sleep(backoffMillis) } catch (_: InterruptedException) { return }
          // Delays run 3, 6, 12, 24 and 48 seconds, then stay at 60.
          backoffMillis = (backoffMillis * 2).coerceAtMost(60_000L)
        }
      }
    }
  }

  override fun onDestroy() {
    running = false
    worker?.interrupt()
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    fun start(context: Context) {
      ContextCompat.startForegroundService(context, Intent(context, AlertService::class.java))
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, AlertService::class.java))
    }
  }
}
