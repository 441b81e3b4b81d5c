/*
 * Runs JSON HTTP calls on a four-thread pool and posts every callback to the main thread,
 * attaching the session cookie held in memory and, when remember is on, in private preferences.
 * initialize must run before the methods that use preferences. A successful login stores its
 * session cookie, a 401 on any other path clears it and fires onSessionExpired, and logout clears
 * it locally before telling the server. A generation counter is bumped on every logout, clear or
 * expiry, so a request that finishes after the session changed neither restores a cookie nor
 * expires the newer session.
 */
package com.obtavio.enterprise

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors

object ApiClient {
  private const val DEFAULT_BASE = "https://shipping-portal.example/api"
  // The system property obtavio.api, read on each request, points the app at another portal.
  private val BASE get() = System.getProperty("obtavio.api", DEFAULT_BASE)
  private const val COOKIE = "session_cookie"
  private const val PREFS = "safari_secure_session"

  /**
   * Four worker threads, so callbacks can complete in a different order than the calls were made.
   */
  private val executor = Executors.newFixedThreadPool(4)
  private val main = Handler(Looper.getMainLooper())

  private lateinit var appContext: Context
  /**
   * Header-ready cookie, empty meaning no session; written only under the object lock.
   */
  @Volatile private var cookie = ""
  // Single authority for logout/expiry versus an in-flight login.
  @Volatile private var generation = 0L
  // Whether the session cookie may be kept in preferences.
  @Volatile private var rememberEnabled = false
  /**
   * Invoked on the main thread, and only when a request actually expires the current session.
   */
  @Volatile var onSessionExpired: (() -> Unit)? = null

  @Synchronized
  fun initialize(context: Context) {
    // A cookie found in storage implies remember was chosen, so rememberEnabled is restored from
    // its presence.
    appContext = context.applicationContext
    cookie = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(COOKIE, "").orEmpty()
    rememberEnabled = cookie.isNotBlank()
  }

  @Synchronized
  fun hasSavedSession(): Boolean = cookie.isNotBlank()

  @Synchronized
  fun markSessionSaved() {
    rememberEnabled = true
    persistCookie(cookie)
  }

  @Synchronized
  fun markSessionTemporary() {
    rememberEnabled = false
    appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(COOKIE).apply()
  }

  @Synchronized
  fun clearSession() {
    // The bump makes any in-flight login or 401 from an older request ignore this cleared state.
    generation += 1L
    rememberEnabled = false
    persistCookie("")
  }

  @Synchronized
  private fun persistCookie(value: String) {
    // Memory always takes the value; storage holds it only when remember is on and it is
    // non-blank, otherwise the key is removed.
    cookie = value
    if (::appContext.isInitialized) {
      appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
        if (rememberEnabled && value.isNotBlank()) {
          putString(COOKIE, value)
        } else {
          remove(COOKIE)
        }
        apply()
      }
    }
  }

  private fun expireSession(sentCookie: String, requestGeneration: Long) {
    val expired = synchronized(this) {
      // Expires only if no logout or clear intervened and the request sent the cookie still
      // current: a 401 from a request sent with old cookie A after a re-login stored B leaves B
      // intact.
      if (generation != requestGeneration || cookie != sentCookie || sentCookie.isBlank()) {
        false
      } else {
        generation += 1L
        rememberEnabled = false
        persistCookie("")
        true
      }
    }
    // The listener runs on the main thread after the lock is released.
    if (expired) {
      main.post {
        Log.w("ObtaVioAPI", "Session expired. Opening login screen.")
        onSessionExpired?.invoke()
      }
    }
  }

  fun logoutAsync() {
    // Cookie is read and rendered invalid in one critical section.
    val outgoing = synchronized(this) {
      val current = cookie
      generation += 1L
      rememberEnabled = false
      persistCookie("")
      current
    }
    executor.execute {
      try {
        val conn = URL("$BASE/logout").openConnection() as HttpURLConnection
        try {
          conn.requestMethod = "POST"
          conn.connectTimeout = 8000
          conn.readTimeout = 8000
          if (outgoing.isNotBlank()) conn.setRequestProperty("Cookie", outgoing)
          // Reading responseCode forces the request to complete; the body is ignored and failures
          // are only logged.
          conn.responseCode
        } finally {
          conn.disconnect()
        }
      } catch (e: Exception) {
        Log.w("ObtaVioAPI", "Server logout failed", e)
      }
    }
  }

  fun getProfile(callback: (JSONObject?, String?) -> Unit) {
    request("/me", callback = callback)
  }

  fun getNotifications(callback: (JSONObject?, String?) -> Unit) {
    request("/notifications", callback = callback)
  }

  fun registerPushToken(token: String, callback: (JSONObject?, String?) -> Unit = { _, _ -> }) {
    // A blank token returns without ever invoking the callback.
    if (token.isBlank()) return
    request(
      "/notifications/register",
      "POST",
      JSONObject().put("token", token)
    ) { response, error ->
      if (error == null && response?.optBoolean("success") == true) {
        Log.d("ObtaVioFCM", "FCM token registered")
      } else {
        Log.e(
          "ObtaVioFCM",
          "FCM registration failed: ${error ?: response?.optString("message", "Unknown error")}"
        )
      }
      callback(response, error)
    }
  }

  fun unregisterPushToken(token: String, callback: (JSONObject?, String?) -> Unit = { _, _ -> }) {
    if (token.isBlank()) return
    request(
      "/notifications/unregister-device",
      "POST",
      JSONObject().put("token", token),
      callback
    )
  }

  fun request(
    path: String,
    method: String = "GET",
    payload: JSONObject? = null,
    callback: (JSONObject?, String?) -> Unit
  ) {
    // The callback receives either a response object, possibly with success false, or an error
    // message, never both.
    executor.execute {
      var conn: HttpURLConnection? = null
      try {
        val safePath = if (path.startsWith("/")) path else "/$path"
        // Cookie and generation are read together so later checks compare against exactly what
        // this request sent.
        val (sentCookie, requestGeneration) = synchronized(this) { cookie to generation }
        conn = (URL("$BASE$safePath").openConnection() as HttpURLConnection).apply {
          requestMethod = method.uppercase(Locale.ROOT)
          connectTimeout = 10_000
          readTimeout = 12_000
          useCaches = false
          setRequestProperty("Accept", "application/json")
          if (sentCookie.isNotBlank()) setRequestProperty("Cookie", sentCookie)
          if (payload != null) {
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
          }
        }

        payload?.let {
          conn.outputStream.use { output ->
            output.write(it.toString().toByteArray(Charsets.UTF_8))
          }
        }

        val status = conn.responseCode
        // errorStream can be null, which leaves an empty body and so the non-JSON failure
        // response.
        val body = (if (status in 200..299) conn.inputStream else conn.errorStream)
          ?.bufferedReader(Charsets.UTF_8)
          ?.use(BufferedReader::readText)
          .orEmpty()
        // A body that is not JSON still yields a failure response instead of an error.
        val response = try {
          // A non-2xx status overwrites success with false even if the body claimed true, e.g.
          // HTTP 500 with success true yields false.
          JSONObject(body)
        } catch (e: Exception) {
          JSONObject().put("success", false)
            .put("message", "Server response si JSON (HTTP $status)")
        }.also { if (status !in 200..299) it.put("success", false) }

        // Only the safari_cargo_session pair is kept, cut at the first semicolon to drop
        // attributes, and stored only if no logout happened since the request began.
        if (safePath == "/login" && status in 200..299 && response.optBoolean("success")) {
          conn.headerFields.entries
            .firstOrNull { it.key?.equals("Set-Cookie", ignoreCase = true) == true }
            ?.value
            ?.firstOrNull { it.trim().startsWith("safari_cargo_session=") }
            ?.trim()
            ?.substringBefore(";")
            ?.let { sessionCookie ->
              synchronized(this) {
                if (generation == requestGeneration) persistCookie(sessionCookie)
              }
            }
        }

        // A 401 from login means rejected credentials, not an expired session.
        if (status == 401 && safePath != "/login") {
          expireSession(sentCookie, requestGeneration)
        }
        main.post { callback(response, null) }
      } catch (e: Exception) {
        // Any exception becomes an error string, with "Network error" when it carries no message.
        main.post { callback(null, e.message ?: "Network error") }
      } finally {
        conn?.disconnect()
      }
    }
  }
}
