package de.jalravex.tender

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * Target of the notifications' content intents (`tender://alert?u=<page>`): opens the web app at
 * that page through [LauncherActivity], or at its start URL when there is no `u`.
 */
class MainActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val page = intent?.data?.getQueryParameter("u")
    // With no u the intent has no data, so LauncherActivity opens its start URL; finishing leaves
    // nothing behind.
    startActivity(Intent(this, LauncherActivity::class.java).apply { page?.let { data = Uri.parse(it) } })
    finish()
  }
}
