package de.jalravex.tender

import android.content.Context
import android.content.SharedPreferences

/**
 * The session the web app hands to native code, in one SharedPreferences file ([FILE]) that the
 * web side writes and the alert service reads while the app is closed.
 */
object NativePrefs {
  private const val FILE = "native_prefs"

  /**
   * MODE_PRIVATE limits the file to this app, and the web side and the service must use the same
   * FILE name.
   */
  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

  fun token(context: Context): String? = prefs(context).getString("token", null)

  fun deviceId(context: Context): String? = prefs(context).getString("device_id", null)

  fun accent(context: Context): String? = prefs(context).getString("accent", null)

  /** The alert server's address; runs and tests point it at their own server. */
  fun serverUrl(context: Context): String =
    prefs(context).getString("server_url", null) ?: "https://alerts.example"

  fun cursor(context: Context): String? = prefs(context).getString("cursor", null)

  /**
   * apply writes to disk in the background, but reads in this process see the new cursor at once.
   */
  fun setCursor(context: Context, cursor: String) {
    prefs(context).edit().putString("cursor", cursor).apply()
  }

  fun setInstant(context: Context, on: Boolean) {
    prefs(context).edit().putBoolean("instant", on).apply()
  }
}
