package de.jalravex.tender

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Long-poll that uses only native prefs + HttpURLConnection, so it does not need the WebView.
 *
 * The notification id is derived from the alert id, so the same alert delivered twice
 * coalesces into one notification.
 */
object AlertPoller {
  enum class Result { OK, UNAUTHORIZED, ERROR, NOT_CONFIGURED }

  private val lock = Any() // serializes posting alerts and committing the cursor

  fun pollOnce(context: Context, waitSeconds: Int): Result {
    val token = NativePrefs.token(context) ?: return Result.NOT_CONFIGURED
    // trimEnd keeps the path joined with a single slash.
    val base = NativePrefs.serverUrl(context).trimEnd('/')
    val cursor = NativePrefs.cursor(context)

    val query = buildString {
      append("?wait=").append(waitSeconds)
      if (cursor != null) append("&since=").append(URLEncoder.encode(cursor, "UTF-8"))
      NativePrefs.deviceId(context)?.let { append("&device=").append(URLEncoder.encode(it, "UTF-8")) }
    }
    val connection = (URL("$base/api/device/poll$query").openConnection() as HttpURLConnection).apply {
      requestMethod = "GET"
      connectTimeout = 15_000
      // The read timeout exceeds the server wait by 20 s, so a normal empty long-poll completes
      // before timing out; with wait 25 the limit is 45 000 ms.
      readTimeout = (waitSeconds + 20) * 1000
      setRequestProperty("authorization", "Bearer $token")
      setRequestProperty("accept", "application/json")
    }
    return try {
      val status = connection.responseCode
      // 401 is told apart from other failures so the caller stops polling rather than retrying
      // with backoff.
      if (status == HttpURLConnection.HTTP_UNAUTHORIZED) return Result.UNAUTHORIZED
      if (status !in 200..299) return Result.ERROR
      val text = connection.inputStream.bufferedReader().use { it.readText() }
      val json = JSONObject(text)
      // Holding the lock across posting and cursor commit keeps two concurrent polls from
      // interleaving and committing a cursor ahead of unposted alerts.
      synchronized(lock) {
        // Post before committing the cursor: a kill between the two re-delivers (deduped by id),
        // never loses.
        json.optJSONArray("alerts")?.let { alerts ->
          for (i in 0 until alerts.length()) {
            val alert = alerts.getJSONObject(i)
            AlertNotifier.post(
              context,
              alertId = alert.optString("id"),
              title = alert.optString("title"),
              body = alert.optString("body"),
              account = alert.optString("account").ifEmpty { null },
              url = alert.optString("url").ifEmpty { null },
            )
          }
        }
        // An absent or empty cursor leaves the stored one untouched, so the next poll repeats the
        // same range.
        json.optString("cursor").takeIf { it.isNotEmpty() }?.let { NativePrefs.setCursor(context, it) }
      }
      Result.OK
    } catch (e: Exception) {
      Result.ERROR // incl. timeouts → caller's backoff applies
    } finally {
      connection.disconnect()
    }
  }
}
