package io.github.miretia.engine

import android.content.Context
import android.net.Uri
import java.io.IOException
import org.json.JSONObject

/** The page origins that may use the native UI channel. */
internal object ProjectionOrigins {
  /** The default origin of Capacitor and Cordova apps on Android. */
  val defaults: Set<String> = setOf("https://localhost")

  /** The origins of the app's Capacitor configuration, or [defaults] when the app has none. */
  fun configured(context: Context): Set<String> {
    val text = try {
      context.assets.open("capacitor.config.json").bufferedReader().use { it.readText() }
    } catch (_: IOException) {
      return defaults
    }
    val server = JSONObject(text).optJSONObject("server") ?: JSONObject()
    val origins = linkedSetOf(
      server.optString("androidScheme", "https") + "://" + server.optString("hostname", "localhost"),
    )
    server.optString("url").takeIf { it.isNotEmpty() }?.let(Uri::parse)?.let { url ->
      origins.add(url.scheme + "://" + url.host + if (url.port != -1) ":${url.port}" else "")
    }
    return origins
  }
}
